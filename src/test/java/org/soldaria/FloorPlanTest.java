/*
 * Builds a floor-plan page through the page manager, then drives its picture in edit mode:
 * choosing a background from a gallery, placing devices and sensors, dragging them, dropping them
 * on the trash can, and controlling them outside edit mode. Placements are checked in the
 * ImagePageLayout table, where each item is stored as its x and y divided by the picture's size,
 * and on screen, where a reload in landscape must put items at the same fractions of the new size.
 * Gallery answers the app's image pick, and a new server is started for each test.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.soldaria.activities.ManagePagesActivityPreHC;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.fragments.ImageFragment;
import org.soldaria.telldus.IdentifiableElement;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CloudApiStandIn;

/** Floor-plan pages (background picture, placed items). */
@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {
	private CloudApiStandIn api;

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
	}

	@After
	public void stopApi() {
		api.stop();
	}

	/** The gallery's part: one picture whose DATA column names a file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; the test sets path before
		 * registering it.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Adds a page of type PAGE_TYPE_IMAGE through the add-page dialog, then opens a new workspace
	 * and moves the pager to its last page, where the new page sits.
	 */
	private static WorkspaceActivity floorPlanPage(String name) {
		ManagePagesActivityPreHC manage = Robolectric.buildActivity(ManagePagesActivityPreHC.class).setup().get();
		manage.findViewById(R.id.btnAddPage).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.editName)).setText(name);
		Spinner types = (Spinner) add.findViewById(R.id.spinnerPageType);
		for (int i = 0; i < types.getCount(); i++) {
			// The page type is matched by id, not by label; if several matched, the last one would
			// stay selected.
			if (((IdentifiableElement) types.getItemAtPosition(i)).getId() == Constants.PAGE_TYPE_IMAGE) {
				types.setSelection(i);
			}
		}
		add.findViewById(R.id.btnAdd).performClick();
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		Host.settle();
		ViewPager pager = (ViewPager) workspace.findViewById(R.id.pager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		Host.settle();
		return workspace;
	}

	/** Touches the picture at (x, y), holds, and picks entry `entry` of the edit-mode menu. */
	private static void pickFromImageMenu(WorkspaceActivity workspace, int x, int y, int entry) {
		// The ACTION_DOWN gives the picture the point the menu entry acts on; the long click on
		// contextView then opens the menu as an AlertDialog list.
		workspace.findViewById(R.id.housePlanningImage).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		workspace.findViewById(R.id.contextView).performLongClick();
		// In these tests entry 0 chooses the background picture, entry 1 places a device and entry
		// 2 places a sensor.
		Shadows.shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
		Host.settle();
	}

	private static void place(WorkspaceActivity workspace, int x, int y, int entry, String name) {
		pickFromImageMenu(workspace, x, y, entry);
		Dialog place = ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) place.findViewById(R.id.dialogSpinner);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Selects the entry whose MatrixEntity name equals name; with no match the spinner
			// keeps its current selection.
			if (((MatrixEntity) spinner.getItemAtPosition(i)).getName().equals(name)) {
				spinner.setSelection(i);
			}
		}
		((CheckBox) place.findViewById(R.id.chkShowName)).setChecked(true);
		place.findViewById(R.id.btnPlace).performClick();
		Host.settle();
	}

	private static MotionEvent touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, with no meta keys pressed.
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** Rows of ImagePageLayout: type, id, x, y. */
	private static List<String> rows() {
		SQLiteDatabase db = new SoldaRiaData(RuntimeEnvironment.getApplication()).getReadableDatabase();
		List<String> rows = new ArrayList<String>();
		// Ordered by entityId so the tests can compare a fixed list; each row reads as
		// type:id@xFactor,yFactor.
		Cursor c = db.rawQuery("select entityType, entityId, xFactor, yFactor from ImagePageLayout order by entityId", null);
		while (c.moveToNext()) {
			rows.add(c.getInt(0) + ":" + c.getInt(1) + "@" + c.getFloat(2) + "," + c.getFloat(3));
		}
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void backgroundPictureIsCopiedToThePagesFileAndShown() throws Exception {
		File picture = File.createTempFile("plan", ".png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Gallery.path = picture.getPath();
		// Registered under the media authority, so the content URI handed back from the pick is
		// answered by Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");

		WorkspaceActivity workspace = floorPlanPage("Ground floor");
		ImageView image = (ImageView) workspace.findViewById(R.id.housePlanningImage);
		// Until a picture is chosen the page shows layoutNotLoaded.
		assertEquals(View.VISIBLE, workspace.findViewById(R.id.layoutNotLoaded).getVisibility());
		// Outside edit mode the picture has no menu.
		assertFalse(workspace.findViewById(R.id.contextView).performLongClick());
		Shadows.shadowOf(workspace).clickMenuItem(R.id.pageEditModeEnable);
		pickFromImageMenu(workspace, 10, 10, 0);
		Intent pick = Shadows.shadowOf(workspace).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// Hands back image 1 under the same content URI the pick intent carried.
		Shadows.shadowOf(workspace).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "1")));
		Host.settle();

		// The new page is index 2 in getPages, and its foreign id names the copy in the app's file
		// storage.
		Page page = new SoldaRiaData(workspace).getPages().get(2);
		File copy = workspace.getFileStreamPath(ImageFragment.FILE_PREFIX + page.getForeignId());
		// The copy must equal the source byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(copy.toPath())));
		assertEquals(View.GONE, workspace.findViewById(R.id.layoutNotLoaded).getVisibility());
		// The shown drawable is 40 wide, the width of the bitmap written above.
		assertEquals(40, image.getDrawable().getIntrinsicWidth());
	}

	private static View item(WorkspaceActivity workspace, int type, int id) {
		// Placed views are tagged type:id, so the lookup returns null once an item is gone.
		return workspace.findViewById(R.id.planningView).findViewWithTag(type + ":" + id);
	}

	/** After a long press on an item, moves the finger to (x, y) in the page and lifts it. */
	private static void drop(WorkspaceActivity workspace, int x, int y) {
		View area = workspace.findViewById(R.id.planningView);
		// The move and the lift go to planningView, which carries on the drag started by the long
		// press.
		area.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y));
		area.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		Host.settle();
	}

	@Test
	public void placedItemsAreDraggedControlledAndComeBackAfterAReload() throws Exception {
		WorkspaceActivity workspace = floorPlanPage("Ground floor");
		Shadows.shadowOf(workspace).clickMenuItem(R.id.pageEditModeEnable);
		// Places Hall lamp (device 1) and the sensor Outdoor (id 11), each with its name shown.
		place(workspace, 160, 201, 1, "Hall lamp");
		place(workspace, 32, 40, 2, "Outdoor");
		View lamp = item(workspace, R.id.device, 1);
		assertEquals(160f, lamp.getX(), 0);
		assertEquals(201f, lamp.getY(), 0);
		// The factors imply a picture area of 320 by 402: 160/320 and 201/402 both give 0.5,
		// 32/320 gives 0.1, and 40/402 is kept unrounded.
		assertEquals(List.of(R.id.device + ":1@0.5,0.5", R.id.item_type_sensor + ":11@0.1," + 40 / 402f), rows());

		lamp.findViewById(R.id.toggleButton).performLongClick();
		Host.settle();
		// Dropping at (80, 100) stores 80/320 = 0.25 and 100/402, and moves the view to that
		// point.
		drop(workspace, 80, 100);
		assertEquals(R.id.device + ":1@0.25," + 100 / 402f, rows().get(0));
		assertEquals(80f, lamp.getX(), 0);
		assertEquals(100f, lamp.getY(), 0);

		Shadows.shadowOf(workspace).clickMenuItem(R.id.pageEditModeDisable);
		// Outside edit mode a click on the toggle sends a command, and the server's device 1 is
		// expected ON.
		lamp.findViewById(R.id.toggleButton).performClick();
		Host.settle();
		assertEquals(CloudApiStandIn.ON, api.device(1).get("state"));
		assertTrue(Host.texts(item(workspace, R.id.item_type_sensor, 11), View.NO_ID, new ArrayList<String>()).contains("4.5°C"));

		// Reloaded on a screen of another shape, the items keep their place on the picture.
		RuntimeEnvironment.setQualifiers("+land");
		WorkspaceActivity again = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		Host.settle();
		((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(2);
		Host.settle();
		View image = again.findViewById(R.id.housePlanningImage);
		lamp = item(again, R.id.device, 1);
		View outdoor = item(again, R.id.item_type_sensor, 11);
		// The stored factors 0.25 and 100/402 put the lamp at those fractions of the new width and
		// height, and the sensor at 0.1 of the width.
		assertEquals((int) (image.getWidth() * 0.25f), (int) lamp.getX());
		assertEquals((int) (image.getHeight() * (100 / 402f)), (int) lamp.getY());
		assertEquals((int) (image.getWidth() * 0.1f), (int) outdoor.getX());
		assertTrue(lamp.findViewById(R.id.toggleButton) instanceof ToggleButton);
		assertTrue(Host.texts(outdoor, View.NO_ID, new ArrayList<String>()).contains("81%"));
	}

	@Test
	public void itemsLeaveThePageInTheTrashCanAndWithTheirDevice() throws Exception {
		WorkspaceActivity workspace = floorPlanPage("Ground floor");
		Shadows.shadowOf(workspace).clickMenuItem(R.id.pageEditModeEnable);
		place(workspace, 20, 20, 1, "Hall lamp");
		place(workspace, 100, 100, 1, "Living room dimmer");
		// The trash can shows only while an item is being dragged.
		View trash = workspace.findViewById(R.id.trashCan);
		View lamp = item(workspace, R.id.device, 1);
		lamp.findViewById(R.id.toggleButton).performLongClick();
		Host.settle();
		assertEquals(View.VISIBLE, trash.getVisibility());
		// Dropping on the trash can's centre removes the item from the page and its row from
		// ImagePageLayout, leaving only the dimmer's row.
		drop(workspace, (trash.getLeft() + trash.getRight()) / 2, (trash.getTop() + trash.getBottom()) / 2);
		assertEquals(View.GONE, trash.getVisibility());
		assertEquals(null, item(workspace, R.id.device, 1));
		assertEquals(1, rows().size());

		Shadows.shadowOf(workspace).clickMenuItem(R.id.pageEditModeDisable);
		// Outside edit mode a long press opens the item's menu; the entry labelled with
		// R.string.remove is clicked and then confirmed.
		item(workspace, R.id.device, 2).findViewById(R.id.toggleButton).performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItemAtPosition(i).toString().equals(workspace.getString(R.string.remove))) {
				Shadows.shadowOf(menu).performItemClick(i);
			}
		}
		Host.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// Removing the device deletes it on the server, removes its view, and deletes its layout
		// row, so no rows remain.
		assertEquals(null, api.device(2));
		assertEquals(null, item(workspace, R.id.device, 2));
		assertEquals(List.of(), rows());
	}
}
