/*
 * Activity that, on creation, calls the application's networkOnMainThread helper and logs the NFC
 * request, reading no intent data.
 */
package org.soldaria.receivers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import org.soldaria.SoldaRiaApplication;

public class NfcCommandReceiver extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		SoldaRiaApplication.networkOnMainThread();
		
		Log.d("soldaria", "Received NFC request");
	}
}
