/*
 * Stand-in for the licence server client (Google Play licensing, com.google.android.vending.licensing).
 * The licence server is not rebuilt: this stand-in always refuses, makes no key and never allows.
 * Written from the app's caller (WorkspaceActivity).
 */
package com.google.android.vending.licensing;

/**
 * Receives the result of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
