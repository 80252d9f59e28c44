/*
 * Reads the NDEF message from the tag that launched it and shows no layout of its own. Each
 * record's payload is checked and split by PayloadReader into bundles, one per command. Each
 * bundle goes out as an INVOKE_METHOD broadcast. The activity then finishes.
 */
package org.soldaria.activities;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.soldaria.R;
import org.soldaria.nfc.PayloadReader;

public class NfcCommandDispatcher extends FragmentActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// A tag without NDEF has no Ndef technology and nothing to read.
			Ndef tag = t != null ? Ndef.get(t) : null;
			if (tag != null) {
				try {
					tag.connect();
					  NdefMessage msg = tag.getNdefMessage();
					  // A tag with no NDEF message gets a notice. The finally block still closes
					  // the tag before the return.
					  if (msg == null) {
					    Toast.makeText(this, R.string.nfc_nothing_to_read, Toast.LENGTH_LONG).show();
					    finish();
					    return;
					  }
					  for (NdefRecord rec : msg.getRecords()) {
						  byte[] payload = rec.getPayload();
						  try {
							// A payload in the wrong format throws IllegalArgumentException. Only
							// that record is skipped, and later records are still read.
							PayloadReader.ensureFormat(payload);
							ArrayList<Bundle> bundles = PayloadReader.convertToBundles(payload);
							// Each bundle is one command, broadcast for invocation
							for (Bundle bundle : bundles) {
								Intent invokeIntent = new Intent("org.soldaria.action.INVOKE_METHOD");
								// The package restriction limits delivery to receivers inside this
								// application.
								invokeIntent.setPackage(getPackageName());
								invokeIntent.putExtra("org.soldaria.receivers.extra.BUNDLE", bundle);
								sendBroadcast(invokeIntent);
							}
						} catch (IllegalArgumentException e) {
							// Payload not in the expected format
							Log.e("soldaria", e.getMessage(), e);
						}
					  }
				}  catch (IOException e) {
					Log.e("soldaria", "IOException while communicating with tag", e);
				} catch (FormatException e) {
					Log.e("soldaria", "FormatException while reading tag", e);
				} finally {
					if (tag != null) {
						try {
							tag.close();
						} catch (IOException e) {
							Log.e("soldaria", "Could not close tag", e);
						}
					}
				}
			}
		}
		// Reached when there is no intent or no NDEF tag, so the activity always closes.
		finish();
	}
	
}
