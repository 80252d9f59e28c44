/*
 * Stand-in for the BreadCrumber of the Locale plug-in platform library (com.twofortyfouram.locale),
 * which no registry serves. Written from the app's callers (EditActivity,
 * EditSensorConditionActivity) and the library's resources in com.twofortyfouram.locale.platform.R.
 */
package com.twofortyfouram.locale;

import android.content.Context;

import com.twofortyfouram.locale.api.Intent;
import com.twofortyfouram.locale.platform.R;

public final class BreadCrumber {

	private BreadCrumber() {
	}

	/**
	 * Appends currentCrumb to the breadcrumb the host passed in the intent, or returns currentCrumb
	 * alone when it passed none.
	 */
	public static CharSequence generateBreadcrumb(Context context, android.content.Intent intent, String currentCrumb) {
		String breadcrumb = intent.getStringExtra(Intent.EXTRA_STRING_BREADCRUMB);
		if (breadcrumb == null) {
			return currentCrumb;
		}
		return context.getString(R.string.twofortyfouram_locale_breadcrumb_format, breadcrumb,
				context.getString(R.string.twofortyfouram_locale_breadcrumb_separator), currentCrumb);
	}
}
