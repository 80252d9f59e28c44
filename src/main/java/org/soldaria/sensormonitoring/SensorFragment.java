/*
 * Shows one sensor's current readings and a history chart, and lets the user start monitoring,
 * switch the charted type or graph kind, export data and clear history. The fragment's arguments
 * Bundle holds the shared state: remote sensor fetches store the name, data fields and summed
 * field types there, and the menu and drawGraph read back the selected type, graph kind, monitored
 * flag and last log timestamp. onCreateView starts an asynchronous sensor fetch and reads
 * monitored fields from the local database, and onActivityCreated then draws the chart. While
 * resumed, a handler polls the sensor every three minutes and redraws the chart only when the
 * newest logged timestamp has changed.
 */
package org.soldaria.sensormonitoring;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import org.soldaria.R;
import org.soldaria.SensorDatabase;
import org.soldaria.Typefaces;
import org.soldaria.chart.ChartUtility;
import org.soldaria.telldus.DataField;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveServiceAsync;

public class SensorFragment extends SherlockFragment {
	private final static String TAG = SensorFragment.class.getSimpleName();

	/**
	 * Keys into the arguments Bundle, which carries this fragment's state between its methods;
	 * newInstance sets the sensor id and the monitored flag, and the other keys are filled as data
	 * arrives or as the user chooses.
	 */
	private final static String ARG_SENSOR_ID = "sensorId";
	private final static String ARG_SENSOR_MONITORED = "sensorMonitored";
	private final static String ARG_SUPPORTED_TYPES = "supportedSensorTypes";
	private final static String ARG_SELECTED_TYPE = "selectedSensorType";
	private final static String ARG_SENSOR_DATAFIELDS = "sensorDataFields";
	private final static String ARG_LAST_LOG_TIMESTAMP = "lastLogTimestamp";
	private final static String ARG_SENSOR_NAME = "sensorName";
	private final static String ARG_SELECTED_GRAPH = "selectedGraphType";
	
	/**
	 * The only message what value RefreshHandler acts on; it ignores any other value.
	 */
	private final static int MESSAGE_REFRESH = 1;
	/**
	 * 3 minutes, 180,000 ms. Refreshes come this often, the first this long after resume.
	 */
	private final static int REFRESH_INTERVAL = 1000 * 60 * 3;
	
	private TextView sensorValue1;
	private TextView sensorValue2;
	private TextView sensorName;
	private TextView lastUpdated;
	private ImageView timestampWarning;
	
	/**
	 * Set in onPause and cleared in onResume; the fetch callbacks and the handler check it so they
	 * leave the views alone while the fragment is paused.
	 */
	private boolean isPaused; 
	private LinearLayout chart;
	private LinearLayout noHistoryLayout;
	private Button activateMonitoring;
	/**
	 * Names of this sensor's monitored fields, loaded in onCreateView and again after monitoring
	 * is activated; drawGraph checks its size but reads its own fresh list from the database.
	 */
	private List<String> monitoredFields;
	/**
	 * A new handler is made in onResume and dropped in onPause, so each resume owns its own
	 * pending refresh.
	 */
	private Handler handler;
	private View rootView;
	
