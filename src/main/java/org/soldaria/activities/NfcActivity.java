/*
 * Writes device commands onto NFC tags. onCreate asks TelldusLiveService2 for devices and groups
 * asynchronously, wraps each result in a DeviceCommand and shows them in TagSelectionAdapter.
 * Checking a row opens CommandRequestDialog, which records a method and an optional value on that
 * row's wrapper. While the activity is resumed, foreground dispatch sends any discovered tag to
 * onNewIntent. That method packs the checked wrappers into one payload with
 * PayloadReader.createPayload and writes it as a single MIME record. It then tells the user
 * whether the write succeeded.
 */
package org.soldaria.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.soldaria.DeviceCommand;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.SoldaRiaData;
import org.soldaria.dialogs.CommandRequestDialog;
import org.soldaria.nfc.PayloadReader;
import org.soldaria.telldus.Methods;
import org.soldaria.tellduslive.TelldusLiveService2;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("deprecation")
public class NfcActivity extends SherlockFragmentActivity {
	private static final String TAG = NfcActivity.class.getSimpleName();
	/**
	 * Record type of every written record; TNF_MIME_MEDIA in createRecord marks it as a MIME type.
	 */
	private static final byte[] MIME = "application/org.soldaria".getBytes();

	private NfcAdapter mAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFiltersArray;
	private String[][] techListsArray;
	private ListView listView;
	private TagSelectionAdapter adapter;
	/**
	 * Replaced by the list from the service callback; the empty list only stands until then.
	 */
	private Collection<MatrixEntity> devices;
	/**
	 * One wrapper per loaded device, holding its checked state and chosen method; it backs the
	 * adapter.
	 */
	private ArrayList<DeviceCommand> wrappers;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_programmer);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mAdapter = NfcAdapter.getDefaultAdapter(this);

		getSupportActionBar().setSubtitle(R.string.nfc_writer);
		if (mAdapter == null) {
			finish();
		}
		
		SoldaRiaData db = new SoldaRiaData(this);
		listView = (ListView) findViewById(R.id.selectionList);
		devices = new ArrayList<MatrixEntity>();
		TelldusLiveService2 service = TelldusLiveService2.create(getApplicationContext());
		// The callback runs later. adapter stays null until success, and a failure closes the
		// activity.
		service.getDevicesAndGroups(db, new Callback<List<MatrixEntity>>() {
			
			@Override
			public void success(List<MatrixEntity> newDevices, Response response) {
				devices = newDevices;
				wrappers = new ArrayList<DeviceCommand>();
				for (MatrixEntity device : devices) {
					wrappers.add(new DeviceCommand(device));
				}
				
				adapter = new TagSelectionAdapter(getApplicationContext(), wrappers);
				listView.setAdapter(adapter);
			}
			@Override
			public void failure(RetrofitError error) {
				Log.e(TAG, "Could not load devices");
				finish();
			}
		});
		

		// The intent targets this same activity with SINGLE_TOP, so a tag found while it is in
		// front arrives through onNewIntent instead of starting a new instance.
		pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		// One filter carries all three NFC actions and no data type, so any tag the dispatch
		// system reports is caught.
		IntentFilter ndef = new IntentFilter();
		ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		ndef.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
		ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
		intentFiltersArray = new IntentFilter[] { ndef, };
		// Each inner array is a set of technologies a tag must all have, so a TECH match here
		// needs both MifareClassic and NfcA.
		techListsArray = new String[][] { new String[] { MifareClassic.class.getName(), NfcA.class.getName() } };
	}

	@Override
	public void onPause(){
		super.onPause();
		// Foreground dispatch may only be active while the activity is resumed, so it is turned
		// off here and on again in onResume.
		mAdapter.disableForegroundDispatch(this);
	}

	@Override
	public void onResume(){
		super.onResume();
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home closes the activity; every item, handled or not, is reported as consumed.
		case android.R.id.home:
			finish();
		}
		return true;
	}
	
	public void onNewIntent(Intent intent){
		// Until the devices have loaded there is nothing to choose from, so the tag is left as it is.
		if (adapter != null && (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// The checked wrappers are collected in list order. With none checked, the empty list
			// is still turned into a payload and written.
			ArrayList<DeviceCommand> items = new ArrayList<DeviceCommand>();
			for (int i = 0; i < adapter.getCount(); i++) {
				DeviceCommand wrapper = adapter.getItem(i);
				if (wrapper.getSelected()) {
					items.add(wrapper);
				}
			}
			byte[] payload = PayloadReader.createPayload(items);
			// A formattable blank tag is formatted with the message. Otherwise an NDEF tag is
			// overwritten only if writable, and a read-only tag is left unchanged. The user is told
			// whether the tag was written.
			boolean written = false;
			NdefFormatable f = NdefFormatable.get(tag);
			if (f != null) {
				try {
					f.connect();
					// The formatted tag receives a message holding the one MIME record.
					f.format(new NdefMessage(new NdefRecord[] { createRecord(payload) }));
					written = true;
				} catch (IOException e) {
				} catch (FormatException e) {
					Log.e("soldaria", "FormatException while formatting NdefFormatable...", e);
				} finally {
					// Closing runs after success and after failure alike, and close() swallows its
					// own error so the written flag stays as set.
					close(f);
				}
			} else {
				Ndef n = Ndef.get(tag);

				if (n != null && n.isWritable()) {
					try {
						n.connect();
						n.writeNdefMessage(new NdefMessage(new NdefRecord[] { createRecord(payload) }));
						written = true;
					} catch (IOException e) {
					} catch (FormatException e) {
						Log.e("soldaria", "FormatException while formatting NdefFormatable...", e);
					} finally {
						close(n);
					}
				}
			}
			Log.v("soldaria", written ? "Wrote to tag" : "Tag not written");
			Toast.makeText(this, written ? R.string.tag_written : R.string.tag_not_written, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Errors from closing are logged here and not passed on to the caller.
	 */
	private static void close(TagTechnology technology) {
		try {
			technology.close();
		} catch (IOException e) {
			Log.e("soldaria", "Could not close tag", e);
		}
	}

	private NdefRecord createRecord(byte[] payload) {
		// The record has the fixed MIME type, an empty id and the payload as built.
		return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, MIME, new byte[0], payload);
	}

	/**
	 * Inner class so its click handler can reach the activity's listView and adapter fields.
	 */
	private class TagSelectionAdapter extends ArrayAdapter<DeviceCommand> {
		private final Context context;

		public TagSelectionAdapter(Context context, List<DeviceCommand> deviceWrappers) {
			super(context, R.layout.device_command_list_item, deviceWrappers);
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout selectionView = null;
			// A new row is a RelativeLayout with the item layout inflated into it. That makes the
			// cast on a recycled convertView hold.
			if (convertView == null) {
				selectionView = new RelativeLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(R.layout.device_command_list_item, selectionView, true);
			} else {
				selectionView = (RelativeLayout) convertView;
			}

			final DeviceCommand wrapper = getItem(position);
			CheckBox checkBox = (CheckBox) selectionView.findViewById(R.id.selection_checkbox);
			// The position is looked up from the list at click time, not captured, because a
			// recycled row may now show another item.
			checkBox.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox checkbox = (CheckBox)v;
					int pos = listView.getPositionForView(v);
					final DeviceCommand wrapper = adapter.getItem(pos);
					Log.d("soldaria", "Checkbox checked: " + checkbox.isChecked());
					if(checkbox.isChecked()) {
						// The row is marked selected at once, before the dialog closes. The
						// dismiss listener then stores the chosen method, and the value only for
						// methods that carry one.
						final CommandRequestDialog d = new CommandRequestDialog(NfcActivity.this, wrapper.getDevice());
						d.setup();
						d.show();
						d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    			
							@Override
							public void onDismiss(DialogInterface dialog) {
								Log.d("soldaria", "Choosen method: " + d.getMethod());
	    						wrapper.setMethod(d.getMethod());
	    						if (Methods.hasValue(d.getMethod())) {
	    							wrapper.setMethodValue(d.getMethodValue());
	    						}
	    						adapter.notifyDataSetChanged();
	    					}
	    				});
						wrapper.setSelected(true);
					} else {
						// Unchecking clears only the selection, leaving any earlier method on the
						// wrapper.
						wrapper.setSelected(false);
						adapter.notifyDataSetChanged();
					}
				}
			});
			// For a checked row whose method has a value, name Lamp, method text X and value 50
			// give "Lamp (X 50" plus the suffix and ")".
			StringBuilder title = new StringBuilder(wrapper.getDevice().getName());
			if (wrapper.getSelected()) {
				title.append(" (" + context.getResources().getString(Methods.getTextResourceId(wrapper.getMethod())));
				if (Methods.hasValue(wrapper.getMethod())) {
					title.append(" " + wrapper.getMethodValue() + Methods.getMethodValueSuffix(wrapper.getMethod()));
				}
				title.append(")");
			}
			checkBox.setText(title);
			// Set on every call because a recycled row may still show another item's checked
			// state.
			checkBox.setChecked(wrapper.getSelected());
			return selectionView;
		}
	}
}
