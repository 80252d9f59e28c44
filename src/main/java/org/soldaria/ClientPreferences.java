/*
 * Reads and writes app settings in one private SharedPreferences file: the sensor monitor
 * interval, whether the menu drawer peeks, and cloud account details. Every setter opens a fresh
 * editor through getPrefEditor and calls commit, which writes synchronously, so the value is
 * stored before the call returns.
 */
package org.soldaria;

import android.content.Context;
import android.content.SharedPreferences;

public class ClientPreferences {
    private static final String PREF_NAME = "ClientPreferences";
    private static final String SENSOR_MONITOR_INTERVAL_MINUTES = "sensorMonitorIntervalMinutes";
    private static final String CLOUD_EMAIL = "cloudEmail";
    private static final String CLOUD_API_KEY = "cloudApiKey";
    private static final String CLOUD_USER_ID = "cloudUserIdKey";
    private static final String SHOW_MENU_DRAWER_PEEK = "showMenuDrawerPeek";

    public static SharedPreferences getPref(Context context) {
        // Private, so only this app reads the file.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getPrefEditor(Context context) {
        return getPref(context).edit();
    }

    public static void setMonitorInterval(Context context, int minutes) {
        getPrefEditor(context).putInt(SENSOR_MONITOR_INTERVAL_MINUTES, minutes).commit();
    }

    public static int getMonitorInterval(Context context) {
        // Falls back to 60 minutes when no interval has been stored yet.
        return getPref(context).getInt(SENSOR_MONITOR_INTERVAL_MINUTES, 60);
    }

    public static void setShowMenuDrawerPeek(Context context, boolean show) {
        getPrefEditor(context).putBoolean(SHOW_MENU_DRAWER_PEEK, show).commit();
    }

    public static boolean getShowMenuDrawerPeek(Context context) {
        return getPref(context).getBoolean(SHOW_MENU_DRAWER_PEEK, true);
    }

    /**
     * Registration is judged by the email key alone, so setCloudEmail by itself makes this return
     * true even when no user id or API key is stored.
     */
    public static boolean isRegisteredForCloud(Context context) {
        return getPref(context).contains(CLOUD_EMAIL);
    }

    public static void setCloudEmail(Context context, String email) {
        getPrefEditor(context).putString(CLOUD_EMAIL, email).commit();
    }

    /**
     * All three cloud values are written in one editor and one commit, so they are saved together.
     */
    public static void setCloudCredentials(Context context, String userId, String key, String email) {
        getPrefEditor(context).putString(CLOUD_USER_ID, userId).putString(CLOUD_API_KEY, key).putString(CLOUD_EMAIL, email).commit();
    }

    /**
     * Each cloud getter returns an empty string rather than null when its key is absent.
     */
    public static String getCloudEmail(Context context) {
        return getPref(context).getString(CLOUD_EMAIL, "");
    }

    public static String getCloudApiKey(Context context) {
        return getPref(context).getString(CLOUD_API_KEY, "");
    }

    public static String getCloudUserId(Context context) {
        return getPref(context).getString(CLOUD_USER_ID, "");
    }
}
