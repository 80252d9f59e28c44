/*
 * Lets the user build a scenario from device commands, either a new one or the one whose id
 * arrives in the "scenarioId" extra. onCreate fetches all devices from the live service
 * asynchronously. On success it pairs every device with a DeviceCommand, reusing the scenario's
 * stored command for each device it already controls. Ticking a row opens a CommandRequestDialog,
 * whose chosen method and value are written into that row's DeviceCommand when the dialog is
 * dismissed; unticking clears the selection. save collects the selected commands, stores them
 * through SoldaRiaData and returns the resulting scenario id to the caller.
 */
package org.soldaria.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.soldaria.DeviceCommand;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.SoldaRiaData;
import org.soldaria.dialogs.CommandRequestDialog;
import org.soldaria.telldus.DeviceArray;
import org.soldaria.telldus.Methods;
import org.soldaria.telldus.Scenario;
import org.soldaria.tellduslive.TelldusLiveService2;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditScenario extends SherlockFragmentActivity {
	
	private static final String TAG = EditScenario.class.getSimpleName();
	
	/**
	 * True when launched with a "scenarioId" extra; decides whether save edits that scenario or
	 * creates one from the typed name.
	 */
	private boolean modifying;
	
	/**
	 * One entry per loaded device, in device-list order. The same list backs the adapter, so
	 * selection changes made through toggle or the row listener are exactly what save reads.
	 */
	private ArrayList <DeviceCommand> wrappers;
	private ListView listView;
	private SelectionAdapter adapter;
	/**
	 * Id taken from the extra, or -1 if the extra holds no int; only read when modifying.
	 */
	private int scenarioId;
	private Collection<MatrixEntity> devices;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_scenario);
		getSupportActionBar().setSubtitle(R.string.add_scenario);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final TelldusLiveService2 service = TelldusLiveService2.create(getApplicationContext());
		
		modifying = getIntent().hasExtra("scenarioId");
		Scenario modifyingScenario = null;
		if (modifying) {
			SoldaRiaData db = new SoldaRiaData(this);
			if (!getIntent().hasExtra("scenarioId")) {
				setResult(RESULT_CANCELED);
				finish();
			}
			scenarioId = getIntent().getIntExtra("scenarioId", -1);
			// Loaded before the device request is sent, so the success callback can merge the
			// stored commands into the device list.
			modifyingScenario = db.getScenario(scenarioId);
			
			// The name box is hidden when editing because save only reads the name when creating a
			// new scenario.
			TextView t = (TextView) findViewById(R.id.editName);
			t.setVisibility(View.GONE);
			
			
			getSupportActionBar().setSubtitle(getString(R.string.edit_scenario, modifyingScenario.getName()));
		}
		else {
			getSupportActionBar().setSubtitle(R.string.add_scenario);
		}
		
		// Final copy so the anonymous callback below can read the scenario.
		final Scenario scenario = modifyingScenario != null ? modifyingScenario : null;
		listView = (ListView) findViewById(R.id.selectionList);
		
		// The device list arrives asynchronously, so wrappers and adapter stay null until success
		// runs; save does nothing before that.
		service.getDevices(String.valueOf(Methods.ALL), new retrofit.Callback<DeviceArray>() {

			@Override
			public void success(DeviceArray deviceArray, Response response) {
				devices = new ArrayList<MatrixEntity>();
				
				
				 devices.addAll(Arrays.asList(deviceArray.devices));
				
				wrappers = new ArrayList<DeviceCommand>();
				if (!modifying) {
					for (MatrixEntity device : devices) {
						wrappers.add(new DeviceCommand(device));
					}
				}
				else {
					// Merge devices and current commands
					List<DeviceCommand> list = scenario.getDeviceCommands();
					// Keyed by device id so each loaded device can find its stored command; if two
					// stored commands share a device id, the later one wins.
					HashMap<Integer, DeviceCommand> deviceCommands = new HashMap<Integer, DeviceCommand>();
					for (DeviceCommand deviceCommand : list) {
						deviceCommands.put(deviceCommand.getDevice().getId(), deviceCommand);
					}
					// Example: stored commands for devices 3 and 7 and loaded devices 1, 3, 5, 7
					// give wrappers fresh, stored, fresh, stored. A stored command whose device is
					// no longer listed is left out.
					for (MatrixEntity device : devices) {
						if (deviceCommands.containsKey(device.getId())) {
							wrappers.add(deviceCommands.get(device.getId()));
							continue;
						}
						wrappers.add(new DeviceCommand(device));
					}
				}
				
				// The adapter holds this same wrappers list, so later setSelected calls on its
				// items change the list save reads.
				adapter = new SelectionAdapter(getApplicationContext(), wrappers);
				listView.setAdapter(adapter);
				
			}
			
			@Override
			public void failure(RetrofitError error) {
				// Finishes without setting a result, so the caller sees the activity's default
				// cancelled result.
				Log.e(TAG, "Could not load devices");
				finish();
			}
		});
		
	}

	@Override 
	public void onPause() {
		super.onPause();
	}
	
	@Override 
	public void onResume() {
		super.onResume();
	}
	
	public void cancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Reads the selection from wrappers rather than from the views, so rows scrolled off screen
	 * still count. Creating needs a non-empty name, and both paths need at least one selected
	 * command. Each failed check shows a toast and keeps the activity open.
	 */
	public void save(View view) {
		// Nothing to save until the device list has loaded.
		if (wrappers == null) {
			return;
		}
		SoldaRiaData rData = new SoldaRiaData(this);
		EditText editName = (EditText) findViewById(R.id.editName);
		
		if (!modifying && editName.length() == 0) {
			Toast.makeText(this, getString(R.string.name_cannot_be_empty), 
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		ArrayList<DeviceCommand> entities = new ArrayList<DeviceCommand>();
		for (DeviceCommand deviceWrapper : wrappers) {
			if (deviceWrapper.getSelected()) {
				entities.add(deviceWrapper);
			}
		}
		
		if (entities.size() == 0) {
			Toast.makeText(this, getString(R.string.no_commands_chosen), 
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Only a real scenario id (not null, not -1) is sent back with RESULT_OK; otherwise the
		// activity finishes with the default cancelled result.
		Integer retval = -1;
		if (!modifying) {
			retval = rData.createScenario(editName.getText().toString(), entities);
			
		}
		else {
			retval = rData.editScenario(scenarioId, entities);
		}
		if (retval != null && retval != -1) {
			Intent data = new Intent();
			data.putExtra("scenarioId", retval);
			setResult(RESULT_OK, data);
		}
		finish();
	}
	
	/**
	 * Handles a click on a row's checkbox by mapping the view back to its list position and the
	 * DeviceCommand there. Dialogs do not block, so a checked row is marked selected at once,
	 * while its method and value are filled in only when the dialog is dismissed.
	 */
	public void toggle(View v) {
	   	 CheckBox c = (CheckBox) v;
	   	 int itemPosition = listView.getPositionForView(v);
	   	 final DeviceCommand wrapper = adapter.getItem(itemPosition);
	   	 Log.d("soldaria", "Checkbox checked: " + c.isChecked());
	   	 if (c.isChecked()) {
			    final CommandRequestDialog commandDialog = new CommandRequestDialog(this, wrapper.getDevice());
			    commandDialog.setup();
			    commandDialog.show();
			    commandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	
					@Override
					public void onDismiss(DialogInterface dialog) {
						Log.d("soldaria", "Choosen method: " + commandDialog.getMethod());
						wrapper.setMethod(commandDialog.getMethod());
						// Only methods that carry a value copy the dialog's value; for other
						// methods the command keeps the value it already had.
						if (Methods.hasValue(commandDialog.getMethod())) {
							wrapper.setMethodValue(commandDialog.getMethodValue());
						}
						// Redraw so the row's label shows the chosen method.
						adapter.notifyDataSetChanged();				
					}
			    	
			    });
		   		wrapper.setSelected(true);
	   	 }
	   	 else {
	   		 // Deselecting changes only the flag and keeps the stored method and value; save skips
	   		 // unselected rows.
	   		 wrapper.setSelected(false);
	   		 adapter.notifyDataSetChanged();
	   	 }
		     
   	}
	
/**
 * Renders each DeviceCommand as a checkbox labelled with the device name and, when the command is
 * selected, its method and value.
 */
private class SelectionAdapter extends ArrayAdapter<DeviceCommand> {
		
		/**
		 * The application context passed in by onCreate, used here only to look up method label
		 * strings.
		 */
		private final Context context;

	      public SelectionAdapter(Context context, List<DeviceCommand> deviceWrappers) {
	    	  
	          super(context, R.layout.device_command_list_item, deviceWrappers);
	          this.context = context;
	          
	      }

	      @Override
	      public View getView(int position, View convertView, ViewGroup parent) {
	    	  RelativeLayout selectionView;
	          
	          // Rows are reused as the list scrolls, so a recycled RelativeLayout is kept and only
	          // its listener, label and check state are rebound.
	          if(convertView==null){
	        	  
	              // inflate the layout
	              selectionView = new RelativeLayout(getContext());
	              
	              LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	              inflater.inflate(R.layout.device_command_list_item, selectionView, true);
	          } 
	          else {
	              selectionView = (RelativeLayout) convertView;
	          }
	          
	          final DeviceCommand wrapper = getItem(position);
	          
	          CheckBox chkSelect = (CheckBox) selectionView.findViewById(R.id.selection_checkbox);
	         
	         // The listener is replaced on every bind and looks the item up by the view's current
	         // list position. A recycled row therefore acts on the command it now shows, not the
	         // one it was first inflated for.
	         chkSelect.setOnClickListener(new View.OnClickListener() {
	        	 
	        	@Override
	        	public void onClick(View v) {
	        		 CheckBox c = (CheckBox) v;
	        		 int itemPosition = listView.getPositionForView(v);
	    	   	 	 final DeviceCommand wrapper = adapter.getItem(itemPosition);
	    	   	 	 Log.d("soldaria", "Checkbox checked: " + c.isChecked());
	    	   	 	 if (c.isChecked()) {
	    			    // The dialog is built on the activity rather than on the stored
	    			    // application context, since a dialog needs an activity window.
	    			    final CommandRequestDialog commandDialog = new CommandRequestDialog(EditScenario.this, wrapper.getDevice());
	    			    commandDialog.setup();
	    			    commandDialog.show();
	    			    commandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    	
	    					@Override
	    					public void onDismiss(DialogInterface dialog) {
	    						Log.d("soldaria", "Choosen method: " + commandDialog.getMethod());
	    						wrapper.setMethod(commandDialog.getMethod());
	    						if (Methods.hasValue(commandDialog.getMethod())) {
	    							wrapper.setMethodValue(commandDialog.getMethodValue());
	    						}
	    						adapter.notifyDataSetChanged();				
	    					}
	    			    	
	    			    });
	    		   		wrapper.setSelected(true);
	    	   	 	}
	    	   	 	else {
	    	   	 		wrapper.setSelected(false);
	    	   	 		adapter.notifyDataSetChanged();
	    	   	 	}
	        	} 
	         });
	         
	         // Label rule: a selected command shows the device name and, in parentheses, the
	         // method's text, followed by the value and its suffix only for methods that carry a
	         // value. An unselected command shows the name alone.
	         StringBuilder text = new StringBuilder(wrapper.getDevice().getName());
	         if (wrapper.getSelected()) {
	        	 text.append(" (" + context.getResources().getString(Methods.getTextResourceId(wrapper.getMethod())));
	        	 if (Methods.hasValue(wrapper.getMethod())) {
	        		 text.append(" " + wrapper.getMethodValue() + Methods.getMethodValueSuffix(wrapper.getMethod()));
	        	 }
	        	 text.append(")");
	         }
	         chkSelect.setText(text);
	         // setChecked does not fire the click listener, so rebinding a row never opens the
	         // dialog.
	         chkSelect.setChecked(wrapper.getSelected());
	         
	         
	          return selectionView;
	      }
	  }
	
	/**
	 * Every menu item is reported as handled. The home button leaves without setting a result,
	 * which the caller sees as cancelled.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		
		switch (menuItem.getItemId()) { 
		case android.R.id.home: 
			finish(); 
			break;
		}
		return true;
		
	}
	
}
