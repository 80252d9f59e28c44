/*
 * Checks the NFC writer and the tag dispatcher against tags that the test builds itself. tag wraps
 * a one-element message array behind a proxy INfcTag, so reads return its content, successful
 * writes replace it, and the test can read back what the app wrote. The writer tests drive
 * NfcActivity's list with row and tick and hand it tags through newIntent. touch delivers a tag to
 * NfcCommandDispatcher, after which device states in CloudApiStandIn show what ran. Setup enables
 * NFC and creates the Lights group from devices 1 and 5.
 */
package org.soldaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.soldaria.activities.NfcActivity;
import org.soldaria.activities.NfcCommandDispatcher;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.telldus.TelldusLiveService;

import standin.CloudApiStandIn;

/** NFC tags; the test plays the NFC chip with a tag whose service keeps one NDEF message. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
	private CloudApiStandIn api;
	private Context app;
	/**
	 * This is the id that createGroup returned; expected payloads hold it as a single byte.
	 */
	private int group;

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
		app = RuntimeEnvironment.getApplication();
		// Both the package feature and the shadow adapter's hardware flag are set, so the app sees
		// an NFC adapter.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		HashSet<MatrixEntity> members = new HashSet<MatrixEntity>();
		members.add(TelldusLiveService.getDevice(1));
		members.add(TelldusLiveService.getDevice(5));
		group = new SoldaRiaData(app).createGroup("Lights", members);
	}

	@After
	public void stopApi() {
		api.stop();
	}

	/** A writable NDEF tag holding the given message; message[0] follows what is written to it. */
	private static Tag tag(final NdefMessage[] message) {
		// The tag is read-write, and every write to it succeeds.
		return tag(message, 2, 0);
	}

	/** An NDEF tag: card state 2 is read-write and 1 read-only; a write answers writeResult (0 done, -1 I/O error). */
	private static Tag tag(final NdefMessage[] message, int cardState, int writeResult) {
		// ndefWrite receives the message as its second argument and stores it only when
		// writeResult is 0, so a failed write leaves the tag unchanged. Other calls answer 0,
		// false or null according to their return type.
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "ndefRead": return message[0];
					case "ndefWrite": message[0] = writeResult == 0 ? (NdefMessage) args[1] : message[0]; return writeResult;
					case "ndefIsWritable": return cardState == 2;
					case "isNdef": case "isPresent": case "isTagUpToDate": return true;
					default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
					}
				});
		// These are the extras that android.nfc.tech.Ndef reads for the tag's message, capacity,
		// card state and type; the capacity here is 512 bytes.
		Bundle ndef = new Bundle();
		ndef.putParcelable("ndefmsg", message[0]);
		ndef.putInt("ndefmaxlength", 512);
		ndef.putInt("ndefcardstate", cardState);
		ndef.putInt("ndeftype", 2);
		// The tech list, the extras and setConnectedTechnology all use the same tech number, 6.
		Tag tag = new Tag(new byte[] { 1, 2, 3, 4 }, new int[] { 6 }, new Bundle[] { ndef }, 1, 0, service);
		// Robolectric's connect() only sets a flag of its own; the chip reports the tag connected.
		tag.setConnectedTechnology(6);
		return tag;
	}

	private static NdefMessage record(byte[] payload) {
		// A single MIME record of the app's own type, which is the type the dispatcher is resolved
		// for below.
		return new NdefMessage(new NdefRecord[] { NdefRecord.createMime("application/org.soldaria", payload) });
	}

	/** Touches the tag to the phone: NDEF_DISCOVERED of the app's MIME type starts the dispatcher. */
	private NfcCommandDispatcher touch(Tag tag) throws Exception {
		Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/org.soldaria")
				.putExtra(NfcAdapter.EXTRA_TAG, tag);
		// Resolving through the package manager checks the manifest's intent filter, not only the
		// class.
		assertEquals(NfcCommandDispatcher.class.getName(),
				app.getPackageManager().resolveActivity(discovered, 0).activityInfo.name);
		// Only create runs, and the dispatcher must already be finishing by then.
		// WidgetsTest.runStartedServices is called next, before the test checks the API.
		NfcCommandDispatcher dispatcher = Robolectric.buildActivity(NfcCommandDispatcher.class, discovered).create().get();
		assertTrue(dispatcher.isFinishing());
		WidgetsTest.runStartedServices();
		return dispatcher;
	}

	private static View row(ListView list, String name) {
		// Only laid-out children are searched, which is why the writer test measures and lays out
		// the list first. Names match by prefix because a chosen command is appended to the label.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.selection_checkbox)).getText().toString().startsWith(name)) {
				return row;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static void tick(ListView list, String name, String command, int level) {
		// A click on the row's checkbox opens the command dialog. The matching method is selected,
		// the dimmer level set and Done pressed, then settle lets the label update reach the list.
		row(list, name).findViewById(R.id.selection_checkbox).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner methods = (Spinner) dialog.findViewById(R.id.spinnerAction);
		for (int i = 0; i < methods.getCount(); i++) {
			if (methods.getItemAtPosition(i).toString().equals(command)) {
				methods.setSelection(i);
			}
		}
		((SeekBar) dialog.findViewById(R.id.seekBarDimmer)).setProgress(level);
		dialog.findViewById(R.id.btnDone).performClick();
		Host.settle();
	}

	@Test
	public void writerPutsTheChosenCommandsOnTheTag() throws Exception {
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		Host.settle();
		Intent writer = Host.drawer(workspace, "NFC writer");
		assertEquals(NfcActivity.class.getName(), writer.getComponent().getClassName());

		ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class, writer).setup();
		Host.settle();
		ListView list = (ListView) controller.get().findViewById(R.id.selectionList);
		// A ListView creates child rows only once laid out, so the rows looked up below exist only
		// after this.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		tick(list, "Lights", "On", 0);
		tick(list, "Living room dimmer", "Dim", 40);
		assertEquals("Living room dimmer (Dim 40%)", ((TextView) row(list, "Living room dimmer").findViewById(R.id.selection_checkbox)).getText().toString());

		NdefMessage[] written = { null };
		// written starts as null, like a blank tag, and the writer accepts a plain TAG_DISCOVERED
		// intent.
		controller.newIntent(discovered(tag(written)));
		assertEquals("Tag written", ShadowToast.getTextOfLatestToast());
		NdefRecord record = written[0].getRecords()[0];
		assertEquals(NdefRecord.TNF_MIME_MEDIA, record.getTnf());
		assertEquals("application/org.soldaria", new String(record.getType()));
		// The payload is compared byte for byte and includes the group's id. A change of format
		// must update this array and the one that touchingATagRunsItsCommands reads.
		assertArrayEquals(new byte[] { 0, 0, 7, 2, 0, 0, 0, (byte) group, 0, 11, 1, 0, 0, 0, 2, 4, 0, 0, 0, 40, 0 },
				record.getPayload());
	}

	@Test
	public void writerWritesOnlyOnceItsListIsLoadedAndSaysWhenATagIsNotWritten() throws Exception {
		// A loopback socket that never accepts keeps the list request waiting. A tag delivered
		// meanwhile must keep its three-byte payload.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The server has not answered yet, so there is no list to write from.
			Settings.setCustomServerPort(app, String.valueOf(silent.getLocalPort()));
			TelldusLiveService.invalidateUrl(PreferenceManager.getDefaultSharedPreferences(app));
			NdefMessage[] untouched = { record(new byte[] { 0, 0, 0 }) };
			Robolectric.buildActivity(NfcActivity.class).setup().newIntent(discovered(tag(untouched)));
			assertEquals(3, untouched[0].getRecords()[0].getPayload().length);
		}
		// Pointing back at the real port and invalidating the URL lets the next activity load its
		// list.
		Settings.setCustomServerPort(app, String.valueOf(api.port()));
		TelldusLiveService.invalidateUrl(PreferenceManager.getDefaultSharedPreferences(app));
		ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class).setup();
		Host.settle();
		NdefMessage[] written = { null };
		// Card state 1 (read-only) and a write answering -1 both end in the same toast, and
		// written stays null.
		controller.newIntent(discovered(tag(written, 1, 0)));
		assertEquals("The tag could not be written", ShadowToast.getTextOfLatestToast());
		controller.newIntent(discovered(tag(written, 2, -1)));
		assertEquals("The tag could not be written", ShadowToast.getTextOfLatestToast());
		assertNull(written[0]);
	}

	private static Intent discovered(Tag tag) {
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	@Test
	public void touchingATagRunsItsCommands() throws Exception {
		touch(tag(new NdefMessage[] { record(new byte[] { 0, 0, 7, 1, 0, 0, 0, 3, 8, 11, 1, 0, 0, 0, 2, 4, 0, 0, 0, 40,
				7, 2, 0, 0, 0, (byte) group, 0, 0 }) }));
		// Touching the tag yields three INVOKE_METHOD broadcasts, each limited to the app's
		// package. The device states checked below show that the commands reached the API, with
		// the group switching devices 1 and 5.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(3, sent.size());
		for (Intent intent : sent) {
			assertEquals("org.soldaria.action.INVOKE_METHOD", intent.getAction());
			assertEquals("org.soldaria", intent.getPackage());
		}
		assertEquals(256, api.device(3).get("state"));
		assertEquals("102", api.device(2).get("statevalue"));
		assertEquals(1, api.device(1).get("state"));
		assertEquals(1, api.device(5).get("state"));
	}

	@Test
	public void malformedPayloadsRunNothing() throws Exception {
		byte[][] bad = {
				{ 0, 1, 7, 1, 0, 0, 0, 1, 0, 0 }, // a later version
				{ 0, 0, 11, 1, 0, 0, 0, 1, 0, 0 }, // shorter than its length says
				{ 0, 0, 6, 1, 0, 0, 0, 1, 0 }, // an entry under 7 bytes
				{ 0, 0, 7, 1, 0, 0, 0, 1, 0 }, // no closing zero
				{ 0, 0, 9, 1, 0, 0, 0, 1, 4, 0, 40, 0 }, // a value of 2 bytes
				{ 0, 0, 7, 3, 0, 0, 0, 11, 0, 0 }, // a sensor
				{ 0, 0, 7, 1, 0, 0, 0, 1, 10, 0 } }; // method 1024
		// Each bad payload goes through the full touch path, including the manifest check and the
		// run of started services.
		for (byte[] payload : bad) {
			touch(tag(new NdefMessage[] { record(payload) }));
		}
		touch(new Tag(new byte[] { 1 }, new int[0], new Bundle[0], 1, 0, null)); // a tag without NDEF
		// Across all these touches, no broadcast was sent and no turnOn request reached the API.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		assertTrue(api.requests().stream().noneMatch(r -> r.contains("device/turnOn")));
	}
}
