/*
 * Drives WorkspaceActivity under Robolectric against the api that Host.startApi returns, with a
 * new one made before every test and stopped after it. Each test builds the activity, lets
 * Host.settle run the pending loading, and finds a device column on page 0 or a sensor column on
 * page 1 by its name. It then picks a context-menu item and answers the dialog that opens. Each
 * test checks both what the api now holds or was asked for and what the views show. start(), or a
 * test that builds its own controller, must set the workspace field before names, column or choose
 * are used, since they all read it.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.services.TelldusLiveInvokeService;
import org.soldaria.telldus.TelldusLiveService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.CloudApiStandIn;

/** Sensors, refresh, the timer and the context menus of the workspace pages. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceMenusTest {
	/**
	 * Replaced before every test and stopped after it, so changes made through the menus are
	 * checked against this test's api only.
	 */
	private CloudApiStandIn api;
	/**
	 * Null until start() or a test's own controller sets it.
	 */
	private WorkspaceActivity workspace;

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
	}

	@After
	public void stopApi() {
		api.stop();
	}

	private void start() {
		// setup() takes the activity through create, start and resume, and the settle call after
		// it lets the first load of clients, devices and sensors finish.
		workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		Host.settle();
	}

	private List<String> names() {
		// Collects the entityName texts from every page the pager holds, so a name on either page
		// counts.
		return Host.texts(workspace.findViewById(R.id.pager), R.id.entityName, new ArrayList<String>());
	}

	private View column(int page, String name) {
		return WorkspaceControlTest.column(workspace, page, name);
	}

	private void choose(int page, String name, int itemId) throws Exception {
		WorkspaceControlTest.choose(workspace, column(page, name), itemId);
	}

	/** Types into the latest dialog's text field, if any, and presses its positive button. */
	private static void confirm(String text) {
		// The latest dialog is the one the preceding choose opened, so confirm must follow it
		// directly, or it would press an older dialog's button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null stands for dialogs with no text field, such as the removal and ignore questions,
		// where the cast to EditText would fail.
		if (text != null) {
			((EditText) shadowOf(dialog).getView()).setText(text);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	private static String values(View column) {
		ViewGroup layout = (ViewGroup) column.findViewById(R.id.sensorValueLayout);
		StringBuilder b = new StringBuilder();
		// Joins the texts of every child of sensorValueLayout with single spaces, so "4.5°C" and
		// "81%" give "4.5°C 81%". An empty layout gives "".
		for (int i = 0; i < layout.getChildCount(); i++) {
			b.append(((TextView) layout.getChildAt(i)).getText()).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void theSensorsPageShowsValuesAndWarnsOfStaleSensors() {
		// lastUpdated is in seconds: the current milliseconds divided by 1000, less 3600, makes
		// sensor 12 an hour old. The later checks show it as Living room, the one column whose
		// warning appears.
		api.sensor(12).put("lastUpdated", System.currentTimeMillis() / 1000 - 3600);
		start();
		View outdoor = column(1, "Outdoor");
		assertEquals("4.5\u00b0C 81%", values(outdoor));
		assertEquals(View.GONE, outdoor.findViewById(R.id.timestampWarning).getVisibility());
		assertEquals("21.3\u00b0C 40%", values(column(1, "Living room")));
		assertEquals(View.VISIBLE, column(1, "Living room").findViewById(R.id.timestampWarning).getVisibility());
	}

	@Test
	public void refreshRereadsClientsDevicesAndSensorsWithTheProgressShownMeanwhile() {
		start();
		// Both changes come after the first load, so the new name and value can only appear if
		// refresh reads the api again.
		api.device(5).put("name", "Carport light");
		api.setSensorValue(11, "temp", "-2.0");
		// The progress circle is a framework view, so its id is looked up by name in the android
		// package rather than through the app's R.id.
		View progress = workspace.getWindow().getDecorView()
				.findViewById(workspace.getResources().getIdentifier("progress_circular", "id", "android"));
		assertTrue(shadowOf(workspace).clickMenuItem(R.id.refresh));
		// Still visible before settle, because the reload has not finished yet. After settle it
		// must be gone.
		assertEquals(View.VISIBLE, progress.getVisibility());
		Host.settle();
		assertEquals(View.GONE, progress.getVisibility());
		assertNotNull(column(0, "Carport light"));
		assertEquals("-2.0\u00b0C 81%", values(column(1, "Outdoor")));
		// The device list must be fetched with this exact query string.
		assertTrue(api.requests().contains("/json/devices/list?supportedMethods=1023"));
		// Exactly two client-list requests: one from the first load and one from refresh.
		assertEquals(2, Collections.frequency(api.requests(), "/json/clients/list"));
	}

	@Test
	public void aDelayedCommandRunsWhenItsAlarmFires() throws Exception {
		// Committed before the activity is built, so the setting is in place when the command runs
		// and its notification is expected.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("notifications_device", "always").commit();
		// The controller is kept so that recreate can simulate a rotation later.
		ActivityController<WorkspaceActivity> controller = Robolectric.buildActivity(WorkspaceActivity.class).setup();
		workspace = controller.get();
		Host.settle();
		choose(0, "Hall lamp", R.id.context_menu_device_delayed);
		// Runs the pending fragment transaction so the timer dialog exists before recreate.
		// Without it there would be no fragment to bring back under the "delayedExecution" tag.
		workspace.getSupportFragmentManager().executePendingTransactions();
		// A rotation brings the open timer back.
		workspace = controller.recreate().get();
		Host.settle();
		View timer = ((DialogFragment) workspace.getSupportFragmentManager().findFragmentByTag("delayedExecution")).getView();
		Spinner methods = (Spinner) timer.findViewById(R.id.methodSpinner);
		// Learn is no timer choice: off and on remain.
		assertEquals(2, methods.getCount());
		// Of the two remaining choices, index 1 is "On".
		methods.setSelection(1);
		assertEquals("On", methods.getSelectedItem().toString());
		((EditText) timer.findViewById(R.id.delayInMin)).setText("5");
		timer.findViewById(R.id.btnOk).performClick();

		AlarmManager alarms = (AlarmManager) workspace.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// triggerAtTime is in milliseconds, so the difference divided by 1000 should be 300
		// seconds, allowing 2 seconds for the time the test itself takes.
		assertEquals(5 * 60, (alarm.triggerAtTime - System.currentTimeMillis()) / 1000, 2);
		// The clock is moved five minutes so that firing the alarm matches its trigger time.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		shadowOf(alarms).fireAlarm(alarm);
		// Idling the main looper delivers the alarm's broadcast, which leads to the started
		// service checked next.
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TelldusLiveInvokeService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records a started service. Building it with that intent and calling
		// startCommand (flags 0, start id 1) actually runs the command.
		Robolectric.buildService(TelldusLiveInvokeService.class, started).create().startCommand(0, 1);
		// The device's state in the api becomes 1 after the "On" command.
		assertEquals(1, api.device(1).get("state"));

		// The notification must carry id 1, the device's name as its title, and a content intent
		// that opens WorkspaceActivity.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Hall lamp", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(WorkspaceActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void renamesLearnsAndRemovesADevice() throws Exception {
		// Devices 1 and 2 are grouped before the activity starts, so the later checks can show
		// that renaming and removing a device keep the group on the page.
		new SoldaRiaData(RuntimeEnvironment.getApplication()).createGroup("Downstairs",
				new HashSet<MatrixEntity>(List.of(TelldusLiveService.getDevice(1), TelldusLiveService.getDevice(2))));
		start();
		choose(0, "Hall lamp", R.id.context_menu_device_rename);
		confirm("Porch lamp");
		assertEquals("Porch lamp", api.device(1).get("name"));
		assertNotNull(column(0, "Porch lamp"));
		assertTrue("the page keeps its groups", names().contains("Downstairs"));

		choose(0, "Living room dimmer", R.id.context_menu_device_learn);
		// Learning opens no dialog, so there is no confirm to settle, and the request has to be
		// let through here.
		Host.settle();
		assertTrue(api.requests().contains("/json/device/learn?id=2"));

		choose(0, "Porch lamp", R.id.context_menu_device_remove);
		confirm(null);
		// After removal the api no longer holds device 1, and the page drops its column while
		// keeping the group.
		assertNull(api.device(1));
		assertNull(column(0, "Porch lamp"));
		assertTrue(names().contains("Downstairs"));
	}

	@Test
	public void renamesAndIgnoresASensor() throws Exception {
		start();
		((ViewPager) workspace.findViewById(R.id.pager)).setCurrentItem(1);
		choose(1, "Outdoor", R.id.context_menu_sensor_rename);
		confirm("Garden");
		assertEquals("Garden", api.sensor(11).get("name"));
		assertNotNull(column(1, "Garden"));

		choose(1, "Living room", R.id.context_menu_sensor_ignore);
		confirm(null);
		// Ignoring sets the api's ignored flag on sensor 12 to 1, and only that column leaves the
		// page.
		assertEquals(1, api.sensor(12).get("ignored"));
		assertNull(column(1, "Living room"));
		assertNotNull(column(1, "Garden"));
	}
}
