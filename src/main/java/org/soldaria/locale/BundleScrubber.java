package org.soldaria.locale;

import android.content.Intent;
import android.os.Bundle;

/**
 * This class is for scrubbing Bundles received by the Locale plug-in.
 * <p>
 * Use {@link #scrub(android.content.Intent)} to scrub an Intent, or
 * {@link #scrub(android.os.Bundle)} to just scrub a bundle.
 * <p>
 * A bundle that cannot be unparcelled (for example one carrying classes
 * this application does not know) throws when it is accessed. Such a bundle
 * is cleared so that later reads of it do not fail.
 */

public final class BundleScrubber
{

	/**
	 * Scrubs the extras of a Locale plug-in {@link Intent}. If the extras
	 * were found not to be well formed, they are cleared and true is
	 * returned.
	 * 
	 * @param intent
	 *            A Locale plug-in {@link Intent}.
	 * @return True if the bundle was scrubbed, false if it was ok.
	 */
	public static boolean scrub(final Intent intent)
	{
		// A null Intent counts as not scrubbed; nothing is changed.
		if (null == intent)
		{
			return false;
		}

		// Null extras are handled by the Bundle overload, which returns false for them. getExtras
		// returns a copy, so a cleared copy replaces the intent's own extras.
		final Bundle extras = intent.getExtras();
		final boolean wasScrubbed = BundleScrubber.scrub(extras);
		if (wasScrubbed)
		{
			intent.replaceExtras(extras);
		}
		return wasScrubbed;
	}

	/**
	 * Scrubs a Locale plug-in bundle. If the bundle was found not to be well
	 * formed, it is cleared and true is returned.
	 * 
	 * @param bundle
	 *            A Locale plug-in {@link Bundle}.
	 * @return True if the bundle was scrubbed, false if it was ok.
	 */
	public static boolean scrub(final Bundle bundle)
	{
		boolean wasScrubbed = false;

		if (null != bundle)
		{
			// Any exception from the forced unparcel marks the bundle as malformed.
			try
			{
				// Forces the bundle to be unparcelled
				bundle.containsKey(null);
			}
			catch (Exception e)
			{
				// The same Bundle object is emptied in place, so the caller's later reads see no
				// keys instead of throwing.
				bundle.clear();
				wasScrubbed = true;
			}
		}
		return wasScrubbed;
	}
}
