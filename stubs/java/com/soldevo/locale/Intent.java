/*
 * Stand-in for the Intent constants of the Locale plug-in platform library (com.soldevo.locale),
 * which no registry serves. Only the constants the app's code references, valued with the strings
 * the app's other files use as literals.
 */
package com.soldevo.locale;

public final class Intent {
	public static final String EXTRA_BUNDLE = "com.soldevo.locale.intent.extra.BUNDLE";
	public static final String EXTRA_BREADCRUMB = "com.soldevo.locale.intent.extra.BREADCRUMB";
	public static final String EXTRA_STRING_BLURB = "com.soldevo.locale.intent.extra.BLURB";

	private Intent() {
	}
}
