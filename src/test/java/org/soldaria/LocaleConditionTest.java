/*
 * Drives the sensor-condition plug-in as the host would. edit fills EditSensorConditionActivity
 * and returns its saved result, and query sends that bundle as QUERY_CONDITION and reads the code
 * the app sets. age backdates the app's cached reading. Every test gets a fresh CloudApiStandIn
 * from Host.startApi, and the assertions name its sensors and values. The tests expect 16 when the
 * condition holds and 17 when it does not or cannot be judged.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.soldaria.receivers.SensorQueryBundleManager.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.soldaria.locale.EditSensorConditionActivity;
import org.soldaria.services.TelldusLiveQueryService;
import org.soldaria.telldus.Condition;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;

import java.lang.reflect.Field;

import standin.CloudApiStandIn;

/** The Locale/Tasker plug-in condition on a sensor value; the host's part is played here. */
@RunWith(RobolectricTestRunner.class)
public class LocaleConditionTest {
	private CloudApiStandIn api;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
	}

	@After
	public void stopApi() {
		api.stop();
	}

	/** Sends QUERY_CONDITION as an ordered broadcast, the way the host does, and returns the result code. */
	private int query(Bundle bundle) {
		// A one-element array lets the anonymous final receiver store the code; -1 remains if that
		// receiver never ran. The final receiver sees the code left by the app's receiver,
		// starting from 0. settle lets delivery finish before the code is read.
		final int[] code = {-1};
		app.sendOrderedBroadcast(new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
				.putExtra(LocalePluginTest.BUNDLE, bundle), null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						code[0] = getResultCode();
					}
				}, null, 0, null, null);
		Host.settle();
		return code[0];
	}

	private Intent edit(String sensor, String field, String condition, String value) {
		// setup runs the activity up to resumed, and settle lets the sensor list load before the
		// spinners are used. Each choose idles the looper, so whatever one selection posts has run
		// before the next choice is made.
		Activity activity = Robolectric.buildActivity(EditSensorConditionActivity.class,
				new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")).setup().get();
		Host.settle();
		Host.choose((Spinner) activity.findViewById(R.id.locale_sensor), sensor);
		Host.choose((Spinner) activity.findViewById(R.id.locale_sensor_field), field);
		Host.choose((Spinner) activity.findViewById(R.id.locale_sensor_value_condition), condition);
		((EditText) activity.findViewById(R.id.locale_sensor_value_threshold)).setText(value);
		Shadows.shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		// Saving must end with RESULT_OK; the result intent carries the blurb and the bundle.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		return Shadows.shadowOf(activity).getResultIntent();
	}

	/** Lets minutes pass for the app's cached reading of a sensor (its 3-minute freshness limit). */
	static void age(int sensorId, int minutes) throws Exception {
		// queryTime is private, so it is set by reflection. For minutes 4 it becomes now minus
		// 240000 ms, past the three-minute limit. The long literal keeps the product from
		// overflowing an int.
		Field queryTime = Sensor.class.getDeclaredField("queryTime");
		queryTime.setAccessible(true);
		queryTime.setLong(TelldusLiveService.getSensor(sensorId, true), System.currentTimeMillis() - minutes * 60000L);
	}

	@Test
	public void conditionAnswersFromTheSensorAndRefreshesAStaleOne() throws Exception {
		Intent result = edit("Outdoor", "temp", "Less than", "3");
		assertEquals("Outdoor, temp < 3", result.getStringExtra(LocalePluginTest.BLURB));
		Bundle bundle = result.getBundleExtra(LocalePluginTest.BUNDLE);
		assertEquals(11, bundle.getInt(BUNDLE_EXTRA_INTEGER_ID));
		assertEquals(Condition.LESS_THAN, bundle.getInt(BUNDLE_EXTRA_INTEGER_CONDITION));

		// The first answer is 17, and answering the query also schedules an alarm of type
		// RTC_WAKEUP.
		assertEquals(17, query(bundle));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(AlarmManager.RTC_WAKEUP, Shadows.shadowOf(am).getNextScheduledAlarm().getType());

		api.setSensorValue(11, "temp", "2.5");
		assertEquals("the cached reading is still fresh", 17, query(bundle));
		// After the reading is aged four minutes, the query still answers from the cache but
		// starts TelldusLiveQueryService. Robolectric only records started services, so the test
		// runs it itself. The service then broadcasts REQUEST_QUERY naming the editor activity,
		// and the next query sees 2.5, which is below 3.
		age(11, 4);
		assertEquals(17, query(bundle));
		Intent start = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(TelldusLiveQueryService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(TelldusLiveQueryService.class, start).create().startCommand(0, 1);
		Intent requery = Shadows.shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(i.getAction())).findFirst().get();
		assertEquals(EditSensorConditionActivity.class.getName(), requery.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
		assertEquals(16, query(bundle));
	}

	@Test
	public void conditionRules() {
		// Values are compared as numbers, so "21.0" equals "21". Less and greater are strict, so 3
		// against 3 fails both, and condition number 4 is never satisfied.
		assertTrue(Condition.isSatistifed(Condition.LESS_THAN, Condition.TYPE_DOUBLE, "2.5", "3"));
		assertFalse(Condition.isSatistifed(Condition.LESS_THAN, Condition.TYPE_DOUBLE, "3", "3"));
		assertTrue(Condition.isSatistifed(Condition.GREATER_THAN, Condition.TYPE_DOUBLE, "10", "9.5"));
		assertFalse(Condition.isSatistifed(Condition.GREATER_THAN, Condition.TYPE_DOUBLE, "3", "3"));
		assertTrue(Condition.isSatistifed(Condition.EQUALS, Condition.TYPE_DOUBLE, "21.0", "21"));
		assertFalse(Condition.isSatistifed(Condition.EQUALS, Condition.TYPE_DOUBLE, "21.1", "21"));
		assertFalse(Condition.isSatistifed(4, Condition.TYPE_DOUBLE, "1", "1"));

		Bundle good = edit("Living room", "humidity", "Equals", "40").getBundleExtra(LocalePluginTest.BUNDLE);
		assertTrue(isBundleValid(good));
		ActivityController<EditSensorConditionActivity> editing = Robolectric.buildActivity(EditSensorConditionActivity.class,
				new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION").putExtra(LocalePluginTest.BUNDLE, good)).setup();
		for (int i = 0; i < 2; i++) {
			// Each pass settles first, so any sensor loading the created or recreated activity
			// starts is done before its spinners are read.
			Host.settle();
			Activity again = editing.get();
			assertEquals("Living room", ((Spinner) again.findViewById(R.id.locale_sensor)).getSelectedItem().toString());
			assertEquals("humidity", ((Spinner) again.findViewById(R.id.locale_sensor_field)).getSelectedItem().toString());
			assertEquals("Equals", ((Spinner) again.findViewById(R.id.locale_sensor_value_condition)).getSelectedItem().toString());
			assertEquals("40", ((EditText) again.findViewById(R.id.locale_sensor_value_threshold)).getText().toString());
			editing.recreate(); // a rotation restores the stored condition again
		}
		// The answer 16 shows the humidity reading satisfies Equals 40, so a valid bundle is
		// judged rather than rejected.
		assertEquals(16, query(good));
		Bundle bundle = new Bundle(good);
		bundle.putString(BUNDLE_EXTRA_STRING_SENSOR_FIELD, "wind");
		assertEquals("a field the sensor lacks", 17, query(bundle));
		bundle.putString(BUNDLE_EXTRA_STRING_SENSOR_FIELD, "");
		assertFalse("empty field", isBundleValid(bundle));
		bundle = new Bundle(good);
		bundle.putInt(BUNDLE_EXTRA_INTEGER_ID, -1);
		assertFalse("id -1", isBundleValid(bundle));
		bundle = new Bundle(good);
		// Validation also rejects a bundle carrying a key it does not expect.
		bundle.putString("extra", "x");
		assertFalse("five keys", isBundleValid(bundle));
		// Removing any single key makes the bundle invalid, and a query with it answers 17 rather
		// than failing.
		for (String key : good.keySet()) {
			bundle = new Bundle(good);
			bundle.remove(key);
			assertFalse(key, isBundleValid(bundle));
			assertEquals(17, query(bundle));
		}
		// None of the queries in this test started TelldusLiveQueryService.
		assertNull(Shadows.shadowOf(app).getNextStartedService());
	}
}
