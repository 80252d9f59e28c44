/*
 * Performs one control action taken from an intent bundle: it reads the method id, target id,
 * optional value, target type and foreground flag, then calls a group, a scenario or a single
 * device through TelldusLiveService. The Caller passed to each call is chosen by the foreground
 * flag. onCreate permits network access on the main thread, so the whole call runs synchronously
 * inside onStartCommand. Each command stops the service by its startId, and the finally block
 * releases the wake lock whether the call succeeds or throws.
 */
package org.soldaria.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;

import org.soldaria.Caller;
import org.soldaria.R;
import org.soldaria.SoldaRiaApplication;
import org.soldaria.SoldaRiaData;
import org.soldaria.ServiceWakeLockManager;
import org.soldaria.Utils;
import org.soldaria.exceptions.StringedException;
import org.soldaria.telldus.Methods;
import org.soldaria.telldus.Scenario;
import org.soldaria.telldus.TelldusLiveService;

/**
 * Service for invoking a method on a device, group or scenario.
 */
public class TelldusLiveInvokeService extends Service {

	/**
	 * Started-only service; returning null refuses binding.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("soldaria",
				"TelldusLiveInvokeService.onCreate()");
		super.onCreate();
		// Allow us to do network access on the main thread
		SoldaRiaApplication.networkOnMainThread();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		try {
			// The Locale bundle
			final Bundle bundle;
			bundle = intent
					.getBundleExtra("org.soldaria.receivers.extra.BUNDLE");
			boolean isGroup = false, isScenario = false;
			final int newMethodId = bundle
					.getInt("org.soldaria.locale.extra.INTEGER_METHOD");
			final int id = bundle
					.getInt("org.soldaria.locale.extra.INTEGER_ID");
			final String value = bundle
					.getString("org.soldaria.locale.extra.STRING_METHOD_VALUE");
			// The type is the item type id (getItemTypeId). Neither matching means the id is treated
			// as a device.
			if (bundle.getInt("org.soldaria.locale.extra.INTEGER_TYPE") == R.id.group) {
				isGroup = true;
			}
			// This reads the same type key again; the dispatch below tests isGroup first, so a
			// group match wins.
			if (bundle.getInt("org.soldaria.locale.extra.INTEGER_TYPE") == R.id.item_type_scenario) {
				isScenario = true;
			}
			// A missing key defaults to false, which selects the background caller.
			final boolean foreground = bundle
					.getBoolean(
							"org.soldaria.locale.extra.BOOLEAN_FOREGROUND_CALL",
							false);

			final HashMap<String, String> params = new HashMap<String, String>();

			// Only methods that carry a value parse it; a non-numeric string makes parseInt throw
			// out of this method, after the finally releases the wake lock.
			if (Methods.hasValue(newMethodId)) {
				final int intValue = Integer.parseInt(value);
				// The converted number is sent as a string under the parameter name that belongs
				// to this method.
				final int methodValue = Methods.convertValue(newMethodId,
						intValue);
				params.put(Methods.getMethodValueParameterName(newMethodId),
						String.valueOf(methodValue));
			}

			Log.d("soldaria",
					"Got INVOKE_METHOD intent for device " + id
							+ " with method " + newMethodId);

			// Credentials must be loaded from default preferences before any of the calls below.
			TelldusLiveService.setupAuthorizer(PreferenceManager
					.getDefaultSharedPreferences(this));

			Caller caller;
			// The widget caller receives a Handler bound to the thread running onStartCommand,
			// which is the main thread.
			if (foreground) {
				caller = Caller.makeCallerFromUserInWidget(this,
						new Handler());
			} else {
				caller = Caller.makeCallerFromBackground(this);
			}
			try {
				if (isGroup) {
					final SoldaRiaData db = new SoldaRiaData(this);
					TelldusLiveService.invokeRawGroup(db, id, newMethodId,
							params, caller);
				} else if (isScenario) {
					final SoldaRiaData db = new SoldaRiaData(this);
					final Scenario s = TelldusLiveService.getScenario(db,
							id);
					// An unknown scenario id does nothing and reports nothing.
					if (s != null) {
						s.activate(caller);
					}
				} else {
					TelldusLiveService.invokeRaw(id, newMethodId, params,
							caller);
				}
			} catch (final StringedException e) {
				// Catching here lets stopSelfResult still run after a failed call.
				Utils.handleExceptionSilent(e);
			}
			// We have nothing else to do and should stop
			this.stopSelfResult(startId);
		} finally {
			ServiceWakeLockManager.releaseLock(this);
		}
		// The system will not restart this service if it is killed, so a lost command is not
		// retried.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d("soldaria",
				"TelldusLiveInvokeService.onDestroy()");
		super.onDestroy();
	}
}
