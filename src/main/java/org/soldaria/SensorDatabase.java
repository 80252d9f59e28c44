/*
 * Keeps sensor monitoring choices and time-stamped float readings in an on-device SQLite database,
 * and turns those readings into plot series and CSV exports. One table holds a row per sensor id
 * and field with a monitored flag; the other holds values keyed by sensor id, field and a
 * timestamp in Unix seconds. Each public method opens the database through the helper, reads or
 * writes, and closes the cursor and database in a finally block, so no connection is held between
 * calls. Schema creation and the version-1 upgrade run through the SQLiteOpenHelper callbacks when
 * the database is first opened.
 */
package org.soldaria;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldaria.monitoring.ExportedEntity;
import com.google.common.base.Joiner;
import org.soldaria.sensormonitoring.MonitoredSensor;
import org.soldaria.sensormonitoring.MonitoredSensorIdentity;
import org.soldaria.sensormonitoring.SensorPlots;
import org.soldaria.sensormonitoring.SensorRangePlots;
import org.soldaria.telldus.DataField;

public class SensorDatabase extends SQLiteOpenHelper {
    private static final String TAG = SensorDatabase.class.getSimpleName();
    private static final String DATABASE_NAME = "sensors.db";
    /**
     * Raising this number makes the helper call onUpgrade on existing databases, and onUpgrade
     * only acts when the stored version is 1.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_MONITORED_SENSORS = "MonitoredSensors";
    private static final String TABLE_SENSOR_DATA_FLOATS = "SensorDataFloats";
    private static final String COLUMN_SENSOR_ID = "sensorId";
    private static final String COLUMN_FIELD = "field";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_VALUE = "value";
    private static final String COLUMN_IS_MONITORED = "isMonitored";
    /**
     * Durations are in seconds to match the stored timestamps, which getPlotsInTime compares
     * against currentTimeMillis divided by 1000; the month is a fixed 30 days, 2,592,000 s, and
     * ten days is 864,000 s.
     */
    private static final long TWENTYFOUR_HOURS_IN_S = 24 * 3600;
    private static final long ONE_MONTH_IN_S = 30 * 24 * 3600;
    private static final long TEN_DAYS_IN_S = 10 * 24 * 3600;
    
    /**
     * The application context outlives any single activity; it is used for TaskerDatabase, the
     * locale date and time formats, and toasts.
     */
    private Context context;
    
