/*
 * Schedules the repeating background poll through the wakeful intent service library, and sends
 * wakeful work to SensorPollService when the alarm fires. A one-time interval in minutes can be
 * passed in; otherwise the period comes from a preference given in minutes, which defaults to 30.
 */
package org.soldaria.sensormonitoring;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class SensorPollAlarm implements WakefulIntentService.AlarmListener {
	private static final long MINUTES_TO_MS = 60 * 1000L;
	/**
	 * 12 hours in milliseconds, returned as the listener's maximum age.
	 */
	private static final long MAX_AGE = 12 * (60 * MINUTES_TO_MS);

	private Integer interval;
	
	public SensorPollAlarm() { }
	
	public SensorPollAlarm(int interval) {
		this.interval = interval;
	}
	
	@Override
	public long getMaxAge() {
		return (MAX_AGE);
	}

	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context) {
		long intervalInMs;
		
		if (interval != null) {
			intervalInMs = interval * MINUTES_TO_MS;
			
			// Use the given interval once, then return to the preference
			interval = null;
		}
		else {
			String preferenceInterval = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("sensor_background_poll_interval", "30");
			
			// Long.parseLong throws if the stored preference is not a number.
			long intervalInMin = Long.parseLong(preferenceInterval);

			intervalInMs = intervalInMin * MINUTES_TO_MS;
		}
		
		Log.d(SensorPollAlarm.class.getSimpleName(), "Schedule alarms, interval = " + intervalInMs);
		// The trigger time of 0 elapsed milliseconds is already past, so the first poll is due at
		// once. With the default of 30 minutes, the period is 1,800,000 ms.
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, intervalInMs, pi);
	} 

	@Override
	public void sendWakefulWork(Context context) {
		WakefulIntentService.sendWakefulWork(context, SensorPollService.class);
	}

}
