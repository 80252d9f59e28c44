/*
 * Runs under a wake lock to poll sensor and device data and push it to local storage and Tasker.
 * It reads the monitored sensors and the Tasker-exported entities from two local databases. If
 * both lists are empty it cancels its alarms. Otherwise it records numeric values of monitored
 * sensor fields, then collects Tasker variables from sensor fields and device states and
 * broadcasts them in one intent. Both loops share a per-run sensor cache, and the device list is
 * fetched at most once per run.
 */
package org.soldaria.sensormonitoring;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldaria.Constants;
import org.soldaria.MatrixEntity;
import org.soldaria.SensorDatabase;
import org.soldaria.TaskerDatabase;
import org.soldaria.exceptions.StringedException;
import org.soldaria.monitoring.ExportedEntity;
import org.soldaria.tasker.TaskerIntent;
import org.soldaria.telldus.DataField;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.Methods;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;

public class SensorPollService extends WakefulIntentService {

	private static final String TAG = SensorPollService.class.getSimpleName();

	public SensorPollService() {
		super("SensorPollService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		Log.d(TAG, "SensorPollService.doWakefulWork()");
		SensorDatabase sdb = new SensorDatabase(this);
		TaskerDatabase tdb = new TaskerDatabase(this);
		List<MonitoredSensor> sensors = sdb.getMonitoredSensors();
		List<ExportedEntity> taskerExports = tdb.getExportedVariables();
		if (sensors.size() == 0 && taskerExports.size() == 0) {
			cancelAlarms(this);
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			TelldusLiveService.setupAuthorizer(prefs);
			HashMap<Integer, Sensor> sensorsCache = new HashMap<Integer, Sensor>();
			Map<Integer, MatrixEntity> deviceCache = null;
			ArrayList<TaskerVariable> taskerVariables = new ArrayList<TaskerVariable>();
			// Fetch and store all monitored sensors
			for (MonitoredSensor monitoredSensor : sensors) {
				// Returns null when the fetch fails, and that sensor is skipped for this run.
				Sensor sensor = getSensor(this, sensorsCache, monitoredSensor.getSensorId());
				if (sensor != null) {
					for (DataField dataField : sensor.getDataFields()) {
						// Only the first field whose name matches is used; the break below runs
						// even when parsing fails.
						if (monitoredSensor.getField().equals(dataField.getName())) {
							try {
								double value = Double.parseDouble(dataField.getValue());
								// The value is parsed for every matching sensor, but only stored
								// when monitoring is switched on.
								if (monitoredSensor.isMonitored()) {
									Log.d(TAG, "SensorPollService: Registering sensor value " + value + " for " + monitoredSensor.getSensorId() + "/" + monitoredSensor.getField());
									// Stored with the sensor's own last-updated time, not the poll
									// time.
									sdb.registerSensorValue(monitoredSensor.getSensorId(), monitoredSensor.getField(), sensor.getLastUpdated(), value);
								}
							} catch (NumberFormatException e) {
								Log.w(TAG, "Could not convert sensor value '" + dataField.getValue() + "' to double for sensor " + monitoredSensor.getSensorId() + "/" + monitoredSensor.getField());
							}
							break;
						}
					}
				}
			}
			for (ExportedEntity exportedEntity : taskerExports) {
				switch (exportedEntity.getId().getType()) {
					case Constants.ITEM_TYPE_SENSOR:
						Sensor sensor = getSensor(this, sensorsCache, exportedEntity.getId().getId());
						if (sensor != null) {
							// The extra id is the field name key, so an unknown name yields null
							// and the entity is skipped.
							DataField dataField = sensor.getDataFieldsAsMap().get(exportedEntity.getId().getExtraId());
							if (dataField == null) {
								Log.d(TAG, "SensorPollService: Unknown sensor field " + exportedEntity.getId().getExtraId());
							} else {
								taskerVariables.add(new TaskerVariable(exportedEntity.getExportVariable(), dataField.getValueForExport(this)));
								Log.d(TAG, "SensorPollService: Exporting sensor value " + dataField.getValueForExport(this) + " for " + exportedEntity.getId().getId() + "/" + exportedEntity.getId().getExtraId());
							}
						}
						break;
					case Constants.ITEM_TYPE_DEVICE:
						// Fetched lazily on the first device entity; a failed fetch leaves an
						// empty map, so the remaining device entities are skipped without
						// retrying.
						if (deviceCache == null) {
							try {
								deviceCache = TelldusLiveService.getDevicesOnly();
							} catch (StringedException e) {
								deviceCache = new HashMap<Integer, MatrixEntity>();
							}
						}
						if (deviceCache.containsKey(exportedEntity.getId().getId())) {
							// The cast assumes every entry in the device map is a Device.
							Device device = (Device)deviceCache.get(exportedEntity.getId().getId());
							// The dimmed state also exports NAME_VALUE. If its state value does not parse,
							// continue also skips the plain state variable for this entity.
							if (device.getState().intValue() == Methods.TELLSTICK_DIM) {
								try {
									int stateValue = Integer.parseInt(device.getStateValue());
									// For an export variable named LAMP this adds LAMP_VALUE
									// beside LAMP.
									taskerVariables.add(new TaskerVariable(exportedEntity.getExportVariable() + "_VALUE", Methods.getRealMethodValue(Methods.TELLSTICK_DIM, stateValue) + ""));
								} catch (NumberFormatException e) {
									Log.d(TAG, "SensorPollService: Could not parse " + device.getStateValue());
									continue;
								}
							}
							taskerVariables.add(new TaskerVariable(exportedEntity.getExportVariable(), device.getState() + ""));
						}
						break;
				}
			}
			// No broadcast is sent when nothing could be exported.
			if (taskerVariables.size() > 0) {
				sendValuesToTasker(taskerVariables);
			}
		}
		sdb.close();
		tdb.close();
	}

	/**
	 * Serves a sensor from the per-run cache or fetches it. The entry is keyed by the id in the
	 * response, not the requested id. Failures are not cached, so a later request for the same id
	 * tries the network again.
	 */
	private static Sensor getSensor(Context context, HashMap<Integer, Sensor> cache, Integer sensorId) {
		Sensor sensor;
		if (cache.containsKey(sensorId)) {
			sensor = cache.get(sensorId);
		} else {
			try {
				sensor = TelldusLiveService.getSensor(sensorId);
				cache.put(sensor.getId(), sensor);
			} catch (StringedException e) {
				Log.e(TAG, "Could not read sensor " + sensorId);
				sensor = null;
			}
		}
		return sensor;
	}

	/**
	 * Name and value pair for one Tasker variable.
	 */
	private static class TaskerVariable {
		public String name;
		public String value;
		
		public TaskerVariable(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * Packs all variables into a single intent, one action per variable. When internal logging is
	 * on, each export is also appended to debug.log in the app's external files directory. If that
	 * file cannot be opened, the error is ignored and only logcat output remains.
	 */
	private void sendValuesToTasker(List<TaskerVariable> variables) {

		// Create data task for variables
		TaskerIntent taskerIntent = new TaskerIntent("SET_VARS");
		PrintWriter logWriter = null;
		if (Constants.doInternalLog(this)) {
			File logFile = new File(getExternalFilesDir(null), "debug.log");
			try {
				logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
			} catch (IOException e) {
			}
		}
		for (TaskerVariable taskerVariable : variables) {
			// Each variable adds the same action code, followed by its four arguments in this
			// order: name, value and two false flags.
			taskerIntent.addAction(547);
			taskerIntent.addArg(taskerVariable.name);
			taskerIntent.addArg(taskerVariable.value);
			taskerIntent.addArg(false);
			taskerIntent.addArg(false);
			if (Constants.doInternalLog(this) && logWriter != null) {
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Local time to the second, with each line ended by CRLF.
				logWriter.write(sdf.format(cal.getTime()) + " - Export " + taskerVariable.name + " with value " + taskerVariable.value + "\r\n");
			}
			Log.d("SensorPollService", "Exporting variable " + taskerVariable.name + " with value " + taskerVariable.value);
		}
		if (logWriter != null) {
			logWriter.close();
		}
		// Sent after the log file is closed, so a logging problem cannot stop the broadcast.
		sendBroadcast(taskerIntent);
	}

	/**
	 * Checks the sensor database first. The Tasker database is opened only when no sensor
	 * monitoring is enabled.
	 */
	public static boolean shouldBeScheduled(final Context context) {
		SensorDatabase sdb = new SensorDatabase(context);
		boolean isSensorMonitored = sdb.isMonitoredEnabled();
		sdb.close();
		if (isSensorMonitored) {
			return true;
		}
		TaskerDatabase tdb = new TaskerDatabase(context);
		boolean isVariableExported = tdb.isAnyVariableExported();
		tdb.close();
		return isVariableExported;
	}
}
