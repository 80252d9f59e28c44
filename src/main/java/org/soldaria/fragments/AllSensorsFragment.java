/*
 * Sensor page of the entity table: it starts from the sensors cached by EntityPersistence and
 * replaces the whole table each time a full sensor list arrives. The change is posted to mHandler,
 * so the adapter is changed on the fragment's creating thread. Device callbacks are overridden to
 * do nothing, and single-sensor callbacks keep the base class's empty handlers.
 */
package org.soldaria.fragments;

import android.os.Bundle;

import java.util.Collection;
import java.util.List;

import org.soldaria.EntityPersistence;
import org.soldaria.MatrixEntity;
import org.soldaria.Utils;
import org.soldaria.telldus.Device;

/**
 * Implementation of EntityTableFragment which displays all sensors from
 * telldus live.
 */
public class AllSensorsFragment extends EntityTableFragment {

	/**
	 * Arguments must be set here because the base class reads the title and id from them.
	 */
	public static AllSensorsFragment newInstance(int id, String title) {
		AllSensorsFragment f = new AllSensorsFragment();

		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putInt(ARG_ID, id);
		f.setArguments(args);

		return f;
	}

	@Override
	public List<List<MatrixEntity>> getCachedEntities() {
		EntityPersistence persistence = new EntityPersistence(getActivity());
		// Rows of two, matching the two-per-row layout of the table.
		return Utils.flatToTable(
				persistence.getCachedSensors(), 2);
	}

	@Override
	public void onDeviceAdded(Device device) {
		// ignore
	}

	@Override
	public void onDeviceUpdated(Device device) {
		// ignore
	}

	@Override
	public void onDeviceRemoved(Device device) {
		// ignore
	}

	@Override
	public void onAllDevices(Collection<MatrixEntity> devices) {
		// ignore
	}

	@Override
	public void onAllSensors(final Collection<MatrixEntity> devices) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.setEntities(Utils.flatToTable(devices,
						2));
			}
		});
	}
}
