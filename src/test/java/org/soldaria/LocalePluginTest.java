/*
 * Drives the setting plug-in as the host would. editor opens EditActivity with a breadcrumb and an
 * optional stored bundle, save taps the save item and returns the result intent, and fire
 * broadcasts FIRE_SETTING with a bundle. A fired setting starts TelldusLiveInvokeService, which
 * the tests then run themselves, and effects are read from CloudApiStandIn's device map and
 * request log. serviceLock reads the static wake lock by reflection. The last test checks the
 * preference that turns on the extra EditActivity entries.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.soldaria.receivers.InvokeRequestBundleManager.*;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.soldaria.activities.Preferences;
import org.soldaria.locale.EditActivity;
import org.soldaria.receivers.TelldusLiveInvokeReceiver;
import org.soldaria.services.TelldusLiveInvokeService;
import org.soldaria.telldus.TelldusLiveService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import standin.CloudApiStandIn;

/** The Locale/Tasker plug-in setting and its extra copies; the host's part is played here. */
@RunWith(RobolectricTestRunner.class)
public class LocalePluginTest {
	/**
	 * These are Locale's extra keys, also used by LocaleConditionTest.
	 */
	static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	private CloudApiStandIn api;
	/**
	 * This holds the controller of the editor opened last, kept so that a test can recreate it.
	 */
	private ActivityController<EditActivity> editing;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
	}

	@After
	public void stopApi() {
		api.stop();
	}

	/** The process-wide lock of ServiceWakeLockManager (null before its first use). */
	private static PowerManager.WakeLock serviceLock() throws Exception {
		// sWakeLock is a private static field, so it is read with get(null).
		Field field = ServiceWakeLockManager.class.getDeclaredField("sWakeLock");
		field.setAccessible(true);
		return (PowerManager.WakeLock) field.get(null);
	}

	private Activity editor(Bundle previous) {
		// The breadcrumb yields the title checked in the first test. With no stored bundle, the
		// intent carries no BUNDLE extra at all.
		Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
				.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Situation");
		if (previous != null) {
			edit.putExtra(BUNDLE, previous);
		}
		editing = Robolectric.buildActivity(EditActivity.class, edit).setup();
		Host.settle();
		return editing.get();
	}

	private Intent save(Activity activity) {
		Shadows.shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		return Shadows.shadowOf(activity).getResultIntent();
	}

	private void fire(Bundle bundle) {
		// This is a plain, unordered broadcast, as the host sends it; settle lets the receiver
		// run.
		app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra(BUNDLE, bundle));
		Host.settle();
	}

	@Test
	public void settingPicksADeviceAndFiringItDimsIt() throws Exception {
		Activity activity = editor(null);
		assertEquals("Situation > Soldaria command", activity.getTitle().toString());
		Host.choose((Spinner) activity.findViewById(R.id.locale_device), "Living room dimmer");
		Host.choose((Spinner) activity.findViewById(R.id.locale_method), "Dim");
		((EditText) activity.findViewById(R.id.locale_methodValue)).setText("40");
		Intent result = save(activity);
		assertEquals("Living room dimmer, Dim, 40%", result.getStringExtra(BLURB));

		fire(result.getBundleExtra(BUNDLE));
		// The lock is held once the receiver has started the service, and it is released after the
		// service has run, as checked below.
		assertTrue(serviceLock().isHeld());
		Intent start = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(TelldusLiveInvokeService.class.getName(), start.getComponent().getClassName());
		// Robolectric only records started services, so the test builds this one from the recorded
		// intent and delivers a single start command.
		Robolectric.buildService(TelldusLiveInvokeService.class, start).create().startCommand(0, 1);
		Host.settle();
		// State 16 is the method number that the dim bundles in this class carry, and statevalue
		// 102 matches 40 percent of 255.
		assertEquals(16, api.device(2).get("state"));
		assertEquals("102", api.device(2).get("statevalue"));
		assertFalse(serviceLock().isHeld());
	}

	@Test
	public void editorRestoresTheBundleCutsTheBlurbAndItsMenuActsAsLabelled() {
		// The long name pushes the blurb past the length limit set in the resources, so the saved
		// blurb must be cut to exactly that length and keep the start of the name.
		String name = "Living room dimmer by the front door, the one with the green shade";
		api.device(2).put("name", name);
		Activity activity = editor(createBundle(2, R.id.device, 16, "35", false));
		for (int i = 0; i < 2; i++) {
			assertEquals(name, ((Spinner) activity.findViewById(R.id.locale_device)).getSelectedItem().toString());
			assertEquals("Dim", ((Spinner) activity.findViewById(R.id.locale_method)).getSelectedItem().toString());
			assertEquals("35", ((EditText) activity.findViewById(R.id.locale_methodValue)).getText().toString());
			activity = editing.recreate().get(); // a rotation restores the stored setting again
			Host.settle();
		}
		String blurb = save(activity).getStringExtra(BLURB);
		assertEquals(app.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length), blurb.length());
		assertTrue(blurb.startsWith("Living room dimmer by the front door"));

		activity = editor(null);
		Host.choose((Spinner) activity.findViewById(R.id.locale_device), name);
		Host.choose((Spinner) activity.findViewById(R.id.locale_method), "Dim");
		((EditText) activity.findViewById(R.id.locale_methodValue)).setText("140");
		// 140 is above the 100 limit that invokeBundleChecks also enforces.
		Shadows.shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		assertFalse("an invalid value keeps the editor open", activity.isFinishing());
		Shadows.shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_help);
		assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
		Shadows.shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_dontsave);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
	}

	@Test
	public void scenarioSettingOffersItsActionAndFiringItRunsTheScenario() throws Exception {
		ArrayList<DeviceCommand> commands = new ArrayList<DeviceCommand>();
		// The scenario is stored through SoldaRiaData with a single ON command for device 1. The
		// editor therefore offers it by name, and once it is fired and run, device 1's state
		// becomes ON.
		commands.add(new DeviceCommand(TelldusLiveService.getDevice(1), CloudApiStandIn.ON, 0));
		new SoldaRiaData(app).createScenario("Evening", commands);
		Activity activity = editor(null);
		Host.choose((Spinner) activity.findViewById(R.id.locale_device), "Evening");
		Host.choose((Spinner) activity.findViewById(R.id.locale_method), "Activate");
		Intent result = save(activity);
		assertEquals("Evening, Activate", result.getStringExtra(BLURB));
		fire(result.getBundleExtra(BUNDLE));
		Robolectric.buildService(TelldusLiveInvokeService.class, Shadows.shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		Host.settle();
		assertEquals(CloudApiStandIn.ON, api.device(1).get("state"));
	}

	@Test
	public void groupSettingSwitchesEachMemberAndMalformedFiresAreDropped() throws Exception {
		HashSet<MatrixEntity> members = new HashSet<MatrixEntity>();
		// These are positions in the device-only list. The assertions below expect the devices
		// with ids 1 and 5 to be switched.
		members.add(TelldusLiveService.getDevicesOnly().get(1));
		members.add(TelldusLiveService.getDevicesOnly().get(5));
		new SoldaRiaData(app).createGroup("Lamps", members);
		Activity activity = editor(null);
		Host.choose((Spinner) activity.findViewById(R.id.locale_device), "Lamps");
		Host.choose((Spinner) activity.findViewById(R.id.locale_method), "On");
		Bundle bundle = save(activity).getBundleExtra(BUNDLE);
		// The saved bundle marks its target as a group rather than a device.
		assertEquals(R.id.group, bundle.getInt(BUNDLE_EXTRA_INTEGER_TYPE));
		fire(bundle);
		Robolectric.buildService(TelldusLiveInvokeService.class, Shadows.shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		Host.settle();
		assertEquals(1, api.device(1).get("state"));
		// The request log is printed on failure; device 5 is checked only through its turnOn
		// request.
		assertTrue(api.requests().toString(), api.requests().stream().anyMatch(r -> r.endsWith("device/turnOn?id=5")));

		// Three malformed fires follow: a bundle without an id, no bundle at all, and the valid
		// bundle under another action sent straight to the receiver. None of them may start the
		// service or reach the API. The service intent from the group fire was already taken
		// above, so the null check covers only these fires.
		int before = api.requests().size();
		Bundle noId = new Bundle(bundle);
		noId.remove(BUNDLE_EXTRA_INTEGER_ID);
		fire(noId);
		fire(null);
		app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.OTHER").putExtra(BUNDLE, bundle)
				.setClass(app, TelldusLiveInvokeReceiver.class));
		Host.settle();
		assertNull(Shadows.shadowOf(app).getNextStartedService());
		assertEquals(before, api.requests().size());
	}

	@Test
	public void invokeBundleChecks() {
		// createBundle returns null for any combination it rejects, and isBundleValid judges a
		// bundle that has already been built.
		assertTrue(isBundleValid(createBundle(2, R.id.device, 16, "100", false)));
		// a scenario carries method 0 and no value
		assertTrue(isBundleValid(createBundle(7, R.id.item_type_scenario, 0, null, true)));
		assertNull("dim above 100%", createBundle(2, R.id.device, 16, "101", false));
		assertNull("dim without a value", createBundle(2, R.id.device, 16, null, false));
		assertNull("two methods at once", createBundle(1, R.id.device, 3, "", false));
		assertNull("a device with method 0", createBundle(1, R.id.device, 0, "", false));
		assertNull("id -1", createBundle(-1, R.id.device, 1, "", false));
		assertFalse(isBundleValid(null));
		// An unknown sixth key invalidates the bundle, and so does the loss of the type, id or
		// method key.
		Bundle bundle = createBundle(1, R.id.device, 1, "", false);
		bundle.putString("extra", "x");
		assertFalse("six keys", isBundleValid(bundle));
		for (String key : new String[] {BUNDLE_EXTRA_INTEGER_TYPE,
				BUNDLE_EXTRA_INTEGER_ID, BUNDLE_EXTRA_INTEGER_METHOD}) {
			bundle = createBundle(1, R.id.device, 1, "", false);
			bundle.remove(key);
			assertFalse(key, isBundleValid(bundle));
		}
		// a stored bundle of another shape is not restored into the editor
		bundle = createBundle(1, R.id.device, 2, "", false);
		// With an extra key the stored bundle is ignored on open. The device spinner stays on its
		// first item, and no toast is shown.
		bundle.putString("extra", "x");
		Activity activity = editor(bundle);
		assertEquals(0, ((Spinner) activity.findViewById(R.id.locale_device)).getSelectedItemPosition());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void extraSettingsPreferenceEnablesTheAliases() {
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference pref = (ListPreference) fragment.findPreference("locale_extra_settings");
		// The change listener is called directly with "4". This should enable aliases
		// EditActivity2 to EditActivity4 and leave 5 to 10 disabled. The package manager then
		// lists, for EDIT_SETTING, the base activity and the enabled aliases only, in that order.
		assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, "4"));
		PackageManager pm = prefs.getPackageManager();
		for (int i = 2; i <= 10; i++) {
			assertEquals("EditActivity" + i, i <= 4 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					pm.getComponentEnabledSetting(new ComponentName(prefs, "org.soldaria.locale.EditActivity" + i)));
		}
		List<String> entries = new ArrayList<String>();
		for (ResolveInfo info : pm.queryIntentActivities(new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING"), 0)) {
			entries.add(info.activityInfo.name);
		}
		assertEquals(List.of("org.soldaria.locale.EditActivity", "org.soldaria.locale.EditActivity2",
				"org.soldaria.locale.EditActivity3", "org.soldaria.locale.EditActivity4"), entries);
	}
}
