/*
 * Shows the schedules passed in the launching intent's "schedules" extra as a list under a header
 * row, and lets the user edit, pause, activate or delete them. Tapping a row opens EditSchedule
 * for a result. onActivityResult then sends the edited schedule to TelldusLiveService on a
 * background task and refreshes the adapter and cache on success. The context-menu actions call
 * the service directly and then redraw the list. A shared counter of running background jobs
 * drives the title-bar spinner, so each incrementProgressor must be matched by one
 * decrementProgressor.
 */
package org.soldaria.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.soldaria.Constants;
import org.soldaria.R;
import org.soldaria.ScheduleAdapter;
import org.soldaria.SoldaRiaApplication;
import org.soldaria.Utils;
import org.soldaria.exceptions.StringedException;
import org.soldaria.telldus.Schedule;
import org.soldaria.telldus.SchedulerResponse;
import org.soldaria.telldus.StatusResponse;
import org.soldaria.telldus.TelldusLiveService;

public class SchedulesPerDeviceActivity extends SherlockFragmentActivity {

	private ListView lv;
	private ScheduleAdapter adapter;
	/**
	 * Number of background jobs in flight. Only the 0 to 1 and 1 to 0 transitions toggle the
	 * spinner, so overlapping jobs keep it visible until the last one ends.
	 */
	private AtomicInteger progressors = new AtomicInteger(0);

	/**
	 * The spinner hides only when the count lands exactly on zero, so every call must pair with an
	 * earlier increment.
	 */
	public void decrementProgressor() {
		int val = progressors.decrementAndGet();
		if (val == 0) {
			setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Shows the spinner only on the first job: going from 0 to 1 shows it, and going from 1 to 2
	 * changes nothing.
	 */
	public void incrementProgressor() {
		int val = progressors.incrementAndGet();
		if (val == 1) {
			setProgressBarIndeterminateVisibility(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context menu's pause, activate and delete call the service on this thread.
		SoldaRiaApplication.networkOnMainThread();
		setContentView(R.layout.schedules_layout);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);

		// With no extra or an empty list the activity closes at once, since the subtitle below
		// reads the first entry.
		if (!getIntent().hasExtra("schedules")) {
			finish();
			return;
		}

		ArrayList<Schedule> schedules = getIntent().getParcelableArrayListExtra("schedules");
		if (schedules == null || schedules.isEmpty()) {
			finish();
			return;
		}

		for (Schedule sc : schedules) {
			Log.d("Schedules", "Schedule is active: " + sc.isActive());
		}

		// The device name comes from the first schedule only.
		actionbar.setSubtitle(getString(R.string.schedules_for) + " " + schedules.get(0).getDeviceName());

		LayoutInflater vi =
		        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		lv = (ListView) findViewById(R.id.schedules_listview);

		// The header occupies list position 0, so each list position is one above its adapter
		// index.
		lv.addHeaderView(vi.inflate(R.layout.schedules_listview_header, null));

		adapter = new ScheduleAdapter(this, schedules);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SchedulesPerDeviceActivity.this, EditSchedule.class);
				// getItemAtPosition goes through the list's header-aware adapter, so the raw
				// position is used here, unlike the context-menu handlers, which subtract one.
				intent.putExtra("schedule", (Schedule) lv.getItemAtPosition(position));

				startActivityForResult(intent, Constants.ACTIVITY_REQUEST_EDIT_SCHEDULE);
			}
		});

		registerForContextMenu(lv);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only results returned with Constants.ACTIVITY_OK are acted on; other result codes are
		// ignored.
		if ((requestCode == Constants.ACTIVITY_REQUEST_EDIT_SCHEDULE) && (resultCode == Constants.ACTIVITY_OK)) {
			// Update schedule

			final Schedule schedule = data.getParcelableExtra("newschedule");

			// The spinner goes up before the task starts, and onPostExecute brings it down on
			// every outcome.
			incrementProgressor();

			new AsyncTask<Void, Void, SchedulerResponse>() {

				// Set only when the service call throws; onPostExecute reads it when the response
				// is null.
				private String mToastMessage;

				@Override
				protected SchedulerResponse doInBackground(Void... params) {
					SchedulerResponse resp = null;

					try {
						resp = TelldusLiveService.updateSchedule(schedule);
					}
					catch (StringedException se) {
						// Only the message text is built on the worker thread; it is shown later
						// from onPostExecute on the main thread.
						mToastMessage = Utils.handleExceptionGetToast(SchedulesPerDeviceActivity.this, se);
					}

					return resp;
				}

				@Override
				protected void onPostExecute(SchedulerResponse resp) {
					decrementProgressor();

					if (resp == null) {
						Utils.handleExceptionLaterToast(SchedulesPerDeviceActivity.this, mToastMessage);
					}
					else if (resp.isError()) {
						Toast.makeText(SchedulesPerDeviceActivity.this, resp.getError(), Toast.LENGTH_LONG).show();
					}
					else {
						// The next run time reported by the server is copied in before the row and
						// the cache are updated, so both show the server's value.
						schedule.setNextRunTime(resp.getNextRunTime());
						adapter.update(schedule);
						adapter.notifyDataSetChanged();

						TelldusLiveService.cacheUpdateSchedule(schedule);
					}
				}

			}.execute();

		}
		else if ((requestCode == Constants.ACTIVITY_REQUEST_NEW_SCHEDULE) && (resultCode == Constants.ACTIVITY_OK)) {
			// Add schedule (from editschedule)
			final Schedule schedule = data.getParcelableExtra("newschedule");

			// Runs on the main thread; a failure is shown as a toast.
			try {
				TelldusLiveService.createSchedule(schedule);
			}
			catch (StringedException se) {
				Utils.handleExceptionToastOnMainThread(this, se);
			}

		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header row holds no schedule and gets no menu.
		if (info.position == 0) {
			return;
		}
		// Converts the list position to an adapter index; for example, list position 3 is adapter
		// item 2.
		Schedule schedule = adapter.getItem(info.position - 1);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.schedule_context_menu, menu);
		menu.setHeaderTitle(schedule.getDeviceName());

		// Makes visible only the item that flips the schedule's current state.
		if (schedule.isActive()) {
			menu.findItem(R.id.context_menu_schedule_pause).setVisible(true);
		}
		else {
			menu.findItem(R.id.context_menu_schedule_activate).setVisible(true);
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.context_menu_schedule_pause:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				// The list is redrawn only if the call returns; on an exception a toast is shown
				// instead.
				TelldusLiveService.setScheduleActive(adapter.getItem(info.position - 1), false);
				adapter.notifyDataSetChanged();
			}
			catch (StringedException se) {
				Utils.handleExceptionToastOnMainThread(this, se);
			}
			result = true;
			break;
		case R.id.context_menu_schedule_activate:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				TelldusLiveService.setScheduleActive(adapter.getItem(info.position - 1), true);
				adapter.notifyDataSetChanged();
			}
			catch (StringedException se) {
				Utils.handleExceptionToastOnMainThread(this, se);
			}
			result = true;
			break;
		case R.id.context_menu_schedule_delete:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				Schedule schedule = adapter.getItem(info.position - 1);
				StatusResponse response = TelldusLiveService.deleteSchedule(schedule);
				// The row is removed only when the server reports success, but the list is redrawn
				// either way.
				if (response.isSuccess()) {
					adapter.remove(schedule);
				}
				adapter.notifyDataSetChanged();
			}
			catch (StringedException se) {
				Utils.handleExceptionToastOnMainThread(this, se);
				
			}
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
		}

		return result;

	}

}
