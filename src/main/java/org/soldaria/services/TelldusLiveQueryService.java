/*
 * Refreshes one sensor, chosen by id in the intent bundle, on behalf of a requester code sent as
 * INTEGER_FROM. A requester of 0 also triggers a Locale REQUEST_QUERY broadcast, so the condition
 * is evaluated again with fresh data. The cached sensor is tried first; if none is cached, it is
 * fetched. Every exit path, including the early returns, passes through the finally block, which
 * releases the wake lock and stops the service for this startId.
 */
package org.soldaria.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import org.soldaria.SoldaRiaApplication;
import org.soldaria.ServiceWakeLockManager;
import org.soldaria.Utils;
import org.soldaria.exceptions.StringedException;
import org.soldaria.locale.EditSensorConditionActivity;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;

/**
 * Service for querying the status of sensors
 */
public class TelldusLiveQueryService extends Service {

	public final static String INTENT_EXTRA_INTEGER_QUERY_TYPE = "org.soldaria.services.extra.INTEGER_QUERY_TYPE";
	public final static int QUERY_TYPE_SENSOR = 1;
	public final static int QUERY_TYPE_DEVICE = 2;
	/**
	 * The intent used to let Locale know we updated a sensor so the Condition
	 * can be re-queried
	 */
	private final Intent REQUEST_REQUERY;

	/**
	 * The requery intent is built once per service instance and names the condition editing
	 * activity, so Locale knows which condition to query again.
	 */
	public TelldusLiveQueryService() {
		REQUEST_REQUERY = new Intent(
				"com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
				.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
						EditSensorConditionActivity.class.getName());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Allow us to do network access on the main thread
		SoldaRiaApplication.networkOnMainThread();
		try {
			final Bundle receivedBundle = intent
					.getBundleExtra("org.soldaria.receivers.extra.BUNDLE");
			final int from = intent
					.getIntExtra(
							"org.soldaria.receivers.extra.INTEGER_FROM",
							-1);
			// -1 marks a missing extra; returning here still runs the finally block.
			if (from == -1) {
				Log.e("soldaria",
						"TelldusLiveQueryService: Got intent from unknown source.");
				return START_NOT_STICKY;
			}
			TelldusLiveService.setupAuthorizer(PreferenceManager
					.getDefaultSharedPreferences(TelldusLiveQueryService.this));
			// If the key is absent, Bundle.getInt gives 0, so sensor 0 is queried.
			int sensorId = receivedBundle
					.getInt("org.soldaria.locale.extra.INTEGER_ID");
			Sensor sensor;
			try {
				// Try the cached sensor first
				sensor = TelldusLiveService.getSensor(sensorId, true);
				if (sensor == null) {
					// No cached sensor, fetch it
					sensor = TelldusLiveService.getSensor(sensorId);
				} else {
					// Refresh the cached sensor
					TelldusLiveService.updateSensor(sensor);
				}
			} catch (StringedException e) {
				Utils.handleExceptionSilent(e);
				Log.e("soldaria",
						"Exception fetching sensor, query aborted");
				// A failed lookup ends the query with no requery broadcast.
				return START_NOT_STICKY;
			}
			Log.d("soldaria",
					"TelldusLiveQueryService: Sensor " + sensor.getName()
							+ " updated on behalf of " + from);
			// Only requester code 0 leads to a Locale requery; any other code just refreshes the
			// sensor.
			if (from == 0) {
				sendBroadcast(REQUEST_REQUERY);
				Log.d("soldaria",
						"Request for Locale to re-query sent");
			}
		} finally {
			ServiceWakeLockManager.releaseLock(this);
			// stopSelfResult stops the service only when startId is the most recent start, so a
			// later pending command keeps it running.
			this.stopSelfResult(startId);
		}
		return START_NOT_STICKY;
	}

}
