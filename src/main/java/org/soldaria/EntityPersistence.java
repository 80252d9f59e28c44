/*
 * Caches the device and sensor lists as JSON files in the app's cache directory and reads them
 * back. It listens for entity changes, but only onAllDevices and onAllSensors write anything, each
 * overwriting its file with the full collection; the per-item, group and scenario callbacks do
 * nothing. Both read methods return a new empty list when the file cannot be read or when one of
 * the exceptions they catch is raised.
 */
package org.soldaria;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.Group;
import org.soldaria.telldus.Scenario;
import org.soldaria.telldus.Sensor;

public class EntityPersistence implements TelldusEntityChangeListener {
	private final Context context;
	/**
	 * Both file names are appended to the cache directory's absolute path, so each starts with a
	 * slash.
	 */
	private static final String DEVICES_PATH = "/devices.json";
	private static final String SENSORS_PATH = "/sensors.json";

	public EntityPersistence(Context context){
		this.context = context;
	}

	public List<MatrixEntity> getCachedDevices(){
		File devices = new File(context.getCacheDir().getAbsolutePath() + DEVICES_PATH);
		try {
			if(devices.canRead()){
				// Devices are parsed one JSON object at a time: each object's className string
				// names the class Gson builds it as, so one file can hold several MatrixEntity
				// subclasses.
				String json = Files.toString(devices, Charsets.UTF_8);
				Gson gson = new GsonBuilder().registerTypeAdapter(MatrixEntity.class, new MatrixEntityDeserializer()).create();
				try {
					JSONArray jsonArray = new JSONArray(json);
					List<MatrixEntity> result = new ArrayList<MatrixEntity>();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject obj = jsonArray.getJSONObject(i);
						String className = obj.getString("className");
						MatrixEntity entity = (MatrixEntity)gson.fromJson(obj.toString(), Class.forName(className));
						result.add(entity);
					}
					// A parse error or an unknown class name in any entry discards the whole list
					// and falls through to the empty list.
					return result;
				} catch (JSONException e) {
					Log.w("JSON", e.getMessage(), e);
				} catch (ClassNotFoundException e) {
					Log.w("JSON", e.getMessage(), e);
				}
			}
		} catch (IOException e) {
			Log.w("JSON", e.getMessage(), e);
		}
		return new ArrayList<MatrixEntity>();
	}

	public List<MatrixEntity> getCachedSensors(){
		File sensors = new File(context.getCacheDir().getAbsolutePath() + SENSORS_PATH);
		try {
			if(sensors.canRead()){
				String json = Files.toString(sensors, Charsets.UTF_8);
				Gson gson = new Gson();
				// Sensors are parsed in one step as a list of Sensor; a JsonParseException or
				// IOException falls through to the empty list.
				List<MatrixEntity> result = gson.fromJson(json, new TypeToken<List<Sensor>>(){}.getType());
				// An empty file reads as null.
				if (result != null) {
					return result;
				}
			}
		} catch (IOException e) {
			Log.w("JSON", e.getMessage(), e);
		} catch (JsonParseException e) {
			Log.w("JSON", e.getMessage(), e);
		}
		return new ArrayList<MatrixEntity>();
	}

	@Override
	public void onSensorAdded(Sensor sensor) {}

	@Override
	public void onSensorUpdated(Sensor sensor) {}

	@Override
	public void onSensorRemoved(Sensor sensor) {}

	@Override
	public void onAllSensors(Collection<MatrixEntity> sensors) {
		File jsonFile = new File(context.getCacheDir().getAbsolutePath() + SENSORS_PATH);
		try {
			// FileWriter truncates the file, so each call replaces the cache with exactly the
			// given collection.
			FileWriter fw = new FileWriter(jsonFile);
			Gson gson = new Gson();
			gson.toJson(sensors, fw);
			fw.close();
		} catch (IOException e) {
			Log.e("Error", e.getMessage(), e);
		}
	}

	@Override
	public void onDeviceAdded(Device device) {}

	@Override
	public void onDeviceUpdated(Device device) {}

	@Override
	public void onDeviceRemoved(Device device) {}

	@Override
	public void onAllDevices(Collection<MatrixEntity> devices) {
		File jsonFile = new File(context.getCacheDir().getAbsolutePath() + DEVICES_PATH);
		try {
			// Devices are written the same way, as one JSON array produced by plain Gson.
			FileWriter fw = new FileWriter(jsonFile);
			Gson gson = new Gson();
			gson.toJson(devices, fw);
			fw.close();
		} catch (IOException e) {
			Log.e("Error", e.getMessage(), e);
		}
	}

	@Override
	public void onGroupUpdated(Group group) {}

	@Override
	public void onGroupRemoved(int groupId) {}

	@Override
	public void onScenarioUpdated(Scenario scenario) {}

	@Override
	public void onScenarioRemoved(int scenarioId) {}

}
