/*
 * Stand-in for the alarm receiver of the CWAC WakefulIntentService library
 * (com.commonsware.cwac.wakeful), which no registry serves. Written from the app's callers.
 */
package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * Receives BOOT_COMPLETED, where it schedules the alarms again, and its own alarm, where it sends
 * the wakeful work. The listener class is named by the receiver's meta-data
 * "com.commonsware.cwac.wakeful", an XML resource whose WakefulIntentService element carries it in
 * the attribute "listener".
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String WAKEFUL_META_DATA = "com.commonsware.cwac.wakeful";

	@Override
	public void onReceive(Context context, Intent intent) {
		WakefulIntentService.AlarmListener listener = getListener(context);
		if (listener == null) {
			return;
		}
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			WakefulIntentService.scheduleAlarms(listener, context);
		} else {
			// Any action other than BOOT_COMPLETED counts as the alarm, and the alarm time is not
			// stored, unlike the CWAC library, which records the last alarm in its preferences
			// before sending the work.
			listener.sendWakefulWork(context);
		}
	}

	private WakefulIntentService.AlarmListener getListener(Context context) {
		try {
			ActivityInfo info = context.getPackageManager().getReceiverInfo(
					new ComponentName(context, getClass()), PackageManager.GET_META_DATA);
			XmlResourceParser xpp = info.loadXmlMetaData(context.getPackageManager(), WAKEFUL_META_DATA);
			if (xpp == null) {
				Log.e(AlarmReceiver.class.getSimpleName(), "Missing meta-data " + WAKEFUL_META_DATA);
				return null;
			}
			try {
				while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (xpp.getEventType() == XmlPullParser.START_TAG
							&& "WakefulIntentService".equals(xpp.getName())) {
						String className = xpp.getAttributeValue(null, "listener");
						return (WakefulIntentService.AlarmListener) Class.forName(className).newInstance();
					}
					xpp.next();
				}
			} finally {
				xpp.close();
			}
		} catch (Exception e) {
			Log.e(AlarmReceiver.class.getSimpleName(), "Cannot create the alarm listener", e);
		}
		return null;
	}
}
