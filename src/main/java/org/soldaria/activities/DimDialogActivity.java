/*
 * Hosts a DimDialog for one device, whose id arrives in the "deviceId" extra. It sets up the
 * authorizer from the default preferences, fetches the device, and shows the dialog. The activity
 * finishes when the dialog is dismissed, or at once if the id is missing or the device lookup
 * throws StringedException.
 */
package org.soldaria.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import org.soldaria.SoldaRiaApplication;
import org.soldaria.dialogs.DimDialog;
import org.soldaria.exceptions.StringedException;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.TelldusLiveService;

public class DimDialogActivity extends Activity {

	public static final String INTENT_EXTRA_DEVICE_ID = "deviceId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SoldaRiaApplication.networkOnMainThread();
		
		Log.d("DimDialogActivity","onCreate");

		// Make sure we've authorized
		TelldusLiveService
				.setupAuthorizer(PreferenceManager
						.getDefaultSharedPreferences(this));

		// -1 is the default returned when the extra is absent, so it stands for "no device given".
		int id = getIntent().getIntExtra(INTENT_EXTRA_DEVICE_ID, -1);
		if (id == -1) {
			finish();
			return;
		}
		
		Device device;
		DimDialog dialog;

		try {
			device = TelldusLiveService.getDevice(id);
			dialog = new DimDialog(this, device);
			dialog.setup();
			dialog.show();
			// The dismiss listener is attached after show; because of this listener, closing the
			// dialog also closes the activity.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		} catch (StringedException e) {
			finish();
		}
	}

}
