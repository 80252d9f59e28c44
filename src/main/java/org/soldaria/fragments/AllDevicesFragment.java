/*
 * Device page of the entity table: it starts from the devices cached by EntityPersistence and then
 * applies live updates. Each listener callback posts its change to mHandler, so the adapter is
 * touched only on the thread that created the fragment, even when updates arrive elsewhere. Full
 * device lists replace the table, while single devices, groups and scenarios are updated or
 * removed in place by id.
 */
package org.soldaria.fragments;

import android.os.Bundle;

import java.util.Collection;
import java.util.List;

import org.soldaria.EntityPersistence;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.Utils;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.Group;
import org.soldaria.telldus.Scenario;

/**
 * Implementation of EntityTableFragment which displays all devices from telldus
 * live.
 */
public class AllDevicesFragment extends EntityTableFragment {
	/**
	 * The title and id go into the arguments bundle, where the base class's toString and getPageId
	 * read them.
	 */
	public static AllDevicesFragment newInstance(int id, String title) {
		AllDevicesFragment f = new AllDevicesFragment();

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
				persistence.getCachedDevices(), 2);
	}

	@Override
	public void onDeviceUpdated(final Device device) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.updateEntity(device);
			}
		});
	}

	@Override
	public void onAllDevices(final Collection<MatrixEntity> devices) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.setEntities(Utils.flatToTable(devices,
						2));
			}
		});
	}

	@Override
	public void onGroupUpdated(final Group group) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.updateEntity(group);
			}
		});
	}

	@Override
	public void onGroupRemoved(final int groupId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Groups and scenarios are removed by id together with their item type id.
				mAdapter.removeEntity(groupId, R.id.group);
			}
		});
	}

	@Override
	public void onScenarioUpdated(final Scenario scenario) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.updateEntity(scenario);
			}
		});
	}

	@Override
	public void onScenarioRemoved(final int scenarioId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Removal is keyed by both the id and the item type, here the scenario type.
				mAdapter.removeEntity(scenarioId, R.id.item_type_scenario);
			}
		});
	}
}
