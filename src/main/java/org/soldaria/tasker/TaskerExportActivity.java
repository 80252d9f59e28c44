/*
 * Shows a list of Telldus devices and sensor data fields so the user can pick which ones are
 * exported as Tasker variables. onCreate reads the saved exports from TaskerDatabase and shows
 * them at once. LoadEntitiesTask then fetches devices and sensors in the background, merges them
 * with the saved variable names and replaces the adapter's items. Toggling a row's checkbox writes
 * the change back through the same database and schedules sensor polling when an entity is
 * checked. The database is closed in onDestroy.
 */
package org.soldaria.tasker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldaria.Constants;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.TaskerDatabase;
import org.soldaria.exceptions.StringedException;
import org.soldaria.monitoring.ExportedEntity;
import org.soldaria.sensormonitoring.SensorPollAlarm;
import org.soldaria.sensormonitoring.SensorPollService;
import org.soldaria.telldus.DataField;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;

public class TaskerExportActivity extends SherlockFragmentActivity {
    private TaskerDatabase db;
    /**
     * Saved exports keyed by entity id, read once in onCreate; onPostExecute looks fetched
     * entities up here to carry over their stored variable names.
     */
    private Map<ExportedEntity.ExportedEntityId, ExportedEntity> exportedEntitiesAsMap;
    private ExportedEntitiesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; this enables the title-bar
        // spinner that LoadEntitiesTask turns on and off.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.list);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setSubtitle(R.string.tasker_export);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);

        db = new TaskerDatabase(this);

        exportedEntitiesAsMap = db.getExportedEntitiesAsMap();

