/*
 * Stand-in for the BreadCrumber of the Locale plug-in platform library (com.soldevo.locale),
 * which no registry serves. Written from the app's callers (EditActivity,
 * EditSensorConditionActivity) and the library's resources in com.soldevo.locale.platform.R.
 */
package com.soldevo.locale;

import android.content.Context;

import com.soldevo.locale.platform.R;

public final class BreadCrumber {

	private BreadCrumber() {
	}

	/**
	 * Appends currentCrumb to the breadcrumb the host passed in the intent, or returns currentCrumb
	 * alone when it passed none.
	 */
	public static CharSequence generateBreadcrumb(Context context, android.content.Intent intent, String currentCrumb) {
		String breadcrumb = intent.getStringExtra(Intent.EXTRA_BREADCRUMB);
		if (breadcrumb == null) {
			return currentCrumb;
		}
		return context.getString(R.string.soldevo_locale_breadcrumb_format, breadcrumb,
				context.getString(R.string.soldevo_locale_breadcrumb_separator), currentCrumb);
	}
}
