/*
 * Checks how a new install picks a backend and how a custom server entered in the app takes
 * effect. The first test swaps the async executor for one that never runs anything. It then
 * expects the workspace to finish and send the user to AuthorizeActivity, where each radio choice
 * makes continueSetup start the OAuth or the custom server screen. The second test fills the
 * custom server form with the port of the API from Host.startApi. It then checks that the next
 * workspace's first request uses the new base path and key at once. Each screen is built from the
 * intent Host.next returns for the screen before it, so the steps must run in this order.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.soldaria.activities.AuthorizeActivity;
import org.soldaria.activities.SetupCustomServer;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.oauth.OAuthAccessTokenActivity;
import org.soldaria.telldus.TelldusLiveService;

import java.util.ArrayList;

import standin.CloudApiStandIn;

/** Choose a backend on first run, use a custom server. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	@Test
	public void newUserLandsOnSetupAndEachChoiceOpensItsScreen() {
		// Readies the authorizer against the application's default preferences before any activity
		// is built.
		TelldusLiveService.setupAuthorizer(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), true);
		// No server is set: the workspace's background requests are held, so none leaves this machine.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		// setup() runs the full create, start and resume sequence, so any redirect the workspace
		// makes has already happened here.
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		// With no backend chosen, the workspace finishes itself instead of showing pages.
		assertTrue(workspace.isFinishing());
		assertEquals(AuthorizeActivity.class.getName(), Host.next(workspace).getComponent().getClassName());

		// Built on its own rather than from the workspace's intent, because only its radio buttons
		// and continueSetup are under test.
		AuthorizeActivity setup = Robolectric.buildActivity(AuthorizeActivity.class).setup().get();
		((RadioButton) setup.findViewById(R.id.rdoTelldusLive)).setChecked(true);
		// continueSetup takes a View and gets null here, so it works from whichever radio button
		// is checked and not from the clicked view.
		setup.continueSetup(null);
		// Host.next yields the intent this activity started most recently, so each assertion sees
		// only the choice just made.
		assertEquals(OAuthAccessTokenActivity.class.getName(), Host.next(setup).getComponent().getClassName());
		((RadioButton) setup.findViewById(R.id.rdoCustomServer)).setChecked(true);
		// The same activity is reused: checking the second radio button unchecks the first, and a
		// second continueSetup starts a second screen.
		setup.continueSetup(null);
		assertEquals(SetupCustomServer.class.getName(), Host.next(setup).getComponent().getClassName());
	}

	@Test
	public void aCustomServerSetUpInTheAppGetsTheNextRequestsAtOnce() throws Exception {
		// Every request this server receives is recorded in api.requests(), in arrival order.
		CloudApiStandIn api = Host.startApi();
		// The finally block stops the server even when an assertion fails, so no later test finds
		// it still running.
		try {
			// An earlier workspace has read from a server, so the process holds that server's URL.
			Robolectric.buildActivity(WorkspaceActivity.class).setup();
			// Lets the earlier workspace's background reads finish before setup begins, so the old
			// URL is really held when the new server is saved.
			Host.settle();
			AuthorizeActivity authorize = Robolectric.buildActivity(AuthorizeActivity.class).setup().get();
			((RadioButton) authorize.findViewById(R.id.rdoCustomServer)).setChecked(true);
			authorize.continueSetup(null);
			// Built from the intent the authorize screen started, so whatever that intent carries
			// reaches the form.
			SetupCustomServer setup = Robolectric.buildActivity(SetupCustomServer.class, Host.next(authorize)).setup().get();
			((EditText) setup.findViewById(R.id.editHostname)).setText("127.0.0.1");
			((EditText) setup.findViewById(R.id.editPort)).setText(String.valueOf(api.port()));
			((EditText) setup.findViewById(R.id.editKey)).setText("k-firstrun-42");
			((CheckBox) setup.findViewById(R.id.chkAdvanced)).setChecked(true);
			((EditText) setup.findViewById(R.id.editBasepath)).setText("home/api");
			// Remembers how many requests came before saving, so that index picks out the first
			// request made after it.
			int before = api.requests().size();
			setup.continueSetup(null);
			// The base path typed as "home/api", with no slashes, is stored as "/home/api/", with
			// a slash added at both ends.
			assertEquals("/home/api/", Settings.getCustomServerBasePath(setup));

			// Built from the intent the setup screen started after saving, as the user would see
			// it.
			WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class, Host.next(setup)).setup().get();
			Host.settle();
			// The first request after saving already goes to the new path with the new key, not to
			// the URL the process held before.
			assertEquals("/home/api/clients/list?key=k-firstrun-42", api.requests().get(before));
			// Host.texts gathers the entityName texts under the pager into the list it is given,
			// so the device list from the new server is on screen.
			assertTrue(Host.texts(workspace.findViewById(R.id.pager), R.id.entityName, new ArrayList<String>()).contains("Hall lamp"));
		} finally {
			// Stopping the server frees its port for later tests.
			api.stop();
		}
	}
}
