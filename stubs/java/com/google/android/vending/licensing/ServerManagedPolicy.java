/*
 * Stand-in for the licence server client (Google Play licensing, com.google.android.vending.licensing).
 * The licence server is not rebuilt: this stand-in always refuses, makes no key and never allows.
 * Written from the app's caller (WorkspaceActivity).
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * The policy that would follow the licence server's settings; the stand-in server never licenses.
 */
public class ServerManagedPolicy implements Policy {
	/**
	 * Ignores both arguments, whereas the library loads its saved server answers through them.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
