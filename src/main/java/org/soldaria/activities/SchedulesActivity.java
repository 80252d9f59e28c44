/*
 * Shows TelldusLive schedules grouped by device, and creates new ones. Each onResume fetches the
 * schedules in a background task, stores them in mSchedules and regroups them into DeviceSchedule
 * rows for the list. A tapped row opens the per-device screen with that device's schedules. A
 * schedule returned from EditSchedule is created on the service, merged into mSchedules and
 * regrouped the same way. The progressors counter is shared by all tasks: each task increments it
 * before it starts and decrements it in onPostExecute, and the spinner follows the count.
 */
package org.soldaria.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.soldaria.Constants;
import org.soldaria.R;
import org.soldaria.ScheduleGroupAdapter;
import org.soldaria.Utils;
import org.soldaria.exceptions.StringedException;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.DeviceSchedule;
import org.soldaria.telldus.Schedule;
import org.soldaria.telldus.SchedulerResponse;
import org.soldaria.telldus.TelldusLiveService;

public class SchedulesActivity extends SherlockFragmentActivity {

    /**
     * Number of background tasks still running. It is atomic so the increment and decrement pairs
     * stay consistent.
     */
    private AtomicInteger progressors = new AtomicInteger(0);
    private ScheduleGroupAdapter mAdapter;
    /**
     * Latest full set of schedules, shared by both tasks. It is replaced on each load and appended
     * to after a successful create.
     */
    protected HashSet<Schedule> mSchedules = new HashSet<Schedule>();

    /**
     * Hides the spinner only when the count drops to exactly zero. For example, with two tasks
     * running, the first to finish takes the count to 1 and the spinner stays.
     */
    public void decrementProgressor() {
        int i = progressors.decrementAndGet();
        if (i == 0) {
            setProgressBarIndeterminateVisibility(Boolean.FALSE);
        }
    }

    /**
     * Shows the spinner only on the 0 to 1 step, so overlapping tasks do not toggle it again.
     */
    public void incrementProgressor() {
        if (progressors.incrementAndGet() == 1) {
            setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Need to be called before setContentView
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Starts hidden until a load begins.
        setProgressBarIndeterminateVisibility(Boolean.FALSE);

        setContentView(R.layout.list);
        ActionBar ab = getSupportActionBar();
        ab.setSubtitle(R.string.schedules);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // Prepares the TelldusLive authorizer from stored preferences before any service call in
        // this activity.
        TelldusLiveService.setupAuthorizer(PreferenceManager
                .getDefaultSharedPreferences(this));

        mAdapter = new ScheduleGroupAdapter(this, new ArrayList<DeviceSchedule>());

        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Passes only the tapped device's schedules as a parcelable list.
                DeviceSchedule ds = (DeviceSchedule) mAdapter.getItem(position);
                Intent i = new Intent(SchedulesActivity.this,
                        SchedulesPerDeviceActivity.class);
                i.putParcelableArrayListExtra("schedules", ds.getSchedules());
                startActivity(i);
            }
        });

        // Stays on until the load started in onResume completes.
        setProgressBarIndeterminateVisibility(Boolean.TRUE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the decrementProgressor call in onPostExecute, which runs on both success
        // and failure.
        incrementProgressor();
        new AsyncTask<Void, Void, List<Schedule>>() {
            private String mToastMessage = null;

            @Override
            protected List<Schedule> doInBackground(Void... params) {
                try {
                    // The network call runs off the UI thread. On StringedException, the toast
                    // text is built here and shown later on the UI thread.
                    return TelldusLiveService.getSchedules();
                } catch (StringedException e) {
                    mToastMessage = Utils.handleExceptionGetToast(
                            SchedulesActivity.this, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Schedule> result) {
                decrementProgressor();
                // A null result means the fetch failed. The list keeps its previous contents, and
                // only the stored toast message is shown.
                if (result == null) {
                    Utils.handleExceptionLaterToast(SchedulesActivity.this,
                            mToastMessage);
                    return;
                }

                // A fresh set replaces the old one, so schedules removed on the service drop out.
                mSchedules = new HashSet<Schedule>();
                for (Schedule s : result) {
                    mSchedules.add(s);
                }

                List<DeviceSchedule> grouped = SchedulesActivity.groupSchedules(mSchedules);
                mAdapter.clear();
                mAdapter.addAll(grouped);
            }

        }.execute();
    }

    /**
     * Puts schedules into one DeviceSchedule per device, using a linear scan over the entries
     * built so far. For example, schedules for devices A, B and A give two entries, with A holding
     * two schedules. Entry order follows the set's iteration order, and an empty set gives an
     * empty list.
     */
    public static List<DeviceSchedule> groupSchedules(Set<Schedule> schedules) {

        List<DeviceSchedule> ret = new ArrayList<DeviceSchedule>();

        boolean found;
        for (Schedule s : schedules) {
            found = false;
            // Stops at the first entry whose device matches; if none matches, a new entry is
            // started from this schedule.
            for (DeviceSchedule ds : ret) {
                if (ds.sameDevice(s)) {
                    ds.addDeviceSchedule(s);
                    found = true;
                    break;
                }
            }
            if (!found) {
                ret.add(new DeviceSchedule(s));
            }
        }

        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater()
                .inflate(R.menu.schedules_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.addSchedule:
                Intent i = new Intent(this, EditSchedule.class);
                // The request code is matched again in onActivityResult.
                startActivityForResult(i, Constants.ACTIVITY_REQUEST_NEW_SCHEDULE);
                break;
        }

        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new schedule is read only for a new-schedule request that returns ACTIVITY_OK.
        if (requestCode == Constants.ACTIVITY_REQUEST_NEW_SCHEDULE && resultCode == Constants.ACTIVITY_OK) {
            // Final, so the background task and onPostExecute can use and update this same object.
            final Schedule newSchedule = data.getParcelableExtra("newschedule");

            incrementProgressor();

            new AsyncTask<Void, Void, SchedulerResponse>() {
                private String mToastMessage;

                @Override
                protected SchedulerResponse doInBackground(Void... params) {
                    try {
                        // Looks up the device first, so the stored schedule carries the device
                        // name before it is sent.
                        Device d = TelldusLiveService.getDevice(newSchedule.getDeviceId());
                        newSchedule.setDeviceName(d.getName());
                        return TelldusLiveService.createSchedule(newSchedule);
                    } catch (StringedException e) {
                        mToastMessage = Utils.handleExceptionGetToast(
                                SchedulesActivity.this, e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(SchedulerResponse response) {
                    decrementProgressor();
                    if (response == null) {
                        Utils.handleExceptionLaterToast(
                                SchedulesActivity.this, mToastMessage);
                        return;
                    } else if (response.isError()) {
                        Toast.makeText(SchedulesActivity.this, response.getError(),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Update schedule with run time from service
                        newSchedule.setNextRunTime(response.getNextRunTime());
                        // Adds the new schedule to the shared set and regroups all of it, so it
                        // joins its device's existing row instead of being appended alone.
                        mSchedules.add(newSchedule);
                        List<DeviceSchedule> grouped = SchedulesActivity.groupSchedules(mSchedules);
                        mAdapter.clear();
                        mAdapter.addAll(grouped);
                        mAdapter.notifyDataSetChanged();
                        // Also records the new schedule in the service's cache, so later reads can
                        // include it.
                        TelldusLiveService.cacheUpdateSchedule(newSchedule);
                    }
                }
            }.execute();
        }
    }

}
