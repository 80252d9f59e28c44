/*
 * Lists schedules, with each row showing a time title, the weekdays it runs and the device method
 * it applies. The three texts come from public static helpers that take the Context as an argument
 * for string lookups. update replaces the schedule with the same id, or adds it if none matches.
 */
package org.soldaria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Joiner;
import org.soldaria.telldus.Methods;
import org.soldaria.telldus.Schedule;

public class ScheduleAdapter extends ArrayAdapter<Schedule>
{
	private final Context context;

	public ScheduleAdapter(Context context, List<Schedule> objects)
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
			convertView = vi.inflate(R.layout.schedule_item, null);
		}

		Schedule schedule = this.getItem(position);
		((TextView) convertView.findViewById(R.id.textTime)).setText(getTimeTitle(schedule, context));
		((TextView) convertView.findViewById(R.id.textWeekdays)).setText(getWeekdays(schedule, context));
		((TextView) convertView.findViewById(R.id.textMethod)).setText(getMethod(schedule, context));

		return convertView;
	}

	public static String getTimeTitle(Schedule schedule, Context context)
	{
		StringBuilder title = new StringBuilder();
		// Time, sunrise and sunset types show the time or sun event. Any other type leaves only the paused
		// suffix.
		switch(schedule.getTypeId())
		{
			case Schedule.TYPE_TIME:
				title.append(context.getString(R.string.time) + ": " + getTime(schedule, true));
				break;
			case Schedule.TYPE_SUNRISE:
				title.append(context.getString(R.string.sunrise) + " " + getSunOffset(schedule));
				break;
			case Schedule.TYPE_SUNSET:
				title.append(context.getString(R.string.sunset) + " " + getSunOffset(schedule));
				break;
		}

		if (!schedule.isActive())
			title.append(" (").append(context.getString(R.string.schedule_paused)).append(")");

		return title.toString();
	}

	/**
	 * Pads hour and minute to two digits each; hour 7 and minute 5 give 07:05.
	 */
	public static String getTime(Schedule schedule, boolean twentyfourhour)
	{
		return (twentyfourhour ?
				(schedule.getHour() < 10 ? "0" : "") + schedule.getHour() + ":" + (schedule.getMinute() < 10 ? "0" : "") + schedule.getMinute()
				: "");
	}

	/**
	 * Signs the offset: -30 stays -30, 30 becomes +30, and zero gives an empty string, so the
	 * title shows just the event name and a trailing space.
	 */
	public static String getSunOffset(Schedule schedule)
	{
		String s;
		switch(Integer.signum(schedule.getOffset()))
		{
			case -1:
				s = Integer.toString(schedule.getOffset());
				break;
			case 1:
				s = "+" + schedule.getOffset();
				break;
			default:
				s = "";
				break;
		}
		return s;
	}

	/**
	 * Tests each day's bit in the weekday mask in a fixed Monday-to-Sunday order and joins the
	 * matching short names with ", "; a mask with Monday and Friday set gives those two names, and
	 * a mask with no days set gives an empty string.
	 */
	public static String getWeekdays(Schedule schedule, Context context)
	{
		Joiner joiner = Joiner.on(", ");
		ArrayList<String> wds = new ArrayList<String>();

		if ((schedule.getWeekdaysInt() & Schedule.MONDAY) == Schedule.MONDAY)
			wds.add(context.getString(R.string.monday_short));
		if ((schedule.getWeekdaysInt() & Schedule.TUESDAY) == Schedule.TUESDAY)
			wds.add(context.getString(R.string.tuesday_short));
		if ((schedule.getWeekdaysInt() & Schedule.WEDNESDAY) == Schedule.WEDNESDAY)
			wds.add(context.getString(R.string.wednesday_short));
		if ((schedule.getWeekdaysInt() & Schedule.THURSDAY) == Schedule.THURSDAY)
			wds.add(context.getString(R.string.thursday_short));
		if ((schedule.getWeekdaysInt() & Schedule.FRIDAY) == Schedule.FRIDAY)
			wds.add(context.getString(R.string.friday_short));
		if ((schedule.getWeekdaysInt() & Schedule.SATURDAY) == Schedule.SATURDAY)
			wds.add(context.getString(R.string.saturday_short));
		if ((schedule.getWeekdaysInt() & Schedule.SUNDAY) == Schedule.SUNDAY)
			wds.add(context.getString(R.string.sunday_short));

		return joiner.join(wds);
	}

	/**
	 * The method's label always appears; methods that take a value add a space, the converted
	 * value and its suffix.
	 */
	public static String getMethod(Schedule schedule, Context context)
	{
		String text = context.getString(Methods.getTextResourceId(schedule.getMethod()));
		if (Methods.hasValue(schedule.getMethod()))
			text += " " + Methods.getRealMethodValue(schedule.getMethod(), schedule.getMethodValue()) + Methods.getMethodValueSuffix(schedule.getMethod());

		return text;
	}

	/**
	 * Ids are compared with equals, so each listed schedule needs a non-null id. Only the first
	 * match is removed, and the new schedule is always appended at the end rather than at the old
	 * position.
	 */
	public void update(Schedule schedule)
	{
		for (int i = 0; i < this.getCount(); i++)
		{
			Schedule s = this.getItem(i);
			if (s.getId().equals(schedule.getId()))
			{
				this.remove(s);
				break;
			}
		}
		this.add(schedule);
	}
}
