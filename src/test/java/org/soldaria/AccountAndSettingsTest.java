/*
 * Runs the account and settings screens under Robolectric against a local API server started
 * afresh for each test. Sign-in tests route HTTPS through that server's TLS proxy and trust its
 * certificate. The other tests work through preferences, dialogs and activities directly. Host
 * settles background work and returns the next activity intent an activity started.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.soldaria.activities.CreditsActivity;
import org.soldaria.activities.DebugActivity;
import org.soldaria.activities.Preferences;
import org.soldaria.activities.AuthorizeActivity;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.oauth.OAuthAccessTokenActivity;
import org.soldaria.oauth.OAuthConstants;
import org.soldaria.oauth.SharedPreferencesCredentialStore;
import org.soldaria.telldus.TelldusLiveService;

import java.io.File;
import java.nio.file.Files;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.CloudApiStandIn;

/** Sign in, revoke, custom-server settings, about, debug log, licence check. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndSettingsTest {
	private CloudApiStandIn api;
	private SharedPreferences prefs;
	/**
	 * Saved before any test replaces the default, so stopApi can put it back.
	 */
	private final SSLSocketFactory systemTrust = HttpsURLConnection.getDefaultSSLSocketFactory();

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopApi() {
		// Undoes useTelldusLive, so later tests in the same JVM connect directly with the saved
		// socket factory.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(systemTrust);
		api.stop();
	}

	/** Signs in with the Telldus Live backend: the sign-in host (api.telldus.com) is the stand-in's TLS side, through a proxy. */
	private OAuthAccessTokenActivity openSignIn(Intent intent) {
		// setup takes the activity through create, start and resume before Host.settle runs.
		OAuthAccessTokenActivity activity = Robolectric.buildActivity(OAuthAccessTokenActivity.class, intent).setup().get();
		Host.settle();
		return activity;
	}

	/** The browser's part: open the authorize page the activity loaded and finish on the page it redirects to. */
	private static void browse(OAuthAccessTokenActivity activity, String finishedUrl) throws Exception {
		WebView web = (WebView) Shadows.shadowOf(activity).getContentView();
		// With no URL given, the authorize page is fetched without following redirects, and its
		// Location header is taken as the page the browser would end on.
		if (finishedUrl == null) {
			String page = Shadows.shadowOf(web).getLastLoadedUrl();
			HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
			c.setInstanceFollowRedirects(false);
			finishedUrl = c.getHeaderField("Location");
		}
		// The activity learns of the finished page only through this callback, the way a real
		// WebView would tell it.
		Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, finishedUrl);
		Host.settle();
	}

	/** The phone trusts the sign-in host's certificate, and reaches it through the stand-in's proxy. */
	private void useTelldusLive() throws Exception {
		// With the custom server off, the app uses its default host, and the proxy set below sends
		// those requests to api.
		Settings.setEnableCustomServer(RuntimeEnvironment.getApplication(), false);
		System.setProperty("https.proxyHost", "127.0.0.1");
		// startTls returns the port the proxy listens on.
		System.setProperty("https.proxyPort", String.valueOf(api.startTls()));
		HttpsURLConnection.setDefaultSSLSocketFactory(api.trust().getSocketFactory());
	}

	@Test
	public void signInStoresTheTokenAndOpensTheWorkspace() throws Exception {
		useTelldusLive();
		ActivityController<AuthorizeActivity> setupScreen = Robolectric.buildActivity(AuthorizeActivity.class).setup();
		AuthorizeActivity setup = setupScreen.get();
		setup.authorize(null);
		Intent toSignIn = Host.next(setup);
		assertEquals(OAuthAccessTokenActivity.class.getName(), toSignIn.getComponent().getClassName());
		OAuthAccessTokenActivity signIn = openSignIn(toSignIn);
		browse(signIn, null);
		// The exchanged access token begins with "AT", and its secret is saved beside it.
		assertTrue(prefs.getString("token", "").startsWith("AT"));
		assertNotNull(prefs.getString("token_secret", null));
		assertEquals(WorkspaceActivity.class.getName(), Host.next(signIn).getComponent().getClassName());

		// Back from the workspace resumes the setup screen below it: it hands on and leaves the stack.
		setupScreen.pause().resume();
		assertEquals(WorkspaceActivity.class.getName(), Host.next(setup).getComponent().getClassName());
		assertTrue(setup.isFinishing());
	}

	@Test
	public void aRejectedTokenExchangeSavesNothingAndSaysSo() throws Exception {
		useTelldusLive();
		OAuthAccessTokenActivity signIn = openSignIn(new Intent());
		// This callback carries a verifier that the server rejects.
		browse(signIn, "x-oauthflow://callback?oauth_token=RTx&oauth_verifier=wrong");
		assertNull(prefs.getString("token", null));
		// null here means no activity was started.
		assertNull(Host.next(signIn));
		assertEquals("Unknown communication problem", ShadowToast.getTextOfLatestToast());
		assertTrue(signIn.isFinishing());
	}

	@Test
	public void widgetSignInReturnsOkAndACallbackWithoutVerifierStartsOver() throws Exception {
		useTelldusLive();
		// The authorizefromwidget extra makes the activity finish with RESULT_OK.
		OAuthAccessTokenActivity fromWidget = openSignIn(new Intent().putExtra("authorizefromwidget", true));
		browse(fromWidget, null);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(fromWidget).getResultCode());
		assertTrue(fromWidget.isFinishing());

		OAuthAccessTokenActivity denied = openSignIn(new Intent());
		// The callback has a token but no oauth_verifier. Nothing is saved, and the user is sent
		// back to AuthorizeActivity.
		browse(denied, "x-oauthflow://callback?oauth_token=RTx");
		assertNull(prefs.getString("token", null));
		assertEquals(AuthorizeActivity.class.getName(), Host.next(denied).getComponent().getClassName());
	}

	private static PreferenceFragment prefs(Preferences activity) {
		// Preferences places its fragment in android.R.id.content.
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static void click(PreferenceFragment f, String key) {
		Preference pref = f.findPreference(key);
		// The listener is called directly, so the key must have a click listener set.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
	}

	/** What an EditTextPreference does when its dialog closes with OK. */
	private static void edit(PreferenceFragment f, String key, String value) {
		EditTextPreference pref = (EditTextPreference) f.findPreference(key);
		// The value is stored only when the change listener accepts it, as the real dialog does.
		if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
			pref.setText(value);
		}
	}

	@Test
	public void revokeClearsTheTokenAndTheWorkspaceSendsToSetup() {
		Context app = RuntimeEnvironment.getApplication();
		Settings.setEnableCustomServer(app, false);
		// Both token parts are seeded so the revoke has something to clear.
		prefs.edit().putString("token", "AT1").putString("token_secret", "S1").commit();
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		click(prefs(settings), "tellduslive_revoke");
		// Revoke first asks for confirmation; the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertNull(prefs.getString("token", null));
		assertNull(prefs.getString("token_secret", null));

		ShadowPausedAsyncTask.overrideExecutor(r -> { }); // no cloud calls to the fixed host
		// With no token, the workspace finishes at once and starts AuthorizeActivity.
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		assertTrue(workspace.isFinishing());
		assertEquals(AuthorizeActivity.class.getName(), Host.next(workspace).getComponent().getClassName());
	}

	@Test
	public void customServerEditsShowAndTheNextRequestGoesToTheNewAddress() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TelldusLiveService.getClients(); // the URL of the first server is now cached
		CloudApiStandIn other = new CloudApiStandIn();
		int port = other.start();
		try {
			PreferenceFragment f = prefs(Robolectric.buildActivity(Preferences.class).setup().get());
			// The port is edited first and then the base path, each through its change listener.
			edit(f, "customServerPort", String.valueOf(port));
			edit(f, "customServerBasePath", "api");
			// Each summary shows the new value.
			assertEquals(String.valueOf(port), f.findPreference("customServerPort").getSummary());
			assertEquals("api", f.findPreference("customServerBasePath").getSummary());
			// The stored base path "api" is read back with a slash on each side.
			assertEquals("/api/", Settings.getCustomServerBasePath(app));
			// The edits dropped the cached URL, so this request reaches the second server under
			// the new base path.
			TelldusLiveService.getClients();
			assertEquals(List.of("/api/clients/list"), other.requests());

			ListPreference server = (ListPreference) f.findPreference("customServer");
			// Choosing "disabled" makes the summary show the disabled string.
			if (server.getOnPreferenceChangeListener().onPreferenceChange(server, "disabled")) {
				server.setValue("disabled");
			}
			assertEquals(app.getString(R.string.disabled), server.getSummary());
		} finally {
			other.stop();
		}
	}

	@Test
	public void urlFallsBackToTheDefaultHostPortAndBasePath() {
		SharedPreferencesCredentialStore store = new SharedPreferencesCredentialStore(prefs);
		// After invalidation, the first read builds the URL from the current custom server
		// settings and caches it.
		store.invalidateUrl();
		assertEquals("http://127.0.0.1:" + api.port() + "/json/", store.getUrl());
		prefs.edit().putString("customServerHostname", "").putString("customServerPort", "")
				.putString("customServerBasePath", "").commit();
		assertEquals("http://127.0.0.1:" + api.port() + "/json/", store.getUrl()); // cached until invalidated
		store.invalidateUrl();
		// Once invalidated, the empty hostname, port and base path each fall back to a default.
		assertEquals("http://api.telldus.com/json/", store.getUrl());
		Settings.setEnableCustomServer(RuntimeEnvironment.getApplication(), false);
		store.invalidateUrl();
		// With the custom server off, the URL is OAuthConstants.DEFAULT_URL.
		assertEquals(OAuthConstants.DEFAULT_URL, store.getUrl());
	}

	@Test
	public void aboutShowsTheVersionAndChangesOnceAndCreditsOpen() {
		// The first workspace start shows the change log dialog.
		Robolectric.buildActivity(WorkspaceActivity.class).setup();
		AlertDialog changes = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(changes.isShowing());
		// A second start adds no dialog, because ChangeLog stored this version on the first start.
		Robolectric.buildActivity(WorkspaceActivity.class).setup();
		assertSame(changes, ShadowAlertDialog.getLatestAlertDialog());

		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		PreferenceFragment f = prefs(settings);
		// The build summary is the installed version name.
		assertEquals("1.0", f.findPreference("about_build").getSummary());
		// Clicking the build entry opens a new dialog, separate from the start-up one.
		click(f, "about_build");
		assertNotSame(changes, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		click(f, "about_credits");
		Intent credits = Host.next(settings);
		assertEquals(CreditsActivity.class.getName(), credits.getComponent().getClassName());
		// The credits screen's content view is a TextView, and its text must not be empty.
		TextView text = (TextView) Shadows.shadowOf(Robolectric.buildActivity(CreditsActivity.class, credits).setup().get()).getContentView();
		assertFalse(text.getText().toString().isEmpty());
	}

	@Test
	public void debugLogIsToggledShownAndCleared() throws Exception {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		click(prefs(settings), "debug");
		Intent intent = Host.next(settings);
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
		((CheckBox) debug.findViewById(R.id.internalLogging)).performClick();
		assertTrue(prefs.getBoolean("internalLogging", false));
		File log = new File(debug.getExternalFilesDir(null), "debug.log");
		// A log line is written to the file DebugActivity reads.
		Files.writeString(log.toPath(), "polled sensor 1\n");

		// A fresh activity built from the same intent reads the setting and the log file back.
		debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
		TextView view = (TextView) debug.findViewById(R.id.log);
		assertTrue(((CheckBox) debug.findViewById(R.id.internalLogging)).isChecked());
		assertTrue(view.getText().toString().startsWith("polled sensor 1"));
		// clear deletes the file, and the view then shows the could-not-load message.
		debug.clear(null);
		assertFalse(log.exists());
		assertTrue(view.getText().toString().startsWith("Could not load debug.log"));
	}

	@Test
	public void refusedLicenceIsLoggedAndTheWorkspaceRuns() {
		// The licence check refuses under the test, yet the workspace must keep running.
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		Host.settle();
		assertFalse(workspace.isFinishing());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("soldaria")) {
			// The refusal is only written to the "soldaria" log tag; the workspace is not closed.
			logged |= item.msg.startsWith("License checker - don't allow");
		}
		assertTrue(logged);
		// The pager still ends up with its two pages.
		assertEquals(2, ((ViewPager) workspace.findViewById(R.id.pager)).getAdapter().getCount());
	}
}
