/*
 * Callback contract for entity changes. Devices and sensors get both a full replacement list and
 * single add, remove and update events, while groups and scenarios get only updates and removals
 * by integer id.
 */
package org.soldaria;

import java.util.Collection;

import org.soldaria.telldus.Device;
import org.soldaria.telldus.Group;
import org.soldaria.telldus.Scenario;
import org.soldaria.telldus.Sensor;

/**
 * Listens for changes to devices, sensors, groups and scenarios
 */
public interface TelldusEntityChangeListener {

	/**
	 * The full list arrives as a MatrixEntity collection, not as Device objects.
	 */
	public void onAllDevices(Collection<MatrixEntity> newList);

	public void onDeviceAdded(Device addedDevice);

	public void onDeviceRemoved(Device removedDevice);

	public void onDeviceUpdated(Device device);


	public void onAllSensors(Collection<MatrixEntity> newList);

	public void onSensorAdded(Sensor addedSensor);

	public void onSensorRemoved(Sensor removedSensor);

	public void onSensorUpdated(Sensor sensor);


	public void onGroupUpdated(Group group);

	public void onGroupRemoved(int groupId);

	
	public void onScenarioUpdated(Scenario scenario);

	public void onScenarioRemoved(int scenarioId);

}
