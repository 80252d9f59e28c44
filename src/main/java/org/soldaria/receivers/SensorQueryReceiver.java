/*
 * Answers whether a sensor reading meets a stored condition, for the external host or for internal
 * re-delivery. onReceive picks the nested bundle by the sender code, calls handleReceive and, for
 * the host only, turns the boolean into a result code. When the sensor is fresh, handleReceive
 * finds the named data field, re-arms a wake-up alarm with the same intent after the configured
 * poll interval and evaluates the condition. When the sensor is stale, it takes a wake lock and
 * starts TelldusLiveQueryService with the sender code and bundle, and reports false.
 */
package org.soldaria.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import org.soldaria.SoldaRiaApplication;
import org.soldaria.ServiceWakeLockManager;
import org.soldaria.Utils;
import org.soldaria.exceptions.StringedException;
import org.soldaria.services.TelldusLiveQueryService;
import org.soldaria.telldus.Condition;
import org.soldaria.telldus.DataField;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;

public class SensorQueryReceiver extends BroadcastReceiver
{
	/**
	 * Sender code carried on the intent; a missing extra is treated as FROM_LOCALE.
	 */
	public final static String		INTENT_EXTRA_INTEGER_FROM				=
			"org.soldaria.receivers.extra.INTEGER_FROM";
	public final static int			FROM_LOCALE								= 0;
	public final static int			FROM_INTERNAL							= 1;

	/**
	 * Turns the poll interval preference from minutes into alarm milliseconds.
	 */
	public static final int			MILLISECONDS_PER_MINUTE					= 60000;


	public boolean handleReceive(Context context, Intent intent, Bundle bundle,
			final int from)
	{
		boolean result = false;
		
		if( !SensorQueryBundleManager.isBundleValid( bundle ) )
		{
			Log.e( "soldaria", "SensorQueryReceiver.handleReceive(): Received an invalid bundle" );
		}
		else
		{
			Sensor sensor = null;
			try
			{
				// A StringedException is handled silently and leaves sensor null, and the
				// staleness check then receives that null.
				sensor = TelldusLiveService.getSensor(bundle.getInt(SensorQueryBundleManager.BUNDLE_EXTRA_INTEGER_ID), true);
			}
			catch (StringedException se)
			{
				Utils.handleExceptionSilent(se);
			}
			
			String fieldName = bundle.getString(SensorQueryBundleManager.BUNDLE_EXTRA_STRING_SENSOR_FIELD);
			
			if (!TelldusLiveService.isSensorStale(bundle.getInt(SensorQueryBundleManager.BUNDLE_EXTRA_INTEGER_ID), sensor))
			{
				// Fresh path: the sensor is dereferenced from here on, so it must be non-null
				// whenever isSensorStale returns false.
				Log.d( "soldaria",  "Sensor " + sensor.getName() + " is up-to-date, will check conditions"); //$NON-NLS-1$ //$NON-NLS-2$
				
				DataField field = null;
				
				// Takes the first data field whose name equals the bundle's field name.
				for (DataField dataField : sensor.getDataFields())
				{
					if (fieldName.equals(dataField.getName()))
					{
						field = dataField;
						break;
					}
				}
				
				if (null == field)
				{
					Log.e( "soldaria", "Sensor " + sensor.getName() + 
							" does not contain data field " + fieldName);
					// Returns without re-arming the alarm, so a missing or unreasonable field
					// stops periodic polling from this path.
					return false;
				}
				else if (!field.isReasonable())
				{
					Log.e( "soldaria", "Value for field " + fieldName +
							" for sensor " + sensor.getName() + " is not reasonable: " + field.getValue());
					return false;				
				}
				int condition = bundle.getInt(SensorQueryBundleManager.BUNDLE_EXTRA_INTEGER_CONDITION);
				String conditionValue = bundle.getString(SensorQueryBundleManager.BUNDLE_EXTRA_STRING_CONDITION_VALUE);
				
				final AlarmManager alarmManager =
						(AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				
				// The preference is stored as a string; a non-number keeps the 15-minute default
				// and is logged.
				int interval = 15; //Default

				try
				{
					interval = Integer.parseInt(sp.getString("sensor_background_poll_interval", "15"));
					if (interval == 0)
					{
						// Zero is raised to 1 so the alarm is never set for the current moment in
						// a tight loop.
						interval = 1;
					}
				}
				catch (NumberFormatException nfe)
				{
					Log.e( "soldaria" , String.format("Sensor background poll interval is not a number: %s", sp.getString("sensor_background_poll_interval", "15")));
				}
				
				// The sensor id as request code with FLAG_UPDATE_CURRENT means a later call for
				// the same sensor and an equal intent reuses this PendingIntent, and
				// AlarmManager.set replaces the earlier alarm.
				PendingIntent pi = PendingIntent.getBroadcast(context, sensor.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				// With the default 15 minutes the alarm fires 15 * 60000 = 900000 ms after now,
				// waking the device if needed.
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (interval * MILLISECONDS_PER_MINUTE), pi);
				
				Log.d("soldaria", String.format("Setting new sensor query for sensor %s in %d minutes", sensor.getName(), interval));
				
				// Field type is looked up by field name, so the comparison depends on
				// Utils.getFieldTypeByName knowing that name.
				return Condition.isSatistifed(condition, Utils.getFieldTypeByName(fieldName), 
						field.getValue(), conditionValue);
				
			}
			else
			{
				Log.d( "soldaria",  "Sensor " + (sensor != null ? sensor.getName() : "<null>") + " is stale, start service to update sensor");
				
				// The wake lock is taken before startService so the device stays awake until the
				// service runs.
				ServiceWakeLockManager.aquireLock( context );
				final Intent i = new Intent( context, TelldusLiveQueryService.class );
				i.putExtra( SensorQueryReceiver.INTENT_EXTRA_INTEGER_FROM, from );
				i.putExtra( SensorQueryBundleManager.EXTRA_BUNDLE, bundle );
				context.startService( i );	  
			}
		}
		// Stale sensors and invalid bundles reach here with false, so the host sees the condition
		// as unsatisfied.
		return result;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SoldaRiaApplication.networkOnMainThread();
		Log.d("soldaria", "SensorQueryReceiver.onReceive()");
		
		final Bundle bundle;
		int from = intent.getIntExtra(INTENT_EXTRA_INTEGER_FROM, FROM_LOCALE);
		if( from == FROM_LOCALE )
		{
			// Host broadcasts carry their settings under the host's own bundle key rather than
			// EXTRA_BUNDLE.
			bundle = intent.getBundleExtra( "com.twofortyfouram.locale.intent.extra.BUNDLE" );
		}
		else
		{
			bundle = intent.getBundleExtra( SensorQueryBundleManager.EXTRA_BUNDLE);
		}
		
		boolean result = handleReceive(context, intent, bundle, from);
		
		// Internal senders get no result code.
		if( from == FROM_LOCALE )
		{
			// Locale result codes: 16 = condition satisfied, 17 = condition unsatisfied
			if( result )
				setResultCode( 16 );
			else
				setResultCode( 17 );
		}
	}
	
	
}
