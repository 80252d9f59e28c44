/*
 * Pages through the given sensors in list order. getItem makes a SensorFragment from the sensor's
 * id, getPageTitle shows the sensor's name, and getCount follows the list's current size.
 */
package org.soldaria.sensormonitoring;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import org.soldaria.telldus.Sensor;

/**
 * One SensorFragment page per sensor, in the order of the given list.
 */
public class SensorsAdapter extends FragmentPagerAdapter {

	private final Context context;
	/**
	 * The constructor keeps the caller's list itself, so getCount reflects later changes to that
	 * list.
	 */
	private final ArrayList<Sensor> sensors;

	public SensorsAdapter(Context context, FragmentManager fm, ArrayList<Sensor> sensors) {
		super(fm);
		this.context = context;
		this.sensors = sensors;
	}

	@Override
	public Fragment getItem(int position) {
		return SensorFragment.newInstance(sensors.get(position).getId());
	}

	@Override
	public int getCount() {
		return sensors.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return sensors.get(position).getNameOrUndefined(context);
	}
}
