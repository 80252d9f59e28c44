/*
 * Screen listing every sensor data field, each with a checkbox that sets whether that field is
 * monitored. onCreate loads the saved entries from SensorDatabase into a map keyed by sensor id
 * and field name and shows them at once. It then starts a background task that fetches sensors
 * from TelldusLiveService. When that task finishes, the fetched fields are merged with the saved
 * flags and handed to the adapter. Ticking a box writes the item back to the database, and
 * checking it also schedules polling alarms.
 */
package org.soldaria.sensormonitoring;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.SensorDatabase;
import org.soldaria.exceptions.StringedException;
import org.soldaria.telldus.DataField;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;

/**
 * Activity responsible of setting sensor monitoring
 * 
 */
public class MonitorSensorsActivity extends SherlockFragmentActivity {

	private MonitoredSensorAdapter mAdapter;
	private Map<MonitoredSensorIdentity, MonitoredSensor> monitoredSensorsAsMap;
	private SensorDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android rejects the request.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.list);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setSubtitle(R.string.monitored_sensors);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		db = new SensorDatabase(this);
		// The saved map fills the list straight away, before the network result arrives.
		monitoredSensorsAsMap = db.getMonitoredSensorsAsMap();
		mAdapter = new MonitoredSensorAdapter(this, monitoredSensorsAsMap);

		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Do nothing
			}
		});

		LoadSensorsTask lst = new LoadSensorsTask();
		lst.execute();
	}

	@Override
	protected void onDestroy() {
		// Guards against onCreate failing before the database was assigned.
		if (db != null) {
			db.close();
		}
		super.onDestroy();
	}

	private class LoadSensorsTask extends
			AsyncTask<Void, Void, Collection<MatrixEntity>> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread; onPostExecute hides the spinner again.
			setSupportProgressBarIndeterminateVisibility(true);
			super.onPreExecute();
		}

		@Override
		protected Collection<MatrixEntity> doInBackground(Void... params) {
			// On StringedException this stays null, so onPostExecute keeps only the saved entries.
			Collection<MatrixEntity> data = null;
			try {
				data = TelldusLiveService.getSensors();
			} catch (StringedException e) {
				Log.e("soldaria", e.getMessage(), e);
			}

			return data;
		}

		@Override
		protected void onPostExecute(Collection<MatrixEntity> result) {
			Map<MonitoredSensorIdentity, MonitoredSensor> sensors = new HashMap<MonitoredSensorIdentity, MonitoredSensor>();
			if (result != null) {
				for (MatrixEntity me : result) {
					// Assumes every MatrixEntity from the service is a Sensor; anything else
					// throws ClassCastException here.
					Sensor s = (Sensor) me;
					for (DataField df : s.getDataFields()) {
						MonitoredSensorIdentity msi = new MonitoredSensorIdentity(
								s.getId(), df.getName());
						// A field that is already saved keeps its stored flag but takes its name
						// from live data, e.g. saved (7, "temp", monitored) becomes (7, "temp",
						// "Garden", monitored).
						if (monitoredSensorsAsMap.containsKey(msi)) {
							MonitoredSensor ms = monitoredSensorsAsMap.get(msi);
							MonitoredSensor toInsert = new MonitoredSensor(
									s.getId(), df.getName(), s.getName(),
									ms.isMonitored());
							sensors.put(msi, toInsert);
						} else {
							// Fields the database has never seen start unmonitored.
							MonitoredSensor toInsert = new MonitoredSensor(
									s.getId(), df.getName(), s.getName(), false);
							sensors.put(msi, toInsert);
						}
					}
				}
			}
			
			// Saved entries the service did not report are kept as stored, so monitoring choices
			// survive a failed or partial fetch.
			for (Map.Entry<MonitoredSensorIdentity, MonitoredSensor> entry : monitoredSensorsAsMap
					.entrySet()) {
				if (!sensors.containsKey(entry.getKey())) {
					sensors.put(entry.getKey(), entry.getValue());
				}
			}

			monitoredSensorsAsMap = sensors;
			mAdapter.setItems(sensors);
			setSupportProgressBarIndeterminateVisibility(false);
		}

	}

	private void activatePoll() {
		SensorPollAlarm spa = new SensorPollAlarm();
		SensorPollService.scheduleAlarms(spa, MonitorSensorsActivity.this);
	}
	
	private class MonitoredSensorAdapter extends BaseAdapter {

		private final Context context;
		private Map<MonitoredSensorIdentity, MonitoredSensor> sensors;
		private List<MonitoredSensor> sensorsList;

		public MonitoredSensorAdapter(Context context,
				Map<MonitoredSensorIdentity, MonitoredSensor> sensors) {
			this.context = context;
			setItems(sensors);
		}

		/**
		 * Rebuilds the list from the map's values and sorts it by MonitoredSensor.compareTo, which
		 * puts named sensors first, ordered by name, and then unnamed ones, ordered by id.
		 */
		public void setItems(
				Map<MonitoredSensorIdentity, MonitoredSensor> items) {
			this.sensors = items;
			this.sensorsList = new ArrayList<MonitoredSensor>();
			for (Map.Entry<MonitoredSensorIdentity, MonitoredSensor> entry : sensors
					.entrySet()) {
				sensorsList.add(entry.getValue());
			}
			Collections.sort(sensorsList);

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return sensors.size();
		}

		@Override
		public Object getItem(int position) {
			return sensorsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the sensor id, so rows for different fields of the same sensor share one
			// id.
			return sensorsList.get(position).getSensorId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.monitored_sensor_item, null);
			}

			TextView sensorName = (TextView) v.findViewById(R.id.sensorName);
			TextView sensorField = (TextView) v.findViewById(R.id.sensorField);
			CheckBox monitored = (CheckBox) v.findViewById(R.id.monitored);

			// Detaches the recycled view's old listener; otherwise setChecked below would fire it
			// and save the previous row's item.
			monitored.setOnCheckedChangeListener(null);

			final MonitoredSensor item = (MonitoredSensor) getItem(position);
			// Unnamed sensors show their id as text, e.g. id 42 shows "42".
			sensorName.setText(item.isNameKnown() ? item.getSensorName() : ""
					+ item.getSensorId());
			sensorField.setText("(" + item.getField() + ")");

			monitored.setChecked(item.isMonitored());
			monitored
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Mutates the shared item object itself, so the adapter's map reflects
							// the change without a reload.
							item.setIsMonitored(isChecked);
							
							db.updateMonitoredSensor(item);
							
							// Only checking schedules polling; unchecking just saves the flag.
							if (isChecked) {
								activatePoll();
							}
						}
					});
			return v;
		}
	}

}
