package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.soldaria.activities.AuthorizeActivity;
import org.soldaria.activities.SetupCustomServer;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.oauth.OAuthAccessTokenActivity;
import org.soldaria.telldus.Client;
import org.soldaria.telldus.TelldusLiveService;

import java.util.List;

import standin.CloudApiStandIn;

/** J1 choose a backend on first run, J3 use a custom server. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	private static Intent next(Activity activity) {
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void newUserLandsOnSetupAndEachChoiceOpensItsScreen() {
		TelldusLiveService.setupAuthorizer(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), true);
		// No server is set: the workspace's background requests are held, so none leaves this machine.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		assertTrue(workspace.isFinishing());
		assertEquals(AuthorizeActivity.class.getName(), next(workspace).getComponent().getClassName());

		AuthorizeActivity setup = Robolectric.buildActivity(AuthorizeActivity.class).setup().get();
		((RadioButton) setup.findViewById(R.id.rdoTelldusLive)).setChecked(true);
		setup.continueSetup(null);
		assertEquals(OAuthAccessTokenActivity.class.getName(), next(setup).getComponent().getClassName());
		((RadioButton) setup.findViewById(R.id.rdoCustomServer)).setChecked(true);
		setup.continueSetup(null);
		assertEquals(SetupCustomServer.class.getName(), next(setup).getComponent().getClassName());
	}

	@Test
	public void customServerFieldsAreSavedAndTheNextCallGoesThere() throws Exception {
		CloudApiStandIn api = new CloudApiStandIn();
		int port = api.start();
		try {
			SetupCustomServer setup = Robolectric.buildActivity(SetupCustomServer.class).setup().get();
			((EditText) setup.findViewById(R.id.editHostname)).setText("127.0.0.1");
			((EditText) setup.findViewById(R.id.editPort)).setText(String.valueOf(port));
			((EditText) setup.findViewById(R.id.editBasepath)).setText("json");
			setup.continueSetup(null);
			assertEquals(WorkspaceActivity.class.getName(), next(setup).getComponent().getClassName());
			assertEquals("/json/", Settings.getCustomServerBasePath(setup));
			assertTrue(TelldusLiveService.isAuthenticated(setup));

			// A new process: the URL is read again from the settings.
			TelldusLiveService.setupAuthorizer(PreferenceManager.getDefaultSharedPreferences(setup), true);
			TelldusLiveService.invalidateUrl(PreferenceManager.getDefaultSharedPreferences(setup));
			List<Client> clients = TelldusLiveService.getClients();
			assertEquals("Home", clients.get(0).getName());
			assertEquals("/json/clients/list", api.requests().get(0));
		} finally {
			api.stop();
		}
	}
}
