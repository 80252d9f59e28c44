/*
 * Stand-in for the licence server client (Google Play licensing, com.google.android.vending.licensing).
 * The licence server is not rebuilt: this stand-in always refuses, makes no key and never allows.
 * Written from the app's caller (WorkspaceActivity).
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Checks the app's licence. The stand-in answers every check with dontAllow(NOT_LICENSED).
 */
public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		// Refuses at once, before checkAccess returns, whereas the library asks Google Play and
		// calls back later.
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
