/*
 * Drives the device, group and scenario editors through their activities and checks the outcome in
 * two places: the device records kept by CloudApiStandIn, and the local SoldaRiaData tables for
 * groups and scenarios. Each test gets its own server from startApi and stopApi. Robolectric
 * records started activities instead of launching them, so the tests read the next started intent,
 * build that activity themselves, and hand results back with receiveResult to make the workspace
 * reload its list. Saves and list loads complete later on the main looper, so waits go through
 * Host.settle or settleUntil.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.soldaria.activities.AddDeviceChooseClientActivity;
import org.soldaria.activities.EditDevice;
import org.soldaria.activities.EditGroup;
import org.soldaria.activities.EditScenario;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.telldus.Client;
import org.soldaria.telldus.TelldusLiveService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.CloudApiStandIn;

/** Adding and editing devices, groups and scenarios against the cloud API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditEntitiesTest {
	/**
	 * A new server per test, so in every test the first added device is expected to get id 100,
	 * the next 101, and so on.
	 */
	private CloudApiStandIn api;

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
	}

	@After
	public void stopApi() {
		api.stop();
	}

	/** Lets the main looper run until done holds (the first Retrofit call of a run can be slow). */
	private static void settleUntil(BooleanSupplier done) {
		// At most 40 rounds; it returns without failing when done never holds, leaving the
		// assertions that follow to report it.
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
			Host.settle();
		}
	}



	/** Picks the context menu entry of the workspace row showing this name. */
	private static void contextMenu(WorkspaceActivity workspace, String name, int itemId) throws Exception {
		WorkspaceControlTest.choose(workspace, WorkspaceControlTest.column(workspace, 0, name), itemId);
	}

	private static List<String> names(Activity workspace) {
		// Collects the text of each entityName view inside the pager into a new list; the tests
		// use it to see whether a row appears after a reload.
		return Host.texts(workspace.findViewById(R.id.pager), R.id.entityName, new ArrayList<String>());
	}

	@Test
	public void addDeviceFromTheDrawer() {
		WorkspaceActivity workspace = workspace();
		// Host.drawer picks the drawer entry and returns the intent it started, here the client
		// chooser's.
		Intent chooser = Host.drawer(workspace, "Add device");
		AddDeviceChooseClientActivity choose = Robolectric.buildActivity(AddDeviceChooseClientActivity.class, chooser).setup().get();
		// The chooser starts EditDevice on its own, without a choice made here, so its next
		// started intent is checked instead.
		Intent edit = Shadows.shadowOf(choose).getNextStartedActivity();
		assertEquals(EditDevice.class.getName(), edit.getComponent().getClassName());
		EditDevice device = Robolectric.buildActivity(EditDevice.class, edit).setup().get();
		// save is called with a null view in place of the clicked button; with no name it only
		// shows a toast and keeps the activity open.
		device.save(null);
		assertEquals("The device needs a name", ShadowToast.getTextOfLatestToast());
		assertTrue(!device.isFinishing());
		Host.choose((Spinner) device.findViewById(R.id.manufacturerSpinner), "Nexa");
		Host.choose((Spinner) device.findViewById(R.id.deviceSpinner), "Self Learning On/Off");
		((EditText) device.findViewById(R.id.fieldName)).setText("Porch lamp");
		device.save(null);
		// The name check passes now, so the next check fires on the value that is not a number.
		assertEquals("The value is not a number", ShadowToast.getTextOfLatestToast());
		assertTrue(!device.isFinishing());
		// After clicking the Button that Host.find returns from parameterLayout, saving succeeds,
		// and fieldRemoteCode's text is what the server later holds as house.
		Host.find(device.findViewById(R.id.parameterLayout), Button.class).performClick();
		device.save(null);
		// Waits for the activity to finish, which it does once the save has gone through.
		settleUntil(device::isFinishing);
		assertEquals("selflearning-switch:nexa", api.device(100).get("model"));
		assertEquals("arctech", api.device(100).get("protocol"));
		assertEquals(Set.of("house", "unit"), api.parameters(100).keySet());
		assertEquals(((EditText) device.findViewById(R.id.fieldRemoteCode)).getText().toString(), api.parameters(100).get("house"));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(device).getResultCode());
		// Results are handed back by hand along the chain EditDevice, chooser, workspace; the
		// workspace receives the chooser's result code and reloads its list.
		Shadows.shadowOf(choose).receiveResult(edit, Activity.RESULT_OK, null);
		Shadows.shadowOf(workspace).receiveResult(chooser, Shadows.shadowOf(choose).getResultCode(), null);
		Host.settle();
		assertTrue(names(workspace).contains("Porch lamp"));
	}

	private static EditDevice addDevice(String manufacturer, String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDevice.class);
		// Every device added this way belongs to the Client with id 1 parsed from this JSON.
		intent.putExtra("client", new Gson().fromJson("{id:1,name:'Home',editable:1}", Client.class));
		EditDevice device = Robolectric.buildActivity(EditDevice.class, intent).setup().get();
		Host.choose((Spinner) device.findViewById(R.id.manufacturerSpinner), manufacturer);
		Host.choose((Spinner) device.findViewById(R.id.deviceSpinner), type);
		((EditText) device.findViewById(R.id.fieldName)).setText(type);
		return device;
	}

	private void assertAdded(int id, EditDevice device, String protocol, String model, Map<String, String> parameters) {
		// The parameter map is compared whole, so an extra or a missing parameter fails as well as
		// a wrong value.
		device.save(null);
		settleUntil(device::isFinishing);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(device).getResultCode());
		assertEquals(protocol, api.device(id).get("protocol"));
		assertEquals(model, api.device(id).get("model"));
		assertEquals(parameters, api.parameters(id));
	}

	@Test
	public void eachDeviceTypeSendsItsParameters() {
		// Conrad after Chacon: the self-learning code is clamped into Conrad's range.
		EditDevice device = addDevice("Chacon", "Self Learning On/Off");
		// The 99999999 typed below is out of Conrad's range, so house is expected as 33554432
		// after the clamp.
		Host.choose((Spinner) device.findViewById(R.id.manufacturerSpinner), "Conrad");
		Host.choose((Spinner) device.findViewById(R.id.deviceSpinner), "Self Learning Dimmer");
		((EditText) device.findViewById(R.id.fieldRemoteCode)).setText("99999999");
		Host.choose((Spinner) device.findViewById(R.id.spinnerUnitCode), "16");
		assertAdded(100, device, "arctech", "selflearning-dimmer:conrad", Map.of("house", "33554432", "unit", "16"));

		// Clicking the first button of radio groups 1 and 3 is expected to give the ten-place code
		// with 1 in the first and third places and 0 everywhere else.
		device = addDevice("Elro", "Code Switch");
		((RadioGroup) device.findViewById(R.id.radio1)).getChildAt(0).performClick();
		((RadioGroup) device.findViewById(R.id.radio3)).getChildAt(0).performClick();
		assertAdded(101, device, "sartano", "codeswitch:elro", Map.of("code", "1010000000"));

		device = addDevice("GAO", "Code Switch");
		// The label B3 is expected to go out split as house 2 and unit 3.
		Host.choose((Spinner) device.findViewById(R.id.spinnerUnitCode), "B3");
		assertAdded(102, device, "risingsun", "codeswitch:gao", Map.of("house", "2", "unit", "3"));

		device = addDevice("IKEA", "Koppla");
		// Ticks units 1, 3 and 10 and the soft option; the units go out comma-joined as 1,3,10 and
		// the soft option as fade true.
		for (int unit : new int[] { R.id.unit1, R.id.unit3, R.id.unit10, R.id.radioSoft }) {
			device.findViewById(unit).performClick();
		}
		assertAdded(103, device, "ikea", "selflearning:ikea", Map.of("system", "1", "units", "1,3,10", "fade", "true"));

		// The two sliders are set directly, and the resulting house value is compared as the exact
		// string the app sends.
		device = addDevice("Roxcore", "Projector Screen");
		((SeekBar) device.findViewById(R.id.code1)).setProgress(1);
		((SeekBar) device.findViewById(R.id.code2)).setProgress(2);
		assertAdded(104, device, "brateck", "codeswitch:roxcore", Map.of("house", "-1000000"));

		device = addDevice("Nexa", "Code Switch - System AB600");
		// Nothing is changed after choosing the type, so house A and unit 1 are what it sends by
		// default.
		assertAdded(105, device, "arctech", "codeswitch:nexa", Map.of("house", "A", "unit", "1"));
	}

	@Test
	public void aFailingParameterRemovesTheNewDevice() {
		EditDevice device = addDevice("IKEA", "Koppla");
		// No unit ticked: the server refuses the empty "units" value.
		device.save(null);
		// Waits until the server has seen a device/remove request, the sign that the app gave up
		// on the new device after the parameter failed.
		settleUntil(() -> api.requests().stream().anyMatch(r -> r.contains("device/remove")));
		// The device created before the failing parameter is gone again, the editor stays open,
		// and the toast carries the server's message.
		assertEquals(null, api.device(100));
		assertTrue(!device.isFinishing());
		assertEquals("The server answered: Parameter \"value\" is missing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editDeviceFromItsContextMenu() throws Exception {
		WorkspaceActivity workspace = workspace();
		contextMenu(workspace, "Hall lamp", R.id.context_menu_device_edit);
		Intent edit = Shadows.shadowOf(workspace).getNextStartedActivity();
		// The context menu's intent carries the existing id 1, so EditDevice edits that device
		// rather than adding one.
		assertEquals(1, edit.getIntExtra("deviceId", -1));
		EditDevice device = Robolectric.buildActivity(EditDevice.class, edit).setup().get();
		Host.choose((Spinner) device.findViewById(R.id.manufacturerSpinner), "Elro");
		Host.choose((Spinner) device.findViewById(R.id.deviceSpinner), "Code Switch");
		((EditText) device.findViewById(R.id.fieldName)).setText("Hall spot");
		device.save(null);
		Host.settle();
		assertEquals("Hall spot", api.device(1).get("name"));
		// No radio button was clicked, so the Elro code is all ten zeros.
		assertEquals(Map.of("code", "0000000000"), api.parameters(1));
		// No device 100 exists, so the edit updated device 1 in place and added nothing.
		assertEquals(null, api.device(100));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(device).getResultCode());
		Shadows.shadowOf(workspace).receiveResult(edit, Activity.RESULT_OK, null);
		Host.settle();
		assertTrue(names(workspace).contains("Hall spot"));
	}

	private static WorkspaceActivity workspace() {
		// A freshly built WorkspaceActivity loads its pages again, which is how the tests show
		// that a save was stored and not only kept in memory.
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		Host.settle();
		return workspace;
	}

	/** Ticks the list rows with these names (EditGroup, EditScenario). */
	private static void tick(Activity activity, String... names) {
		ListView list = (ListView) activity.findViewById(R.id.selectionList);
		// The list fills only after the device list arrives, so this waits for the adapter, then
		// idles the main looper so the rows exist as children of the list.
		settleUntil(() -> list.getAdapter() != null);
		ShadowLooper.idleMainLooper();
		for (String name : names) {
			// Every row whose CheckBox text equals the name is clicked, and a name matching no row
			// fails the test; a click toggles, so a ticked row becomes unticked.
			boolean found = false;
			for (int i = 0; i < list.getChildCount(); i++) {
				CheckBox box = Host.find(list.getChildAt(i), CheckBox.class);
				if (box.getText().toString().equals(name)) {
					box.performClick();
					found = true;
				}
			}
			assertTrue(name + " listed", found);
		}
	}

	/** Picks the method in the command dialog that ticking a scenario row opens. */
	private static void command(String method) {
		// Relies on the dialog opened by the last tick being the newest dialog.
		Dialog command = ShadowDialog.getLatestDialog();
		Host.choose((Spinner) command.findViewById(R.id.spinnerAction), method);
		command.findViewById(R.id.btnDone).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static List<Integer> rows(String sql, int id) {
		List<Integer> found = new ArrayList<Integer>();
		// The single ? in sql is bound to id, and the first column of each row is read as an int.
		Cursor c = new SoldaRiaData(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery(sql, new String[] { String.valueOf(id) });
		while (c.moveToNext()) {
			found.add(c.getInt(0));
		}
		c.close();
		return found;
	}

	@Test
	public void groupFromTheDrawerSurvivesAReload() {
		WorkspaceActivity workspace = workspace();
		Intent add = Host.drawer(workspace, "Add group");
		EditGroup edit = Robolectric.buildActivity(EditGroup.class, add).setup().get();
		tick(edit, "Hall lamp", "Living room dimmer");
		((EditText) edit.findViewById(R.id.editName)).setText("Downstairs");
		edit.save(null);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
		// The new group's id comes back only in the result intent; -1 would mean it is missing.
		int groupId = Shadows.shadowOf(edit).getResultIntent().getIntExtra("groupId", -1);
		// Ticking Hall lamp and Living room dimmer stores devices 1 and 2, in id order because of
		// the query.
		assertEquals(List.of(1, 2), rows("select deviceId from GroupComposition where groupId = ? order by deviceId", groupId));
		Shadows.shadowOf(workspace).receiveResult(add, Activity.RESULT_OK, Shadows.shadowOf(edit).getResultIntent());
		Host.settle();
		assertTrue(names(workspace).contains("Downstairs"));

		// A second, new workspace must also list the group, so it is read back from the database.
		assertTrue(names(workspace()).contains("Downstairs"));
	}

	@Test
	public void groupEditRenameAndRemoveFromItsContextMenu() throws Exception {
		SoldaRiaData db = new SoldaRiaData(RuntimeEnvironment.getApplication());
		HashSet<MatrixEntity> members = new HashSet<MatrixEntity>();
		members.add(TelldusLiveService.getDevice(1));
		members.add(TelldusLiveService.getDevice(2));
		// The group is created directly in the database with devices 1 and 2 as members.
		int groupId = db.createGroup("Downstairs", members);
		WorkspaceActivity workspace = workspace();

		contextMenu(workspace, "Downstairs", R.id.context_menu_group_edit);
		Intent intent = Shadows.shadowOf(workspace).getNextStartedActivity();
		EditGroup edit = Robolectric.buildActivity(EditGroup.class, intent).setup().get();
		// Ticking toggles: Living room dimmer (device 2) is unticked and Garage light (device 5)
		// ticked, so the members become 1 and 5.
		tick(edit, "Living room dimmer", "Garage light");
		edit.save(null);
		// Editing keeps the group's id instead of creating a new group.
		assertEquals(groupId, Shadows.shadowOf(edit).getResultIntent().getIntExtra("groupId", -1));
		assertEquals(List.of(1, 5), rows("select deviceId from GroupComposition where groupId = ? order by deviceId", groupId));
		Shadows.shadowOf(workspace).receiveResult(intent, Activity.RESULT_OK, Shadows.shadowOf(edit).getResultIntent());
		Host.settle();

		renameAndRemove(workspace, "Downstairs", "Ground floor", R.id.context_menu_group_rename, R.id.context_menu_group_remove);
		// Removing the group also deletes all its composition rows.
		assertEquals(List.of(0), rows("select count(*) from GroupComposition where groupId = ?", groupId));
		assertEquals(List.of(0), rows("select count(*) from GroupT where _id = ?", groupId));
	}

	/** Renames the entity through its context menu, then removes it under its new name. */
	private static void renameAndRemove(WorkspaceActivity workspace, String name, String newName, int rename, int remove) throws Exception {
		contextMenu(workspace, name, rename);
		// The rename dialog is the newest dialog, and the first EditText found in it takes the new
		// name.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Host.find(dialog.getWindow().getDecorView(), EditText.class).setText(newName);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(names(workspace).contains(newName) && !names(workspace).contains(name));
		// Remove is looked up under the new name, which also checks that the rename reached the
		// workspace rows.
		contextMenu(workspace, newName, remove);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(!names(workspace).contains(newName));
	}

	@Test
	public void saveBeforeTheDeviceListArrivesDoesNothing() {
		EditGroup group;
		EditScenario scenario;
		// Both editors are built and saved while this thread holds the lock, so their device list
		// requests are still unanswered when save runs.
		synchronized (api) { // the stand-in answers once this is released
			group = Robolectric.buildActivity(EditGroup.class).setup().get();
			group.save(null);
			scenario = Robolectric.buildActivity(EditScenario.class).setup().get();
			((EditText) scenario.findViewById(R.id.editName)).setText("Evening");
			scenario.save(null);
		}
		// Once the lock is released the answers arrive; neither editor finishing then shows the
		// earlier saves were dropped, not kept for later.
		Host.settle();
		assertTrue(!group.isFinishing() && !scenario.isFinishing());
	}

	@Test
	public void scenarioFromTheDrawerSurvivesAReload() {
		WorkspaceActivity workspace = workspace();
		Intent add = Host.drawer(workspace, "Add scenario");
		EditScenario edit = Robolectric.buildActivity(EditScenario.class, add).setup().get();
		// Ticking a scenario row opens the command dialog, which command answers with On.
		tick(edit, "Hall lamp");
		command("On");
		((EditText) edit.findViewById(R.id.editName)).setText("Evening");
		edit.save(null);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
		int scenarioId = Shadows.shadowOf(edit).getResultIntent().getIntExtra("scenarioId", -1);
		assertEquals(List.of(1), rows("select deviceId from ScenarioComposition where scenarioId = ?", scenarioId));
		// The On command is expected to be stored as method 1.
		assertEquals(List.of(1), rows("select method from ScenarioComposition where scenarioId = ?", scenarioId));
		Shadows.shadowOf(workspace).receiveResult(add, Activity.RESULT_OK, Shadows.shadowOf(edit).getResultIntent());
		Host.settle();
		assertTrue(names(workspace).contains("Evening"));

		assertTrue(names(workspace()).contains("Evening"));
	}

	@Test
	public void scenarioEditRenameAndRemoveFromItsContextMenu() throws Exception {
		// Seeds the scenario Evening directly in the database with device 1 set to ON.
		ArrayList<DeviceCommand> commands = new ArrayList<DeviceCommand>();
		commands.add(new DeviceCommand(TelldusLiveService.getDevice(1), CloudApiStandIn.ON, 0));
		int scenarioId = new SoldaRiaData(RuntimeEnvironment.getApplication()).createScenario("Evening", commands);
		WorkspaceActivity workspace = workspace();

		contextMenu(workspace, "Evening", R.id.context_menu_scenario_edit);
		Intent intent = Shadows.shadowOf(workspace).getNextStartedActivity();
		EditScenario edit = Robolectric.buildActivity(EditScenario.class, intent).setup().get();
		// Hall lamp's row label includes its command; ticking it removes device 1, and ticking
		// Bedroom blind adds device 3 with the method chosen next.
		tick(edit, "Hall lamp (On)", "Bedroom blind");
		command("Up");
		edit.save(null);
		assertEquals(scenarioId, Shadows.shadowOf(edit).getResultIntent().getIntExtra("scenarioId", -1));
		assertEquals(List.of(3), rows("select deviceId from ScenarioComposition where scenarioId = ?", scenarioId));
		// Only device 3 with UP is left in the scenario.
		assertEquals(List.of(CloudApiStandIn.UP), rows("select method from ScenarioComposition where scenarioId = ?", scenarioId));

		renameAndRemove(workspace, "Evening", "Night", R.id.context_menu_scenario_rename, R.id.context_menu_scenario_remove);
		// Removal deletes the scenario row and all its composition rows.
		assertEquals(List.of(0), rows("select count(*) from ScenarioComposition where scenarioId = ?", scenarioId));
		assertEquals(List.of(0), rows("select count(*) from Scenario where _id = ?", scenarioId));
	}
}
