/*
 * Drives the workspace pages against the API from Host.startApi and checks the requests each
 * control sends. start builds the workspace and settles; column searches a page's view for the
 * visible left or right column whose entityName matches; count counts the recorded requests that
 * contain a given substring. Groups, scenarios and preferences are written before start, so the
 * workspace loads them, except where a test checks that a preference change redraws the page.
 * Views are looked up again after each click, because a refresh can replace them.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.telldus.TelldusLiveService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import standin.CloudApiStandIn;

/** Switching devices, groups and scenarios on the workspace pages against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceControlTest {
	/**
	 * Created per test in startApi and stopped in stopApi.
	 */
	private CloudApiStandIn api;
	/**
	 * Set by start; it is null until start is called.
	 */
	private WorkspaceActivity workspace;

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
	}

	@After
	public void stopApi() {
		api.stop();
	}

	/**
	 * Settles after setup, so the entities loaded in the background are on the pages before
	 * columns are searched.
	 */
	private void start() {
		workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		Host.settle();
	}

	/**
	 * Writes a Boolean with putBoolean and any other value as a String, so a value of another type
	 * fails the cast. commit writes synchronously, so the next step already sees the value.
	 */
	private static void pref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else {
			e.putString(key, (String) value);
		}
		e.commit();
	}

	/** The column (half a row) of a page that shows the entity with this name, or null. */
	static View column(WorkspaceActivity workspace, int page, String name) {
		ViewPager pager = (ViewPager) workspace.findViewById(R.id.pager);
		return find(((WorkspaceAdapter) pager.getAdapter()).getFragment(page).getView(), name);
	}

	/**
	 * Searches page 0 and fails, naming the entity, when it is not found.
	 */
	private View column(String name) {
		View found = column(workspace, 0, name);
		assertNotNull(name, found);
		return found;
	}

	/**
	 * Depth-first search: only views with the leftColumn or rightColumn id that are VISIBLE and
	 * hold a matching entityName count, and the first one found is returned.
	 */
	private static View find(View view, String name) {
		if (view.getId() == R.id.leftColumn || view.getId() == R.id.rightColumn) {
			TextView text = (TextView) view.findViewById(R.id.entityName);
			if (view.getVisibility() == View.VISIBLE && text != null && name.equals(text.getText().toString())) {
				return view;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View v = find(((ViewGroup) view).getChildAt(i), name);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** Opens a view's context menu as a long press does and returns the item with this id. */
	static MenuItem contextItem(WorkspaceActivity workspace, View view, int itemId) throws Exception {
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(workspace);
		view.createContextMenu(menu);
		return menu.findItem(itemId);
	}

	static void choose(WorkspaceActivity workspace, View view, int itemId) throws Exception {
		// FEATURE_CONTEXT_MENU routes the item through the activity's context-menu handling; the
		// assertion requires the item to be handled.
		assertTrue(workspace.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(workspace, view, itemId)));
	}

	/**
	 * Matches by substring over every recorded request, so counts cover the whole test up to this
	 * point.
	 */
	private int count(String request) {
		int n = 0;
		for (String r : api.requests()) {
			if (r.contains(request)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Settles after the click, so the request and the redraw it causes are finished.
	 */
	private void click(View v) {
		v.performClick();
		Host.settle();
	}

	private static ToggleButton toggle(View column) {
		return (ToggleButton) column.findViewById(R.id.toggleButton);
	}

	/** Stores a group of the given devices as EditGroup does. */
	private static void group(String name, int... ids) throws Exception {
		Map<Integer, MatrixEntity> devices = TelldusLiveService.getDevicesOnly();
		HashSet<MatrixEntity> members = new HashSet<MatrixEntity>();
		for (int id : ids) {
			members.add(devices.get(id));
		}
		new SoldaRiaData(RuntimeEnvironment.getApplication()).createGroup(name, members);
	}

	@Test
	public void switchesDevicesOnTheAllDevicesPageWithAToast() {
		// Set before start, so the workspace shows a toast for each sent command.
		pref("toast_message", true);
		start();
		assertFalse(toggle(column("Hall lamp")).isChecked());
		click(toggle(column("Hall lamp")));
		assertEquals(1, count("device/turnOn?id=1"));
		assertEquals(1, api.device(1).get("state"));
		assertTrue(toggle(column("Hall lamp")).isChecked());
		// The toast names the command that was sent.
		assertEquals("Sent: On", ShadowToast.getTextOfLatestToast());

		// The blind shows separate up and stop buttons, and each press sets the matching state.
		click(column("Bedroom blind").findViewById(R.id.btnUp));
		assertEquals(CloudApiStandIn.UP, api.device(3).get("state"));
		click(column("Bedroom blind").findViewById(R.id.btnStop));
		assertEquals(CloudApiStandIn.STOP, api.device(3).get("state"));
		click(column("Door bell").findViewById(R.id.btnBell));
		assertEquals(1, count("device/bell?id=4"));
	}

	@Test
	public void theDevicesMethodsDecideItsButtonsAndThePreferenceRedrawsThem() throws Exception {
		// The group holds device 1, a lamp, and device 3, a blind.
		group("Mixed", 1, 3);
		start();
		View lamp = column("Hall lamp");
		assertNotNull(toggle(lamp));
		assertNull(lamp.findViewById(R.id.btnOn));
		View blind = column("Bedroom blind");
		assertNotNull(blind.findViewById(R.id.btnDown));
		assertNull(toggle(blind));
		assertNotNull(column("Door bell").findViewById(R.id.btnBell));
		// A group offers only what all its members offer: a lamp and a blind share nothing.
		assertNull(column(workspace, 0, "Mixed"));
		// Only a learnable device offers learn, and only an editable one offers remove.
		assertTrue(contextItem(workspace, lamp, R.id.context_menu_device_learn).isVisible());
		// Each context-menu item is read from a fresh menu built for the view in question.
		assertFalse(contextItem(workspace, blind, R.id.context_menu_device_learn).isVisible());
		assertFalse(contextItem(workspace, column("Garage light"), R.id.context_menu_device_remove).isEnabled());
		assertFalse(contextItem(workspace, lamp, R.id.context_menu_device_dim).isVisible());
		assertTrue(contextItem(workspace, column("Living room dimmer"), R.id.context_menu_device_dim).isVisible());

		// Turning the toggle preference off makes the workspace redraw the lamp with separate On
		// and Off buttons.
		pref("toggle_button_as_onoff", false);
		Host.settle();
		// The earlier lamp view was replaced by the redraw, so it is looked up again.
		lamp = column("Hall lamp");
		assertNull(toggle(lamp));
		click(lamp.findViewById(R.id.btnOn));
		click(column("Hall lamp").findViewById(R.id.btnOff));
		// Only the single On press is counted; the Off press leaves state 2.
		assertEquals(1, count("device/turnOn?id=1"));
		assertEquals(2, api.device(1).get("state"));
	}

	@Test
	public void anOfflineDeviceAnswersAnErrorThatTheToastAndRowShow() {
		start();
		// Taking device 1 offline makes the API answer with an error that the app shows.
		api.setDeviceOnline(1, false);
		click(toggle(column("Hall lamp")));
		// The failed turnOn leaves the device in state 2.
		assertEquals(2, api.device(1).get("state"));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Device \"1\" is offline"));
		// The refresh menu item reloads the device list, which now marks the lamp offline.
		assertTrue(shadowOf(workspace).clickMenuItem(R.id.refresh));
		Host.settle();
		// An offline device's toggle is disabled and shown unchecked.
		assertFalse(toggle(column("Hall lamp")).isEnabled());
		assertFalse(toggle(column("Hall lamp")).isChecked());
	}

	@Test
	public void dimsADeviceAndAGroupThroughTheDimDialog() throws Exception {
		// A group of only the dimmer, so that it offers dimming.
		group("Dimmers", 2);
		start();
		// Clicking a dimmer's row opens the dim dialog.
		click(column("Living room dimmer"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The stored level 128 of 255 shows as 50 %.
		assertEquals("50%", ((TextView) dialog.findViewById(R.id.textLevel)).getText().toString());
		((SeekBar) dialog.findViewById(R.id.seekBarDimmer)).setProgress(40);
		click(dialog.findViewById(R.id.btnDone));
		// 40 % is sent as level 102: 40 × 255 / 100 = 102.
		assertEquals(1, count("device/dim?id=2&level=102"));
		assertEquals("102", api.device(2).get("statevalue"));

		// A group is dimmed through its context menu, not through a click on its row.
		choose(workspace, column("Dimmers"), R.id.context_menu_group_dim);
		dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seekBarDimmer)).setProgress(100);
		click(dialog.findViewById(R.id.btnDone));
		// 100 % is sent as level 255.
		assertEquals("255", api.device(2).get("statevalue"));
	}

	@Test
	public void aGroupSwitchesItsMembersAndStopsAtTheFirstFailure() throws Exception {
		// The group switches device 1 first and device 5 after it.
		group("Lights", 1, 5);
		start();
		click(toggle(column("Lights")));
		assertEquals(1, api.device(1).get("state"));
		assertEquals(1, api.device(5).get("state"));
		assertTrue(toggle(column("Lights")).isChecked());

		// On the second toggle, device 1 fails first, so device 5 is never sent a command.
		api.setDeviceOnline(1, false);
		click(toggle(column("Lights")));
		assertEquals(1, count("device/turnOff?id=1"));
		assertEquals(0, count("device/turnOff?id=5"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("offline"));
	}

	@Test
	public void aScenarioSendsOneRequestPerStoredCommand() throws Exception {
		// Each DeviceCommand pairs a device with a method and a level; the level counts only for
		// dimming.
		Map<Integer, MatrixEntity> devices = TelldusLiveService.getDevicesOnly();
		ArrayList<DeviceCommand> commands = new ArrayList<DeviceCommand>();
		commands.add(new DeviceCommand(devices.get(1), 1, 0));
		commands.add(new DeviceCommand(devices.get(2), 16, 40));
		commands.add(new DeviceCommand(devices.get(3), 256, 0));
		new SoldaRiaData(RuntimeEnvironment.getApplication()).createScenario("Evening", commands);
		start();
		// Only the requests sent after this point are compared, so loading the workspace is not
		// counted.
		int before = api.requests().size();
		click(column("Evening").findViewById(R.id.btnActivate));
		List<String> sent = api.requests().subList(before, api.requests().size());
		// One request per stored command, sent in the order the commands were stored.
		assertEquals(sent.toString(), 3, sent.size());
		assertTrue(sent.get(0).endsWith("device/turnOn?id=1"));
		// The dimming command's level 40 is sent as 102.
		assertTrue(sent.get(1).endsWith("device/dim?id=2&level=102"));
		assertTrue(sent.get(2).endsWith("device/down?id=3"));
		// The row's device now holds the level the scenario set: the dim dialog opens at 40 %.
		click(column("Living room dimmer"));
		assertEquals("40%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLevel)).getText().toString());
	}
}
