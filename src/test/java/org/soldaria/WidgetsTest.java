/*
 * Tests the home-screen widgets. Robolectric's ShadowAppWidgetManager plays the launcher:
 * createWidget returns a widget id, the configure activity stores that widget's choices in default
 * preferences under keys ending in the id, and the UpdateService it starts draws the view that
 * getViewFor returns. runStartedServices drains every started service in order, so it must follow
 * any step that starts one, or the widget view stays stale. Other tests cover the fetch-failure
 * retry alarm, the layout each widget kind gets, the sensor widget's polling interval and the
 * sign-in step that configurators require.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.soldaria.activities.DimDialogActivity;
import org.soldaria.activities.Preferences;
import org.soldaria.appwidget.DeviceAppWidgetConfigure;
import org.soldaria.appwidget.DeviceAppWidgetProvider;
import org.soldaria.appwidget.SensorAppWidgetConfigure;
import org.soldaria.appwidget.SensorAppWidgetProvider;
import org.soldaria.oauth.OAuthAccessTokenActivity;
import org.soldaria.telldus.AbstractDevice;
import org.soldaria.telldus.TelldusLiveService;

import standin.CloudApiStandIn;

/** Home-screen widgets; the test plays the launcher through Robolectric's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * Created per test in startApi and stopped in stopApi.
	 */
	private CloudApiStandIn api;
	private Context app;
	/**
	 * The shadow of the application's AppWidgetManager; creating widgets and reading their views
	 * through it stands in for the launcher.
	 */
	private ShadowAppWidgetManager launcher;

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
		app = RuntimeEnvironment.getApplication();
		launcher = shadowOf(AppWidgetManager.getInstance(app));
	}

	@After
	public void stopApi() {
		api.stop();
	}

	/** Runs the services the app started (the widgets' UpdateService, the invoke service). */
	static void runStartedServices() throws Exception {
		// Settles first, so that services queued by pending work have been started before the
		// queue is read.
		Host.settle();
		Intent started;
		// Loops until nothing is left, because a running service may start further services, which
		// this same loop then runs.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(started.getComponent().getClassName());
			// An IntentService's onHandleIntent is protected, so it is called through reflection.
			// This runs the work synchronously on the test thread instead of on the service's
			// worker thread.
			if (IntentService.class.isAssignableFrom(cls)) {
				IntentService service = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), started).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, started);
			} else {
				// Other services get a normal start command, with flags 0 and start id 1.
				Robolectric.buildService(cls.asSubclass(Service.class), started).create().startCommand(0, 1);
			}
			// Settles after each service, so the next service or the assertions see its effects.
			Host.settle();
		}
	}

	/** Adds a device widget as the launcher does and fills in its configurator; returns the widget id. */
	private int addDeviceWidget(String name, String kind, boolean transparent) throws Exception {
		// The widget starts with the loading layout, as a launcher shows before the app's first
		// update.
		int widget = launcher.createWidget(DeviceAppWidgetProvider.class, R.layout.appwidget_loading);
		// The configure activity gets the widget id in EXTRA_APPWIDGET_ID, as a launcher passes
		// it.
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		DeviceAppWidgetConfigure configure = Robolectric.buildActivity(DeviceAppWidgetConfigure.class, intent).setup().get();
		// Lets the spinners fill from the API before a choice is made by name.
		Host.settle();
		Host.choose((Spinner) configure.findViewById(R.id.spinnerChooseDevice), name);
		Host.choose((Spinner) configure.findViewById(R.id.spinnerChooseKind), kind);
		((CheckBox) configure.findViewById(R.id.chkTransparentBg)).setChecked(transparent);
		// save(null) stores the choices; RESULT_OK tells the launcher to keep the widget.
		configure.save(null);
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// Runs the update service that save started, so the widget shows its final layout before
		// the caller inspects it.
		runStartedServices();
		return widget;
	}

	private static String text(View widget) {
		return ((TextView) widget.findViewById(R.id.textName)).getText().toString();
	}

	/**
	 * Clicking a view inside the widget fires the PendingIntent set on it; the services this
	 * starts are then run so the API sees the command.
	 */
	private void click(int widget, int button) throws Exception {
		launcher.getViewFor(widget).findViewById(button).performClick();
		runStartedServices();
	}

	@Test
	public void deviceWidgetSwitchesTheDevice() throws Exception {
		int widget = addDeviceWidget("Hall lamp", "On/Off", false);
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The configurator stores device id, type and method under keys with the widget id
		// appended, such as "device_id_" plus the widget id.
		assertEquals(1, prefs.getInt("device_id_" + widget, -1));
		assertEquals(R.id.device, prefs.getInt("device_type_" + widget, -1));
		assertEquals(3, prefs.getInt("device_method_" + widget, -1));
		assertEquals("Hall lamp", text(launcher.getViewFor(widget)));
		click(widget, R.id.btnOn);
		assertEquals(1, api.device(1).get("state"));
		click(widget, R.id.btnOff);
		assertEquals(2, api.device(1).get("state"));
	}

	@Test
	public void groupAndScenarioWidgetsRunAsSuch() throws Exception {
		// The group and the scenario are written before the configurator opens, so both appear by
		// name in its device spinner.
		SoldaRiaData db = new SoldaRiaData(app);
		HashSet<MatrixEntity> members = new HashSet<MatrixEntity>();
		members.add(TelldusLiveService.getDevice(1));
		members.add(TelldusLiveService.getDevice(5));
		db.createGroup("Lights", members);
		ArrayList<DeviceCommand> commands = new ArrayList<DeviceCommand>();
		// A command level of 20 becomes statevalue "51" below: 20 × 255 / 100 = 51.
		commands.add(new DeviceCommand(TelldusLiveService.getDevice(2), 16, 20));
		commands.add(new DeviceCommand(TelldusLiveService.getDevice(4), 4, 0));
		db.createScenario("Evening", commands);

		int group = addDeviceWidget("Lights", "On/Off", false);
		// The group's On button switches every member, devices 1 and 5.
		click(group, R.id.btnOn);
		assertEquals(1, api.device(1).get("state"));
		assertEquals(1, api.device(5).get("state"));

		int scenario = addDeviceWidget("Evening", "Activate", true);
		assertEquals("Evening", text(launcher.getViewFor(scenario)));
		// A transparent widget has no background drawable.
		assertNull(launcher.getViewFor(scenario).getBackground());
		click(scenario, R.id.btnActivate);
		assertEquals("51", api.device(2).get("statevalue"));
		// The scenario's second command rings device 4's bell; printing the requests explains a
		// failure.
		assertTrue(api.requests().toString(), api.requests().stream().anyMatch(r -> r.contains("device/bell?id=4")));
	}

	@Test
	public void dimButtonOpensTheDimDialog() throws Exception {
		int widget = addDeviceWidget("Living room dimmer", "Dim", false);
		// The Dim button opens DimDialogActivity instead of sending a command straight away.
		click(widget, R.id.btnDim);
		Intent dim = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DimDialogActivity.class.getName(), dim.getComponent().getClassName());
		Robolectric.buildActivity(DimDialogActivity.class, dim).setup();
		// DimDialogActivity shows its control as a dialog, which is read here as the latest one.
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seekBarDimmer)).setProgress(40);
		dialog.findViewById(R.id.btnDone).performClick();
		Host.settle();
		// 40 % becomes level 102: 40 × 255 / 100 = 102.
		assertEquals("102", api.device(2).get("statevalue"));
	}

	@Test
	public void fetchErrorShowsLoadingAndRetriesInFiveMinutes() throws Exception {
		// The widget is stored by hand, without the configurator, and points at device 42, for
		// which the update fails.
		int widget = launcher.createWidget(DeviceAppWidgetProvider.class, R.layout.appwidget_loading);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("device_id_" + widget, 42)
				.putInt("device_type_" + widget, R.id.device).putInt("device_method_" + widget, 3).commit();
		// Running the update after that failed fetch leaves the loading layout in place, which has
		// no textName view.
		runStartedServices();
		View view = launcher.getViewFor(widget);
		assertNull(view.findViewById(R.id.textName));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The retry is an RTC alarm due in about five minutes. The assertion allows a minute of
		// slack for time that passes during the test.
		ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, retry.getType());
		long inFive = System.currentTimeMillis() + 5 * 60 * 1000;
		assertTrue(Math.abs(retry.getTriggerAtMs() - inFive) < 60 * 1000);
		// When the retry alarm fires, it must start DeviceAppWidgetProvider.UpdateService again.
		retry.operation.send();
		Host.settle();
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DeviceAppWidgetProvider.UpdateService.class.getName(), update.getComponent().getClassName());
	}

	/** Which layout each kind gets, opaque and transparent (the transparent ones have no background). */
	@Test
	public void eachKindGetsItsLayoutAndTransparentVariant() throws Exception {
		// Each row gives an entity name, a widget kind's label, its opaque layout and its
		// transparent layout.
		Object[][] kinds = {
				{ "Living room dimmer", "On/Off", R.layout.appwidget_device_onoff, R.layout.appwidget_device_onoff_t },
				{ "Living room dimmer", "Dim", R.layout.appwidget_device_dimmer, R.layout.appwidget_device_dimmer_t },
				{ "Bedroom blind", "Up/Down/Stop", R.layout.appwidget_device_updownstop, R.layout.appwidget_device_updownstop_t },
				{ "Door bell", "Bell", R.layout.appwidget_device_bell, R.layout.appwidget_device_bell_t },
				{ "Bedroom blind", "Bell", R.layout.appwidget_device_bell, R.layout.appwidget_device_bell_t } };
		// Gives device 3 bell, up, down and stop methods, so the blind offers both the
		// Up/Down/Stop and the Bell kinds.
		api.device(3).put("methods", CloudApiStandIn.BELL | CloudApiStandIn.UP | CloudApiStandIn.DOWN | CloudApiStandIn.STOP);
		List<String> wrong = new ArrayList<String>();
		for (MatrixEntity entity : TelldusLiveService.getDevices(new SoldaRiaData(app))) {
			for (Object[] kind : kinds) {
				if (!entity.getName().equals(kind[0])) {
					continue;
				}
				AbstractDevice device = (AbstractDevice) entity;
				// A kind is matched by the label its element prints; the element's id is the
				// method that is passed to getWidgetLayoutId.
				for (org.soldaria.telldus.IdentifiableElement element : device.getSupportedWidgets(app)) {
					if (element.toString().equals(kind[1])) {
						int method = (int) element.getId();
						// Blanking the name marks the row as offered. It also stops a later entity
						// with the same name from matching that row again.
						kind[0] = "";
						if (device.getWidgetLayoutId(method, false) != (Integer) kind[2]
								|| device.getWidgetLayoutId(method, true) != (Integer) kind[3]) {
							wrong.add(entity.getName() + " " + kind[1]);
						}
					}
				}
			}
		}
		// Every row must have been matched, which shows each listed entity offers that kind.
		for (Object[] kind : kinds) {
			assertEquals("offered", "", kind[0]);
		}
		assertEquals(new ArrayList<String>(), wrong);
	}

	@Test
	public void sensorWidgetShowsNameAndValues() throws Exception {
		// A sensor widget starts directly with the sensor layout.
		int widget = launcher.createWidget(SensorAppWidgetProvider.class, R.layout.appwidget_sensor);
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		SensorAppWidgetConfigure configure = Robolectric.buildActivity(SensorAppWidgetConfigure.class, intent).setup().get();
		Host.settle();
		Host.choose((Spinner) configure.findViewById(R.id.spinnerChooseSensor), "Outdoor");
		((CheckBox) configure.findViewById(R.id.chkTransparentBg)).setChecked(true);
		configure.save(null);
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The chosen sensor's id is stored under "sensor_id_" plus the widget id.
		assertEquals(11, PreferenceManager.getDefaultSharedPreferences(app).getInt("sensor_id_" + widget, -1));
		runStartedServices();
		View view = launcher.getViewFor(widget);
		assertEquals("Outdoor", text(view));
		assertNull(view.getBackground());
		// Both sensor-data images have a drawable once the update has run.
		assertNotNull(((ImageView) view.findViewById(R.id.imageSensorData1)).getDrawable());
		assertNotNull(((ImageView) view.findViewById(R.id.imageSensorData2)).getDrawable());
		// The update fetched sensor 11's data from the API.
		assertTrue(api.requests().toString(), api.requests().stream().anyMatch(r -> r.contains("sensor/info?id=11")));
	}

	@Test
	public void sensorWidgetSaveWithNoSensorKeepsTheScreen() throws Exception {
		// With both sensors marked ignored, the sensor spinner has no entries to choose.
		api.sensor(11).put("ignored", 1);
		api.sensor(12).put("ignored", 1);
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, launcher.createWidget(SensorAppWidgetProvider.class, R.layout.appwidget_sensor));
		SensorAppWidgetConfigure configure = Robolectric.buildActivity(SensorAppWidgetConfigure.class, intent).setup().get();
		// Saving with no sensor chosen keeps the screen open and leaves the result
		// RESULT_CANCELED.
		configure.save(null);
		assertFalse(configure.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
	}

	/**
	 * Finds the one scheduled alarm whose saved intent has the sensor-update action and returns
	 * its repeat interval in milliseconds. It returns -1 when there is none and fails if two
	 * exist, so a reschedule that adds an alarm instead of replacing it is caught.
	 */
	private long sensorPollInterval() {
		long interval = -1;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if ("org.soldaria.appwidget.SOLDARIA_SENSOR_WIDGET_UPDATE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				assertEquals(-1, interval);
				interval = alarm.getIntervalMs();
			}
		}
		return interval;
	}

	@Test
	public void sensorWidgetPollsAtThePreferredInterval() throws Exception {
		// The preference holds minutes as a string; "30" must become 30 × 60 × 1000 ms.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sensor_widget_poll_interval", "30").commit();
		// Enabling the first sensor widget is what schedules the polling alarm.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(app, SensorAppWidgetProvider.class)));
		Host.settle();
		assertEquals(30 * 60 * 1000, sensorPollInterval());

		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		Host.settle();
		PreferenceFragment fragment = (PreferenceFragment) preferences.getFragmentManager().findFragmentById(android.R.id.content);
		EditTextPreference interval = (EditTextPreference) fragment.findPreference("sensor_widget_poll_interval");
		// The change listener returns true to accept the new value. It also reschedules at once,
		// before the preference is even saved.
		assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "45"));
		Host.settle();
		// Still exactly one alarm after the change, now at 45 minutes.
		assertEquals(45 * 60 * 1000, sensorPollInterval());
	}

	@Test
	public void configuratorsSignInFirstAndCloseWhenCancelled() throws Exception {
		// With the custom server turned off, a configurator must first get a sign-in.
		Settings.setEnableCustomServer(app, false);
		// Both configurators behave the same, so each goes through the same checks.
		for (Class<? extends Activity> cls : List.of(DeviceAppWidgetConfigure.class, SensorAppWidgetConfigure.class)) {
			Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
			Activity configure = Robolectric.buildActivity(cls, intent).setup().get();
			// Sign-in is started for a result, and the extra marks that it came from a widget
			// configurator.
			Intent signIn = shadowOf(configure).getNextStartedActivityForResult().intent;
			assertEquals(OAuthAccessTokenActivity.class.getName(), signIn.getComponent().getClassName());
			assertTrue(signIn.getBooleanExtra("authorizefromwidget", false));
			// A cancelled sign-in closes the configurator with RESULT_CANCELED, so the launcher
			// drops the widget.
			shadowOf(configure).receiveResult(signIn, Activity.RESULT_CANCELED, null);
			assertTrue(configure.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
		}
	}
}
