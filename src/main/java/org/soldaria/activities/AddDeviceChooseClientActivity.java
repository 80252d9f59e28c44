/*
 * Picks which client a new device is added to. Clients from the "clients" extra are first narrowed
 * to the editable ones. With several left, it shows a list under a header; with exactly one, it
 * skips the list and opens EditDevice; with none, it cancels. Whatever result EditDevice returns
 * is passed on as this activity's result.
 */
package org.soldaria.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.soldaria.R;
import org.soldaria.SoldaRiaApplication;
import org.soldaria.telldus.Client;

public class AddDeviceChooseClientActivity extends ListActivity {

	private ArrayAdapter<Client> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SoldaRiaApplication.networkOnMainThread();
		
		Log.v("soldaria", "AddDeviceChooseClientActivity.onCreate()");

		Intent intent = getIntent();
		
		ArrayList<Client> clients = intent.getParcelableArrayListExtra("clients");
		
		// Removal goes through the iterator because removing from the list inside a for-each loop
		// would throw ConcurrentModificationException.
		Iterator<Client> it = clients.iterator();
		while(it.hasNext()) {
			Client c = it.next();
			if(!c.isEditable()) {
				it.remove();
			}
		}
		
		if(clients.size() > 1) {
			
			setContentView(R.layout.choose_client);
			adapter = new ArrayAdapter<Client>(this, android.R.layout.simple_list_item_1, clients);
			
			TextView text = new TextView(this);
			text.setText(getString(R.string.choose_client));
			// The header is added as not selectable, and it takes list position 0, so every client
			// row sits one position later than its index in the adapter.
			getListView().addHeaderView(text, null, false);
			setListAdapter(adapter);
			
		} else if(clients.size() == 1){
			Intent i = new Intent(this, EditDevice.class);
			i.putExtra("client", clients.get(0));
			// Request code 5 is the same one used from the list; onActivityResult ignores the
			// request code anyway.
			startActivityForResult(i, 5);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the result code is forwarded; the data Intent from EditDevice is not passed on.
		setResult(resultCode);
		finish();
	}
	
	@Override
	protected void onListItemClick(ListView l, View view, int position, long itemId) {
		// Position 0 is the header view
		Client client = adapter.getItem(position-1);

		Intent i = new Intent(this, EditDevice.class);
		i.putExtra("client", client);
		startActivityForResult(i, 5);
	}
	
}
