/*
 * Checks which exception class a failed device request ends in for three server answers: an error
 * body, a page that is not the API's JSON under a wrong base path, and a refused timestamp after
 * another client of the same consumer key sent a later one. Each case goes through failureOf,
 * which also builds the exception's user-facing text, and the server is stopped in the finally
 * block even when an assertion fails.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soldaria.exceptions.CommunicationException;
import org.soldaria.exceptions.ErrorResponseException;
import org.soldaria.exceptions.StringedException;
import org.soldaria.exceptions.TelldusTimestampException;
import org.soldaria.telldus.TelldusLiveService;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.CloudApiStandIn;

/** How the API's answers become the app's exceptions (every request goes through this path). */
@RunWith(RobolectricTestRunner.class)
public class ApiErrorsTest {
	/**
	 * Returns the class of the StringedException that getDevice throws; the return after fail only
	 * satisfies the compiler, since fail throws. Calling getString with the application context
	 * makes building the exception's text part of every check, so a failure there fails the test
	 * too.
	 */
	private static Class<?> failureOf(int deviceId) {
		try {
			TelldusLiveService.getDevice(deviceId);
			fail("no exception");
			return null;
		} catch (StringedException e) {
			e.getString(RuntimeEnvironment.getApplication());
			return e.getClass();
		}
	}

	@Test
	public void errorBodiesBecomeTheirExceptions() throws Exception {
		CloudApiStandIn api = Host.startApi();
		try {
			assertEquals(ErrorResponseException.class, failureOf(99));

			// Under a wrong base path the server answers with a page, not the API's JSON.
			Settings.setCustomServerBasePath(RuntimeEnvironment.getApplication(), "/oauth/");
			// The URL is invalidated after each base path change so the next request builds its
			// URL from the new setting; the path is set back to /json/ the same way before the
			// last case.
			TelldusLiveService.invalidateUrl(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
			assertEquals(CommunicationException.class, failureOf(1));
			Settings.setCustomServerBasePath(RuntimeEnvironment.getApplication(), "/json/");
			TelldusLiveService.invalidateUrl(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));

			// Another client of the same consumer, its clock an hour ahead, was heard first.
			HttpURLConnection other = (HttpURLConnection) new URL(api.baseUrl() + "clients/list").openConnection();
			other.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"" + TelldusLiveService.getConsumer().getConsumerKey()
					+ "\", oauth_timestamp=\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"");
			// The server accepted the timestamp an hour ahead, so the app's own request, stamped
			// with the current time, arrives older and is refused.
			assertEquals(200, other.getResponseCode());
			assertEquals(TelldusTimestampException.class, failureOf(1));
		} finally {
			api.stop();
		}
	}
}
