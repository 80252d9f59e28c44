/*
 * Lists one row per device that has schedules, showing the device name, how many jobs it has and
 * when the next one runs. The next run time is a millisecond timestamp shown with the date and
 * time formats of the device's settings. addAll appends the groups one at a time through add.
 */
package org.soldaria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.soldaria.telldus.DeviceSchedule;
import org.soldaria.telldus.Schedule;

public class ScheduleGroupAdapter extends ArrayAdapter<DeviceSchedule>
{
	private final Context context;

	public ScheduleGroupAdapter(Context context, List<DeviceSchedule> objects)
	{
		super(context, 0, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.schedulegroup_item, null);
		}

		DeviceSchedule schedule = getItem(position);
		TextView textName = ((TextView) convertView.findViewById(R.id.textName));
		TextView textNumSchedules = ((TextView) convertView.findViewById(R.id.textNumSchedules));
		TextView textNextRunTime = ((TextView) convertView.findViewById(R.id.textNextRunTime));

		// The timestamp is formatted as date first, then time, joined by a space.
		Date nextRunTime = new Date(schedule.getNextRunTimeMs());
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

		textName.setText(schedule.getDeviceName());
		// Shows the count followed by the lower-cased jobs label.
		textNumSchedules.setText(schedule.getNumSchedules() + " " + context.getString(R.string.jobs).toLowerCase());
		textNextRunTime.setText(dateFormat.format(nextRunTime) + " " + timeFormat.format(nextRunTime));
		return convertView;
	}

	public void update(Schedule schedule)
	{
	}

	/**
	 * Adds each group separately through add, and ArrayAdapter notifies on each add by default.
	 */
	public void addAll(List<DeviceSchedule> groupedSchedules)
	{
		for (DeviceSchedule deviceSchedule : groupedSchedules)
		{
			this.add(deviceSchedule);
		}
	}
}