    public SensorDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets the current schema directly, with no exportToTasker column; that
        // column is read only from version-1 databases in moveTaskerVariables.
        createMonitoringTable(db);
        createSensorDataFloatsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a step from version 1 is handled, and it moves data without altering either table's
        // schema.
        if (oldVersion == 1) {
            moveTaskerVariables(db);
        }
    }
    
    // Moves the Tasker export names kept in the monitoring table into the Tasker database
    public void moveTaskerVariables(SQLiteDatabase db) {
        // The copy loop runs first, then the exportToTasker column is nulled in every row, then
        // rows with isMonitored = 0 are deleted. Rows whose flag is 1 or null stay.
        Cursor cursor = null;
        TaskerDatabase tdb = new TaskerDatabase(context);
        try {
            String[] columns = new String[] { COLUMN_SENSOR_ID, COLUMN_FIELD, COLUMN_IS_MONITORED, "exportToTasker" };
            cursor = db.query(TABLE_MONITORED_SENSORS, columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // Index 3 is exportToTasker, following the order of the columns array; only rows
                // with a non-null name produce an ExportedEntity of the sensor item type.
                if (!cursor.isNull(3)) {
                    ExportedEntity.ExportedEntityId id = new ExportedEntity.ExportedEntityId(cursor.getInt(0), cursor.getString(1), Constants.ITEM_TYPE_SENSOR);
                    ExportedEntity ee = new ExportedEntity(id, cursor.getString(3));
                    tdb.updateExportedVariable(ee);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        tdb.close();
        // Clearing happens only after the loop, so each name has already been written through
        // TaskerDatabase before it is removed here.
        ContentValues values = new ContentValues();
        values.putNull("exportToTasker");
        db.update(TABLE_MONITORED_SENSORS, values, null, null);
        // After the move, only rows whose isMonitored is not 0 are left in the monitoring table.
        db.delete(TABLE_MONITORED_SENSORS, COLUMN_IS_MONITORED + " = 0", null);
    }
    
    private static void createMonitoringTable(SQLiteDatabase db) {
        // The composite primary key allows each sensor id and field pair at most once, which
        // updateMonitoredSensor relies on when it chooses between update and insert.
        db.execSQL(String.format("create table %s (%s integer, %s text, %s integer" +
                ", primary key(%s, %s))", TABLE_MONITORED_SENSORS, COLUMN_SENSOR_ID, COLUMN_FIELD,
                COLUMN_IS_MONITORED, COLUMN_SENSOR_ID, COLUMN_FIELD));
    }

    private static void createSensorDataFloatsTable(SQLiteDatabase db) {
        // The key allows one value per sensor, field and second; registerSensorValue drops a
        // second reading with the same three values.
        db.execSQL(String.format("create table %s (%s integer, %s text, %s integer, %s real" +
                ", primary key (%s, %s, %s))", TABLE_SENSOR_DATA_FLOATS, COLUMN_SENSOR_ID, COLUMN_FIELD,
                COLUMN_TIMESTAMP, COLUMN_VALUE, COLUMN_SENSOR_ID, COLUMN_FIELD, COLUMN_TIMESTAMP));
    }
    
    /**
     * Deletes the row when the sensor is flagged for deletion; otherwise it updates only the flag
     * when the pair exists, or inserts a new row. Example: sensor 7 with field "temp" not yet
     * stored and monitored inserts (7, "temp", 1).
     */
    public void updateMonitoredSensor(MonitoredSensor monitoredSensor) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            String where = String.format("%s = ? and %s = ?", COLUMN_SENSOR_ID, COLUMN_FIELD);
            // Selection arguments must be strings, so the integer id is concatenated onto an empty
            // string.
            String[] whereArgs = new String[] { "" + monitoredSensor.getSensorId(), monitoredSensor.getField() };
            if (monitoredSensor.shouldBeDeletedFromDb()) {
                db.delete(TABLE_MONITORED_SENSORS, where, whereArgs);
            } else {
                Cursor cursor = db.query(TABLE_MONITORED_SENSORS, new String[] { COLUMN_SENSOR_ID, COLUMN_FIELD }, where,
                        whereArgs, null, null, null);
                if (cursor.getCount() > 0) {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_IS_MONITORED, monitoredSensor.isMonitored() ? 1 : 0);
                    db.update(TABLE_MONITORED_SENSORS, values, where, whereArgs);
                } else {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_SENSOR_ID, monitoredSensor.getSensorId());
                    values.put(COLUMN_FIELD, monitoredSensor.getField());
                    values.put(COLUMN_IS_MONITORED, monitoredSensor.isMonitored() ? 1 : 0);
                    db.insert(TABLE_MONITORED_SENSORS, null, values);
                }
                cursor.close();
            }
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }
    
    public void registerSensorValue(int sensorId, String field, long timestamp, double sensorValue) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_SENSOR_ID, sensorId);
            values.put(COLUMN_FIELD, field);
            values.put(COLUMN_TIMESTAMP, timestamp);
            values.put(COLUMN_VALUE, sensorValue);
            // With CONFLICT_IGNORE, a reading whose sensor, field and second match a stored row is
            // dropped, and the first value stored is the one kept.
            db.insertWithOnConflict(TABLE_SENSOR_DATA_FLOATS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }
    
    /**
     * Returns every row, unmonitored ones included; the flag reads true only when the stored value
     * is exactly 1, so null or 0 both give false.
     */
    public List<MonitoredSensor> getMonitoredSensors() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<MonitoredSensor> monitored = new ArrayList<MonitoredSensor>();
        try {
            db = getReadableDatabase();
            String[] columns = new String[] { COLUMN_SENSOR_ID, COLUMN_FIELD, COLUMN_IS_MONITORED };
            cursor = db.query(TABLE_MONITORED_SENSORS, columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                monitored.add(new MonitoredSensor(cursor.getInt(0), cursor.getString(1), cursor.getInt(2) == 1));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return monitored;
    }
    
    /**
     * Holds the same rows as getMonitoredSensors, keyed by id and field; because that pair is the
     * primary key, no two rows map to the same identity.
     */
    public Map<MonitoredSensorIdentity, MonitoredSensor> getMonitoredSensorsAsMap() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Map<MonitoredSensorIdentity, MonitoredSensor> monitored = new HashMap<MonitoredSensorIdentity, MonitoredSensor>();
        try {
            db = getReadableDatabase();
            String[] columns = new String[] { COLUMN_SENSOR_ID, COLUMN_FIELD, COLUMN_IS_MONITORED };
            cursor = db.query(TABLE_MONITORED_SENSORS, columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                monitored.put(new MonitoredSensorIdentity(cursor.getInt(0), cursor.getString(1)),
                        new MonitoredSensor(cursor.getInt(0), cursor.getString(1), cursor.getInt(2) == 1));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return monitored;
    }

    /**
     * Only fields whose flag is 1 are returned, sorted with DataField.FIELD_COMPARATOR after the
     * database is closed; a sensor with none gives an empty list.
     */
    public List<String> getMonitoredFields(int sensorId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<String> monitoredFields = new ArrayList<String>();
        try {
            db = getReadableDatabase();
            String[] columns = new String[] { COLUMN_FIELD };
            String where = String.format("%s = ? and %s = ?", COLUMN_SENSOR_ID, COLUMN_IS_MONITORED);
            String[] whereArgs = new String[] { "" + sensorId, "1" };
            cursor = db.query(TABLE_MONITORED_SENSORS, columns, where, whereArgs, null, null, null);
            while (cursor.moveToNext()) {
                monitoredFields.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        Collections.sort(monitoredFields, DataField.FIELD_COMPARATOR);
        return monitoredFields;
    }
    
    /**
     * Returns every stored field of one sensor whatever its flag, in the order the query yields
     * them.
     */
    public List<MonitoredSensor> getMonitoredSensor(int sensorId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<MonitoredSensor> monitoredSensors = new ArrayList<MonitoredSensor>();
        try {
            db = getReadableDatabase();
            String[] columns = new String[] { COLUMN_FIELD, COLUMN_IS_MONITORED };
            String where = String.format("%s = ?", COLUMN_SENSOR_ID);
            String[] whereArgs = new String[] { "" + sensorId };
            cursor = db.query(TABLE_MONITORED_SENSORS, columns, where, whereArgs, null, null, null);
            while (cursor.moveToNext()) {
                monitoredSensors.add(new MonitoredSensor(sensorId, cursor.getString(0), cursor.getInt(1) == 1));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return monitoredSensors;
    }
    
    /**
     * Sorting timestamps descending with a limit of 1 yields the newest reading; when the pair has
     * no readings the method returns 0.
     */
    public long getLastTimestamp(int sensorId, String field) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            String[] columns = new String[] { COLUMN_TIMESTAMP };
            String where = String.format("%s = ? and %s = ?", COLUMN_SENSOR_ID, COLUMN_FIELD);
            String[] whereArgs = new String[] { "" + sensorId, field };
            cursor = db.query(TABLE_SENSOR_DATA_FLOATS, columns, where, whereArgs, null, null, COLUMN_TIMESTAMP + " desc", "1");
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            } else {
                return 0;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Removes the readings of every field of the sensor; its rows in the monitoring table are left
     * as they are.
     */
    public void clearSensorHistory(int sensorId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            String where = String.format("%s = ?", COLUMN_SENSOR_ID);
            String[] whereArgs = new String[] { "" + sensorId };
            db.delete(TABLE_SENSOR_DATA_FLOATS, where, whereArgs);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }        
    }
    
    /**
     * True as soon as the monitoring table has any row, even one whose isMonitored is 0.
     */
    public boolean isMonitoredEnabled() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            String[] columns = new String[] { COLUMN_SENSOR_ID };
            cursor = db.query(TABLE_MONITORED_SENSORS, columns, null, null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }
    
    /**
     * The cutoff is the current time in seconds minus timespan, and only readings strictly after
     * it are returned, oldest first. Example: now 1,000,000 s with timespan 86,400 keeps
     * timestamps above 913,600.
     */
    public SensorPlots getPlotsInTime(int sensorId, String field, long timespan) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            String where = String.format("%s = ? and %s = ? and %s > ?", COLUMN_SENSOR_ID,
                    COLUMN_FIELD, COLUMN_TIMESTAMP);
            String[] whereArgs = new String[] { "" + sensorId, field, "" + ((System.currentTimeMillis() / 1000) - timespan) };
            String[] columns = new String[] { COLUMN_TIMESTAMP, COLUMN_VALUE };
            cursor = db.query(TABLE_SENSOR_DATA_FLOATS, columns, where, whereArgs, null, null, COLUMN_TIMESTAMP);
            // The builder is sized by the row count, but rows with a null timestamp or value are
            // skipped, so fewer points may be added.
            SensorPlots.Builder builder = new SensorPlots.Builder(cursor.getCount());
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0) && !cursor.isNull(1)) {
                    // Timestamps are seconds, so they are multiplied by 1000 for Date.
                    builder.add(new Date(cursor.getLong(0) * 1000), cursor.getDouble(1)); 
                }
            }
            return builder.create();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }
    
    public SensorPlots get24hPlots(Integer sensorId, String field) {
        return getPlotsInTime(sensorId, field, TWENTYFOUR_HOURS_IN_S);
    }
    
    public SensorPlots get1mPlots(Integer sensorId, String field) {
        return getPlotsInTime(sensorId, field, ONE_MONTH_IN_S);
    }
    
    public SensorRangePlots get10dRangePlots(Integer sensorId, String field) {
        return getRangePlotsInTime(sensorId, field, TEN_DAYS_IN_S);
    }
    
    /**
     * Groups readings after the cutoff by calendar day and returns each day's minimum and maximum,
     * oldest day first. 'unixepoch' makes SQLite read timestamps as UTC, so days split at UTC
     * midnight. The id and cutoff are formatted into the SQL with %d, and the field is bound as a
     * parameter.
     */
    public SensorRangePlots getRangePlotsInTime(Integer sensorId, String field, long timespan) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            long timestamp = (System.currentTimeMillis() / 1000) - timespan;
            // Daily min/max values, one row per calendar day
            String statement = String.format("select" +
                    " strftime('%%Y', datetime(timestamp, 'unixepoch')) as year," +
                    " strftime('%%m', datetime(timestamp, 'unixepoch')) as month," +
                    " strftime('%%d', datetime(timestamp, 'unixepoch')) as day," +
                    " min(value) as min, max(value) as max" +
                    " from SensorDataFloats" +
                    " where sensorId = %d and field = ? and timestamp > %d" +
                    " group by sensorId, field, strftime('%%Y-%%m-%%d', datetime(timestamp, 'unixepoch'))" +
                    " order by year asc, month asc, day asc;", sensorId, timestamp);
            // The doubled percent signs in the format string become single ones, so SQLite
            // receives %Y, %m and %d for strftime.
            cursor = db.rawQuery(statement, new String[] { String.valueOf(field) });
            SensorRangePlots.Builder builder = new SensorRangePlots.Builder(cursor.getCount());
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0) && !cursor.isNull(1) && !cursor.isNull(2) && !cursor.isNull(3) && !cursor.isNull(4)) {
                    Calendar cal = Calendar.getInstance();
                    // Calendar months start at 0, so a month string "03" becomes 2; only year,
                    // month and day are set, so the hour, minute and second of the moment
                    // getInstance was called remain, in the default time zone.
                    cal.set(Integer.parseInt(cursor.getString(0)), Integer.parseInt(cursor.getString(1)) - 1, Integer.parseInt(cursor.getString(2)));
                    builder.add(cal.getTime(), cursor.getDouble(3), cursor.getDouble(4)); 
                }
            }
            return builder.create();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }        
    }
    
    /**
     * Writes <external storage>/Soldaria/<filename>.csv, replacing any earlier file. Returns
     * its Uri, or null when storage is not writable or an IOException occurs, in which case a
     * toast is shown.
     */
    public Uri dumpDataAsCsvFile(String filename, Integer sensorId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        File root = Environment.getExternalStorageDirectory();
        if (!root.canWrite()) {
            return null;
        } else {
            File dir = new File (root.getAbsolutePath() + "/Soldaria");
            // The result of mkdirs is not checked; if the folder is missing, opening the
            // FileWriter throws an IOException, which the catch below handles.
            dir.mkdirs();
            File file = new File(dir, filename + ".csv");
            PrintWriter writer = null;
            try {
                DateFormat df = android.text.format.DateFormat.getDateFormat(context);
                DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
                Calendar cal = Calendar.getInstance();
                writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                db = getReadableDatabase();
                String[] columns = new String[] { COLUMN_SENSOR_ID, COLUMN_FIELD, COLUMN_TIMESTAMP, COLUMN_VALUE };
                String where = String.format("%s = ?", COLUMN_SENSOR_ID);
                String[] whereArgs = new String[] { "" + sensorId };
                cursor = db.query(TABLE_SENSOR_DATA_FLOATS, columns, where, whereArgs, null, null, null);
                // The header uses the cursor's own column names, sensorId,field,timestamp,value,
                // followed by a datetime column.
                String[] columnNames = cursor.getColumnNames();
                Joiner joiner = Joiner.on(",").skipNulls();
                writer.write(joiner.join(columnNames));
                writer.write(",datetime");
                writer.write("\n");
                while (cursor.moveToNext()) {
                    // getString returns the text form of the integer and real columns.
                    writer.write(cursor.getString(0));
                    writer.write(",");
                    writer.write(cursor.getString(1));
                    writer.write(",");
                    writer.write(cursor.getString(2));
                    writer.write(",");
                    writer.write(cursor.getString(3));
                    writer.write(",");
                    try {
                        // The stored timestamp in seconds is scaled to milliseconds and printed
                        // with the locale date and time formats; if it does not parse, the
                        // datetime cell is left empty and the row still ends after its comma.
                        cal.setTimeInMillis(Long.parseLong(cursor.getString(2)) * 1000);
                        writer.write(df.format(cal.getTime()) + " " + tf.format(cal.getTime()));
                    } catch (NumberFormatException nfe) {
                        // Silently ignore datetime field
                    }
                    writer.write("\n");
                }
                writer.flush();
                // PrintWriter keeps write errors to itself, e.g. a full storage.
                if (writer.checkError()) {
                    throw new IOException(file.getPath());
                }
                // The Uri is returned only after the flush and the error check have passed.
                return Uri.fromFile(file);
            } catch (IOException e) {
                Log.e(TAG, "Could not export csv file", e);
                // The toast shows the exception message, which for the checkError case is the file
                // path.
                Toast.makeText(context, context.getString(R.string.export_error, e.getMessage()), Toast.LENGTH_SHORT).show();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (db != null && db.isOpen()) {
                    db.close();
                }
                if (writer != null) {
                    writer.close();
                }
            }
        }
        // Reached only after an IOException was caught.
        return null;
    }
}
