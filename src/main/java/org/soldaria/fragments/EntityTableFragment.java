package org.soldaria.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.soldaria.ContextMenuHandler;
import org.soldaria.FragmentRedrawable;
import org.soldaria.MatrixAdapter;
import org.soldaria.MatrixEntity;
import org.soldaria.MatrixFilter;
import org.soldaria.Pair;
import org.soldaria.R;
import org.soldaria.SoldaRiaData;
import org.soldaria.TelldusEntityChangeListener;
import org.soldaria.activities.ProgressViewer;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.Group;
import org.soldaria.telldus.Scenario;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;

/**
 * Base fragment showing entities in a list, two per row.
 * <p>
 * It registers itself as a {@link TelldusEntityChangeListener} with
 * {@link TelldusLiveService} while attached and saves the list state across
 * instance restores. Extending classes supply the initial entities through
 * {@link #getCachedEntities()} and override the listener callbacks they need.
 * <p>
 * {@link #getIdAndPositionForView(View, boolean)} can be used in the
 * context menu creation to determine what entity that triggered the context
 * menu.
 */
public class EntityTableFragment extends SherlockFragment implements IdentifiableFragment, TelldusEntityChangeListener, FragmentRedrawable {
    /**
     * Bundle key under which the list view state is saved and restored.
     */
    private static final String KEY_LIST = "list";
    private static final String TAG = EntityTableFragment.class.getSimpleName();
    protected static final String ARG_TITLE = "title";
    protected static final String ARG_ID = "pageId";
    /**
     * Bound to the looper of the thread that creates the fragment. Subclasses post adapter changes
     * through it.
     */
    protected Handler mHandler = new Handler();
    protected SoldaRiaData db;
    protected MatrixAdapter mAdapter;
    protected ProgressViewer mProgressViewer;
    protected MatrixFilter mFilter;
    private Parcelable mListParcelable;
    private ListView listView;
    /**
     * Cleared in onDetach. Read under the service's lock, so a registration that runs after the
     * detach adds nothing.
     */
    private boolean mAttached;

    /**
     * The entities shown when the fragment is attached, before any updates
     * arrive. Extending classes override this; the default is empty.
     *
     * @return The entities to initially display
     */
    public List<List<MatrixEntity>> getCachedEntities() {
        return new ArrayList<List<MatrixEntity>>();
    }

    @Override
    public int getPageId() {
        return getArguments().getInt(ARG_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate, savedInstanceState = " + (savedInstanceState == null ? "<null>" : savedInstanceState));
        if (savedInstanceState != null) {
            // Held until onActivityCreated, where the list view is restored from it.
            mListParcelable = savedInstanceState.getParcelable(KEY_LIST);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mProgressViewer = (ProgressViewer) activity;
            mAdapter = new MatrixAdapter(getActivity(), mProgressViewer, getCachedEntities(), null);

            // The listener is registered off the main thread, so change callbacks can arrive on
            // other threads.
            mAttached = true;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    synchronized (TelldusLiveService.class) {
                        if (mAttached) {
                            TelldusLiveService.addListener(EntityTableFragment.this);
                        }
                    }
                    return null;
                }
            }.execute();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ProgressViewer");
        }
        // Reached only when the cast above succeeded.
        db = new SoldaRiaData(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops change callbacks once the fragment has left the activity.
        mAttached = false;
        TelldusLiveService.removeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // listView is set in onCreateView, which runs before this. The saved state is restored
        // after the adapter is set, which would otherwise reset it.
        listView.setAdapter(mAdapter);
        if (mListParcelable != null) {
            Log.d(TAG, "Restoring instance state");
            listView.onRestoreInstanceState(mListParcelable);
        }
    }

    /**
     * Inflates the layout described by {@link R.layout#list}.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("soldaria", "onCreateView called in EntityTableFragment");
        View view = inflater.inflate(R.layout.list, null);
        listView = (ListView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "Saving instance state");
        // The list has no view state to save if no view was ever created.
        if (listView != null) {
            outState.putParcelable(KEY_LIST, listView.onSaveInstanceState());
        }
    }

    @Override
    public String toString() {
        return getArguments().getString(ARG_TITLE);
    }

    /**
     * Get the id of the entity contained in the view together with the position.
     * The position is flat based on {@link #mAdapter} and is not two dimensional.
     * 
     * @param view
     *            View of which position to find.
     * @param left
     *            If {@code true} the id is with respect to the view to the left.
     *            Otherwise the id is with respect to the view to the right.
     * @return The id and position of the entity in the view
     */
    public Pair<Integer, Integer> getIdAndPositionForView(View view,
            boolean left) {
        // Throws if called before onCreateView.
        if (listView == null) {
            throw new IllegalStateException("Listview not yet created");
        }
        // The position is the adapter row, which holds two entities. For example, the right view
        // of row 3 gives entity 1 of row 3 with position 3. A row with fewer than two entities
        // makes the right lookup throw.
        int position = listView.getPositionForView(view);
        if (left) {
            return new Pair<Integer, Integer>(mAdapter.getItem(position).get(0)
                    .getId(), position);
        } else {
            return new Pair<Integer, Integer>(mAdapter.getItem(position).get(1)
                    .getId(), position);
        }
    }
    
    /**
     * Easy retrieval of for example the sensor matching {@code id}.
     * @param row The row of {@link #mAdapter} to search
     * @param id The number to separate the wanted entity from unwanted
     * @return An entity with a member {@link MatrixEntity#getId()} equal to {@code id}.
     * If none could be found {@code null} is returned.
     */
    private <T extends MatrixEntity> T getEntityFromRow(int row, int id) {
    	for (MatrixEntity e : mAdapter.getItem(row)) {
    		// The int id is boxed to compare with the entity's id.
    		if (e.getId().equals(id)) {
    			// The cast is unchecked, so asking for the wrong type fails later at the caller.
    			return (T) e;
    		}
    	}
    	return null;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Context menu actions are handled by ContextMenuHandler, using this fragment's activity,
    	// progress viewer and database.
    	return ContextMenuHandler.onContextItemSelected(item, getSherlockActivity(), mProgressViewer, db);
    }

    @Override
    public void onDeviceAdded(final Device device) {

    }

    @Override
    public void onDeviceUpdated(final Device device) {

    }


    @Override
    public void onDeviceRemoved(final Device device) {
    }

    @Override
    public void onAllDevices(final Collection<MatrixEntity> devices) {
    }

    @Override
    public void onSensorAdded(Sensor sensor) {
    }

    @Override
    public void onSensorUpdated(Sensor sensor) {
    }

    @Override
    public void onSensorRemoved(Sensor sensor) {
    }

    @Override
    public void onAllSensors(Collection<MatrixEntity> sensors) {
    }

    @Override
    public void onRedraw() {
    	// Relies on mAdapter, which exists only from onAttach on.
    	mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGroupUpdated(final Group group) {

    }

    @Override
    public void onGroupRemoved(final int groupId) {

    }

    @Override
    public void onScenarioUpdated(final Scenario scenario) {

    }

    @Override
    public void onScenarioRemoved(final int scenarioId) {

    }
}
