/*
 * Stores the app's local configuration in a SQLite database: ordered pages, image pages with the
 * positions of the entities placed on them, and locally defined groups of devices and scenarios of
 * device commands. Each method that touches the database opens it, runs its statements and closes
 * it in a finally block, so no connection is held between calls. Group and scenario members live
 * in composition tables keyed by the parent id. Readers rebuild the objects from those rows and
 * drop any member whose device cannot be resolved. Removals delete the composition rows before the
 * parent row, and a page of image type reaches its image page through its foreign key.
 */
package org.soldaria;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.soldaria.exceptions.StringedException;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.Group;
import org.soldaria.telldus.Scenario;
import org.soldaria.telldus.TelldusLiveService;

public class SoldaRiaData extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "soldaria.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, whose loop runs one case per
	 * version step, so each new version needs a matching case there.
	 */
	private static final int DATABASE_VERSION = 3;

	private static final String TABLE_GROUP_COMPOSITION = "GroupComposition";
	/**
	 * The table is not named Group because GROUP is a reserved SQL keyword and would need quoting
	 * in every statement.
	 */
	private static final String TABLE_GROUP = "GroupT";
	private static final String TABLE_IMAGE_PAGE = "ImagePage";
	private static final String TABLE_IMAGE_PAGE_LAYOUT = "ImagePageLayout";
	private static final String TABLE_PAGE = "Page";
	private static final String TABLE_SCENARIO = "Scenario";
	private static final String TABLE_SCENARIO_COMPOSITION = "ScenarioComposition";

	/**
	 * The _id name follows the Android convention that cursor-backed adapters rely on.
	 */
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_PAGE_TYPE = "pageType";
	private static final String COLUMN_FOREIGN_KEY = "foreignKey";
	private static final String COLUMN_WEIGHT = "weight";
	private static final String COLUMN_IMAGE_PAGE_ID = "imagePageId";
	private static final String COLUMN_ENTITY_TYPE = "entityType";
	private static final String COLUMN_ENTITY_ID = "entityId";
	private static final String COLUMN_X = "xFactor";
	private static final String COLUMN_Y = "yFactor";
	private static final String COLUMN_SHOW_TITLE = "showTitle";
	private static final String COLUMN_USE_BACKGROUND = "useBackground";
	private static final String COLUMN_BACKGROUND_COLOR = "backgroundColor";
	private static final String COLUMN_DEVICE_TYPE = "deviceType";
	private static final String COLUMN_DEVICE_ID = "deviceId";
	private static final String COLUMN_SCENARIO_ID = "scenarioId";
	private static final String COLUMN_METHOD = "method";
	private static final String COLUMN_METHOD_VALUE = "methodValue";

	/**
	 * Kept for the localized default page names, preferences, color resources and deleting image
	 * page files.
	 */
	private Context context;

	public SoldaRiaData(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Builds the full current schema in one pass for a fresh install. The page table must exist
	 * before addDefaultPages inserts into it.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {

		// Create GroupComposition table
		db.execSQL("create table " + TABLE_GROUP_COMPOSITION + " (" //
				+ "groupId integer, " //
				+ COLUMN_DEVICE_ID + " integer, " //
				+ "primary key (" //
				+ "groupId" //
				+ ", " //
				+ COLUMN_DEVICE_ID //
				+ "));");

		// Create Group table
		db.execSQL("create table " + TABLE_GROUP + " ( " //
				+ COLUMN_ID + " integer primary key autoincrement, " //
				+ COLUMN_NAME + " text not null" //
				+ ");");

		createPageTable(db);

		createImagePageTables(db);

		addDefaultPages(db, context);

		createScenarioTable(db);
	}

	/**
	 * The image page row holds only an optional path. The layout key (page, entity type, entity
	 * id) lets an entity appear at most once per image page, which is what lets CONFLICT_REPLACE
	 * in addEntityToImageLayout overwrite a placement instead of duplicating it.
	 */
	private static void createImagePageTables(final SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_IMAGE_PAGE + " " //
				+ "( " //
				+ COLUMN_ID //
				+ " integer primary key autoincrement, " //
				+ COLUMN_PATH //
				+ " text" //
				+ ");");

		db.execSQL("create table " + TABLE_IMAGE_PAGE_LAYOUT //
				+ " " //
				+ "( " //
				+ COLUMN_IMAGE_PAGE_ID //
				+ " integer, " //
				+ COLUMN_ENTITY_TYPE //
				+ " integer, " //
				+ COLUMN_ENTITY_ID //
				+ " integer, " //
				+ COLUMN_X //
				+ " real, " //
				+ COLUMN_Y //
				+ " real, " //
				+ COLUMN_SHOW_TITLE //
				+ " integer, " // 1 = show title, 0 = don't show title
				+ COLUMN_USE_BACKGROUND //
				+ " integer, " // 1 = use background, 0 = don't use background
				+ COLUMN_BACKGROUND_COLOR //
				+ " integer, " // used together with USE_BACKGROUND only
				+ "primary key (" //
				+ COLUMN_IMAGE_PAGE_ID //
				+ ", " //
				+ COLUMN_ENTITY_TYPE //
				+ ", " //
				+ COLUMN_ENTITY_ID //
				+ ")" //
				+ ");");
	}

	/**
	 * The weight column is the sort key for getPages. The foreign key holds the image page id for
	 * image pages and 0 for other page types.
	 */
	private static void createPageTable(final SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_PAGE + " ( "//
				+ COLUMN_ID + " integer primary key autoincrement, "//
				+ COLUMN_NAME + " text not null, "//
				+ COLUMN_PAGE_TYPE + " integer not null, "//
				+ COLUMN_FOREIGN_KEY + " integer, "//
				+ COLUMN_WEIGHT + " integer not null"//
				+ ");");
	}

	/**
	 * Inserts a page of type 1 with weight 1 and a page of type 2 with weight 2, named from
	 * localized string resources.
	 */
	private static void addDefaultPages(final SQLiteDatabase db, final Context context) {
		// Add default Pages
		db.execSQL("insert into " + TABLE_PAGE + " (" //
				+ COLUMN_PAGE_TYPE //
				+ ", " //
				+ COLUMN_NAME //
				+ ", " //
				+ COLUMN_WEIGHT //
				+ " ) values (1, \"" //
				+ context.getString(R.string.devices) //
				+ "\", 1);");
		db.execSQL("insert into " + TABLE_PAGE + " (" //
				+ COLUMN_PAGE_TYPE //
				+ ", " //
				+ COLUMN_NAME //
				+ ", " //
				+ COLUMN_WEIGHT //
				+ " ) values (2, \"" //
				+ context.getString(R.string.sensors) //
				+ "\", 2);");
	}

	/**
	 * The composition key (scenario, device type, device id) allows one command per device per
	 * scenario; the method value is kept as text.
	 */
	private static void createScenarioTable(final SQLiteDatabase db) {

		// Create ScenarioComposition table
		db.execSQL("create table " + TABLE_SCENARIO_COMPOSITION + " (" //
				+ COLUMN_SCENARIO_ID + " integer, " //
				+ COLUMN_DEVICE_TYPE + " integer, " //
				+ COLUMN_DEVICE_ID + " integer, " //
				+ COLUMN_METHOD + " integer, "//
				+ COLUMN_METHOD_VALUE + " text, " //
				+ "primary key (" //
				+ COLUMN_SCENARIO_ID //
				+ ", " //
				+ COLUMN_DEVICE_TYPE //
				+ ", " //
				+ COLUMN_DEVICE_ID //
				+ "));");

		// Create Scenario table
		db.execSQL("create table " + TABLE_SCENARIO + "(" + COLUMN_ID + " integer primary key autoincrement, " //
				+ COLUMN_NAME + " text not null" //
				+ ");");

	}

	/**
	 * Each loop pass applies the step from version i to i + 1. For example, going from 1 to 3 runs
	 * case 1 (page and image tables plus default pages) and then case 2 (scenario tables), while
	 * going from 2 to 3 runs only case 2.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		if (oldVersion == newVersion) {
			return;
		}

		for (int i = oldVersion; i < newVersion; i++) {
			switch (i) {
			case 1:
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_NAME);
				createPageTable(db);
				createImagePageTables(db);
				addDefaultPages(db, context);
				break;
			case 2:
				createScenarioTable(db);
				break;
			}
		}
	}

	/**
	 * Writes one placement row with CONFLICT_REPLACE, so re-adding the same entity to the same
	 * page replaces its coordinates and flags. Booleans are stored as 1 or 0. Returns true when
	 * the insert yields a row id rather than -1.
	 */
	public boolean addEntityToImageLayout(final int layoutId, final ImageLayoutItem item) {
		SQLiteDatabase db = null;
		boolean res = false;

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		try {
			db = this.getWritableDatabase();
			final ContentValues values = new ContentValues();
			values.put(COLUMN_IMAGE_PAGE_ID, layoutId);
			values.put(COLUMN_ENTITY_TYPE, item.getEntity().getItemTypeId());
			values.put(COLUMN_ENTITY_ID, item.getEntity().getId());
			values.put(COLUMN_X, item.getXFactor());
			values.put(COLUMN_Y, item.getYFactor());
			values.put(COLUMN_SHOW_TITLE, item.isShowTitle() ? 1 : 0);
			values.put(COLUMN_USE_BACKGROUND, item.isUseBackground() ? 1 : 0);
			// The color column is written only when a background is used and a color is set;
			// otherwise it stays null in the row.
			if (item.isUseBackground() && item.getBackgroundColor() != null) {
				values.put(COLUMN_BACKGROUND_COLOR, item.getBackgroundColor());
			}
			// This fills the item object with the preference color, or the resource color when no
			// preference exists. The row itself keeps a null color, and getItemsForImagePage
			// resolves the same default when it reads the row back.
			if (item.isUseBackground() && item.getBackgroundColor() == null) {
				// Use default color if none has been set
				item.setBackgroundColor(sp.getInt("item_background_color", context.getResources().getColor(
						R.color.item_on_image_background)));
			}

			final long result = db.insertWithOnConflict(TABLE_IMAGE_PAGE_LAYOUT, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);

			if (result != -1) {
				res = true;
			}
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return res;
	}

	/**
	 * Matches the full primary key, so at most one placement is deleted.
	 */
	public void removeEntityFromImageLayout(final int layoutId, final Integer itemType, final Integer itemId) {
		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();

			final String[] selectionArgs = { layoutId + "", itemType + "", itemId + "" };
			final String whereClause = String.format("%s = ? and %s = ? and %s = ?", COLUMN_IMAGE_PAGE_ID,
					COLUMN_ENTITY_TYPE, COLUMN_ENTITY_ID);
			db.delete(TABLE_IMAGE_PAGE_LAYOUT, whereClause, selectionArgs);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Only moves an existing placement; when no row matches the key, the update affects nothing
	 * and nothing is inserted.
	 */
	public void setImageItemCoordinates(final int imagePageId, final int itemType, final int itemId, final float x,
			final float y) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

			final ContentValues values = new ContentValues(2);
			values.put(COLUMN_X, x);
			values.put(COLUMN_Y, y);

			final String[] whereArgs = { imagePageId + "", itemType + "", itemId + "" };
			db.update(TABLE_IMAGE_PAGE_LAYOUT, values, COLUMN_IMAGE_PAGE_ID + " = ? AND " + COLUMN_ENTITY_TYPE
					+ " = ? AND " + COLUMN_ENTITY_ID + " = ?", whereArgs);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Rebuilds the placements of one image page. The cursor indexes 0 to 6 follow the order of the
	 * columns array below.
	 */
	public List<ImageLayoutItem> getItemsForImagePage(final int imagePageId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		final List<ImageLayoutItem> result = new ArrayList<ImageLayoutItem>();

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		try {
			db = getReadableDatabase();

			final String[] columns = { COLUMN_ENTITY_TYPE, COLUMN_ENTITY_ID, COLUMN_X, COLUMN_Y, COLUMN_SHOW_TITLE,
					COLUMN_USE_BACKGROUND, COLUMN_BACKGROUND_COLOR };
			final String[] selectionArgs = { imagePageId + "" };
			cursor = db.query(TABLE_IMAGE_PAGE_LAYOUT, columns, COLUMN_IMAGE_PAGE_ID + " = ?", selectionArgs, null,
					null, null);

			while (cursor.moveToNext()) {
				MatrixEntity entity = null;
				try {
					// Stored entity types are the R.id type codes that getItemTypeId returns. Any
					// other value leaves entity null, and the row is logged and skipped below.
					switch (cursor.getInt(0)) {
					case R.id.device:
						entity = TelldusLiveService.getDevice(cursor.getInt(1));
						break;
					case R.id.item_type_sensor:
						entity = TelldusLiveService.getSensor(cursor.getInt(1));
						break;
					case R.id.group:
						entity = TelldusLiveService.getGroup(this, cursor.getInt(1));
						break;
					case R.id.item_type_scenario:
						entity = TelldusLiveService.getScenario(this, cursor.getInt(1));
						break;
					}
				} catch (final StringedException e) {
					Utils.handleExceptionSilent(e);
					continue;
				}
				if (entity == null) {
					Log.w("soldaria", "Floor plan contains reference to non-existing entity of type "
							+ cursor.getInt(0) + " with id " + cursor.getInt(1));
					continue;
				}
				// Flags were stored as 1 or 0, so any other value reads as false.
				final boolean showTitle = cursor.getInt(4) == 1;
				final boolean useBackground = cursor.getInt(5) == 1;
				// The color is null when the background is off. When the background is on and the
				// stored color is null, it falls back to the preference color or the resource
				// default; otherwise the stored value is used. For example, useBackground 1 with a
				// null column gives the preference value.
				final Integer backgroundColor = !useBackground ? null : cursor.isNull(6) ? sp.getInt(
						"item_background_color", context.getResources().getColor(R.color.item_on_image_background))
						: cursor.getInt(6);
				result.add(new ImageLayoutItem(entity, cursor.getFloat(2), cursor.getFloat(3), showTitle, useBackground,
						backgroundColor));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return result;
	}

	/**
	 * Indexes the caller's entities by id, ignoring anything that is not a Device; a later entry
	 * with the same id replaces an earlier one. A group whose members are all missing is still
	 * returned, with no devices.
	 */
	public List<MatrixEntity> getGroups(final Collection<MatrixEntity> devicesList) {

		final HashMap<Integer, Device> devices = new HashMap<Integer, Device>();
		for (final MatrixEntity device : devicesList) {
			if (device instanceof Device) {
				devices.put(device.getId(), (Device) device);
			}
		}

		SQLiteDatabase db = null;
		Cursor gCursor = null;
		Cursor cCursor = null;
		final List<MatrixEntity> groups = new ArrayList<MatrixEntity>();
		try {
			db = getReadableDatabase();

			final String[] groupColumns = { COLUMN_ID, COLUMN_NAME };
			final String[] associationColumns = { COLUMN_DEVICE_ID };

			gCursor = db.query(TABLE_GROUP, groupColumns, null, null, null, null, null);
			while (gCursor.moveToNext()) {
				final Group group = new Group(gCursor.getInt(0), gCursor.getString(1));

				final String[] selectionArgs = { group.getId() + "" };
				cCursor = db.query(TABLE_GROUP_COMPOSITION, associationColumns, "groupId = ?", selectionArgs,
						null, null, null);
				while (cCursor.moveToNext()) {
					final Device device = devices.get(cCursor.getInt(0));
					// Devices missing from the given list are skipped
					if (device != null) {
						group.addDevice(device);
					}
				}
				// The member cursor is reassigned for every group, so each one is closed here; the
				// finally block only covers the last one.
				cCursor.close();
				groups.add(group);
			}

		} finally {
			if (gCursor != null && !gCursor.isClosed()) {
				gCursor.close();
			}
			if (cCursor != null && !cCursor.isClosed()) {
				cCursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return groups;
	}

	/**
	 * Returns null without opening the database when the command list or the name is empty, and
	 * also when the scenario insert fails. Otherwise returns the new row id narrowed to int.
	 */
	public Integer createScenario(final String name, final ArrayList<DeviceCommand> commands) {
		SQLiteDatabase db = null;
		Integer returnValue = null;

		if (commands.isEmpty() || name.length() == 0) {
			return returnValue;
		}

		try {
			db = getWritableDatabase();

			final ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, name);
			final int scenarioId = (int) db.insert(TABLE_SCENARIO, null, values);

			if (scenarioId == -1) {
				return returnValue;
			}

			// Insert results are not checked here. A command that repeats an earlier device's key
			// is rejected by the primary key, while the remaining commands are still stored.
			for (final DeviceCommand command : commands) {
				final ContentValues compositionValues = new ContentValues();
				compositionValues.put(COLUMN_SCENARIO_ID, scenarioId);
				compositionValues.put(COLUMN_DEVICE_TYPE, command.getDevice().getItemTypeId());
				compositionValues.put(COLUMN_DEVICE_ID, command.getDevice().getId());
				compositionValues.put(COLUMN_METHOD, command.getMethod());
				compositionValues.put(COLUMN_METHOD_VALUE, command.getMethodValue());
				db.insert(TABLE_SCENARIO_COMPOSITION, null, compositionValues);
			}

			return scenarioId;

		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Replaces all commands of the scenario by deleting its composition rows and inserting the
	 * given ones; the name is left as is. An empty list leaves the scenario with no commands.
	 * Returns the id it was given.
	 */
	public Integer editScenario(final int scenarioId, final ArrayList<DeviceCommand> commands) {

		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

			final ContentValues values = new ContentValues();
			db.delete(TABLE_SCENARIO_COMPOSITION, COLUMN_SCENARIO_ID + " = ?", new String[] { scenarioId + "" });

			for (final DeviceCommand command : commands) {
				final ContentValues compositionValues = new ContentValues();
				compositionValues.put(COLUMN_SCENARIO_ID, scenarioId);
				compositionValues.put(COLUMN_DEVICE_TYPE, command.getDevice().getItemTypeId());
				compositionValues.put(COLUMN_DEVICE_ID, command.getDevice().getId());
				compositionValues.put(COLUMN_METHOD, command.getMethod());
				compositionValues.put(COLUMN_METHOD_VALUE, command.getMethodValue());
				db.insert(TABLE_SCENARIO_COMPOSITION, null, compositionValues);
			}

			return scenarioId;

		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Only composition rows whose device type equals R.id.device are rebuilt into commands; other
	 * types are skipped.
	 */
	public List<MatrixEntity> getScenarios(final Collection<MatrixEntity> devicesList) {

		final HashMap<Integer, Device> devices = new HashMap<Integer, Device>();
		for (final MatrixEntity device : devicesList) {
			if (device instanceof Device) {
				devices.put(device.getId(), (Device) device);
			}
		}

		SQLiteDatabase db = null;
		Cursor sCursor = null;
		Cursor cCursor = null;
		final List<MatrixEntity> scenarios = new ArrayList<MatrixEntity>();
		try {
			db = getReadableDatabase();

			final String[] scenarioColumns = { COLUMN_ID, COLUMN_NAME };
			final String[] associationColumns = { COLUMN_DEVICE_TYPE, COLUMN_DEVICE_ID, COLUMN_METHOD,
					COLUMN_METHOD_VALUE };

			sCursor = db.query(TABLE_SCENARIO, scenarioColumns, null, null, null, null, null);
			while (sCursor.moveToNext()) {
				final Scenario scenario = new Scenario(sCursor.getInt(0), sCursor.getString(1));

				final String[] selectionArgs = { scenario.getId() + "" };
				cCursor = db.query(TABLE_SCENARIO_COMPOSITION, associationColumns, COLUMN_SCENARIO_ID + " = ?",
						selectionArgs, null, null, null);
				while (cCursor.moveToNext()) {
					if (cCursor.getInt(0) == R.id.device) {
						final Device device = devices.get(cCursor.getInt(1));
						// Devices missing from the given list are skipped
						if (device != null) {
							// The method value is stored as text and read back with getInt, so
							// SQLite converts it; numeric text such as "50" yields 50.
							final DeviceCommand command = new DeviceCommand(device, cCursor.getInt(2),
									cCursor.getInt(3));
							scenario.addCommand(command);
						}
					}
				}
				cCursor.close();
				scenarios.add(scenario);
			}

		} finally {
			if (sCursor != null && !sCursor.isClosed()) {
				sCursor.close();
			}
			if (cCursor != null && !cCursor.isClosed()) {
				cCursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return scenarios;
	}

	/**
	 * Same contract as createScenario: null for an empty set, an empty name or a failed insert,
	 * otherwise the new group id. Only member ids are stored, not their entity type.
	 */
	public Integer createGroup(final String name, final HashSet<MatrixEntity> devices) {
		SQLiteDatabase db = null;
		Integer returnValue = null;

		if (devices.isEmpty() || name.length() == 0) {
			return returnValue;
		}

		try {
			db = getWritableDatabase();

			final ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, name);
			final int groupId = (int) db.insert(TABLE_GROUP, null, values);

			if (groupId == -1) {
				return returnValue;
			}

			for (final MatrixEntity device : devices) {
				final ContentValues compositionValues = new ContentValues();
				compositionValues.put("groupId", groupId);
				compositionValues.put(COLUMN_DEVICE_ID, device.getId());
				db.insert(TABLE_GROUP_COMPOSITION, null, compositionValues);
			}

			return groupId;

		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Replaces the whole membership of the group; an empty set leaves the group with no members,
	 * and the group name is untouched.
	 */
	public void updateGroup(final long groupId, final HashSet<MatrixEntity> devices) {

		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

			final String[] whereArgs = { groupId + "" };

			db.delete(TABLE_GROUP_COMPOSITION, "groupId = ?", whereArgs);
			for (final MatrixEntity device : devices) {
				final ContentValues values = new ContentValues();
				values.put("groupId", groupId);
				values.put(COLUMN_DEVICE_ID, device.getId());
				db.insert(TABLE_GROUP_COMPOSITION, null, values);
			}
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Returns null when no group row has this id. The same selection argument serves both queries
	 * because the composition rows are keyed by the group id.
	 */
	public Group getGroup(final long id) {

		SQLiteDatabase db = null;
		Cursor gCursor = null;
		Cursor cCursor = null;
		Group group = null;
		try {
			db = getReadableDatabase();

			final String[] groupColumns = { COLUMN_ID, COLUMN_NAME };
			final String[] associationColumns = { COLUMN_DEVICE_ID };

			final String[] selectionArgs = { id + "" };
			gCursor = db.query(TABLE_GROUP, groupColumns, COLUMN_ID + " = ?", selectionArgs, null, null, null);
			if (gCursor.moveToNext()) {
				group = new Group(gCursor.getInt(0), gCursor.getString(1));
				cCursor = db.query(TABLE_GROUP_COMPOSITION, associationColumns, "groupId = ?", selectionArgs,
						null, null, null);
				while (cCursor.moveToNext()) {

					Device device = null;
					try {
						// Each member is looked up by id through the service. Any exception is
						// logged and that member is left out.
						device = TelldusLiveService.getDevice(cCursor.getInt(0));
					} catch (final Exception e) {
						Log.e("soldaria", "Could not retrieve device with id " + cCursor.getInt(0), e);
					}
					// Devices that could not be retrieved are skipped
					if (device != null) {
						group.addDevice(device);
					}
				}
			}

		} finally {
			if (cCursor != null && !cCursor.isClosed()) {
				cCursor.close();
			}
			if (gCursor != null && !gCursor.isClosed()) {
				gCursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return group;
	}

	/**
	 * Updates the name, then reloads the group through getGroup after this connection is closed;
	 * the result is null when the id does not exist.
	 */
	public Group setGroupName(final int id, final String name) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

			final ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, name);

			final String[] whereArgs = { id + "" };
			db.update(TABLE_GROUP, values, COLUMN_ID + " = ?", whereArgs);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return getGroup(id);
	}

	/**
	 * Composition rows are deleted before the group row, using the same id argument for both
	 * statements.
	 */
	public void removeGroup(final int id) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

			final String[] whereArgs = { id + "" };
			db.delete(TABLE_GROUP_COMPOSITION, "groupId = ?", whereArgs);
			db.delete(TABLE_GROUP, COLUMN_ID + " = ?", whereArgs);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Mirrors getGroup for scenarios: returns null when there is no row, and only device-type
	 * commands whose device lookup succeeds are added.
	 */
	public Scenario getScenario(final long id) {
		SQLiteDatabase db = null;
		Cursor sCursor = null;
		Cursor cCursor = null;
		Scenario scenario = null;
		try {
			db = getReadableDatabase();

			final String[] scenarioColumns = { COLUMN_ID, COLUMN_NAME };
			final String[] associationColumns = { COLUMN_DEVICE_TYPE, COLUMN_DEVICE_ID, COLUMN_METHOD,
					COLUMN_METHOD_VALUE };

			final String[] selectionArgs = { id + "" };
			sCursor = db.query(TABLE_SCENARIO, scenarioColumns, COLUMN_ID + " = ?", selectionArgs, null, null, null);
			if (sCursor.moveToNext()) {
				scenario = new Scenario(sCursor.getInt(0), sCursor.getString(1));
				cCursor = db.query(TABLE_SCENARIO_COMPOSITION, associationColumns, COLUMN_SCENARIO_ID + " = ?",
						selectionArgs, null, null, null);
				while (cCursor.moveToNext()) {

					if (cCursor.getInt(0) == R.id.device) {
						Device device = null;
						try {
							device = TelldusLiveService.getDevice(cCursor.getInt(1));
						} catch (final Exception e) {
							Log.e("soldaria", "Could not retrieve device with id " + cCursor.getInt(1), e);
						}
						// Devices that could not be retrieved are skipped
						if (device != null) {
							final DeviceCommand command = new DeviceCommand(device, cCursor.getInt(2), cCursor.getInt(3));
							scenario.addCommand(command);
						}
					}
				}
			}

		} finally {
			if (cCursor != null && !cCursor.isClosed()) {
				cCursor.close();
			}
			if (sCursor != null && !sCursor.isClosed()) {
				sCursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return scenario;
	}

	/**
	 * Updates the name, then returns the reloaded scenario from getScenario, which is null for an
	 * unknown id.
	 */
	public Scenario setScenarioName(final int id, final String name) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

			final ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, name);

			final String[] whereArgs = { id + "" };
			db.update(TABLE_SCENARIO, values, COLUMN_ID + " = ?", whereArgs);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return getScenario(id);
	}

	/**
	 * Deletes the commands first, then the scenario row.
	 */
	public void removeScenario(final int id) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

			final String[] whereArgs = { id + "" };
			db.delete(TABLE_SCENARIO_COMPOSITION, COLUMN_SCENARIO_ID + " = ?", whereArgs);
			db.delete(TABLE_SCENARIO, COLUMN_ID + " = ?", whereArgs);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * A -1 id short-circuits to null. That is the value SQLiteDatabase.insert returns on failure,
	 * so createImagePage yields null when its insert fails. A null path column stays null.
	 */
	public ImagePage getImagePage(final long pageId) {
		if (pageId == -1) {
			return null;
		}

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = this.getReadableDatabase();

			final String[] columns = { COLUMN_ID, COLUMN_PATH };
			final String[] selectionArgs = { pageId + "" };
			cursor = db.query(TABLE_IMAGE_PAGE, columns, COLUMN_ID + " = ?", selectionArgs, null, null, null);

			if (cursor.moveToNext()) {
				return new ImagePage(cursor.getInt(0), cursor.isNull(1) ? null : cursor.getString(1));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return null;
	}

	/**
	 * Creates an image page with no path yet and returns it re-read from the database.
	 */
	public ImagePage createImagePage() {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			final ContentValues values = new ContentValues();
			values.putNull(COLUMN_PATH);
			final long imagePageId = db.insert(TABLE_IMAGE_PAGE, null, values);

			Log.d("soldaria", "Created ImagePage with id " + imagePageId);

			return getImagePage(imagePageId);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * The argument is an image page id, which is the page's foreign key. Removes the page's layout
	 * rows, its row, and the private app file named "imagepage_" followed by that id.
	 */
	public void removeImagePage(final int foreignId) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			final String[] whereArgs = { foreignId + "" };
			db.delete(TABLE_IMAGE_PAGE_LAYOUT, COLUMN_IMAGE_PAGE_ID + " = ?", whereArgs);
			db.delete(TABLE_IMAGE_PAGE, COLUMN_ID + " = ?", whereArgs);

			context.deleteFile("imagepage_" + foreignId);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Returns null when no page has this id; the columns are read in the order of the array.
	 */
	public Page getPage(final long id) {
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = this.getReadableDatabase();

			final String[] columns = { COLUMN_ID, COLUMN_NAME, COLUMN_PAGE_TYPE, COLUMN_FOREIGN_KEY, COLUMN_WEIGHT };
			final String[] selectionArgs = { id + "" };
			cursor = db.query(TABLE_PAGE, columns, COLUMN_ID + " = ?", selectionArgs, null, null, null);

			if (cursor.moveToNext()) {
				return new Page(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
						cursor.getInt(4));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return null;
	}

	/**
	 * Pages are sorted by ascending weight. A newly created page has weight 0, so it lists before
	 * the default pages (weights 1 and 2) until weighPages renumbers them.
	 */
	public List<Page> getPages() {
		SQLiteDatabase db = null;
		Cursor cursor = null;

		final List<Page> result = new ArrayList<Page>();
		try {
			db = this.getReadableDatabase();

			final String[] columns = { COLUMN_ID, COLUMN_NAME, COLUMN_PAGE_TYPE, COLUMN_FOREIGN_KEY, COLUMN_WEIGHT };
			cursor = db.query(TABLE_PAGE, columns, null, null, null, null, COLUMN_WEIGHT);
			while (cursor.moveToNext()) {
				result.add(new Page(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor
						.getInt(4)));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return result;
	}

	/**
	 * For an image page, the image page is created first and its id becomes the foreign key.
	 * Other types store 0. Returns null if the image page or page insert fails.
	 */
	public Page createPage(final String name, final int pageType) {
		SQLiteDatabase db = null;

		// Only the image page type creates a linked record here.
		int foreignKey = 0;
		switch (pageType) {
		case Constants.PAGE_TYPE_IMAGE:
			final ImagePage imagePage = createImagePage();
			if (imagePage == null) {
				return null;
			} else {
				foreignKey = imagePage.getId();
			}
			break;
		}

		try {
			db = this.getWritableDatabase();

			final ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, name);
			values.put(COLUMN_PAGE_TYPE, pageType);
			values.put(COLUMN_FOREIGN_KEY, foreignKey);
			// A new page starts at weight 0 and gets a real position only when weighPages is
			// called.
			values.put(COLUMN_WEIGHT, 0);

			final long pageId = db.insert(TABLE_PAGE, null, values);

			if (pageId == -1) {
				return null;
			} else {
				return getPage(pageId);
			}
		} finally {

			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Gives the pages weights 1 to n in list order, both in the database and on the Page objects;
	 * for example, the list [C, A, B] gets 1, 2 and 3. An empty list returns without opening the
	 * database.
	 */
	public void weighPages(final List<Page> pages) {
		if (pages.isEmpty()) {
			return;
		}

		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

			int weight = 1;
			for (final Page page : pages) {
				final ContentValues values = new ContentValues();
				values.put(COLUMN_WEIGHT, weight);

				final String[] whereArgs = { page.getId() + "" };
				db.update(TABLE_PAGE, values, COLUMN_ID + " = ?", whereArgs);
				page.setWeight(weight);
				weight++;
			}
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * For an image page, its layout rows, image page row and file are removed first through
	 * removeImagePage, which opens its own connection; then the page row is deleted.
	 */
	public void removePage(final Page page) {
		SQLiteDatabase db = null;
		try {
			switch (page.getPageType()) {
			case Constants.PAGE_TYPE_IMAGE:
				removeImagePage(page.getForeignId());
				break;
			}
			db = getWritableDatabase();
			final String[] whereArgs = { page.getId() + "" };
			db.delete(TABLE_PAGE, COLUMN_ID + " = ?", whereArgs);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Changes only the stored name; the Page object passed in keeps its old name.
	 */
	public void renamePage(final Page page, final String newName) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			final ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, newName);
			final String[] whereArgs = { page.getId() + "" };
			db.update(TABLE_PAGE, values, COLUMN_ID + " = ?", whereArgs);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
}
