/*
 * Keeps sensor home-screen widgets up to date. While at least one widget exists, a repeating alarm
 * broadcasts an update action; onReceive turns that broadcast, and the system's own update
 * broadcasts, into a start of UpdateService. For every widget of this provider, the service reads
 * the sensor id and background choice that SensorAppWidgetConfigure stored, fetches that sensor
 * and pushes a RemoteViews showing its name and up to two values drawn as bitmaps. A reconfigure
 * broadcast replaces the alarm with a new interval and refreshes at once.
 */
package org.soldaria.appwidget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.List;

import org.soldaria.R;
import org.soldaria.SoldaRiaApplication;
import org.soldaria.Typefaces;
import org.soldaria.Utils;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.exceptions.StringedException;
import org.soldaria.telldus.DataField;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;

/**
 * Implementation of App Widget functionality.
 */
public class SensorAppWidgetProvider extends AppWidgetProvider {

	private static final String TAG = "SensorAppWidgetProvider";
	/**
	 * Converts the poll interval from minutes to alarm milliseconds, e.g. 15 minutes gives 900000.
	 */
	private static final long MILLISECONDS_PER_MINUTE = 60 * 1000;

	private void disableUpdates(Context context) {
		Log.d(TAG, "disableUpdates()");
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The cancel matches because createClockTickIntent always builds the same action with
		// request code 0, so it hits the alarm that enableUpdates set.
		alarmManager.cancel(createClockTickIntent(context));
	}

	private void enableUpdates(Context context, int interval) {
		Log.d(TAG, "enableUpdates() " + interval + " minutes");
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The int is widened to long before multiplying, so large intervals don't overflow.
		long intervalInMillis = interval * MILLISECONDS_PER_MINUTE;
		// The first tick comes one interval after now, not at once; at 12:00 with 15 it fires at
		// 12:15, then every 15 minutes.
		calendar.add(Calendar.MINUTE, interval);
		// RTC, unlike RTC_WAKEUP, does not wake a sleeping device; a tick that falls during sleep
		// is delivered when the device next wakes.
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
				intervalInMillis, createClockTickIntent(context));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		SoldaRiaApplication.networkOnMainThread();

