/*
 * Decides whether the what's-new dialog is due and builds that dialog. The constructor reads the
 * stored version and the installed versionName once. isDialogToBeShown compares them and then
 * stores the installed one, so a ChangeLog made afterwards finds the two equal.
 */
package org.soldaria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * The "what's new" dialog. It is due once per installed version: the versionName is compared with
 * the one stored when the dialog was last due.
 */
public class ChangeLog {

	/**
	 * Key in the default SharedPreferences; it holds nothing until isDialogToBeShown first runs,
	 * so a first start reads "" and the dialog is due.
	 */
	private static final String PREF_LAST_VERSION = "changelog_last_version";

	private final Context context;
	private final String lastVersion;
	private final String thisVersion;

	public ChangeLog(Context context) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		lastVersion = prefs.getString(PREF_LAST_VERSION, "");
		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("soldaria", "Could not read the version name", e);
		}
		// A missing or unreadable versionName becomes "", so the equals call in isDialogToBeShown
		// never sees null.
		thisVersion = version != null ? version : "";
	}

	/**
	 * True when this version differs from the stored one. The current version is stored, so the
	 * next check returns false.
	 */
	public boolean isDialogToBeShown() {
		// The stored value is written before returning, but lastVersion was read in the
		// constructor, so this call still reports the difference it found.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PREF_LAST_VERSION, thisVersion).commit();
		return !lastVersion.equals(thisVersion);
	}

	public AlertDialog getFullLogDialog() {
		return new AlertDialog.Builder(context)
				.setTitle(R.string.changelog_title)
				.setMessage(R.string.changelog_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
