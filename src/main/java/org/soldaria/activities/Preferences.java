/*
 * Builds the app's settings screen and reacts to edits that other parts of the app depend on.
 * Below API level 11, onCreate inflates the preference XML and wires a listener onto each entry by
 * hand. From API 11 up, PrefsFragment is shown instead, and onPreferenceStartFragment opens the
 * page-management fragment on request. A shared-preferences listener, registered in onCreate and
 * removed in onDestroy, normalises the custom server base path and invalidates the TelldusLive URL
 * cache. onResume refills the default-page choices from the database, so that pages edited
 * elsewhere show up.
 */
package org.soldaria.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

import org.soldaria.Page;
import org.soldaria.R;
import org.soldaria.SoldaRiaData;
import org.soldaria.Settings;
import org.soldaria.Utils;
import org.soldaria.fragments.ManagePagesFragment;
import org.soldaria.fragments.PrefsFragment;
import org.soldaria.oauth.CredentialStore;
import org.soldaria.oauth.OAuthAccessTokenActivity;
import org.soldaria.oauth.SharedPreferencesCredentialStore;
import org.soldaria.sensormonitoring.MonitorSensorsActivity;
import org.soldaria.sensormonitoring.SensorPollAlarm;
import org.soldaria.sensormonitoring.SensorPollService;
import org.soldaria.tasker.TaskerExportActivity;
import org.soldaria.telldus.TelldusLiveService;

public class Preferences extends PreferenceActivity {
    /**
     * Fragment tag of the manage pages Fragment.
     */
    private static final String TAG_MANAGE_PAGES = "org.soldaria.MANAGE_PAGES";

    /**
     * Upper bound of the locale EditActivity loop below, and its fallback count when the chosen
     * value does not parse as an integer.
     */
    public static final int NUMBER_OF_LOCALE_EXTRAS = 10;

