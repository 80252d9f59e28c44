/*
 * Applies Open Sans fonts to text views or returns them. Each font is read from the app assets on
 * first use and then cached in a static field, so later calls reuse the same Typeface whatever
 * Context they pass. Setters and getters of the same weight share one cache.
 */
package org.soldaria;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class Typefaces {

	/**
	 * These fields are static, so they live for the whole process and the first caller's assets
	 * decide what gets loaded.
	 */
	private static Typeface typefaceRegular;
	private static Typeface typefaceLight;
	private static Typeface typefaceLightItalic;

	public static void setInAppTypeface(Context context, TextView textView) {
		if (typefaceRegular == null) {
			typefaceRegular = Typeface.createFromAsset(context.getAssets(),
					"fonts/OpenSans-Regular.ttf");
		}
		textView.setTypeface(typefaceRegular);
	}

	public static void setInAppTypefaceLight(Context context, TextView textView) {
		if (typefaceLight == null) {
			typefaceLight = Typeface.createFromAsset(context.getAssets(),
					"fonts/OpenSans-Light.ttf");
		}
		textView.setTypeface(typefaceLight);
	}

	public static void setInAppTypefaceLightItalic(Context context,
			TextView textView) {
		if (typefaceLightItalic == null) {
			typefaceLightItalic = Typeface.createFromAsset(context.getAssets(),
					"fonts/OpenSans-LightItalic.ttf");
		}
		textView.setTypeface(typefaceLightItalic);
	}

	public static Typeface getTypeface(Context context) {
		if (typefaceRegular == null) {
			typefaceRegular = Typeface.createFromAsset(context.getAssets(),
					"fonts/OpenSans-Regular.ttf");
		}
		return typefaceRegular;
	}

	public static Typeface getTypefaceLight(Context context) {
		if (typefaceLight == null) {
			typefaceLight = Typeface.createFromAsset(context.getAssets(),
					"fonts/OpenSans-Light.ttf");
		}
		return typefaceLight;
	}

}
