/*
 * Builds the settings screen from R.xml.preferences and attaches actions to its entries. These
 * actions open activities, clear stored credentials, enable or disable the numbered locale
 * EditActivity components, reschedule sensor polling and send a widget-reconfigure broadcast.
 * Changes to the custom-server preferences update their summaries and call
 * TelldusLiveService.invalidateUrl. A SharedPreferences listener registered in onCreate and
 * unregistered in onDestroy adds a trailing slash to the base path and invalidates the URL when
 * customServer changes. onResume refills the default-page choices from the database every time the
 * screen is shown.
 */
package org.soldaria.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

import org.soldaria.Page;
import org.soldaria.R;
import org.soldaria.SoldaRiaData;
import org.soldaria.Settings;
import org.soldaria.Utils;
import org.soldaria.activities.CreditsActivity;
import org.soldaria.activities.DebugActivity;
import org.soldaria.oauth.CredentialStore;
import org.soldaria.oauth.OAuthAccessTokenActivity;
import org.soldaria.oauth.SharedPreferencesCredentialStore;
import org.soldaria.sensormonitoring.MonitorSensorsActivity;
import org.soldaria.sensormonitoring.SensorPollAlarm;
import org.soldaria.sensormonitoring.SensorPollService;
import org.soldaria.tasker.TaskerExportActivity;
import org.soldaria.telldus.TelldusLiveService;

public class PrefsFragment extends PreferenceFragment {

	/**
	 * Returns two parallel arrays: [0] holds page names and [1] holds page ids as strings, with
	 * matching indexes. For example, pages with ids 3 and 7 named "Home" and "Lights" give
	 * {{"Home","Lights"},{"3","7"}}. An empty page list gives two empty arrays.
	 */
	public static CharSequence[][] getPages(SoldaRiaData db) {
		List<Page> pages = db.getPages();
		CharSequence[] names = new CharSequence[pages.size()];
		CharSequence[] values = new CharSequence[pages.size()];
		for(int i = 0; i < pages.size(); i++) {
			names[i] = pages.get(i).getName();
			values[i] = "" + pages.get(i).getId();
		}
		return new CharSequence[][] { names, values };
	}

