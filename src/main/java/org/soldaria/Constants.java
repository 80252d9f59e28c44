/*
 * Gathers app-wide constants: log tags, activity request and result codes, item and page type
 * identifiers, preference keys, intent extra names, widget broadcast actions, and per-widget
 * preference key prefixes. PAGE_TYPES maps a page type to the string resource id of its label and
 * is filled once in the static initializer. doInternalLog reads the user's internal-logging switch
 * from the default shared preferences, not from the private file that ClientPreferences uses.
 */
package org.soldaria;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class Constants {
    public static final String TAG = "soldaria";
    public static final String DEVEL_TAG = "soldaria.devel";
    public static final int ERROR = -1;
    public static final int ACTIVITY_ADD_DEVICE_CHOOSE_CLIENT = 5;
    public static final int ACTIVITY_EDIT_DEVICE = 6;
    public static final int ACTIVITY_REQUEST_EDIT_SCHEDULE = 10;
    public static final int ACTIVITY_REQUEST_NEW_SCHEDULE = 11;
    public static final int ACTIVITY_AUTHORIZE_FROM_WIDGET = 20;
    public static final int ACTIVITY_ADD_GROUP = 30;
    public static final int ACTIVITY_EDIT_GROUP = 31;
    public static final int ACTIVITY_ADD_SCENARIO = 32;
    public static final int ACTIVITY_EDIT_SCENARIO = 33;
    /**
     * These are app-defined result codes whose values differ from Activity.RESULT_OK (-1) and
     * RESULT_CANCELED (0). A result set with one scheme must therefore be checked against the same
     * scheme.
     */
    public static final int ACTIVITY_OK = 501;
    public static final int ACTIVITY_CANCELED = 500;
    /**
     * Item types reuse generated resource ids instead of small fixed integers, so their numeric
     * values come from the resource build.
     */
    public static final int ITEM_TYPE_DEVICE = R.id.device;
    public static final int ITEM_TYPE_GROUP = R.id.group;
    public static final int ITEM_TYPE_SENSOR = R.id.item_type_sensor;
    public static final int ITEM_TYPE_SCENARIO = R.id.item_type_scenario;
    public static final int PAGE_TYPE_ALL_DEVICES = 1;
    public static final int PAGE_TYPE_ALL_SENSORS = 2;
    public static final int PAGE_TYPE_CUSTOM_TABLE = 3;
    public static final int PAGE_TYPE_IMAGE = 4;
    public static final String PREFS_SENSOR_BACKGROUND_POLL_INTERVAL = "sensor_background_poll_interval";
    public static final String PREFS_ITEM_BACKGROUND_COLOR = "item_background_color";
    public static final String PREFS_TOGGLE_BUTTON_AS_ON_OFF = "toggle_button_as_onoff";
    public static final String PREFS_INTERNAL_LOGGING = "internalLogging";
    public static final String CLOUD_ENDPOINT = "http://endpoint1.cloudservice.example";
    public static final String EXTRA_NEW_SCHEDULE = "newschedule";
    public static final String EXTRA_OLD_SCHEDULE = "oldschedule";
    public static final String EXTRA_SCHEDULE = "schedule";
    public static final String EXTRA_SCHEDULES = "schedules";
    public static final String EXTRA_RETURN_TO_AUTHORIZE = "return_to_authorize";
    public static final String EXTRA_AUTHORIZE_FROM_WIDGET = "authorizefromwidget";
    public static final String EXTRA_AUTHORIZE_FROM_PREFS = "authorizefromprefs";
    public static final String APP_WIDGET_PREFS = "org.soldaria.appwidget.SoldaRiaAppWidgetProvider";
    public static final String APP_WIDGET_ALARM_UPDATE = "org.soldaria.appwidget.SOLDARIA_WIDGET_UPDATE";
    public static final String APP_WIDGET_SENSOR_ALARM_UPDATE = "org.soldaria.appwidget.SOLDARIA_SENSOR_WIDGET_UPDATE";
    public static final String APP_WIDGET_DEVICE_ALARM_UPDATE = "org.soldaria.appwidget.SOLDARIA_DEVICE_WIDGET_UPDATE";
    /**
     * These keys end in an underscore because they are prefixes, which must be completed with
     * further text to form a full preference key.
     */
    public static final String APP_WIDGET_PREF_DEVICE_TYPE = "device_type_";
    public static final String APP_WIDGET_PREF_DEVICE_ID = "device_id_";
    public static final String APP_WIDGET_PREF_DEVICE_TRANSBG = "device_transbg_";
    public static final String APP_WIDGET_PREF_DEVICE_METHOD = "device_method_";
    public static final String APP_WIDGET_PREF_SENSOR_ID = "sensor_id_";
    /**
     * Five seconds, expressed in milliseconds.
     */
    public static final long CACHE_PRUNE_TIMEOUT_MS = 5000;
    public static final String APP_WIDGET_PREF_SENSOR_TRANSBG = "sensor_transbg_";
    public static final String APP_WIDGET_INTENT_WIDGET_ID = "appwidgetid";
    public static final String APP_WIDGET_SENSOR_RECONFIGURE = "org.soldaria.appwidget.SOLDARIA_SENSOR_WIDGET_RECONFIGURE";
    public static final String APP_WIDGET_SENSOR_RECONFIGURE_EXTRA_INTERVAL = "interval";
    /**
     * The map is final only as a reference, and its contents can still change. Its entries are
     * added by the static block below.
     */
    public static final HashMap<Integer, Integer> PAGE_TYPES = new HashMap<>();

    public static final boolean ENABLE_ACRA = false;
    public static final boolean ENABLE_CORRECT_THREAD_CHECKING = true;
    public static final boolean INTERNAL_LOG = false;

    /**
     * Returns false when the user has never set the preference. This is a separate runtime switch
     * from the compile-time INTERNAL_LOG flag.
     */
    public static boolean doInternalLog(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREFS_INTERNAL_LOGGING, false);
    }

    static {
        // PAGE_TYPE_CUSTOM_TABLE has no entry, so PAGE_TYPES.get(PAGE_TYPE_CUSTOM_TABLE) returns
        // null.
        PAGE_TYPES.put(PAGE_TYPE_ALL_DEVICES, R.string.page_type_all_devices);
        PAGE_TYPES.put(PAGE_TYPE_ALL_SENSORS, R.string.page_type_all_sensors);
        PAGE_TYPES.put(PAGE_TYPE_IMAGE, R.string.page_type_floorplanning);
    }
}
