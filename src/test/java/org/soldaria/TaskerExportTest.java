/*
 * Checks the Tasker export screen and the sensor poll that feeds Tasker. openExport reaches
 * TaskerExportActivity the way a user would, through the "tasker_variables" preference. It then
 * lays out the list so its rows exist, and box finds one row's checkbox. Ticking a row stores an
 * ExportedEntity in TaskerDatabase. poll fires the scheduled alarm, runs the SensorPollService it
 * starts and returns the first broadcast, which variables flattens into one comparable string. A
 * test must tick rows before calling poll, because the alarm it fires only exists once something
 * is exported.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.soldaria.activities.Preferences;
import org.soldaria.monitoring.ExportedEntity;
import org.soldaria.sensormonitoring.SensorPollService;
import org.soldaria.tasker.TaskerExportActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.CloudApiStandIn;

/** Exporting device states and sensor values as Tasker variables. */
@RunWith(RobolectricTestRunner.class)
public class TaskerExportTest {
	/**
	 * Created fresh for each test in startApi and stopped in stopApi, so device and sensor values
	 * never carry over between tests.
	 */
	private CloudApiStandIn api;
	/**
	 * The same application object that the preferences, the alarm manager and the services are
	 * looked up from.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
	}

	@After
	public void stopApi() {
		api.stop();
	}

	/** The checkbox of the row showing this name (and this field, or none). */
	private static CheckBox box(ListView list, String name, String extra) {
		// Only rows the ListView has laid out are children, which is why openExport lays the list
		// out tall before this search.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView extraId = (TextView) row.findViewById(R.id.entityExtraId);
			// A null extra matches only a row whose extra-id view is GONE (a plain device). A
			// non-null extra must equal the shown text, for example "(temp)" on the Outdoor sensor
			// row.
			if (((TextView) row.findViewById(R.id.entityName)).getText().toString().equals(name)
					&& (extra == null ? extraId.getVisibility() == View.GONE : extraId.getText().toString().equals(extra))) {
				return (CheckBox) row.findViewById(R.id.exportToTasker);
			}
		}
		// Failing with the row's name and field makes a renamed or missing entity obvious in the
		// test output.
		throw new AssertionError(name + " " + extra + " not listed");
	}

	private ListView openExport() {
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// Preferences places its PreferenceFragment in android.R.id.content, so this is the only
		// place to look for it.
		PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
		Preference pref = fragment.findPreference("tasker_variables");
		// Calls the preference's click listener directly, because there is no real touch to
		// deliver.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		// The listener is expected to start exactly the export activity; the assertion below
		// checks its class.
		Intent started = Shadows.shadowOf(prefs).getNextStartedActivity();
		assertEquals(TaskerExportActivity.class.getName(), started.getComponent().getClassName());
		TaskerExportActivity export = Robolectric.buildActivity(TaskerExportActivity.class, started).setup().get();
		// Lets the entity list load before the rows are read.
		Host.settle();
		ListView list = (ListView) export.findViewById(R.id.list);
		// Measuring and laying out the list makes the adapter create its row views. A height of
		// 4000 leaves room for every row, so box can reach all of them.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/** Lets the poll alarm go off, as AlarmManager would, and runs the poll it starts; returns its Tasker broadcast. */
	private Intent poll() throws Exception {
		// The alarm is read from the application's AlarmManager, which is where the app scheduled
		// it.
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// peekNextScheduledAlarm leaves the alarm scheduled, so a later poll can fire it again.
		// Sending its PendingIntent plays the part of AlarmManager.
		Shadows.shadowOf(am).peekNextScheduledAlarm().operation.send();
		Host.settle();
		// The alarm must have started SensorPollService; any other service fails the assertion
		// below.
		Intent work = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(SensorPollService.class.getName(), work.getComponent().getClassName());
		// Clears the broadcasts sent so far, so the list read below holds only this poll's
		// broadcasts.
		Shadows.shadowOf(app).clearBroadcastIntents();
		// handleIntent runs the service's work synchronously on the test thread, so every
		// broadcast it sends has gone out when it returns.
		Robolectric.buildIntentService(SensorPollService.class, work).create().handleIntent();
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		// Returns null when the poll broadcast nothing, which is how
		// untickingRemovesTheRowAndAnEmptyPollStops sees an empty export.
		return sent.isEmpty() ? null : sent.get(0);
	}

	/**
	 * Flattens the broadcast into "task_name code:name=value …". It reads action1, action2 and so
	 * on, and stops at the first missing index, so gaps in the numbering would hide the later
	 * actions.
	 */
	private static String variables(Intent tasker) {
		StringBuilder b = new StringBuilder(tasker.getStringExtra("task_name"));
		// Action numbering starts at 1, not 0.
		for (int i = 1; tasker.hasExtra("action" + i); i++) {
			Bundle action = tasker.getBundleExtra("action" + i);
			b.append(" ").append(action.getInt("code")).append(":").append(action.getString("arg:1"))
					.append("=").append(action.getString("arg:2"));
		}
		return b.toString();
	}

	@Test
	public void tickedVariablesAreStoredAndSentOnEachPoll() throws Exception {
		ListView list = openExport();
		box(list, "Living room dimmer", null).performClick();
		box(list, "Outdoor", "(temp)").performClick();
		List<String> rows = new ArrayList<String>();
		// Each stored export becomes "id/extraId/type/variable"; a device has an empty extraId, so
		// its entry shows two slashes in a row.
		for (ExportedEntity e : new TaskerDatabase(app).getExportedVariables()) {
			rows.add(e.getId().getId() + "/" + e.getId().getExtraId() + "/" + e.getId().getType() + "/" + e.getExportVariable());
		}
		// Sorting makes the comparison independent of the order in which the database returns
		// rows.
		Collections.sort(rows);
		// Device 2 is stored as %RSD_2. Sensor 11's "temp" field is stored as %RS_11_TEMP, that is
		// the sensor id followed by the field in upper case.
		assertEquals(List.of("11/temp/" + R.id.item_type_sensor + "/%RS_11_TEMP", "2//" + R.id.device + "/%RSD_2"), rows);

		Intent tasker = poll();
		assertEquals("net.dinglisch.android.tasker.ACTION_TASK", tasker.getAction());
		// The dimmer yields two variables, %RSD_2_VALUE and %RSD_2, sent before the sensor's
		// variable.
		assertEquals("SET_VARS 547:%RSD_2_VALUE=50 547:%RSD_2=16 547:%RS_11_TEMP=4.5", variables(tasker));
		api.setSensorValue(11, "temp", "-1.5");
		// The new value -1.5 is checked only after LocaleConditionTest.age(11, 30) has been
		// applied to sensor 11.
		LocaleConditionTest.age(11, 30);
		assertEquals("SET_VARS 547:%RSD_2_VALUE=50 547:%RSD_2=16 547:%RS_11_TEMP=-1.5", variables(poll()));
	}

	@Test
	public void untickingRemovesTheRowAndAnEmptyPollStops() throws Exception {
		box(openExport(), "Hall lamp", null).performClick();
		// The on/off lamp exports only %RSD_1; there is no _VALUE variable, unlike the dimmer.
		assertEquals("SET_VARS 547:%RSD_1=2", variables(poll()));
		// Reopening the screen reads the stored exports, so the lamp's box shows as ticked without
		// being clicked.
		CheckBox box = box(openExport(), "Hall lamp", null);
		assertTrue("the stored export shows ticked", box.isChecked());
		box.performClick();
		// Unticking deletes the stored row instead of keeping a disabled entry.
		assertTrue(new TaskerDatabase(app).getExportedVariables().isEmpty());
		// With nothing exported, the poll broadcasts nothing.
		assertNull(poll());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The empty poll also cancels its own alarm, so polling does not go on with nothing to
		// send.
		assertNull("the poll alarm is cancelled", Shadows.shadowOf(am).peekNextScheduledAlarm());
	}
}
