/*
 * Represents one sensor with its readings as a list of DataField entries, and binds it to a
 * list-item view. setView fills in the name and shows a warning icon when the last update is older
 * than thirty minutes. It then rebuilds one text view per reading, leaving out wind gust, and
 * installs context-menu and long-click handlers. lastUpdated is multiplied by 1000 before being
 * compared with millisecond clocks or turned into a Date. Sensors are equal and hash by id, and
 * sort by name.
 */
package org.soldaria.telldus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldaria.ContextMenuHandler;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.Typefaces;
import org.soldaria.activities.ProgressViewer;

public class Sensor implements MatrixEntity, Comparable<Sensor> {
    
    /**
     * Thirty minutes in milliseconds: 1000*60*30 = 1,800,000.
     */
    private static final long STALE_SENSOR = 1000*60*30;
    
    private Integer id;
    private Integer editable;
    private String name;
    private Long lastUpdated;
    private String clientName;
    private Integer client;
    private Integer ignored;
    private Integer online;
    private Long sensorId;
    
    /**
     * Captured once, in milliseconds, when the object is constructed.
     */
    private long queryTime = System.currentTimeMillis();
    
    private ArrayList<DataField> data;
    
    public Integer getClient() {
        return client;
    }
    
    public String getClientName() {
        return clientName;
    }

    public ArrayList<DataField> getDataFields() {
        return data;
    }
    
    /**
     * Keys by field name, so if two fields share a name the later one in the list wins. Throws
     * NullPointerException if data was never set.
     */
    public Map<String, DataField> getDataFieldsAsMap() {
        HashMap<String, DataField> map = new HashMap<String, DataField>();
        for (DataField df : this.data) {
            map.put(df.getName(), df);
        }
        return map;
    }
    
    /**
     * Sorts a copy, so the stored order is unchanged. Collections.sort is stable, so fields with
     * equal priority keep their list order.
     */
    public List<DataField> getDataFieldsPrioritized() {
        ArrayList<DataField> sorted = new ArrayList<DataField>();
        sorted.addAll(this.data);
        Collections.sort(sorted, new Comparator<DataField>() {
            public int compare(DataField lhs, DataField rhs) {
                return lhs.getFieldPriority().compareTo(rhs.getFieldPriority());
            }
        });
        return sorted;
    }

    /**
     * editable, ignored and online are compared with 1 after unboxing, so a null value throws
     * NullPointerException.
     */
    public boolean isEditable() {
        return editable == 1;
    }

    public Integer getId() {
        return id;
    }
    
    public boolean isIgnored() {
        return ignored == 1;
    }

    public String getName() {
        return name;
    }
    
    public String getNameOrUndefined(Context context) {
        return this.name != null ? this.name : context.getString(R.string.name_undefined);
    }

    public boolean isOnline() {
        return online == 1;
    }

    public Long getSensorId() {
        return sensorId;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }
    
    /**
     * Formats the timestamp with the context's date and time formats, date first. Any failure,
     * including a null lastUpdated, yields the error string instead.
     */
    public String getLastUpdatedFormatted(Context context) {
        String lastUpdatedStr = null;
        try {
            Date lastUpdated = new Date(getLastUpdated() * 1000);
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            lastUpdatedStr = dateFormat.format(lastUpdated) + " " + timeFormat.format(lastUpdated);
        } catch (Exception e) {
            lastUpdatedStr = context.getString(R.string.error);
        }
        return lastUpdatedStr;
    }
    
    @Override
    public void setView(Activity context, SharedPreferences prefs,
            ProgressViewer progressViewer, View parent) {
        // Passes a null listener, which clears any long-click listener previously set on parent.
        this.setView(context, prefs, progressViewer, parent, null);
    }
    
