/*
 * Draws home-screen widgets that each control one device, group or scenario, using the choice
 * DeviceAppWidgetConfigure saved per widget id. onUpdate, onReceive and updateAppWidget only start
 * UpdateService, which asks the AppWidgetManager for all widget ids of this provider and rebuilds
 * each in turn. For every widget buildWidget fetches the entity, lets it pick a layout, and wires
 * that layout's buttons to broadcasts for TelldusLiveInvokeReceiver or, for dimmers, to
 * DimDialogActivity. A failed fetch shows a loading layout and sets an alarm five minutes out that
 * broadcasts the widget update action.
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
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import org.soldaria.Constants;
import org.soldaria.R;
import org.soldaria.SoldaRiaApplication;
import org.soldaria.SoldaRiaData;
import org.soldaria.activities.DimDialogActivity;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.receivers.InvokeRequestBundleManager;
import org.soldaria.receivers.TelldusLiveInvokeReceiver;
import org.soldaria.telldus.AbstractDevice;
import org.soldaria.telldus.Methods;
import org.soldaria.telldus.TelldusLiveService;

public class DeviceAppWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "DeviceAppWidgetProvider";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.d(TAG, "onUpdate()");
		// The passed ids are not forwarded; the service looks up and refreshes every widget of
		// this provider itself.
		Intent intent = new Intent(context, UpdateService.class);
		context.startService(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive routes standard widget broadcasts to onUpdate and the other callbacks;
		// the service is then started for every broadcast received, whatever its action.
		super.onReceive(context, intent);
		Log.d(TAG, "onReceive()");
		SoldaRiaApplication.networkOnMainThread();
		Intent updateServiceIntent = new Intent(context, UpdateService.class);
		context.startService(updateServiceIntent);
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		Log.d(TAG, "updateAppWidget()");

		// The service finds widget ids on its own, so the configured widget is redrawn together
		// with all others.
		Intent intent = new Intent(context, UpdateService.class);
		context.startService(intent);
	}

	/**
	 * As an IntentService it runs onHandleIntent on a worker thread, one queued start at a time,
	 * and stops when the queue is empty.
	 */
	public static class UpdateService extends IntentService {

		public UpdateService() {
			super("DeviceAppWidgetUpdate");
		}
	
		@Override
		protected void onHandleIntent(Intent intent) {
			Log.d(TAG, "UpdateService onHandleIntent()");
			TelldusLiveService.setupAuthorizer(PreferenceManager
					.getDefaultSharedPreferences(this));

			ComponentName thisAppWidget = new ComponentName(getPackageName(),
					DeviceAppWidgetProvider.class.getName());
			Log.d(TAG, "UpdateService: ComponentName: " + thisAppWidget);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this);
			new AppWidgetHost(this, 1);
			// Ids come from the manager, not the intent; an empty array means no widgets exist and
			// nothing is drawn.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			Log.d(TAG, "UpdateService: Size of ids: " + appWidgetIds.length
					+ ", " + appWidgetIds);
			for (int appWidgetID : appWidgetIds) {
				Log.d(TAG, "UpdateService: Handling appWidgetId "
						+ appWidgetID);
				buildWidget(getApplicationContext(), appWidgetManager,
						appWidgetID);
				Log.d(TAG, "UpdateService widget " + appWidgetID + " updated");
			}

		}

		private static void buildWidget(Context context,
				AppWidgetManager appWidgetManager, int appWidgetId) {
			Log.d("soldaria", "updateAppWidget appWidgetId=" + appWidgetId);

			int deviceType = DeviceAppWidgetConfigure.loadDeviceType(context,
					appWidgetId);
			int deviceId = DeviceAppWidgetConfigure.loadDeviceId(context,
					appWidgetId);

			// Type and id stay -1 until save has run for this widget, and either one missing leads
			// to the error layout; the method id is not checked.
			if (deviceId != -1 && deviceType != -1) {
				int methodId = DeviceAppWidgetConfigure.loadDeviceMethod(context,
						appWidgetId);
				boolean isTransparent = DeviceAppWidgetConfigure
						.isTransparent(context, appWidgetId);

				RemoteViews views;
				
				TelldusLiveService.setupAuthorizer(PreferenceManager
						.getDefaultSharedPreferences(context));

				try{
					AbstractDevice entity;
					
					// The saved type picks the lookup: groups and scenarios are fetched with a
					// fresh SoldaRiaData, any other type by id alone.
					if (deviceType == Constants.ITEM_TYPE_GROUP) {
						entity = TelldusLiveService.getGroup(new SoldaRiaData(context), deviceId);
					} else if (deviceType == Constants.ITEM_TYPE_SCENARIO){
						entity = TelldusLiveService.getScenario(new SoldaRiaData(context), deviceId);
					}
					else{

						entity = TelldusLiveService.getDevice(deviceId);
					}
			
					// The entity chooses the layout from the saved method and background flag; the
					// switch wires only the layouts it lists, and any other layout is shown with
					// no text or button actions set.
					int layoutId = entity.getWidgetLayoutId(methodId, isTransparent);
					PendingIntent pendingIntent;
		
					views = new RemoteViews(context.getPackageName(), layoutId);
		
					switch (layoutId) {
					// Each plain layout and its _t variant share one wiring.
					case R.layout.appwidget_device_onoff:
					case R.layout.appwidget_device_onoff_t:
						views.setTextViewText(R.id.textName, entity.getName());

						Intent onIntent = new Intent(context, TelldusLiveInvokeReceiver.class);
						
						onIntent.setAction("org.soldaria.action.INVOKE_METHOD");
						
						Bundle bundle = InvokeRequestBundleManager
								.createBundle(deviceId, deviceType,
										Methods.TELLSTICK_TURNON, null, true);
						
						onIntent.putExtra("org.soldaria.receivers.extra.BUNDLE", bundle);
						onIntent.setData(Uri.withAppendedPath(Uri.parse("soldaria://widget/id/"), String.valueOf(appWidgetId) + "/1"));
	
						pendingIntent = PendingIntent.getBroadcast(context, 0,
								onIntent, 0);
						views.setOnClickPendingIntent(R.id.btnOn, pendingIntent);


						Intent offIntent = new Intent(context, TelldusLiveInvokeReceiver.class);
						offIntent.setAction("org.soldaria.action.INVOKE_METHOD");
						
						bundle = InvokeRequestBundleManager.createBundle(deviceId, deviceType, Methods.TELLSTICK_TURNOFF, null, true);
						
						offIntent.putExtra("org.soldaria.receivers.extra.BUNDLE", bundle);
						// The suffix /2 separates this intent from the on button's /1.
						offIntent.setData(Uri.withAppendedPath(Uri.parse("soldaria://widget/id/"), String.valueOf(appWidgetId) + "/2"));
						
						pendingIntent = PendingIntent.getBroadcast(context, 0, offIntent, 0);
						views.setOnClickPendingIntent(R.id.btnOff, pendingIntent);
						break;	
						
					case R.layout.appwidget_device_updownstop:
					case R.layout.appwidget_device_updownstop_t:
						views.setTextViewText(R.id.textName, entity.getName());

						Intent upIntent = new Intent(context, TelldusLiveInvokeReceiver.class);
						
						upIntent.setAction("org.soldaria.action.INVOKE_METHOD");
						
						bundle = InvokeRequestBundleManager
								.createBundle(deviceId, deviceType,
										Methods.TELLSTICK_UP, null, true);
						
						upIntent.putExtra("org.soldaria.receivers.extra.BUNDLE", bundle);
						// Up, down and stop each get their own suffix for the same reason as the
						// on and off pair.
						upIntent.setData(Uri.withAppendedPath(Uri.parse("soldaria://widget/id/"), String.valueOf(appWidgetId) + "/128"));
	
						pendingIntent = PendingIntent.getBroadcast(context, 0,
								upIntent, 0);
						views.setOnClickPendingIntent(R.id.btnUp, pendingIntent);


						Intent downIntent = new Intent(context, TelldusLiveInvokeReceiver.class);
						downIntent.setAction("org.soldaria.action.INVOKE_METHOD");
						
						bundle = InvokeRequestBundleManager.createBundle(deviceId, deviceType, Methods.TELLSTICK_DOWN, null, true);
						
						downIntent.putExtra("org.soldaria.receivers.extra.BUNDLE", bundle);
						downIntent.setData(Uri.withAppendedPath(Uri.parse("soldaria://widget/id/"), String.valueOf(appWidgetId) + "/256"));
						
						pendingIntent = PendingIntent.getBroadcast(context, 0, downIntent, 0);
						views.setOnClickPendingIntent(R.id.btnDown, pendingIntent);


						Intent stopIntent = new Intent(context, TelldusLiveInvokeReceiver.class);
						stopIntent.setAction("org.soldaria.action.INVOKE_METHOD");
						
						bundle = InvokeRequestBundleManager.createBundle(deviceId, deviceType, Methods.TELLSTICK_STOP, null, true);
						
						stopIntent.putExtra("org.soldaria.receivers.extra.BUNDLE", bundle);
						stopIntent.setData(Uri.withAppendedPath(Uri.parse("soldaria://widget/id/"), String.valueOf(appWidgetId) + "/512"));
						
						pendingIntent = PendingIntent.getBroadcast(context, 0, stopIntent, 0);
						views.setOnClickPendingIntent(R.id.btnStop, pendingIntent);
						break;		
					case R.layout.appwidget_device_dimmer:
					case R.layout.appwidget_device_dimmer_t:
						views.setTextViewText(R.id.textName, entity.getName());

						// Dimmers open DimDialogActivity with the entity id instead of
						// broadcasting; the data URI again keeps each widget's PendingIntent
						// separate.
						Intent dimIntent = new Intent(context, DimDialogActivity.class);
						dimIntent.putExtra("deviceId", entity.getId());
						dimIntent.setData(Uri.withAppendedPath(Uri.parse("soldaria://widget/id/"), String.valueOf(appWidgetId) + "/16"));

						PendingIntent clickIntent = PendingIntent.getActivity(context, 0, dimIntent, 0);
						views.setOnClickPendingIntent(R.id.btnDim, clickIntent);
						break;
					case R.layout.appwidget_device_bell:
					case R.layout.appwidget_device_bell_t:
						views.setTextViewText(R.id.textName, entity.getName());
						
						Intent bellIntent = new Intent(context, TelldusLiveInvokeReceiver.class);
						bellIntent.setAction("org.soldaria.action.INVOKE_METHOD");

						bundle = InvokeRequestBundleManager.createBundle(deviceId, deviceType, Methods.TELLSTICK_BELL, null, true);

						bellIntent.putExtra("org.soldaria.receivers.extra.BUNDLE", bundle);
						bellIntent.setData(Uri.withAppendedPath(Uri.parse("soldaria://widget/id/"), String.valueOf(appWidgetId) + "/4"));
						
						pendingIntent = PendingIntent.getBroadcast(context, 0, bellIntent, 0);
						views.setOnClickPendingIntent(R.id.btnBell, pendingIntent);
						break;	
					case R.layout.appwidget_scenario:
					case R.layout.appwidget_scenario_t:
						views.setTextViewText(R.id.textName, entity.getName());
						
						Intent activateIntent = new Intent(context, TelldusLiveInvokeReceiver.class);
						activateIntent.setAction("org.soldaria.action.INVOKE_METHOD");
	
						// Scenarios are invoked with method 0.
						bundle = InvokeRequestBundleManager.createBundle(deviceId, deviceType, 0, null, true);
	
						activateIntent.putExtra("org.soldaria.receivers.extra.BUNDLE", bundle);
						activateIntent.setData(Uri.withAppendedPath(Uri.parse("soldaria://widget/id/"), String.valueOf(appWidgetId) + "/0"));
						
						pendingIntent = PendingIntent.getBroadcast(context, 0, activateIntent, 0);
						views.setOnClickPendingIntent(R.id.btnActivate, pendingIntent);
						break;
					}
				} catch (Exception e){
					Log.e(TAG, "Could not fetch device with id " + deviceId);
					views = new RemoteViews(context.getPackageName(), R.layout.appwidget_loading);
					Intent alarm_intent = new Intent("org.soldaria.appwidget.SOLDARIA_DEVICE_WIDGET_UPDATE");
					// The same request code and action give the same PendingIntent each time, so a
					// new set replaces the previous pending alarm rather than adding another.
					PendingIntent pIntent = PendingIntent.getBroadcast(context,0,alarm_intent,0);
					AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					long now = System.currentTimeMillis();
					long offset = DateUtils.MINUTE_IN_MILLIS * 5;
					// RTC fires at wall-clock now plus 300000 ms but does not wake a sleeping
					// device; the alarm is delivered when the device next wakes.
					manager.set(AlarmManager.RTC, now+offset, pIntent);
					Log.d(TAG, "Will try to reload device widget at " + (now + offset));
		        }
				
				Intent intent = new Intent(context,
						WorkspaceActivity.class);
				// Tapping the widget root opens WorkspaceActivity; this is set on whichever layout
				// was chosen, working or loading.
				PendingIntent clickIntent = PendingIntent.getActivity(context, 0,
						intent, 0);
				views.setOnClickPendingIntent(R.id.appwidget_layout, clickIntent);

				// Pushing views replaces the widget's whole previous content.
				appWidgetManager.updateAppWidget(appWidgetId, views);
			} else {
				// error
				Log.e(TAG, "Could not fetch device with id " + deviceId);

				// Unconfigured widgets get a static error layout with no click action and no
				// retry.
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.appwidget_error);
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}

	}

}