	/**
	 * Held in a field so onDestroy can unregister the same instance. It runs after a value has
	 * been stored, unlike the Preference change listeners, which run before.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
											  String key) {
			if ("customServerBasePath".equals(key)) {
				String basePath = Settings.getCustomServerBasePath(getActivity());
				// The stored base path is read back and written again with
				// Utils.ensureTrailingSlash applied, so later code can rely on the slash being
				// there.
				Settings.setCustomServerBasePath(getActivity(), Utils.ensureTrailingSlash(basePath));
			} else if ("customServer".equals(key)) {
				// This is the invalidation path for customServer, because its Preference listener
				// is replaced below by one that only updates the summary.
				TelldusLiveService.invalidateUrl(sharedPreferences);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// When isCustomServerEnabled reports false, the setting is written as false explicitly.
		if (!Settings.isCustomServerEnabled(getActivity())) {
			Settings.setEnableCustomServer(getActivity(), false);
		}


		Preference aboutBuild = getPreferenceScreen().findPreference("about_build");

		try {
			// Shows the installed version name as the summary. If the package lookup fails, the
			// summary shows "N/A".
			PackageInfo packageInfo = 
					getActivity().getPackageManager()
							.getPackageInfo(getActivity().getPackageName(), 0);
			aboutBuild.setSummary(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			aboutBuild.setSummary("N/A");
		}
		
		aboutBuild.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Utils.forceShowChangesDialog(getActivity());
				return true;
			}
		});

		Preference authorize = getPreferenceScreen().findPreference("tellduslive_authorize");
		authorize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), OAuthAccessTokenActivity.class);
				// NO_HISTORY keeps the authorization activity off the back stack once the user
				// leaves it. The extra marks that it was started from settings.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("authorizefromprefs", true);
				startActivity(intent);
				return true;
			}
		});

		Preference revoke = getPreferenceScreen().findPreference("tellduslive_revoke");
		revoke.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(getActivity())
					    .setTitle(R.string.prefs_revoke_access_tellduslive)
					    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	// Credentials are cleared only on "yes". "No" has no listener and
					        	// just closes the dialog.
					        	CredentialStore credentialStore = new SharedPreferencesCredentialStore(PreferenceManager.getDefaultSharedPreferences(getActivity()));
					        	credentialStore.clearCredentials();
					        }
					    }).setNegativeButton(getString(R.string.no), null).show();
				return true;
			}
		});

		// Shared by the five custom-server preferences. The summary echoes the new value for all
		// of them except customServer, whose summary is an enabled/disabled label. Every change
		// invalidates the cached URL. Returning true lets the new value be saved.
		Preference.OnPreferenceChangeListener customUrlListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object object) {
				if (!"customServer".equals(preference.getKey())) {
					preference.setSummary(object.toString());
				}
				TelldusLiveService.invalidateUrl(PreferenceManager.getDefaultSharedPreferences(getActivity()));
				return true;
			}
		};

		getPreferenceScreen().findPreference("customServer").setOnPreferenceChangeListener(customUrlListener);
		getPreferenceScreen().findPreference("customServerHostname").setOnPreferenceChangeListener(customUrlListener);
		getPreferenceScreen().findPreference("customServerPort").setOnPreferenceChangeListener(customUrlListener);
		getPreferenceScreen().findPreference("customServerKey").setOnPreferenceChangeListener(customUrlListener);
		getPreferenceScreen().findPreference("customServerBasePath").setOnPreferenceChangeListener(customUrlListener);

		// Summaries are set from the stored values at load time, because the change listeners run
		// only when a value is edited.
		getPreferenceScreen().findPreference("customServerHostname").setSummary(Settings.getCustomServerHostname(getActivity()));
		getPreferenceScreen().findPreference("customServerPort").setSummary(Settings.getCustomServerPort(getActivity()));
		getPreferenceScreen().findPreference("customServerKey").setSummary(Settings.getCustomServerApiKey(getActivity()));
		getPreferenceScreen().findPreference("customServerBasePath").setSummary(Settings.getCustomServerBasePath(getActivity()));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		prefs.registerOnSharedPreferenceChangeListener(prefsListener);

		// A Preference has a single change listener, so this replaces customUrlListener for
		// customServer. It maps the value "enabled" to the enabled label and any other value to
		// the disabled label.
		getPreferenceScreen().findPreference("customServer").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ("enabled".equals(newValue)) {
					getPreferenceScreen().findPreference("customServer").setSummary(R.string.enabled);
				} else {
					getPreferenceScreen().findPreference("customServer").setSummary(R.string.disabled);
				}
				return true;
			}
		});

		getPreferenceScreen().findPreference("customServerReadMore")
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String url = "http://www.project-site.example/article/2013/04/16/custom-server.html";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return false;
			}
		});

		// Sets the starting customServer summary with the same "enabled" string check the listener
		// above uses.
		if ("enabled".equals(Settings.getEnableCustomServer(getActivity()))) {
			getPreferenceScreen().findPreference("customServer").setSummary(R.string.enabled);
		} else {
			getPreferenceScreen().findPreference("customServer").setSummary(R.string.disabled);
		}

		Preference credits = getPreferenceScreen().findPreference("about_credits");
		credits.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), CreditsActivity.class);
				startActivity(intent);
				return true;
			}
		});
		
		ListPreference localeSettings = (ListPreference) getPreferenceScreen().findPreference("locale_extra_settings");
		localeSettings.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Defaults to 10 when the new value does not parse, which enables all nine
				// numbered components.
				int extras = 10;
				try {
					extras = Integer.parseInt(newValue.toString());
				} catch(NumberFormatException e) {
					Log.e("soldaria", "Could not parse " + newValue + " as Integer for preference locale_extra_settings");
				}
				PackageManager pm = getActivity().getPackageManager();
				// Enables EditActivity2 through EditActivity10 up to the chosen count and disables
				// the rest. For example, "4" enables 2, 3 and 4 and disables 5 through 10.
				// DONT_KILL_APP keeps the app process running while components change.
				for (int i = 2; i <= 10; ++i) {
					pm.setComponentEnabledSetting(
							new ComponentName(getActivity(), "org.soldaria.locale.EditActivity" + i), 
							i <= extras ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
				}
				return true;
			}
		});
		
		Preference sensors = getPreferenceScreen().findPreference("sensor_monitoring");
		sensors.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), MonitorSensorsActivity.class);
				startActivity(intent);
				return true;
			}
		});
		
		Preference taskerVariables = getPreferenceScreen().findPreference("tasker_variables");
		taskerVariables.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), TaskerExportActivity.class);
				startActivity(intent);
				return true;
			}
		});
		
		EditTextPreference sensorPollInterval = (EditTextPreference) getPreferenceScreen().findPreference("sensor_background_poll_interval");
		sensorPollInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					// A value that parses, including zero or a negative number, builds a
					// SensorPollAlarm and reschedules polling. A non-numeric value is rejected by
					// returning false, so nothing is stored and the alarms stay as they were.
					int interval = Integer.valueOf(newValue.toString());
					SensorPollAlarm alarm = new SensorPollAlarm(interval);
					SensorPollService.scheduleAlarms(alarm, getActivity());
					return true;
				} catch (NumberFormatException e) {				
				}
				return false;
			}
		});
		
		EditTextPreference sensorWidgetPollInterval = (EditTextPreference) getPreferenceScreen().findPreference("sensor_widget_poll_interval");
		sensorWidgetPollInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					// The new interval is sent as the "interval" extra of a reconfigure broadcast.
					// Non-numeric input is rejected the same way as above.
					int interval = Integer.valueOf(newValue.toString());
					Intent intent = new Intent("org.soldaria.appwidget.SOLDARIA_SENSOR_WIDGET_RECONFIGURE");
					intent.putExtra("interval", interval);
					getActivity().sendBroadcast(intent);
					return true;
				} catch (NumberFormatException e) {				
				}
				return false;
			}
		});
		
		Preference debug = getPreferenceScreen().findPreference("debug");
		debug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), DebugActivity.class);
				startActivity(intent);
				return true;
			}
		});
		
	}

	@Override
	public void onDestroy() {
		// Mirrors the registration in onCreate, using the prefsListener field so the same object
		// is removed.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Done in onResume so pages created or renamed elsewhere show up each time the screen
		// comes back into view. Entries and values come from getPages in matching order.
		final SoldaRiaData db = new SoldaRiaData(getActivity());
		ListPreference defaultPage = (ListPreference) getPreferenceScreen().findPreference("default_page");
		CharSequence[][] pages = getPages(db);
		defaultPage.setEntries(pages[0]);
		defaultPage.setEntryValues(pages[1]);
	}
}
