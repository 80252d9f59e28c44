package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soldaria.exceptions.CommunicationException;
import org.soldaria.exceptions.ErrorResponseException;
import org.soldaria.exceptions.StringedException;
import org.soldaria.exceptions.TelldusTimestampException;
import org.soldaria.telldus.TelldusLiveService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.CloudApiStandIn;

/** How the API's answers become the app's exceptions (every request goes through this path). */
@RunWith(RobolectricTestRunner.class)
public class ApiErrorsTest {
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
		} finally {
			api.stop();
		}

		// A server whose answers the test chooses: an "out of sequence" error, then a broken body.
		final String[] body = { "{\"error\":\"Request out of sequence\"}" };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(400, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try {
			Settings.setCustomServerPort(RuntimeEnvironment.getApplication(), String.valueOf(server.getAddress().getPort()));
			TelldusLiveService.invalidateUrl(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
			assertEquals(TelldusTimestampException.class, failureOf(98));
			body[0] = "<html>not found</html>";
			assertEquals(CommunicationException.class, failureOf(97));
		} finally {
			server.stop(0);
		}
	}
}