    /**
     * Listener bound to the Shared Preferences that keeps the custom server
     * base path ending with a slash and invalidates the TelldusLive URL cache.
     **/
    SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            // Reads the saved base path and writes it back through Utils.ensureTrailingSlash, so
            // the stored value takes the form the cache code uses. A customServer change does not
            // set a summary here; it only invalidates the cached URL.
            if ("customServerBasePath".equals(key)) {
                // Verify URL path
                String basePath = Settings
                        .getCustomServerBasePath(Preferences.this);
                Settings.setCustomServerBasePath(Preferences.this,
                        Utils.ensureTrailingSlash(basePath));
            } else if ("customServer".equals(key)) {
                TelldusLiveService.invalidateUrl(sharedPreferences);
            }

        }
    };

    /**
     * Returns two parallel arrays for a ListPreference: index 0 holds page names as labels and
     * index 1 holds page ids as strings. For example, pages ("Home", 5) and ("Garden", 9) give
     * {"Home","Garden"} and {"5","9"}. An empty page list gives two empty arrays.
     */
    public static CharSequence[][] getPages(SoldaRiaData db) {
        List<Page> pages = db.getPages();
        CharSequence[] entries = new CharSequence[pages.size()];
        CharSequence[] entryValues = new CharSequence[pages.size()];

        for (int i = 0; i < pages.size(); i++) {
            entries[i] = pages.get(i).getName();
            entryValues[i] = "" + pages.get(i).getId();
        }
        return new CharSequence[][]{entries, entryValues};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API level 11 there are no preference fragments, so the whole screen is set up
        // here. Note that prefsListener is registered only in this branch.
        if (Build.VERSION.SDK_INT < 11) {
            // Manual inflation for pre-Honeycomb devices
            addPreferencesFromResource(R.xml.preferences);
            // The about_build summary shows the installed versionName, or "N/A" if the package
            // lookup throws NameNotFoundException.
            Preference aboutBuildPref = getPreferenceScreen().findPreference(
                    "about_build");

            if (!Settings.isCustomServerEnabled(this))
                Settings.setEnableCustomServer(this, false);

            PackageInfo info;
            try {
                info = getPackageManager().getPackageInfo(getPackageName(), 0);
                aboutBuildPref.setSummary(info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                aboutBuildPref.setSummary("N/A");
            }

            // Returning true marks the click as consumed after showing the changes dialog.
            aboutBuildPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Utils.forceShowChangesDialog(Preferences.this);
                            return true;
                        }
                    });
            Preference telldusLiveAuthorizePref = getPreferenceScreen()
                    .findPreference("tellduslive_authorize");

            telldusLiveAuthorizePref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // FLAG_ACTIVITY_NO_HISTORY keeps the authorisation screen off the back
                            // stack once the user leaves it. The "authorizefromprefs" extra lets
                            // that activity know it was started from settings.
                            Intent intent = new Intent(Preferences.this,
                                    OAuthAccessTokenActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.putExtra("authorizefromprefs", true);
                            startActivity(intent);
                            return true;
                        }
                    });

            Preference telldusLiveRevokePref = getPreferenceScreen()
                    .findPreference("tellduslive_revoke");
            telldusLiveRevokePref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Asks for confirmation first. Only the positive button clears the
                            // stored credentials from the default shared preferences. The negative
                            // button has a null listener, so it just dismisses the dialog.
                            new AlertDialog.Builder(Preferences.this)
                                    .setTitle(
                                            R.string.prefs_revoke_access_tellduslive)
                                    .setPositiveButton(
                                            getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {
                                                    CredentialStore credentials = new SharedPreferencesCredentialStore(
                                                            PreferenceManager
                                                                    .getDefaultSharedPreferences(Preferences.this));
                                                    credentials
                                                            .clearCredentials();
                                                }
                                            })
                                    .setNegativeButton(
                                            getString(R.string.no), null)
                                    .show();
                            return true;
                        }
                    });

            // Invalidate URL cache when any of the custom server options change
            Preference.OnPreferenceChangeListener customUrlListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                    // The other custom-server entries show their raw new value as the summary.
                    // customServer instead shows an enabled/disabled label, so it is skipped here.
                    if (!"customServer".equals(preference.getKey()))
                        preference.setSummary(newValue.toString());

                    TelldusLiveService
                            .invalidateUrl(PreferenceManager
                                    .getDefaultSharedPreferences(Preferences.this));
                    return true;
                }
            };

            // The same listener is attached to all five custom-server keys. For customServer it is
            // replaced further down; for that key, the URL cache is still cleared by
            // prefsListener.
            getPreferenceScreen().findPreference("customServer")
                    .setOnPreferenceChangeListener(customUrlListener);

            getPreferenceScreen().findPreference("customServerHostname")
                    .setOnPreferenceChangeListener(customUrlListener);

            getPreferenceScreen().findPreference("customServerPort")
                    .setOnPreferenceChangeListener(customUrlListener);

            getPreferenceScreen().findPreference("customServerKey")
                    .setOnPreferenceChangeListener(customUrlListener);

            getPreferenceScreen().findPreference("customServerBasePath")
                    .setOnPreferenceChangeListener(customUrlListener);

            // Summaries
            getPreferenceScreen().findPreference("customServerHostname")
                    .setSummary(Settings.getCustomServerHostname(this));
            // The change listeners only update summaries on later edits, so the current stored
            // values are copied into the summaries once here.
            getPreferenceScreen().findPreference("customServerPort").setSummary(
                    Settings.getCustomServerPort(this));
            getPreferenceScreen().findPreference("customServerKey")
                    .setSummary(Settings.getCustomServerApiKey(this));
            getPreferenceScreen().findPreference("customServerBasePath")
                    .setSummary(Settings.getCustomServerBasePath(this));

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // Paired with the unregister call in onDestroy.
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);

            // This replaces customUrlListener on customServer. Only the exact value "enabled"
            // gives the enabled label; any other value shows the disabled label.
            getPreferenceScreen().findPreference("customServer")
                    .setOnPreferenceChangeListener(
                            new Preference.OnPreferenceChangeListener() {

                                @Override
                                public boolean onPreferenceChange(
                                        Preference preference, Object newValue) {
                                    if ("enabled".equals(newValue))
                                        getPreferenceScreen()
                                                .findPreference("customServer")
                                                .setSummary(R.string.enabled);
                                    else
                                        getPreferenceScreen()
                                                .findPreference("customServer")
                                                .setSummary(R.string.disabled);

                                    return true;
                                }
                            });

            getPreferenceScreen()
                    .findPreference("customServerReadMore")
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {

                                @Override
                                public boolean onPreferenceClick(
                                        Preference preference) {

                                    String url = "http://project-site.example/article/2013/04/16/custom-server.html";
                                    // Opens the read-more page in whatever app handles
                                    // ACTION_VIEW. Returning false leaves the click unconsumed.
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url));
                                    startActivity(i);
                                    return false;
                                }
                            });
            // Sets the starting label with the same "enabled" test that the change listener above
            // uses.
            if ("enabled".equals(Settings.getEnableCustomServer(this)))
                getPreferenceScreen().findPreference("customServer")
                        .setSummary(R.string.enabled);
            else
                getPreferenceScreen().findPreference("customServer")
                        .setSummary(R.string.disabled);

            Preference pref = getPreferenceScreen().findPreference(
                    "manage_pages");

            // Before API level 11, pages are managed in a separate activity instead of
            // ManagePagesFragment.
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Preferences.this,
                            ManagePagesActivityPreHC.class);
                    startActivity(i);
                    return true;
                }
            });

            pref = getPreferenceScreen().findPreference("about_credits");

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Preferences.this,
                            CreditsActivity.class);
                    startActivity(i);
                    return true;
                }
            });

            ((ListPreference) getPreferenceScreen().findPreference("locale_extra_settings"))
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Starts from the maximum, so a value that fails to parse is logged
                            // and leads to all locale extras being enabled.
                            int extras = NUMBER_OF_LOCALE_EXTRAS;
                            try {
                                extras = Integer.parseInt(newValue.toString());
                            } catch (NumberFormatException exc) {
                                Log.e("soldaria", "Could not parse " + newValue + " as Integer " +
                                        "for preference locale_extra_settings");
                            }


                            PackageManager pm = getPackageManager();
                            // Each EditActivity2 up to EditActivity10 is enabled when its index is
                            // within the chosen count and disabled otherwise. For example, a value
                            // of 3 enables EditActivity2 and EditActivity3 and disables 4 through
                            // 10. DONT_KILL_APP keeps the running process alive while components
                            // are toggled.
                            for (int i = 2; i <= NUMBER_OF_LOCALE_EXTRAS; ++i) {
                                pm.setComponentEnabledSetting(
                                        new ComponentName(Preferences.this,
                                                "org.soldaria.locale.EditActivity" + i),
                                        i <= extras ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                        PackageManager.DONT_KILL_APP);
                            }



                            return true;
                        }
                    });

            pref = getPreferenceScreen().findPreference("sensor_monitoring");

            // Opens the sensor monitoring screen as its own activity.
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Preferences.this,
                            MonitorSensorsActivity.class);
                    startActivity(i);
                    return true;
                }
            });
            pref = getPreferenceScreen().findPreference("tasker_variables");

            // Opens the Tasker variable export screen as its own activity.
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Preferences.this,
                            TaskerExportActivity.class);
                    startActivity(i);
                    return true;
                }
            });

            EditTextPreference intervalPref = (EditTextPreference) getPreferenceScreen()
                    .findPreference("sensor_background_poll_interval");

            // A valid integer reschedules the background sensor polling with the new interval at
            // once. A value that does not parse returns false, so the preference keeps its old
            // value and no alarm is touched.
            intervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        int interval = Integer.valueOf(newValue.toString());
                        SensorPollAlarm alarm = new SensorPollAlarm(interval);

                        SensorPollService.scheduleAlarms(alarm, Preferences.this);
                    } catch (NumberFormatException exc) {
                        return false;
                    }
                    return true;
                }
            });
            intervalPref = (EditTextPreference) getPreferenceScreen()
                    .findPreference("sensor_widget_poll_interval");

            // Tells the sensor widgets about the new interval by broadcast, with the value in the
            // "interval" extra. As above, a value that does not parse is rejected by returning
            // false.
            intervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        int interval = Integer.valueOf(newValue.toString());
                        Intent dataUpdateIntent = new Intent(
                                "org.soldaria.appwidget.SOLDARIA_SENSOR_WIDGET_RECONFIGURE");
                        dataUpdateIntent.putExtra("interval", interval);
                        sendBroadcast(dataUpdateIntent);

                    } catch (NumberFormatException exc) {
                        return false;
                    }
                    return true;
                }
            });

        } else {
            // Show the preferences Fragment as content
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content,
                            new PrefsFragment()).commit();

        }

    }

    @Override
    protected void onDestroy() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the default_page choices on each resume, so pages added or removed in the
        // page-management activity appear without recreating this screen.
        if (Build.VERSION.SDK_INT < 11) {
            SoldaRiaData db = new SoldaRiaData(this);

            ListPreference defaultPagePref = (ListPreference) getPreferenceScreen()
                    .findPreference("default_page");

            CharSequence[][] pages = getPages(db);
            defaultPagePref.setEntries(pages[0]);
            defaultPagePref.setEntryValues(pages[1]);
        }
    }

    /**
     * Handles only ManagePagesFragment. It replaces the content with a tagged instance and adds
     * the transaction to the back stack, so Back returns to the settings. For any other fragment
     * it returns false.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller,
                                             Preference pref) {
        Log.d("soldaria", "Request to open fragment " + pref.getFragment());
        boolean handled = false;
        if (ManagePagesFragment.class.getName().equals(pref.getFragment())) {
            Fragment fragment = ManagePagesFragment.newInstance();
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, TAG_MANAGE_PAGES)
                    .addToBackStack(null).commit();
            handled = true;
        }

        return handled;
    }

}