		Log.d(TAG, "onReceive() - Action: " + intent.getAction());
		// All three actions end the same way: the service refreshes every widget of this provider.
		if ("org.soldaria.appwidget.SOLDARIA_SENSOR_WIDGET_UPDATE".equals(intent.getAction())
				|| "org.soldaria.appwidget.SOLDARIA_WIDGET_UPDATE".equals(intent.getAction())
				|| AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent
						.getAction())) {
			Intent serviceIntent = new Intent(context, UpdateService.class);
			context.startService(serviceIntent);
		} else if ("org.soldaria.appwidget.SOLDARIA_SENSOR_WIDGET_RECONFIGURE".equals(intent
				.getAction())) {
			// Falls back to 15 minutes when the broadcast carries no interval extra.
			int interval = intent.getIntExtra("interval", 15);
			// Cancelling first leaves only the schedule with the new interval.
			disableUpdates(context);
			enableUpdates(context, interval);
			Intent serviceIntent = new Intent(context, UpdateService.class);
			context.startService(serviceIntent);
		}
	}

	private static PendingIntent createClockTickIntent(Context context) {
		Intent intent = new Intent("org.soldaria.appwidget.SOLDARIA_SENSOR_WIDGET_UPDATE");
		// FLAG_UPDATE_CURRENT with a fixed request code makes each call yield a PendingIntent
		// equal to earlier ones, which is what lets the cancel in disableUpdates find the alarm.
		return PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.d(TAG, "Widget Provider enabled.  Starting timer to update widget every second");

    // See if we have a preference for how often the updates will be done
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The preference is stored as a string; a value that fails to parse, such as "abc", leaves
		// the default of 15.
		int interval = 15;
		try {
			interval = Integer.parseInt(prefs.getString(
					"sensor_widget_poll_interval", "15"));
		} catch (NumberFormatException e) {
		}

		// onEnabled runs when the first widget of this provider is added, so the alarm is set only
		// then.
		enableUpdates(context, interval);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.d(TAG, "Widget Provider disabled. Turning off timer");

		// onDisabled runs when the last widget is removed, which stops the ticks.
		disableUpdates(context);
	}

	/***
	 * Called whenever we should update our widgets
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 */
	static public void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId);

		// Start service to push the update
		Intent intent = new Intent(context, UpdateService.class);
		intent.putExtra("appwidgetid", appWidgetId);

		context.startService(intent);

	}

	/*****************************************************************************
	 * UpdateService: inner service class which perform the actual update
	 */
	public static class UpdateService extends IntentService {
		public UpdateService() {
			super("SensorAppWidgetUpdate");
		}

		/**
		 * Draws the given text centered onto a bitmap, using the app's
		 * typeface.
		 * 
		 * @param text
		 * @return
		 */
		private Bitmap createText(String text, float sizeInDp) {
			final float scale = getResources().getDisplayMetrics().density;
			// Converts dp to pixels with rounding: 22 dp at density 2.0 gives 44.5, stored as 44.
			final int textSizeInPx = (int) (sizeInDp * scale + 0.5f);
			Bitmap myBitmap;

			Paint paint = new Paint();
			Typeface tf = Typefaces.getTypeface(this);
			paint.setAntiAlias(true);
			paint.setSubpixelText(true);
			paint.setTypeface(tf);
			paint.setStyle(Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setTextSize(textSizeInPx);
			paint.setTextAlign(Align.CENTER);

			Rect bounds = new Rect();
			// The measured bounds are only logged; they do not size the bitmap.
			paint.getTextBounds(text, 0, text.length(), bounds);

			Log.d("Widget", "dp: " + sizeInDp + ", scale: " + scale);
			Log.d("Widget", "TextSizeInPx: " + textSizeInPx + ", bounds: "
					+ bounds.width() + ", " + bounds.height());

			// The bitmap is a fixed 80 by 24 dp, e.g. 160 by 48 px at density 2.0; longer text is
			// clipped.
			myBitmap = Bitmap.createBitmap((int) (80 * scale),
					(int) (24 * scale), Config.ARGB_4444);
			Canvas myCanvas = new Canvas(myBitmap);
			// With CENTER alignment, x of 40 dp is the middle of the bitmap; y of 20 dp is the
			// baseline, leaving 4 dp for descenders.
			myCanvas.drawText(text, 40 * scale, 20 * scale, paint);

			return myBitmap;
		}

		public RemoteViews buildUpdate(Context context, int appWidgetId) {
			RemoteViews updateViews = null;

			int sensorId = SensorAppWidgetConfigure.loadSensorId(context,
					appWidgetId);
			boolean isTransparent = SensorAppWidgetConfigure.isTransparent(
					context, appWidgetId);

			// -1 is the default when no sensor was saved for this widget, so unconfigured widgets
			// get null and keep their current view.
			if (sensorId != -1) {
				Sensor sensor;
				try {
					sensor = TelldusLiveService.getSensor(sensorId);
				} catch (StringedException e) {
					Utils.handleExceptionToastOnMainThread(this, e);
					// A null return makes onHandleIntent skip this widget rather than push an
					// empty view.
					return updateViews;
				}
				updateViews = new RemoteViews(context.getPackageName(),
						sensor.getWidgetLayoutId(isTransparent));

				// Add click event
				Intent intent = new Intent(context, WorkspaceActivity.class);

				// Request code 0 and no flags give every widget the same PendingIntent opening
				// WorkspaceActivity.
				PendingIntent sensorIntent = PendingIntent.getActivity(context,
						0, intent, 0);
				updateViews.setOnClickPendingIntent(
						R.id.appwidget_sensor_layout, sensorIntent);
				updateViews.setTextViewText(R.id.textName, sensor.getName());

				// Update data fields/images
				List<DataField> data = sensor.getDataFieldsPrioritized();
				// Only indices 0 and 1 are drawn, at 22 and 18 dp; if field 0 fails isReasonable,
				// its slot stays unchanged and field 2 does not move up.
				for (int i = 0; i < data.size(); i++) {
					DataField dataField = data.get(i);
					if (dataField.isReasonable()) {
						if (i == 0) {
							updateViews.setImageViewBitmap(
									R.id.imageSensorData1,
									createText(dataField
											.getValueWithSuffix(context),
											22f));

						} else if (i == 1) {
							updateViews.setImageViewBitmap(
									R.id.imageSensorData2,
									createText(dataField
											.getValueWithSuffix(context),
											18f));
						}
					}

				}
			}

			return updateViews;
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			Log.d(TAG + ".UpdateService", "onHandleIntent()");

			// Set up authorization before we do any work
			TelldusLiveService
					.setupAuthorizer(PreferenceManager
							.getDefaultSharedPreferences(this));

			ComponentName thisAppWidget = new ComponentName(getPackageName(),
					SensorAppWidgetProvider.class.getName());
			Log.d(TAG, "UpdateService: ComponentName: " + thisAppWidget);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this);

			new AppWidgetHost(this, 1);
			final int appWidgetIds[] = appWidgetManager
					.getAppWidgetIds(thisAppWidget);

			Log.d(TAG, "UpdateService: Size of ids: "
					+ appWidgetIds.length + ", " + appWidgetIds);

			// Each widget id of this provider is rebuilt on every run, whichever broadcast started
			// the service.
			for (int appWidgetID : appWidgetIds) {
				Log.d(TAG, "UpdateService: Handling appWidgetId "
						+ appWidgetID);
				RemoteViews updateViews = buildUpdate(this, appWidgetID);
				// Null means not configured or the sensor fetch failed; the widget then keeps its
				// previous content.
				if (updateViews != null) {
					Log.d(TAG + ".UpdateService", "update built");

					AppWidgetManager manager = AppWidgetManager
							.getInstance(this);
					manager.updateAppWidget(appWidgetID, updateViews);
					Log.d(TAG + ".UpdateService", "widget " + appWidgetID
							+ " updated");
				}
			}
		}
	}
}
