/*
 * Creates a device group or edits the devices in an existing one. A "groupId" extra selects edit
 * mode: the group's current member ids are read from SoldaRiaData into idSet, and the name field
 * is hidden. All devices are then fetched asynchronously through TelldusLiveService2. On success,
 * each device is wrapped with a selected flag seeded from idSet and shown through
 * GroupSelectionAdapter, whose checkboxes write back into those wrappers. save stores the selected
 * devices in the local database and returns the group id as the result; a failed fetch just
 * finishes.
 */
package org.soldaria.activities;

import android.content.Context;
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.SoldaRiaData;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.DeviceArray;
import org.soldaria.telldus.Group;
import org.soldaria.telldus.Methods;
import org.soldaria.tellduslive.TelldusLiveService2;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditGroup extends SherlockFragmentActivity {

    private static final String TAG = EditGroup.class.getSimpleName();

    private EditText fieldName;
    private ListView listView;
    
	private GroupSelectionAdapter adapter;
	/**
	 * Stays null until the device fetch succeeds; save checks for this before reading it.
	 */
	private ArrayList<DeviceWrapper> wrappers;
	
	/**
	 * Fixed in onCreate from whether the "groupId" extra is present, and later chooses between
	 * update and create in save.
	 */
	private boolean modifying;
	private int groupId;
	
	private Collection<MatrixEntity> devices;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_group);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        final TelldusLiveService2 service = TelldusLiveService2.create(getApplicationContext());
        fieldName = (EditText) findViewById(R.id.editName);
        
        modifying = getIntent().hasExtra("groupId");

        // Declared final so the asynchronous callback can read it. In create mode it stays empty,
        // so every device starts unchecked.
        final HashSet<Integer> idSet = new HashSet<Integer>();
        
        if(modifying) {
        	// Modifying a group
        	
        	SoldaRiaData db = new SoldaRiaData(this);
        	
        	if(!getIntent().hasExtra("groupId")) {
        		setResult(RESULT_CANCELED);
        		finish();
        	}
        	
        	// In edit mode, save returns this id to the caller as the result.
        	groupId = getIntent().getIntExtra("groupId", -1); 
        	
            Group group = db.getGroup(groupId);
            
            for(Device device : group.getDevices()) {
                idSet.add(device.getId());
            }
            
			// In edit mode the name is never read, because save's update path passes only the id
			// and the devices.
			findViewById(R.id.editName).setVisibility(View.GONE);
            
			actionBar.setSubtitle(getString(R.string.edit_group, group.getName()));
			
        } else {
        	//Creating a group
            actionBar.setSubtitle(R.string.add_group);
        }
        
        
        listView = (ListView) findViewById(R.id.selectionList);
        
        // The callback runs later, after onCreate has returned; until then the list has no
        // adapter.
        service.getDevices(String.valueOf(Methods.ALL), new Callback<DeviceArray>() {

			@Override
			public void success(DeviceArray deviceArray, Response response) {
				
				devices = new ArrayList<MatrixEntity>();
				devices.addAll(Arrays.asList(deviceArray.devices));
                wrappers = new ArrayList<DeviceWrapper>();
                
                for(MatrixEntity device : devices) {
                    // Membership is matched by integer id, so a device counts as selected when its
                    // id was among the group's devices in the local database.
                    wrappers.add(new DeviceWrapper(device, idSet.contains(device.getId())));
                }
                
				adapter = new GroupSelectionAdapter(getApplicationContext(), wrappers);
		        listView.setAdapter(adapter);
				
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				Log.e(TAG, "Could not load devices");
				// No result is set before finishing, so the caller receives the default
				// RESULT_CANCELED.
				finish();
			}
        
		});

		
    }
    
	public void toggle(View v) {
    	
		CheckBox checkbox = (CheckBox) v;
    	// getPositionForView maps the checkbox back to its row. The list has no header, so that
    	// position indexes the adapter directly.
    	int itemPosition = listView.getPositionForView(v);
    	
    	DeviceWrapper wrapper = adapter.getItem(itemPosition);
    	wrapper.selected = checkbox.isChecked();
    	
    }
	
	public void save(View v) {
        // Nothing to save until the device list has loaded.
        if (wrappers == null) {
            return;
        }
        String name = fieldName.getText().toString();

        SoldaRiaData db = new SoldaRiaData(this);

        // Only wrappers whose checkbox is currently ticked are collected, whatever the group held
        // before.
        HashSet<MatrixEntity> devices = new HashSet<MatrixEntity>();
        
        for(DeviceWrapper wrapper : wrappers) {
        	if(wrapper.selected)
        		devices.add(wrapper.device);
        }
        
        if(modifying) {
        	db.updateGroup(groupId, devices);
        	Intent data = new Intent();
        	data.putExtra("groupId", groupId);
        	setResult(RESULT_OK, data);
        } else {
        	// A null id means the group was not created, and the result becomes cancelled.
        	Integer id = db.createGroup(name, devices);
        	if(id != null) {
        		Intent data = new Intent();
        		data.putExtra("groupId", id);
            	setResult(RESULT_OK, data);
        	} else {
    	        setResult(RESULT_CANCELED);
        	}
        	
        }
        
        finish();
	    
	}
	
	public void cancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so the menu event is always treated as handled here.
        return true;
    }

    private class GroupSelectionAdapter extends ArrayAdapter<DeviceWrapper> {

        public GroupSelectionAdapter(Context context,
                List<DeviceWrapper> deviceWrappers) {
            super(context, R.layout.group_selection, deviceWrappers);

        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout selectionView;
            
            // A fresh row is the inflated group_selection layout inside a new RelativeLayout; a
            // recycled row is reused as it is.
            if(convertView == null) {
            	
            	selectionView = new RelativeLayout(getContext());
            	
            	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	
            	inflater.inflate(R.layout.group_selection, selectionView, true);
            	
            	
            } else {
                selectionView = (RelativeLayout)convertView;  
            }
            
            
            CheckBox box = (CheckBox) selectionView.findViewById(R.id.selection_checkbox);
		    // A new listener is set on every bind. It looks up the row position at click time
		    // instead of capturing the position, so a recycled row still updates the right
		    // wrapper.
		    box.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		    		CheckBox checkbox = (CheckBox) v;
			    	int itemPosition = listView.getPositionForView(v);
			    	
			    	DeviceWrapper wrapper = adapter.getItem(itemPosition);
			    	wrapper.selected = checkbox.isChecked();
					
				}
			});
            
            DeviceWrapper wrapper = getItem(position);
            
            
            CheckBox checkBox = (CheckBox) selectionView.findViewById(R.id.selection_checkbox);
            checkBox.setText(wrapper.device.getName());
            // The checked state is reset from the wrapper on every bind, so a recycled row does
            // not keep the previous device's tick. setChecked does not fire the click listener.
            checkBox.setChecked(wrapper.selected);
            
            return selectionView;
            
        }
    }

    /**
     * Pairs one device with its checkbox state. That state starts from group membership and is
     * changed only by user clicks.
     */
    private class DeviceWrapper {
    	public MatrixEntity device;
    	public boolean selected;
    	
    	DeviceWrapper(MatrixEntity device, boolean selected) {
    		this.device = device;
    		this.selected = selected;
    	}
    }
}
