/*
 * Stand-in for the licence server client (Google Play licensing, com.google.android.vending.licensing).
 * The licence server is not rebuilt: this stand-in always refuses, makes no key and never allows.
 * Written from the app's caller (WorkspaceActivity).
 */
package com.google.android.vending.licensing;

/**
 * Would obfuscate the stored licence answers with the salt, package and device id. The stand-in
 * stores no answers, so it keeps nothing.
 */
public class AESObfuscator {
	/**
	 * Ignores its arguments, whereas the library derives an AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
