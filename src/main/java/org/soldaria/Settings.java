/*
 * Static accessors over the app's default SharedPreferences for custom server settings: an enable
 * flag, hostname, port, API key and base path. Every setter commits synchronously. The enable flag
 * is stored as the string "enabled" or "disabled" and read back through isCustomServerEnabled.
 */
package org.soldaria;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Settings {
    private static final String ENABLE_CUSTOM_SERVER = "customServer";
    private static final String CUSTOM_SERVER_HOSTNAME = "customServerHostname";
    private static final String CUSTOM_SERVER_PORT = "customServerPort";
    private static final String CUSTOM_SERVER_KEY = "customServerKey";
    private static final String CUSTOM_SERVER_BASEPATH = "customServerBasePath";

    public static SharedPreferences getPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor getPrefEditor(Context context) {
        return getPref(context).edit();
    }

    public static void setEnableCustomServer(Context context, boolean enableCustomServer) {
        // Stored as a string rather than a boolean; any stored value other than "enabled" reads as
        // disabled.
        getPrefEditor(context).putString(ENABLE_CUSTOM_SERVER, enableCustomServer ? "enabled" : "disabled").commit();
    }

    public static String getEnableCustomServer(Context context) {
        return getPref(context).getString(ENABLE_CUSTOM_SERVER, "disabled");
    }

    public static void setCustomServerHostname(Context context, String hostname) {
        getPrefEditor(context).putString(CUSTOM_SERVER_HOSTNAME, hostname).commit();
    }

    public static String getCustomServerHostname(Context context) {
        return getPref(context).getString(CUSTOM_SERVER_HOSTNAME, "");
    }

    /**
     * The port stays a string here; nothing in this class parses or checks it.
     */
    public static void setCustomServerPort(Context context, String port) {
        getPrefEditor(context).putString(CUSTOM_SERVER_PORT, port).commit();
    }

    public static String getCustomServerPort(Context context) {
        return getPref(context).getString(CUSTOM_SERVER_PORT, "");
    }

    public static void setCustomServerApiKey(Context context, String key) {
        Log.v("soldaria", "Storing API key");
        getPrefEditor(context).putString(CUSTOM_SERVER_KEY, key).commit();
    }

    public static String getCustomServerApiKey(Context context) {
        return getPref(context).getString(CUSTOM_SERVER_KEY, "");
    }

    public static void setCustomServerBasePath(Context context, String basePath) {
        getPrefEditor(context).putString(CUSTOM_SERVER_BASEPATH, basePath).commit();
    }

    public static String getCustomServerBasePath(Context context) {
        // "/json/" is returned until a base path has been saved.
        return getPref(context).getString(CUSTOM_SERVER_BASEPATH, "/json/");
    }

    public static boolean isCustomServerEnabled(Context context) {
        // Calling equals on the literal gives false rather than an exception if a null was stored.
        return "enabled".equals(getEnableCustomServer(context));
    }
}
