/*
 * Stand-in for the CWAC WakefulIntentService library (com.commonsware.cwac.wakeful), which no
 * registry serves. Written from the app's callers (SensorPollService, SensorPollAlarm and the
 * scheduleAlarms callers); only the members they use.
 */
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a static partial wake lock, taken when the work is sent
 * and released when doWakefulWork has returned.
 */
public abstract class WakefulIntentService extends IntentService {

	/**
	 * Implemented by the app and named in the meta-data of AlarmReceiver, which creates it on boot
	 * and on each alarm.
	 */
	public interface AlarmListener {
		void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context);

		void sendWakefulWork(Context context);

		long getMaxAge();
	}

	private static final String LOCK_NAME = "com.commonsware.cwac.wakeful:WakefulIntentService";

	private static PowerManager.WakeLock lockStatic;

	protected abstract void doWakefulWork(Intent intent);

	/**
	 * Intent redelivery is left off and there is no onStartCommand override, unlike the CWAC
	 * library, whose constructor asks for redelivery and whose onStartCommand takes the wake lock
	 * again for a redelivered intent.
	 */
	public WakefulIntentService(String name) {
		super(name);
	}

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public static void sendWakefulWork(Context context, Intent intent) {
		getLock(context).acquire();
		context.startService(intent);
	}

	public static void sendWakefulWork(Context context, Class<?> clsService) {
		sendWakefulWork(context, new Intent(context, clsService));
	}

	/**
	 * Hands the alarm manager and the alarm's pending intent (aimed at AlarmReceiver) to the
	 * listener, which sets the schedule.
	 */
	public static void scheduleAlarms(AlarmListener listener, Context context) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		listener.scheduleAlarms(mgr, getAlarmIntent(context), context);
	}

	public static void cancelAlarms(Context context) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(getAlarmIntent(context));
	}

	private static PendingIntent getAlarmIntent(Context context) {
		Intent i = new Intent(context, AlarmReceiver.class);
		return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