	/**
	 * Creates the fragment for one sensor id in the not-monitored state; onCreateView sets the
	 * flag to true if it finds monitored fields in the database.
	 */
	public static SensorFragment newInstance(int sensorId) {
		SensorFragment f = new SensorFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SENSOR_ID, sensorId);
		args.putBoolean(ARG_SENSOR_MONITORED, false);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {                
	    super.onCreate(savedInstanceState); 
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so that onPrepareOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
		
		rootView = inflater.inflate(R.layout.sensor_diagram, null);
        sensorName = (TextView)rootView.findViewById(R.id.sensorName);
		lastUpdated = (TextView)rootView.findViewById(R.id.lastUpdated);
		timestampWarning = (ImageView)rootView.findViewById(R.id.timestampWarning);
		sensorValue1 = (TextView)rootView.findViewById(R.id.sensorValue1);
		sensorValue2 = (TextView)rootView.findViewById(R.id.sensorValue2);

        sensorValue1.setText("");
        sensorValue2.setText("");

        TextView noHistory = (TextView)rootView.findViewById(R.id.noHistoryAvailable);
        TextView noHistoryDescr = (TextView)rootView.findViewById(R.id.noHistoryAvailableDescr);
        activateMonitoring = (Button)rootView.findViewById(R.id.activateMonitoring);
        noHistoryLayout = (LinearLayout)rootView.findViewById(R.id.noHistory);
        chart = (LinearLayout)rootView.findViewById(R.id.chart);
        
        // Marks every data field of the sensor as monitored, then reloads the monitored fields and
        // draws the chart. It also sets the monitored flag so the clear-history item becomes
        // enabled, and schedules the background polling alarms.
        activateMonitoring.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int sensorId = getArguments().getInt(ARG_SENSOR_ID);
				ArrayList<DataField> dataFields = getArguments().getParcelableArrayList(ARG_SENSOR_DATAFIELDS);
				// Until the sensor has arrived its fields are unknown, and the tap does nothing.
				if (dataFields == null) {
					return;
				}
				SensorDatabase db = new SensorDatabase(getSherlockActivity());
				
				List<MonitoredSensor> monitoredSensors = db.getMonitoredSensor(sensorId);

				for (DataField dataField : dataFields) {
					boolean alreadyExisted = false;
					
					// Rows are matched to fields by name, and only the first matching row is
					// updated; a field with no row gets a new one through the same update call.
					for (MonitoredSensor monitoredSensor : monitoredSensors) {
						if (dataField.getName().equals(monitoredSensor.getField())) {
							alreadyExisted = true;
							monitoredSensor.setIsMonitored(true);
							db.updateMonitoredSensor(monitoredSensor);
							break;
						}
					}
					
					if (!alreadyExisted) {
						db.updateMonitoredSensor(new MonitoredSensor(sensorId, dataField.getName(), true));						
					}
				}

				// Reloaded after the updates so that the size check below sees the rows just
				// written.
				monitoredFields = db.getMonitoredFields(sensorId);
				db.close();
				
                noHistoryLayout.setVisibility(View.GONE);
                if (monitoredFields.size() > 0) {
                	drawGraph(true);				                	
                }
                
				getArguments().putBoolean(ARG_SENSOR_MONITORED, true);
                rootView.invalidate();
                getSherlockActivity().invalidateOptionsMenu();
                
				// Built without an interval, so the alarm takes its period from the poll interval
				// preference.
				SensorPollAlarm alarm = new SensorPollAlarm();
				SensorPollService.scheduleAlarms(alarm, getSherlockActivity());
			}
        });

		Typefaces.setInAppTypefaceLight(getSherlockActivity(), sensorName);
		Typefaces.setInAppTypefaceLightItalic(getSherlockActivity(), lastUpdated);
		Typefaces.setInAppTypefaceLight(getSherlockActivity(), sensorValue1);
		Typefaces.setInAppTypefaceLight(getSherlockActivity(), sensorValue2);

        // Kept hidden until the database check below decides whether any history exists.
        noHistoryLayout.setVisibility(View.GONE);

		int sensorId = getArguments().getInt(ARG_SENSOR_ID);
		// The result may arrive after this method returns. It is skipped while the fragment is
		// paused, and a failure only puts an error text in the name view.
		TelldusLiveServiceAsync.getSensor(sensorId, new TelldusLiveServiceAsync.Callback<Sensor>() {
			
			@Override
			public void onFinished(Sensor sensor) {
				if (!isPaused) {
					getArguments().putString(ARG_SENSOR_NAME, sensor.getName());
					getArguments().putParcelableArrayList(ARG_SENSOR_DATAFIELDS, sensor.getDataFields());
					sensorName.setText(sensor.getName());
					lastUpdated.setText(sensor.getLastUpdatedFormatted(getSherlockActivity()));
					
					if (sensor.isTimestampWarning()) {
						timestampWarning.setVisibility(View.VISIBLE);
					}
					else {
						timestampWarning.setVisibility(View.INVISIBLE);
					}
										
					// Field types are added together, and onPrepareOptionsMenu tests the sum with
					// bit masks. This holds only when each type is a distinct bit that appears
					// once; for example, two fields with bit values a and b sum to a|b.
					int supportedSensorTypes = 0;
					List<DataField> dataFields = sensor.getDataFieldsPrioritized();
					for (DataField dataField : dataFields) {
						 supportedSensorTypes += dataField.getType();
					}
					
					getArguments().putInt(ARG_SUPPORTED_TYPES, supportedSensorTypes);
					// Rebuilds the menu so that the switch items reflect the newly stored
					// supported types.
					getSherlockActivity().invalidateOptionsMenu();
					
					// The first two prioritized fields fill the two value views; when there are
					// fewer fields, an unused view keeps the empty text set earlier.
					if (dataFields.size() > 0) {
						sensorValue1.setText(dataFields.get(0).getValueWithSuffix(getActivity()));
					}						

					if (dataFields.size() > 1) {
						sensorValue2.setText(dataFields.get(1).getValueWithSuffix(getActivity()));
					}						
				}				
			}

			@Override
			public void onFailure(Exception e) {
				sensorName.setText(R.string.error_loading_sensors);
			}
		});
	
		// Read synchronously, without waiting for the fetch above, so the no-history panel and the
		// chart selection do not depend on the network.
		SensorDatabase db = new SensorDatabase(getSherlockActivity());
		monitoredFields = db.getMonitoredFields(sensorId);		
		db.close();		
		// With nothing monitored, the no-history panel and its activation button are shown.
		// Otherwise the selection is reset to the first monitored field's type and graph kind 1
		// each time the view is created.
		if (monitoredFields.size() == 0)
		{
			Typefaces.setInAppTypeface(getSherlockActivity(), noHistory);
			Typefaces.setInAppTypefaceLight(getSherlockActivity(), noHistoryDescr);
			noHistoryLayout.setVisibility(View.VISIBLE);
		} else 
		{
			getArguments().putBoolean(ARG_SENSOR_MONITORED, true);
			
			noHistoryLayout.setVisibility(View.GONE);
			getArguments().putInt(ARG_SELECTED_TYPE, DataField.getTypeByName(monitoredFields.get(0)));
			getArguments().putInt(ARG_SELECTED_GRAPH, 1);
		}
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has found the views and loaded monitoredFields, both of which
		// drawGraph needs.
		drawGraph(true);	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		handler = new RefreshHandler();
		// The first refresh comes one full interval after resume, not at once.
		handler.sendEmptyMessageDelayed(MESSAGE_REFRESH, REFRESH_INTERVAL);
		isPaused = false;
	}

	@Override
	public void onPause() {
		super.onPause();
				
		// Removing the pending message ends the refresh loop, because only handleMessage queues
		// the next one.
		handler.removeMessages(MESSAGE_REFRESH);
		handler = null;
		
		isPaused = true;
	}
	
	/**
	 * Redraws the chart for the selected sensor type and graph type. A selected type of 0 means
	 * none is chosen: the first monitored field's type is taken, and with none nothing happens.
	 */
	private void drawGraph(boolean forceRedraw) {
		int sensorId = getArguments().getInt(ARG_SENSOR_ID);
		int selectedSensorType = getArguments().getInt(ARG_SELECTED_TYPE, 0);

		if (selectedSensorType != 0 || monitoredFields.size() > 0) {
			int selectedGraphType = getArguments().getInt(ARG_SELECTED_GRAPH, 1);
			long lastLogTimestamp = getArguments().getLong(ARG_LAST_LOG_TIMESTAMP);
			
			SensorDatabase db = new SensorDatabase(getSherlockActivity());
			
			// This local list shadows the field and reflects the latest database state.
			List<String> monitoredFields = db.getMonitoredFields(sensorId);
			if (selectedSensorType == 0 && monitoredFields.size() > 0) {
				selectedSensorType = DataField.getTypeByName(monitoredFields.get(0));
				getArguments().putInt(ARG_SELECTED_TYPE, selectedSensorType);
			}

			// The selected type is charted only if some monitored field name matches it. Otherwise
			// the chart is cleared and the no-history panel is shown, for example after switching
			// to humidity when only temperature is monitored.
			boolean isTypeMonitored = Iterables.any(monitoredFields, new DataField.NameIsTypePredicate(selectedSensorType));
                		
			if (!isTypeMonitored) {
				chart.removeAllViews();
				noHistoryLayout.setVisibility(View.VISIBLE);
				rootView.invalidate();
			}
			else {
				noHistoryLayout.setVisibility(View.GONE);
				
				// Redraw only when forced or when new log data has arrived
				String field = DataField.getNameByType(selectedSensorType);
				long lastTimestamp = db.getLastTimestamp(sensorId, field);
				// Polls pass false, so an unchanged sensor keeps its existing chart; storing the
				// new timestamp makes the next poll compare against it.
				if (forceRedraw || lastLogTimestamp != lastTimestamp) {
					getArguments().putLong(ARG_LAST_LOG_TIMESTAMP, lastTimestamp);

					chart.removeAllViews();
		        	chart.addView(ChartUtility.createGraph(
			        			getSherlockActivity(),
			        			selectedGraphType, 
			        			new MonitoredSensorIdentity(sensorId, field)));

	        		rootView.invalidate();
				}
			}
			
			// Reached from both branches, so the database is closed whether or not a chart was
			// drawn.
			db.close();
		}
	}
	
	/**
	 * Fetches the sensor again and updates the name, timestamp, warning and values as onCreateView
	 * does, then redraws the chart. Unlike onCreateView, it does not recompute the supported types
	 * and it ignores failures.
	 */
	private void pollSensor(final boolean forceRedrawGraph) {
		int sensorId = getArguments().getInt(ARG_SENSOR_ID);
		TelldusLiveServiceAsync.getSensor(sensorId, new TelldusLiveServiceAsync.Callback<Sensor>() {
			
			@Override
			public void onFinished(Sensor sensor) {
				if (isPaused) {
					return;
				}
				getArguments().putString(ARG_SENSOR_NAME, sensor.getName());
				getArguments().putParcelableArrayList(ARG_SENSOR_DATAFIELDS, sensor.getDataFields());
				sensorName.setText(sensor.getName());
				lastUpdated.setText(sensor.getLastUpdatedFormatted(getSherlockActivity()));
				
				if (sensor.isTimestampWarning()) {
					timestampWarning.setVisibility(View.VISIBLE);
				}
				else {
					timestampWarning.setVisibility(View.INVISIBLE);
				}

				List<DataField> dataFields = sensor.getDataFieldsPrioritized();
				if (dataFields.size() > 0) {
					sensorValue1.setText(dataFields.get(0).getValueWithSuffix(getActivity()));
				}						

				if (dataFields.size() > 1) {
					sensorValue2.setText(dataFields.get(1).getValueWithSuffix(getActivity()));
				}						

				// Only this button's own visibility is set here; whether it is seen still depends
				// on the no-history panel that contains it.
				activateMonitoring.setVisibility(View.VISIBLE);

				drawGraph(forceRedrawGraph);
			}

			@Override
			public void onFailure(Exception e) {	}
		});		
	}

	/**
	 * Called from the confirmation dialog. It deletes this sensor's stored history, then polls
	 * with a forced redraw so the chart shows the empty history.
	 */
	private void clearHistory() {
		SensorDatabase db = new SensorDatabase(getSherlockActivity());
		db.clearSensorHistory(getArguments().getInt(ARG_SENSOR_ID));
		db.close();
		
		// Force redraw
		getArguments().putLong(ARG_LAST_LOG_TIMESTAMP, 0);
		pollSensor(true);
	}
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuItem clearHistory = menu.findItem(R.id.clearSensorHistory);
		if (clearHistory != null) {
			// Clear history is enabled only once the sensor is marked as monitored.
			if (getArguments().getBoolean(ARG_SENSOR_MONITORED)) {
				clearHistory.setEnabled(true);
			}
			else {
				clearHistory.setEnabled(false);
			}			
		}
		
		MenuItem switchToHumidity = menu.findItem(R.id.switchToHumidity);
		MenuItem switchToTemperature = menu.findItem(R.id.switchToTemperature);

		MenuItem graph24h = menu.findItem(R.id.graph24h);
		MenuItem graph1m = menu.findItem(R.id.graph1m);
		MenuItem graph10dMinMax = menu.findItem(R.id.graph10dMinMax);

		// Before the first fetch stores the supported types, this defaults to 0, so both switch
		// items stay hidden.
		int supportedSensorTypes = getArguments().getInt(ARG_SUPPORTED_TYPES, 0);
		int selectedSensorType = getArguments().getInt(ARG_SELECTED_TYPE);
		int selectedGraphType = getArguments().getInt(ARG_SELECTED_GRAPH, 1);
		
		// A switch item is visible only when some field is monitored, the sensor reports that
		// type, and that type is not already selected.
		if (switchToHumidity != null) {
			switchToHumidity.setVisible(false);
			if (monitoredFields != null && monitoredFields.size() > 0 && 
					(supportedSensorTypes & DataField.TYPE_HUMIDITY) == DataField.TYPE_HUMIDITY && 
					selectedSensorType != DataField.TYPE_HUMIDITY) {
				switchToHumidity.setVisible(true);
			}
		}

		if (switchToTemperature != null) {
			switchToTemperature.setVisible(false);
			if (monitoredFields != null && monitoredFields.size() > 0 && 
					(supportedSensorTypes & DataField.TYPE_TEMPERATURE) == DataField.TYPE_TEMPERATURE && 
					selectedSensorType != DataField.TYPE_TEMPERATURE) {
				switchToTemperature.setVisible(true);
			}
		}
		
		
		// The check mark follows the stored graph kind, using the same numbers that
		// onOptionsItemSelected stores: 1 for graph24h, 2 for graph1m and 3 for graph10dMinMax.
		if (graph24h != null && getArguments().getBoolean(ARG_SENSOR_MONITORED, false) && selectedGraphType == 1) {
			graph24h.setChecked(true);
		}
		if (graph1m != null && getArguments().getBoolean(ARG_SENSOR_MONITORED, false) && selectedGraphType == 2) {
			graph1m.setChecked(true);
		}
		if (graph10dMinMax != null && getArguments().getBoolean(ARG_SENSOR_MONITORED, false) && selectedGraphType == 3) {
			graph10dMinMax.setChecked(true);
		}		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    
		switch (item.getItemId()) {
			case R.id.switchToHumidity:
				getArguments().putInt(ARG_SELECTED_TYPE, DataField.TYPE_HUMIDITY);
				drawGraph(true);
		        getSherlockActivity().invalidateOptionsMenu();
				break;

			case R.id.switchToTemperature:
				getArguments().putInt(ARG_SELECTED_TYPE, DataField.TYPE_TEMPERATURE);
				drawGraph(true);
		        getSherlockActivity().invalidateOptionsMenu();
				break;

			// Choosing a graph item that is already checked does nothing; otherwise the kind is
			// stored and the chart is redrawn.
			case R.id.graph24h:			
				if (!item.isChecked()) {
					getArguments().putInt(ARG_SELECTED_GRAPH, 1);
					drawGraph(true);
			        item.setChecked(true);
				}
 				break;
 				
			case R.id.graph1m:			
				if (!item.isChecked()) {
					getArguments().putInt(ARG_SELECTED_GRAPH, 2);
					drawGraph(true);
			        item.setChecked(true);
				}
 				break;
 				
			case R.id.graph10dMinMax:			
				if (!item.isChecked()) {
					getArguments().putInt(ARG_SELECTED_GRAPH, 3);
					drawGraph(true);
			        item.setChecked(true);
				}
 				break;
 				
			// Writes the sensor's data to a CSV file and offers it to any app that handles
			// ACTION_SEND. If no such app exists, a toast names the file path instead.
			case R.id.exportSensorData:				
				SensorDatabase db = new SensorDatabase(getActivity());
				Uri exportUri = db.dumpDataAsCsvFile(getArguments().getString(ARG_SENSOR_NAME), getArguments().getInt(ARG_SENSOR_ID));
				db.close();
				if (exportUri != null) {
					Log.d(TAG, "Export returned " + exportUri);
					
					// Create the intent and attach the file
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Export data for " + getArguments().getString(ARG_SENSOR_NAME)); 
					sendIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
					sendIntent.setType("text/html");
					
					// Start an application to send the attached file
					try {
						startActivity(sendIntent);					
					}
					catch (ActivityNotFoundException anfe) {
						Toast.makeText(getActivity(), 
								getActivity().getString(
										R.string.export_no_activity, 
										"Soldaria/" + getArguments().getString(ARG_SENSOR_NAME) + ".csv"), 
								Toast.LENGTH_LONG).show();
				    }
				}
				else {
					Log.w(TAG, "Export failed");
				}
				break;
				
			case R.id.clearSensorHistory:
		        showConfirmClearDialog();
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * The target fragment lets the dialog call clearHistory on this fragment when OK is pressed.
	 */
	void showConfirmClearDialog() {
	    FragmentManager fm = getFragmentManager();
	    ClearHistoryDialogFragment confirmClearHistoryDialog = new ClearHistoryDialogFragment();
	    confirmClearHistoryDialog.setTargetFragment(this, 0);
	    confirmClearHistoryDialog.show(fm, "confirmClearHistory");
	}

	/**
	 * Static, so Android can create it again, e.g. after a rotation. The OK button clears the
	 * history of its target fragment.
	 */
	public static class ClearHistoryDialogFragment extends DialogFragment {
		@Override	
		public void onCreate(Bundle savedInstanceState) {	
			super.onCreate(savedInstanceState);	
		}	
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_clear_history, container);
			
			Button ok = (Button)view.findViewById(R.id.btnOk);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SensorFragment) getTargetFragment()).clearHistory();	
					ClearHistoryDialogFragment.this.getDialog().dismiss();
				}
			});
			
			Button cancel = (Button)view.findViewById(R.id.btnCancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClearHistoryDialogFragment.this.getDialog().dismiss();
				}
			});
			
			getDialog().setTitle(R.string.clear_history);	
			return view;
		}	
	}
	
	/**
	 * Each refresh message polls without forcing a redraw and then queues the next message, giving
	 * one poll every REFRESH_INTERVAL. A message delivered while paused is dropped and not
	 * requeued, which ends the loop.
	 */
	public class RefreshHandler extends Handler {
		  @Override
		  public void handleMessage(Message msg) {
		 	if (!isPaused) {
		      switch (msg.what) {
		        case MESSAGE_REFRESH:
		          pollSensor(false);
		          sendEmptyMessageDelayed(MESSAGE_REFRESH, REFRESH_INTERVAL);
		          break;
		        default:
		          break;
		      }
		    }
		  }
	}

}
