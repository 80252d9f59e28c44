/*
 * Exercises the scheduler screens against the API server: the device list in SchedulesActivity,
 * the per-device job list in SchedulesPerDeviceActivity and the EditSchedule editor, checking both
 * the requests sent and the jobs the server then holds. Helpers chain the screens: schedules opens
 * the list, perDevice clicks a device row and opens what it started, newSchedule opens the editor
 * from the menu, and save hands the editor's result to the screen that started it. Each activity
 * is built on its own, so an editor must be saved together with its caller and the intent it was
 * started with. The app keeps a static time of its last job fetch, so pastFetchInterval runs
 * before every test and again whenever a test changes server jobs and reopens a list.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.soldaria.activities.EditSchedule;
import org.soldaria.activities.SchedulesActivity;
import org.soldaria.activities.SchedulesPerDeviceActivity;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.telldus.IdentifiableElement;
import org.soldaria.telldus.TelldusLiveService;

import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.CloudApiStandIn;

/** Schedules on the server's scheduler: list, add, edit, pause/activate/delete. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
	/**
	 * Weekday boxes in order, index 0 being checkBox1; boxes 1, 3 and 7 save as weekdays "1,3,7".
	 */
	private static final int[] DAYS = { R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5,
			R.id.checkBox6, R.id.checkBox7 };
	private CloudApiStandIn api;

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
		// The timestamp is static, so without this a list opened soon after an earlier fetch, even
		// one from a previous test, could show the old jobs instead of fetching again.
		pastFetchInterval();
	}

	/** The app fetches the job list at most every 5 s (real time); this puts its last fetch behind that. */
	private static void pastFetchInterval() throws Exception {
		// The field is static, so set takes null as the instance; 0 puts the last fetch far behind
		// the 5 s interval.
		java.lang.reflect.Field fetched = TelldusLiveService.class.getDeclaredField("oldestScheduleTimestamp");
		fetched.setAccessible(true);
		fetched.set(null, 0L);
	}

	@After
	public void stopApi() {
		api.stop();
	}

	/**
	 * Builds the activity through create, start and resume with the given intent, which may be
	 * null, then settles so its list can be read at once.
	 */
	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		Host.settle();
		return activity;
	}

	/** The texts of the list's rows (header included), each row's texts joined by " | ". */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row is built fresh with no recycled view, so rows that are not laid out on
			// screen are read too.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(String.join(" | ", Host.texts(row, 0, new ArrayList<String>())));
		}
		return rows;
	}

	private SchedulesActivity schedules() {
		return open(SchedulesActivity.class, null);
	}

	/** Opens the device's row of the schedules list. */
	private static SchedulesPerDeviceActivity perDevice(SchedulesActivity schedules, String device) {
		ListView list = (ListView) schedules.findViewById(R.id.list);
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(device)) {
				// The position is passed as both position and id; Host.next(schedules) then takes
				// the intent this click started.
				list.performItemClick(null, i, i);
				return open(SchedulesPerDeviceActivity.class, Host.next(schedules));
			}
		}
		// The failure lists every row, so a missing device shows what was there.
		throw new AssertionError(device + " not in " + rows);
	}

	private static void check(EditSchedule edit, int id) {
		((CheckBox) edit.findViewById(id)).setChecked(true);
	}

	/** Saves the editor and hands its result back to the screen that started it. */
	private static void save(EditSchedule edit, Activity caller, Intent started) {
		// save(null) only sets the editor's result; receiveResult delivers it to the caller, which
		// would otherwise never see it.
		edit.save(null);
		Shadows.shadowOf(caller).receiveResult(started, Shadows.shadowOf(edit).getResultCode(), Shadows.shadowOf(edit).getResultIntent());
		Host.settle();
	}

	/** The job's next run time as the schedules list shows it. */
	private static String runTime(Activity activity, Map<String, Object> job) {
		// nextRunTime is in seconds, so it is multiplied by 1000 for Date; date and time use the
		// activity's formats and are joined by one space, as in a list row's third part.
		Date run = new Date(((Number) job.get("nextRunTime")).longValue() * 1000);
		return DateFormat.getDateFormat(activity).format(run) + " "
				+ DateFormat.getTimeFormat(activity).format(run);
	}

	private EditSchedule newSchedule(SchedulesActivity schedules) {
		// peekNextStartedActivity leaves the intent queued, so the caller can still take it with
		// Host.next and pass it to save.
		Shadows.shadowOf(schedules).clickMenuItem(R.id.addSchedule);
		return open(EditSchedule.class, Shadows.shadowOf(schedules).peekNextStartedActivity());
	}

	private String lastRequest() {
		List<String> requests = api.requests();
		// Throws when no request has been sent yet.
		return requests.get(requests.size() - 1);
	}

	@Test
	public void drawerSchedulerListsTheJobsByDeviceWithNextRunTimes() {
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		Host.settle();
		// The drawer's ListView is a private field and is read by name; the scheduler is the item
		// whose id is 1, and scheduler stays -1 if none matches.
		ListView drawer = (ListView) ReflectionHelpers.getField(workspace, "mList");
		int scheduler = -1;
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (drawer.getAdapter().getItemId(i) == 1) {
				scheduler = i;
			}
		}
		assertTrue(drawer.getAdapter().isEnabled(scheduler));
		drawer.performItemClick(null, scheduler, 1);
		Intent intent = Host.next(workspace);
		assertEquals(SchedulesActivity.class.getName(), intent.getComponent().getClassName());

		SchedulesActivity schedules = open(SchedulesActivity.class, intent);
		assertTrue(api.requests().contains("/json/scheduler/jobList"));
		List<String> rows = rows((ListView) schedules.findViewById(R.id.list));
		assertEquals(rows.toString(), 2, rows.size());
		// Hall lamp has one job, 21, and its row ends with that job's next run time.
		assertTrue(rows.toString(), rows.contains("Hall lamp | 1 jobs | " + runTime(schedules, api.job(21))));

		SchedulesPerDeviceActivity blind = perDevice(schedules, "Bedroom blind");
		assertFalse(blind.isFinishing());
		List<String> jobs = rows((ListView) blind.findViewById(R.id.schedules_listview));
		// The two rows are the header and the blind's single job, so the job sits at index 1.
		assertEquals(jobs.toString(), 2, jobs.size());
		assertTrue(jobs.get(1), jobs.get(1).startsWith("Sunset +15 ("));
	}

	@Test
	public void addedScheduleIsCreatedOnTheServerAndListed() {
		SchedulesActivity schedules = schedules();
		EditSchedule edit = newSchedule(schedules);
		Intent started = Host.next(schedules);
		// The device spinner lists the server's devices; the dimmer is chosen with a level.
		Spinner devices = (Spinner) edit.findViewById(R.id.spinnerDevice);
		// Position 1 is the dimmer, as the next check confirms; settling before reading the
		// actions spinner lets its entries follow the chosen device.
		devices.setSelection(1);
		Host.settle();
		Spinner actions = (Spinner) edit.findViewById(R.id.spinnerAction);
		assertEquals("Living room dimmer", devices.getSelectedItem().toString());
		for (int i = 0; i < actions.getCount(); i++) {
			// The action is chosen by its element id, 16, not by position.
			if (((IdentifiableElement) actions.getItemAtPosition(i)).getId() == 16) {
				actions.setSelection(i);
			}
		}
		Host.settle();
		((EditText) edit.findViewById(R.id.fieldMethodValue)).setText("50");
		TimePicker time = (TimePicker) edit.findViewById(R.id.timePicker);
		time.setCurrentHour(6);
		time.setCurrentMinute(45);
		((EditText) edit.findViewById(R.id.fieldRandomInterval)).setText("10");
		check(edit, R.id.checkBox1);
		check(edit, R.id.checkBox3);
		check(edit, R.id.checkBox7);
		save(edit, schedules, started);

		// id=0 marks a new job, deviceId=2 is the chosen dimmer and method=16 the action picked
		// above.
		assertTrue(lastRequest(), lastRequest().startsWith("/json/scheduler/setJob?id=0&deviceId=2&method=16&methodValue=127&type=time&"));
		// The server gives the new job id 100.
		Map<String, Object> job = api.job(100);
		assertNotNull(job);
		assertEquals("time", job.get("type"));
		assertEquals(6, job.get("hour"));
		assertEquals(45, job.get("minute"));
		assertEquals(10, job.get("randomInterval"));
		// Checked boxes 1, 3 and 7 are stored as "1,3,7".
		assertEquals("1,3,7", job.get("weekdays"));
		List<String> rows = rows((ListView) schedules.findViewById(R.id.list));
		assertEquals(rows.toString(), 3, rows.size());
		// The dimmer had no jobs before, so the list grows from 2 rows to 3.
		assertTrue(rows.toString(), rows.contains("Living room dimmer | 1 jobs | " + runTime(schedules, job)));
	}

	@Test
	public void editedScheduleIsUpdatedOnTheServerAndItsRowChanges() {
		SchedulesPerDeviceActivity lamp = perDevice(schedules(), "Hall lamp");
		ListView list = (ListView) lamp.findViewById(R.id.schedules_listview);
		// Position 1 is the first job, below the header.
		list.performItemClick(null, 1, 1);
		Intent started = Host.next(lamp);
		EditSchedule edit = open(EditSchedule.class, started);
		assertTrue(((RadioButton) edit.findViewById(R.id.radioTime)).isChecked());
		// The server's "1,2,3,4,5" checks Monday to Friday only.
		for (int i = 0; i < 7; i++) {
			// Days 1 to 5 must be ticked, 6 and 7 not.
			assertEquals("day " + (i + 1), i < 5, ((CheckBox) edit.findViewById(DAYS[i])).isChecked());
		}
		((TimePicker) edit.findViewById(R.id.timePicker)).setCurrentHour(8);
		check(edit, R.id.checkBox6);
		// Only the hour and Saturday change; minute 30 and Monday to Friday stay.
		save(edit, lamp, started);

		assertTrue(lastRequest(), lastRequest().startsWith("/json/scheduler/setJob?id=21&deviceId=1&method=1&"));
		assertEquals(8, api.job(21).get("hour"));
		assertEquals("1,2,3,4,5,6", api.job(21).get("weekdays"));
		List<String> rows = rows(list);
		assertEquals(rows.toString(), 2, rows.size());
		// Hour 8 from the picker with the stored minute gives 08:30, and box 6 adds Sa.
		assertEquals("Time: 08:30 | Mo, Tu, We, Th, Fr, Sa | On", rows.get(1));
	}

	@Test
	public void contextMenuPausesActivatesAndDeletesKeepingTheOtherFields() {
		SchedulesPerDeviceActivity lamp = perDevice(schedules(), "Hall lamp");
		ListView list = (ListView) lamp.findViewById(R.id.schedules_listview);
		assertFalse(list.showContextMenuForChild(list.getChildAt(0))); // the header row

		contextMenu(list, "Pause");
		// Pause sends only the id and active=0, and the server keeps the rest, as the unchanged
		// hour 7 and weekdays show.
		assertEquals("/json/scheduler/setJob?id=21&active=0", lastRequest());
		assertEquals(0, api.job(21).get("active"));
		assertEquals(7, api.job(21).get("hour"));
		assertEquals("1,2,3,4,5", api.job(21).get("weekdays"));
		// The row keeps 07:30, now followed by a part in parentheses.
		assertTrue(rows(list).get(1), rows(list).get(1).startsWith("Time: 07:30 ("));

		contextMenu(list, "Activate");
		assertEquals("/json/scheduler/setJob?id=21&active=1", lastRequest());
		assertEquals(1, api.job(21).get("active"));
		assertEquals(30, api.job(21).get("minute"));

		contextMenu(list, "Remove");
		// Removing the only job leaves the header row alone.
		assertEquals("/json/scheduler/removeJob?id=21", lastRequest());
		assertEquals(null, api.job(21));
		assertEquals(1, rows(list).size());
	}

	/** Long-presses the first schedule row and picks the visible item with the given title. */
	private static void contextMenu(ListView list, String title) {
		// Row 1 is the first schedule below the header, which gives no menu; items are matched
		// case-insensitively by their text.
		assertTrue(list.showContextMenuForChild(list.getChildAt(1)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equalsIgnoreCase(title)) {
				items.performItemClick(null, i, i);
				Host.settle();
				return;
			}
		}
		throw new AssertionError(title + " not in the menu");
	}

	@Test
	public void aScheduleAddedBeforeTheListLoadsIsListed() {
		// Opened with no intent, the editor makes a new job.
		EditSchedule edit = open(EditSchedule.class, null);
		check(edit, R.id.checkBox1);
		edit.save(null);
		// The list screen was recreated while the editor was open: the result comes before its reload.
		ActivityController<SchedulesActivity> list = Robolectric.buildActivity(SchedulesActivity.class).create().start();
		// The result arrives between start and resume, so it reaches the list before resume
		// reloads it; request code 11 and result 501 are passed as they stand.
		list.get().onActivityResult(11, 501, Shadows.shadowOf(edit).getResultIntent());
		list.resume();
		Host.settle();
		assertNotNull(api.job(100));
		List<String> rows = rows((ListView) list.get().findViewById(R.id.list));
		// The saved job, id 100, must appear under Hall lamp after the reload.
		assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("Hall lamp | ")));
	}

	@Test
	public void sunriseAndSunsetCarryTheirSignedOffset() {
		SchedulesActivity schedules = schedules();
		EditSchedule edit = newSchedule(schedules);
		Intent started = Host.next(schedules);
		((RadioButton) edit.findViewById(R.id.radioSunrise)).setChecked(true);
		// Sunrise shows the sun offset fields and hides the time picker.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.layoutSun).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.layoutTime).getVisibility());
		((EditText) edit.findViewById(R.id.fieldSunOffset)).setText("-30");
		check(edit, R.id.checkBox2);
		save(edit, schedules, started);
		// The offset goes out signed: "-30" as offset=-30.
		assertTrue(lastRequest(), lastRequest().contains("&type=sunrise&") && lastRequest().contains("&offset=-30&"));

		// The seeded paused sunset job of the blind (+15) opens with its offset and keeps its state.
		SchedulesPerDeviceActivity blind = perDevice(schedules, "Bedroom blind");
		ListView list = (ListView) blind.findViewById(R.id.schedules_listview);
		list.performItemClick(null, 1, 1);
		started = Host.next(blind);
		edit = open(EditSchedule.class, started);
		assertTrue(((RadioButton) edit.findViewById(R.id.radioSunset)).isChecked());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.layoutSun).getVisibility());
		EditText offset = (EditText) edit.findViewById(R.id.fieldSunOffset);
		// The stored +15 fills the field without its sign.
		assertEquals("15", offset.getText().toString());
		offset.setText("-45");
		save(edit, blind, started);
		assertEquals(-45, api.job(22).get("offset"));
		// The row shows the new signed offset and still says Paused, so saving did not reactivate
		// the job.
		assertEquals("Sunset -45 (Paused) | Mo, Tu, We, Th, Fr, Sa, Su | Down", rows(list).get(1));
	}

	@Test
	public void editorRefusesWhatItCannotSaveAndCancelSendsNothing() throws Exception {
		// With methods 0, device 4 has no commands to offer.
		api.device(4).put("methods", 0);
		SchedulesActivity schedules = schedules();
		EditSchedule edit = newSchedule(schedules);
		Intent started = Host.next(schedules);
		// Every save here still lacks a weekday, so the later toasts show that the number check
		// comes before the weekday check and the command check before the number check.
		edit.save(null);
		assertEquals("Choose at least one weekday", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.fieldSunOffset)).setText("-");
		edit.save(null);
		assertEquals("The value is not a number", ShadowToast.getTextOfLatestToast());
		// A device that lists no methods offers no action.
		Host.choose((Spinner) edit.findViewById(R.id.spinnerDevice), "Door bell");
		edit.save(null);
		assertEquals("No commands chosen", ShadowToast.getTextOfLatestToast());
		// None of the refused saves closed the editor.
		assertFalse(edit.isFinishing());

		int sent = api.requests().size();
		// Cancel finishes with result 500 and, as the request count shows, sends nothing.
		edit.cancel(null);
		assertTrue(edit.isFinishing());
		assertEquals(500, Shadows.shadowOf(edit).getResultCode());
		Shadows.shadowOf(schedules).receiveResult(started, 500, Shadows.shadowOf(edit).getResultIntent());
		Host.settle();
		assertEquals(sent, api.requests().size());
		// The list keeps its 2 rows.
		assertEquals(2, rows((ListView) schedules.findViewById(R.id.list)).size());

		// A job without weekdays is listed and opens with no day checked.
		api.job(21).put("weekdays", "");
		// The server's job changed, so the fetch interval is cleared before the list is reopened.
		pastFetchInterval();
		SchedulesPerDeviceActivity lamp = perDevice(schedules(), "Hall lamp");
		((ListView) lamp.findViewById(R.id.schedules_listview)).performItemClick(null, 1, 1);
		edit = open(EditSchedule.class, Host.next(lamp));
		// An empty weekdays string ticks no box.
		for (int day : DAYS) {
			assertFalse(((CheckBox) edit.findViewById(day)).isChecked());
		}
	}

	@Test
	public void jobForAnUnknownDeviceIsRefused() throws Exception {
		// The device goes from the server while its new schedule is being edited.
		SchedulesActivity schedules = schedules();
		EditSchedule edit = newSchedule(schedules);
		Intent started = Host.next(schedules);
		Spinner devices = (Spinner) edit.findViewById(R.id.spinnerDevice);
		for (int i = 0; i < devices.getCount(); i++) {
			if (devices.getItemAtPosition(i).toString().equals("Door bell")) {
				devices.setSelection(i);
			}
		}
		Host.settle();
		check(edit, R.id.checkBox1);
		// removeDevice(4) runs after the device was chosen, so the refusal comes only when saving.
		TelldusLiveService.removeDevice(4);
		save(edit, schedules, started);
		// The toast ends with the server's message and no row is added.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": Device \"4\" does not exist"));
		assertEquals(2, rows((ListView) schedules.findViewById(R.id.list)).size());

		// A listed job whose device the server no longer answers for stops the whole list.
		api.job(21).put("deviceId", 99);
		// Cleared so the reopened list fetches the changed job.
		pastFetchInterval();
		try {
			schedules();
			throw new AssertionError("listed");
		} catch (RuntimeException e) {
			Throwable cause = e;
			// Walks the cause chain until a message contains "code 15" or the root is reached;
			// String.valueOf turns a null message into "null" for the check.
			while (cause.getCause() != null && !String.valueOf(cause.getMessage()).contains("code 15")) {
				cause = cause.getCause();
			}
			assertTrue(String.valueOf(cause.getMessage()), cause.getMessage().contains("code 15"));
		}
	}
}
