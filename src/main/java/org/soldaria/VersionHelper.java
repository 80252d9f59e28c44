/*
 * Asks a Sherlock activity to rebuild its options menu.
 */
package org.soldaria;

import com.actionbarsherlock.app.SherlockActivity;

public class VersionHelper {


	public static void refreshActionBarMenu(SherlockActivity activity) {
		activity.invalidateOptionsMenu();
	}


}
