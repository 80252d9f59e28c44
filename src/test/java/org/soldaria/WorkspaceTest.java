/*
 * Runs WorkspaceActivity under Robolectric against the api that Host.startApi gives each test. The
 * tests check that the first page lists the server's devices, and that a workspace destroyed
 * before its background tasks run leaves no detached page in TelldusLiveService's static listener
 * list. They also check that restoring from saved state copes with a cut-off sensors.json in the
 * cache directory.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.telldus.TelldusLiveService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import standin.CloudApiStandIn;

/** The workspace against the cloud API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
	private CloudApiStandIn api;

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
	}

	@After
	public void stopApi() {
		api.stop();
	}

	@Test
	public void allDevicesPageShowsTheServersDevices() {
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		Host.settle();
		ViewPager pager = (ViewPager) workspace.findViewById(R.id.pager);
		assertEquals("Devices", pager.getAdapter().getPageTitle(0));
		// Only pager child 0, the devices page, is searched.
		List<String> names = Host.texts(pager.getChildAt(0), R.id.entityName, new ArrayList<String>());
		assertTrue(names.toString(), names.containsAll(List.of("Hall lamp", "Living room dimmer", "Bedroom blind", "Door bell", "Garage light")));
	}

	@Test
	public void aWorkspaceClosedBeforeItsPagesRegisterLeavesNoPageListening() {
		List<Runnable> later = new ArrayList<Runnable>();
		// AsyncTask work is queued in later instead of run, so it can be run after the activity is
		// destroyed.
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		Robolectric.buildActivity(WorkspaceActivity.class).setup().pause().stop().destroy();
		// Makes sure some task really was held back; otherwise the listener check below would
		// prove nothing.
		assertFalse(later.isEmpty());
		later.forEach(Runnable::run);
		// A Fragment whose getActivity() is null has been detached, so finding one among the
		// listeners means a page registered after its activity closed.
		for (Object listener : (Collection<?>) ReflectionHelpers.getStaticField(TelldusLiveService.class, "mListeners")) {
			assertFalse(listener instanceof Fragment && ((Fragment) listener).getActivity() == null);
		}
	}

	/** The app's process ended during a write of the sensor cache; Android restores the workspace. */
	@Test
	public void restoredWorkspaceOutlivesATruncatedSensorCache() throws Exception {
		ActivityController<WorkspaceActivity> before = Robolectric.buildActivity(WorkspaceActivity.class).setup();
		Host.settle();
		Bundle saved = new Bundle();
		// The state is saved before destroy, as Android does before it ends the process.
		before.saveInstanceState(saved).pause().stop().destroy();
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sensors.json");
		// The JSON is cut off inside a string and written after the first activity is gone, so
		// only the restored activity meets it.
		Files.write(cache.toPath(), "[{\"id\":12,\"name\":\"Liv".getBytes());
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup(saved).get();
		Host.settle();
		List<String> names = Host.texts(workspace.findViewById(R.id.pager), R.id.entityName, new ArrayList<String>());
		// The full name must appear rather than the cut-off "Liv", and the restored activity must
		// not fail while loading.
		assertTrue(names.toString(), names.contains("Living room"));
	}
}