    public void setView(Activity context, SharedPreferences prefs,
            ProgressViewer progressViewer, View parent, final View.OnLongClickListener longClickListener) {
        TextView nameView = (TextView) parent.findViewById(R.id.entityName);
        Typefaces.setInAppTypeface(context, nameView);
        nameView.setText(getName() != null ? getName() : context.getString(R.string.name_undefined));
        
        final ImageView timestampWarning = (ImageView) parent.findViewById(R.id.timestampWarning);
        if (isTimestampWarning()) {
            timestampWarning.setVisibility(View.VISIBLE);
        } else {
            timestampWarning.setVisibility(View.GONE);
        }
        
        final LinearLayout sensorValueLayout = (LinearLayout) parent.findViewById(R.id.sensorValueLayout);
        // Cleared first so that binding the same parent again does not duplicate the readings.
        sensorValueLayout.removeAllViews();
        List<View> sensorValueViews = getSensorValueView(context);
        for (View sensorValueView : sensorValueViews) {
            sensorValueLayout.addView(sensorValueView);
        }
        
        parent.setOnCreateContextMenuListener(new ContextMenuHandler(context, this));
        setLongClickListener(prefs, longClickListener, parent);
    }
    
    /**
     * prefs is not read; the given listener, possibly null, replaces whatever was set on parent.
     */
    public void setLongClickListener(SharedPreferences prefs,
            View.OnLongClickListener longClickListener, View parent) {
        parent.setOnLongClickListener(longClickListener);
    }
    
    public void removeLongClickListener(SharedPreferences prefs,
            View parent) {
        setLongClickListener(prefs, null, parent);
    }

    public List<DataField> getData() {
        return data;
    }
    
    /**
     * Builds one 20sp TextView per non-gust reading, and every view after the first gets a 10dp
     * left padding to space the values apart. Returns an empty list when data is null.
     */
    private List<View> getSensorValueView(final Context context) {
        final List<View> views = new ArrayList<View>();
        if (data != null) {
            boolean leftPadding = false;
            for (final DataField dataField : data) {
                // Wind gust fields get no view.
                if (dataField.getType() != DataField.TYPE_WIND_GUST) {
                    final TextView fieldValue = new TextView(context);
                    fieldValue.setText(dataField.getValueWithSuffix(context));
                    fieldValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    Typefaces.setInAppTypeface(context, fieldValue);
                    if (leftPadding) {
                        final float scale = context.getResources().getDisplayMetrics().density;
                        // Converts 10dp to pixels with rounding; for example, density 1.5 gives
                        // (int)(15 + 0.5) = 15.
                        int pixel = (int) (10 * scale + 0.5f);
                        fieldValue.setPadding(pixel, 0, 0, 0);
                    }
                    views.add(fieldValue);
                    leftPadding = true;
                }
            }
        }
        return views;
    }

    @Override
    public int getItemLayoutId(SharedPreferences prefs) {
        return R.layout.item_sensor;
    }

    public int getWidgetLayoutId(boolean isTransparent) {
        if (isTransparent) {
            return R.layout.appwidget_sensor_t;
        } else {
            return R.layout.appwidget_sensor;
        }
    }

    public int getItemTypeId() {
        return R.id.item_type_sensor;
    }

    public void setDataFields(ArrayList<DataField> dataFields) {
        this.data = dataFields;
    }
    
    @Override
    public String toString() {
        return this.name != null ? this.name : "<null>";
    }
    
    /**
     * Only id takes part, consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Sensor other = (Sensor) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public long getQueryTime() {
        return queryTime;
    }

    public void setClient(Integer client) {
        this.client = client;
    }

    /**
     * Orders by name. When this sensor's name is null the result is always 1; when only the other
     * name is null, it is -1.
     */
    public int compareTo(Sensor another) {
        return this.getName() == null ? 1 : another.getName() == null ? -1 : this.getName().compareTo(another.getName());
    }

    /**
     * True once the last update is more than 30 minutes old; for example, 31 minutes gives
     * 1,860,000 > 1,800,000. Throws NullPointerException if lastUpdated is null.
     */
    public boolean isTimestampWarning() {
        return System.currentTimeMillis() - this.getLastUpdated()*1000 > STALE_SENSOR;
    }
}
