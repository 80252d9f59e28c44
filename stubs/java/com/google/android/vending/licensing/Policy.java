/*
 * Stand-in for the licence server client (Google Play licensing, com.google.android.vending.licensing).
 * The licence server is not rebuilt: this stand-in always refuses, makes no key and never allows.
 * Written from the app's caller (WorkspaceActivity).
 */
package com.google.android.vending.licensing;

/**
 * Decides, from the licence server's answers, whether the app may run.
 */
public interface Policy {
	/** Reason given to LicenseCheckerCallback.dontAllow when the app is not licensed. */
	int NOT_LICENSED = 0x0231;
}
