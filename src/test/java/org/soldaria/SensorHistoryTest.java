/*
 * Checks sensor history in SensorDatabase together with the screens and background work built on
 * it: the sensors screen's pages and charts, the monitoring settings, CSV export, clearing and the
 * polling alarm. Each test writes readings straight into the database with timestamps relative to
 * now, then opens screens through openSensors or openPreferences and reads back charts, stored
 * rows or the scheduled alarm. Background work either runs inline or is held in a list through
 * ShadowPausedAsyncTask.overrideExecutor and run later by release, so a test decides when results
 * arrive relative to clicks and screen teardown. Polling is checked by firing the alarm's
 * PendingIntent and running SensorPollService's intent by hand.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.soldaria.activities.Preferences;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.sensormonitoring.MonitorSensorsActivity;
import org.soldaria.sensormonitoring.MonitoredSensor;
import org.soldaria.sensormonitoring.SensorFragment;
import org.soldaria.sensormonitoring.SensorPollService;
import org.soldaria.sensormonitoring.SensorRangePlots;
import org.soldaria.sensormonitoring.SensorsActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.CloudApiStandIn;

/** Sensor history, graphs, export and background polling. */
@RunWith(RobolectricTestRunner.class)
public class SensorHistoryTest {
	private CloudApiStandIn api;
	private Application app;
	private SensorDatabase db;
	/**
	 * Seconds, the unit the readings' timestamps use here; it is read once per test so all offsets
	 * share one base.
	 */
	private long now;

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
		app = RuntimeEnvironment.getApplication();
		db = new SensorDatabase(app);
		now = System.currentTimeMillis() / 1000;
	}

	@After
	public void stopApi() {
		api.stop();
	}


	/** Drawer "Sensors" in the workspace, then the sensors screen it opens. */
	static SensorsActivity openSensors() {
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		Host.settle();
		Intent next = Host.drawer(workspace, "Sensors");
		SensorsActivity sensors = Robolectric.buildActivity(SensorsActivity.class, next).setup().get();
		Host.settle();
		return sensors;
	}

	/** The page of the "Living room" sensor (id 12), the first by name. */
	static View livingRoom(SensorsActivity sensors) {
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
		// fragments, so position 0 finds the first page.
		return ((SensorFragment) sensors.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0")).getView();
	}

	static XYMultipleSeriesDataset chart(View page) {
		GraphicalView chart = Host.find(page.findViewById(R.id.chart), GraphicalView.class);
		// Null when no GraphicalView is found in the chart view, as before monitoring is active.
		return chart == null ? null : chart.getDataset();
	}

	static PreferenceFragment openPreferences() {
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		return (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
	}

	static boolean clearEnabled(SensorsActivity sensors) {
		// The options menu is built and prepared by hand on a fresh RoboMenu, so isEnabled
		// reflects onPreparePanel right now.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(sensors);
		sensors.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		sensors.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(R.id.clearSensorHistory).isEnabled();
	}

	ShadowAlarmManager alarms() {
		return Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Runs the background work held so far, then lets its results in. */
	static void release(List<Runnable> held) {
		// Copying and clearing before running sends any work queued by these tasks into held for
		// the next release, rather than into the list being iterated.
		List<Runnable> now = new ArrayList<Runnable>(held);
		held.clear();
		now.forEach(Runnable::run);
		Host.settle();
	}

	void monitor(int sensorId, String field) {
		db.updateMonitoredSensor(new MonitoredSensor(sensorId, field, true));
	}

	@Test
	public void browseSensorGraphs() {
		// Two readings fall in the last 24 hours; the one 20 days old only counts for the month.
		monitor(12, "temp");
		db.registerSensorValue(12, "temp", now - 7200, 20.5);
		db.registerSensorValue(12, "temp", now - 3600, 21.5);
		db.registerSensorValue(12, "temp", now - 20 * 86400, 12.0);
		SensorsActivity sensors = openSensors();
		View page = livingRoom(sensors);
		assertEquals("Living room", ((TextView) page.findViewById(R.id.sensorName)).getText().toString());
		assertEquals("21.3°C", ((TextView) page.findViewById(R.id.sensorValue1)).getText().toString());
		assertEquals("40%", ((TextView) page.findViewById(R.id.sensorValue2)).getText().toString());
		// The default range, 24 hours, gives 2 points.
		assertEquals(2, chart(page).getSeriesAt(0).getItemCount());

		Shadows.shadowOf(sensors).clickMenuItem(R.id.graph1m);
		// One month adds the 20-day-old reading: 3 points.
		assertEquals(3, chart(page).getSeriesAt(0).getItemCount());
		Shadows.shadowOf(sensors).clickMenuItem(R.id.graph10dMinMax);
		// The 10-day min/max view draws two series.
		assertEquals(2, chart(page).getSeriesCount());

		// An empty history draws an empty chart.
		db.clearSensorHistory(12);
		Shadows.shadowOf(sensors).clickMenuItem(R.id.graph24h);
		// After clearing, the 24-hour chart still exists, with no points.
		assertEquals(0, chart(page).getSeriesAt(0).getItemCount());
	}

	@Test
	public void activateMonitoringThenPollRecordsEachField() throws Exception {
		SensorsActivity sensors = openSensors();
		View page = livingRoom(sensors);
		// With nothing recorded, the page shows the no-history view and the activate button, and
		// clear in the menu is off.
		assertEquals(View.VISIBLE, page.findViewById(R.id.noHistory).getVisibility());
		Button activate = (Button) page.findViewById(R.id.activateMonitoring);
		assertEquals(View.VISIBLE, activate.getVisibility());
		assertFalse(clearEnabled(sensors));
		activate.performClick();
		// Activation monitors every field the sensor reports, temp and humidity.
		assertEquals(List.of("temp", "humidity"), db.getMonitoredFields(12));
		assertNotNull(chart(page));
		assertTrue(clearEnabled(sensors));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// The default poll interval is 30 minutes, 1,800,000 ms.
		assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());

		// The alarm goes off: the receiver sends the wakeful work, the service polls.
		alarm.operation.send();
		Host.settle();
		// The service started by the receiver is run by hand with buildIntentService, which calls
		// its intent handler directly.
		Intent work = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(SensorPollService.class.getName(), work.getComponent().getClassName());
		Robolectric.buildIntentService(SensorPollService.class, work).create().handleIntent();
		// Each monitored field gets one reading from the server, 21.3 and 40.0; sensor 11 is not
		// monitored, so its last timestamp is 0.
		assertEquals(List.of(21.3), db.get24hPlots(12, "temp").values);
		assertEquals(List.of(40.0), db.get24hPlots(12, "humidity").values);
		assertEquals(0, db.getLastTimestamp(11, "temp"));
	}

	@Test
	public void activateBeforeTheSensorArrivesThenRedrawAtEachRefresh() {
		List<Runnable> held = new ArrayList<Runnable>();
		// Background tasks are only collected, so the screen opens before its data has loaded.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		SensorsActivity sensors = openSensors();
		release(held);
		View page = livingRoom(sensors);
		Button activate = (Button) page.findViewById(R.id.activateMonitoring);
		activate.performClick();
		// While the sensor's data is still held, the click monitors no fields; the second click
		// comes after release.
		assertEquals(List.of(), db.getMonitoredFields(12));
		release(held);
		activate.performClick();

		// Each refresh interval the page polls again and draws what was recorded since.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (int poll = 1; poll <= 2; poll++) {
			db.registerSensorValue(12, "temp", now + poll, 21.0);
			// Three minutes of main-looper time per round give one refresh, so the chart has 1
			// point, then 2.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
			assertEquals(poll, chart(page).getSeriesAt(0).getItemCount());
		}
	}

	@Test
	public void monitorSensorsFromPreferencesDropsUnreasonableFields() {
		// Sensor 11 reports a humidity of "0".
		api.setSensorValue(11, "humidity", "0");
		PreferenceFragment prefs = openPreferences();
		android.preference.Preference entry = prefs.findPreference("sensor_monitoring");
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		Intent next = Shadows.shadowOf(prefs.getActivity()).getNextStartedActivity();
		MonitorSensorsActivity monitor = Robolectric.buildActivity(MonitorSensorsActivity.class, next).setup().get();
		Host.settle();
		ListView list = (ListView) monitor.findViewById(R.id.list);
		// A TreeSet sorts the row texts, so the check does not depend on list order.
		java.util.TreeSet<String> rows = new java.util.TreeSet<String>();
		View outdoorTemp = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String text = ((TextView) row.findViewById(R.id.sensorName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.sensorField)).getText();
			rows.add(text);
			if (text.equals("Outdoor (temp)")) {
				outdoorTemp = row;
			}
		}
		// The humidity of 0 % is not a reasonable reading, so it is not offered.
		assertEquals("[Living room (humidity), Living room (temp), Outdoor (temp)]", rows.toString());
		((CheckBox) outdoorTemp.findViewById(R.id.monitored)).setChecked(true);
		// Ticking stores only that field for sensor 11 and arms the 30-minute poll.
		assertEquals(List.of("temp"), db.getMonitoredFields(11));
		assertEquals(30 * 60 * 1000L, alarms().getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void pollIntervalReschedulesAndRefusesNonNumbers() {
		PreferenceFragment prefs = openPreferences();
		EditTextPreference interval = (EditTextPreference) prefs.findPreference("sensor_background_poll_interval");
		// The listener returns false for "ten", so the value is refused and no alarm is set.
		assertFalse(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "ten"));
		assertNull(alarms().getNextScheduledAlarm());
		assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "10"));
		// The value is in minutes: 10 × 60 × 1000 = 600,000 ms.
		assertEquals(10 * 60 * 1000L, alarms().getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void exportWritesTheCsvAndOffersIt() throws Exception {
		monitor(12, "temp");
		db.registerSensorValue(12, "temp", now - 60, 21.25);
		db.registerSensorValue(11, "temp", now - 60, 4.5);
		SensorsActivity sensors = openSensors();
		Shadows.shadowOf(sensors).clickMenuItem(R.id.exportSensorData);
		// The file takes the sensor's name, in a Soldaria folder of external storage.
		File csv = new File(Environment.getExternalStorageDirectory(), "Soldaria/Living room.csv");
		List<String> lines = Files.readAllLines(csv.toPath());
		// Header plus sensor 12's one reading; sensor 11's reading is not in this file.
		assertEquals(2, lines.size());
		assertEquals("sensorId,field,timestamp,value,datetime", lines.get(0));
		assertTrue(lines.get(1), lines.get(1).startsWith("12,temp," + (now - 60) + ",21.25,"));
		// More than five characters must follow the value, so the datetime column is filled.
		assertTrue(lines.get(1), lines.get(1).length() > ("12,temp," + (now - 60) + ",21.25,").length() + 5);
		Intent send = Shadows.shadowOf(sensors).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share intent carries the file's Uri as its stream.
		assertEquals(Uri.fromFile(csv), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void clearHistoryAsksThenDeletesTheSensorsRows() {
		monitor(12, "temp");
		db.registerSensorValue(12, "temp", now - 60, 21.0);
		db.registerSensorValue(11, "temp", now - 60, 4.5);
		SensorsActivity sensors = openSensors();
		assertTrue(clearEnabled(sensors));
		Shadows.shadowOf(sensors).clickMenuItem(R.id.clearSensorHistory);
		Host.settle();
		android.support.v4.app.DialogFragment ask = (android.support.v4.app.DialogFragment)
				sensors.getSupportFragmentManager().findFragmentByTag("confirmClearHistory");
		// Before OK, the reading is still stored.
		assertEquals(1, db.get24hPlots(12, "temp").size);
		ask.getView().findViewById(R.id.btnOk).performClick();
		Host.settle();
		// OK deletes sensor 12's rows, leaving 0 as its last timestamp, while sensor 11 keeps its
		// one row.
		assertEquals(0, db.getLastTimestamp(12, "temp"));
		assertEquals(1, db.get24hPlots(11, "temp").size);
	}

	@Test
	public void clearDialogOutlivesRotationAndItsPollOutlivesTheScreen() {
		monitor(12, "temp");
		db.registerSensorValue(12, "temp", now - 60, 21.0);
		ActivityController<SensorsActivity> screen = Robolectric.buildActivity(SensorsActivity.class).setup();
		Host.settle();
		Shadows.shadowOf(screen.get()).clickMenuItem(R.id.clearSensorHistory);
		Host.settle();
		// The confirmation is a DialogFragment, so after recreate it is found again by tag in the
		// new activity.
		screen.recreate();
		Host.settle();
		android.support.v4.app.DialogFragment ask = (android.support.v4.app.DialogFragment)
				screen.get().getSupportFragmentManager().findFragmentByTag("confirmClearHistory");
		List<Runnable> held = new ArrayList<Runnable>();
		// Holding tasks keeps the poll that follows clearing from completing until the screen is
		// gone.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ask.getView().findViewById(R.id.btnOk).performClick();
		// The clearing itself is not held: the rows are gone right after the click.
		assertEquals(0, db.getLastTimestamp(12, "temp"));
		// The screen closes before the poll that follows the clearing returns.
		screen.pause().stop().destroy();
		// The held poll runs after destroy, and the test passes only if that does not throw.
		release(held);
	}

	@Test
	public void bootAndAppStartArmThePollWhenSomethingIsRecorded() {
		// A fresh install has no alarm.
		assertNull(alarms().getNextScheduledAlarm());
		monitor(12, "temp");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle();
		// After boot, one monitored field is enough for the 30-minute alarm.
		assertEquals(30 * 60 * 1000L, alarms().getNextScheduledAlarm().getIntervalMs());

		// With nothing monitored or exported, the next poll cancels the alarm.
		db.updateMonitoredSensor(new MonitoredSensor(12, "temp", false));
		// With nothing monitored, one poll run cancels the alarm.
		Robolectric.buildIntentService(SensorPollService.class, new Intent(app, SensorPollService.class))
				.create().handleIntent();
		assertNull(alarms().getNextScheduledAlarm());

		// An exported variable alone is enough for app start to arm the alarm again.
		new TaskerDatabase(app).updateExportedVariable(new org.soldaria.monitoring.ExportedEntity(12, "temp", 2131165203, "%RS12_TEMP"));
		app.onCreate();
		assertNotNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void historyRangesAndDailyMinMax() {
		// Midnight UTC three days ago: now is cut to whole days, 3 are subtracted, and the result
		// is scaled back to seconds.
		long day = (now / 86400 - 3) * 86400;
		db.registerSensorValue(12, "temp", now - 31 * 86400, 1.0);
		db.registerSensorValue(12, "temp", now - 29 * 86400, 3.0);
		db.registerSensorValue(12, "temp", now - 11 * 86400, 2.0);
		db.registerSensorValue(12, "temp", day + 7200, 25.0);
		db.registerSensorValue(12, "temp", day + 3600, 15.0);
		db.registerSensorValue(12, "temp", day + 86400 + 3600, 18.0);
		// 17.0 lies 5 s before the 24-hour window and 19.0 ten minutes inside it.
		db.registerSensorValue(12, "temp", now - 86400 - 5, 17.0);
		db.registerSensorValue(12, "temp", now - 86400 + 600, 19.0);
		db.registerSensorValue(12, "temp", now - 60, 20.0);
		db.registerSensorValue(12, "humidity", now - 60, 50.0);

		// Only 19.0 and 20.0 fall in the last 24 hours.
		assertEquals(List.of(19.0, 20.0), db.get24hPlots(12, "temp").values);
		// The month drops the 31-day-old 1.0 and orders the rest by time, not insertion: 15.0 at
		// day+3600 precedes 25.0 at day+7200.
		assertEquals(List.of(3.0, 2.0, 15.0, 25.0, 18.0, 17.0, 19.0, 20.0), db.get1mPlots(12, "temp").values);
		SensorRangePlots range = db.get10dRangePlots(12, "temp");
		// The 10-day range skips the 11-day-old 2.0; the first day has min 15 and max 25, the
		// second only 18, so both are 18.
		assertEquals(List.of(15.0, 18.0), range.values.subList(0, 2));
		assertEquals(List.of(25.0, 18.0), range.secondValues.subList(0, 2));
		assertEquals(15.0, range.getMinValue(), 0);
		assertEquals(25.0, range.getMaxValue(), 0);
		java.util.Calendar first = java.util.Calendar.getInstance();
		first.setTime(range.times.get(0));
		java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(day * 1000);
		// The first bucket's local day of month must match the UTC day of month of day.
		assertEquals(utc.get(java.util.Calendar.DAY_OF_MONTH), first.get(java.util.Calendar.DAY_OF_MONTH));
	}
}