        // The list first shows only the saved exports, so it is filled before the network load
        // finishes.
        mAdapter = new ExportedEntitiesAdapter(this, exportedEntitiesAsMap);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Runs the background fetch; its result replaces the adapter contents in onPostExecute.
        new LoadEntitiesTask().execute();
    }

    @Override
    protected void onDestroy() {
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    /**
     * Schedules the sensor polling alarm through SensorPollService; called only after a row's
     * checkbox is checked.
     */
    private void activatePoll() {
        SensorPollAlarm alarm = new SensorPollAlarm();
        SensorPollService.scheduleAlarms(alarm, this);
    }

    private class LoadEntitiesTask extends AsyncTask<Void, Void, ArrayList<Collection<MatrixEntity>>> {
        @Override
        protected void onPreExecute() {
            setSupportProgressBarIndeterminateVisibility(true);
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Collection<MatrixEntity>> doInBackground(Void... params) {
            ArrayList<Collection<MatrixEntity>> entities;
            try {
                entities = new ArrayList<Collection<MatrixEntity>>();

                entities.add(TelldusLiveService.getDevices());

                entities.add(TelldusLiveService.getSensors());

            } catch (StringedException e) {
                Log.e("soldaria", e.getMessage(), e);
                entities = null;
            }
            return entities;
        }

        @Override
        protected void onPostExecute(ArrayList<Collection<MatrixEntity>> result) {
            Collection<MatrixEntity> devices;
            // A null or short result falls back to empty collections, so after a failed load the
            // list becomes empty, even of saved exports.
            if (result != null && result.size() > 0) {
                devices = result.get(0);
            } else {
                devices = new ArrayList<MatrixEntity>();
            }
            Collection<MatrixEntity> sensors;
            if (result != null && result.size() > 1) {
                sensors = result.get(1);
            } else {
                sensors = new ArrayList<MatrixEntity>();
            }

            // The last id argument is the R.id type code of the entity type
            Map<ExportedEntity.ExportedEntityId, ExportedEntity> exportedEntities = new HashMap<ExportedEntity.ExportedEntityId, ExportedEntity>();
            // Each device gives one row, keyed by its id, an empty extra id and the device type
            // code; a device with saved id 5 keeps its stored variable, while a new one gets a
            // null variable.
            for (MatrixEntity device : devices) {
                ExportedEntity.ExportedEntityId exportedEntityId = new ExportedEntity.ExportedEntityId(device.getId(), "", Constants.ITEM_TYPE_DEVICE);
                if (exportedEntitiesAsMap.containsKey(exportedEntityId)) {
                    ExportedEntity exportedEntity = exportedEntitiesAsMap.get(exportedEntityId);
                    exportedEntities.put(exportedEntityId,
                            new ExportedEntity(exportedEntityId, device.getName(), exportedEntity.getExportVariable())
                    );
                } else {
                    exportedEntities.put(exportedEntityId,
                            new ExportedEntity(exportedEntityId, device.getName(), null)
                    );
                }
            }

            for (MatrixEntity newSensor : sensors) {
                // The cast assumes the sensor collection holds only Sensor objects; each data
                // field becomes its own row keyed by sensor id plus field name, so a sensor with
                // two fields yields two rows.
                Sensor sensor = (Sensor) newSensor;
                for (DataField dataField : sensor.getDataFields()) {
                    ExportedEntity.ExportedEntityId exportedEntityId = new ExportedEntity.ExportedEntityId(sensor.getId(), dataField.getName(), Constants.ITEM_TYPE_SENSOR);
                    if (exportedEntitiesAsMap.containsKey(exportedEntityId)) {
                        ExportedEntity exportedEntity = exportedEntitiesAsMap.get(exportedEntityId);
                        exportedEntities.put(exportedEntityId,
                                new ExportedEntity(exportedEntityId, sensor.getName(), exportedEntity.getExportVariable())
                        );
                    } else {
                        exportedEntities.put(exportedEntityId,
                                new ExportedEntity(exportedEntityId, sensor.getName(), null)
                        );
                    }
                }
            }

            // Replaces the adapter's map and list entirely; saved exports that no longer match a
            // fetched entity are not shown.
            mAdapter.setItems(exportedEntities);
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Keeps both the map and a sorted list built from its values; positions index into the sorted
     * list.
     */
    private class ExportedEntitiesAdapter extends BaseAdapter {
        private final Context context;
        private Map<ExportedEntity.ExportedEntityId, ExportedEntity> entities;
        private List<ExportedEntity> entitiesList;

        public ExportedEntitiesAdapter(Context context, Map<ExportedEntity.ExportedEntityId, ExportedEntity> entities) {
            this.context = context;
            setItems(entities);
        }

        public void setItems(Map<ExportedEntity.ExportedEntityId, ExportedEntity> items) {
            entities = items;
            entitiesList = new ArrayList<ExportedEntity>();
            for (Map.Entry<ExportedEntity.ExportedEntityId, ExportedEntity> entry : entities.entrySet()) {
                entitiesList.add(entry.getValue());
            }
            // Order comes from ExportedEntity's natural ordering, and notifyDataSetChanged redraws
            // the list after each replacement.
            Collections.sort(entitiesList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Matches the list size, because the list is rebuilt from every map value in setItems.
            return entities.size();
        }

        @Override
        public Object getItem(int position) {
            return entitiesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the entity's numeric id alone, so two data fields of one sensor report the
            // same item id.
            return entitiesList.get(position).getId().getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Recycled rows are reused; only a fresh row is inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.exported_variable_item, null);
            }
            TextView entityName = (TextView) rowView.findViewById(R.id.entityName);
            TextView entityExtraId = (TextView) rowView.findViewById(R.id.entityExtraId);
            final TextView exportName = (TextView) rowView.findViewById(R.id.exportName);
            final CheckBox exportToTasker = (CheckBox) rowView.findViewById(R.id.exportToTasker);
            // The listener is cleared before setChecked so that the old listener on a recycled row
            // does not fire for the previous item and write it to the database.
            exportToTasker.setOnCheckedChangeListener(null);
            final ExportedEntity item = (ExportedEntity) getItem(position);
            // Falls back to the numeric id when the entity's name is not known.
            entityName.setText(item.isNameKnown() ? item.getEntityName() : ("" + item.getId().getId()));
            // Only sensor data fields have a non-empty extra id; it is shown in parentheses, and
            // the view is hidden for devices.
            if (!"".equals(item.getId().getExtraId())) {
                entityExtraId.setText("(" + item.getId().getExtraId() + ")");
                entityExtraId.setVisibility(View.VISIBLE);
            } else {
                entityExtraId.setVisibility(View.GONE);
            }

            exportToTasker.setChecked(item.isExportToTasker());
            if (item.isExportToTasker()) {
                exportName.setText(item.getExportVariable());
                exportName.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the variable's space reserved, so the row
                // layout does not shift when the box is toggled.
                exportName.setVisibility(View.INVISIBLE);
            }
            exportToTasker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    // Checking assigns the entity's default variable name; unchecking passes null
                    // to clear the export.
                    if (isChecked) {
                        String defaultVariableName = item.getDefaultExportedVariable();
                        exportName.setText(defaultVariableName);
                        exportName.setVisibility(View.VISIBLE);
                        item.setExportToTasker(defaultVariableName);
                    } else {
                        exportName.setVisibility(View.INVISIBLE);
                        item.setExportToTasker(null);
                    }
                    // Every toggle is saved to the database, but polling is scheduled only when an
                    // export is turned on.
                    db.updateExportedVariable(item);
                    if (isChecked) {
                        activatePoll();
                    }
                }
            });
            return rowView;
        }
    }
}
