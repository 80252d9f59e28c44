/*
 * Stores, in an SQLite table, which entities export a variable and the name of that variable,
 * keyed by entity id, extra id and type. updateExportedVariable deletes, updates or inserts one
 * row, and the readers return every row as a list or as a map, look up one id, or test whether any
 * row exists. Each method opens its own database handle and closes it, and any cursor it opened,
 * in a finally block, so no handle outlives a call.
 */
package org.soldaria;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldaria.monitoring.ExportedEntity;

public class TaskerDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "tasker.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_EXPORTED_VARIABLES = "ExportedVariables";
	private static final String COLUMN_ENTITY_ID = "entityId";
	private static final String COLUMN_ENTITY_EXTRA_ID = "entityExtraId";
	private static final String COLUMN_ENTITY_TYPE = "entityType";
	/**
	 * Column "exportToTasker" holds the exported variable name as text.
	 */
	private static final String COLUMN_VARIABLE_NAME = "exportToTasker";

	public TaskerDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createExportedVariablesTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static void createExportedVariablesTable(SQLiteDatabase db) {
		// The primary key covers the three id columns only, so each entity has at most one row and
		// one variable name.
		db.execSQL(String.format(
			"create table %s (%s integer, %s text, %s integer, %s text, primary key(%s, %s, %s))",
			TABLE_EXPORTED_VARIABLES,
			COLUMN_ENTITY_ID,
			COLUMN_ENTITY_EXTRA_ID,
			COLUMN_ENTITY_TYPE,
			COLUMN_VARIABLE_NAME,
			COLUMN_ENTITY_ID,
			COLUMN_ENTITY_EXTRA_ID,
			COLUMN_ENTITY_TYPE
		));
	}

	/**
	 * Deletes the row when the entity asks to be removed; otherwise it queries for a matching row
	 * and then either rewrites just the variable column or inserts a full row.
	 */
	public void updateExportedVariable(ExportedEntity exportedEntity) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

			String whereClause = String.format("%s = ? and %s = ? and %s = ?", COLUMN_ENTITY_ID, COLUMN_ENTITY_EXTRA_ID, COLUMN_ENTITY_TYPE);
			// Selection arguments must be strings, so id and type are joined with "" (id 5 becomes
			// "5"); SQLite converts them back to numbers when comparing with the integer columns.
			String[] whereArgs = new String[] {exportedEntity.getId().getId() + "", exportedEntity.getId().getExtraId(), exportedEntity.getId().getType() + ""};
			if (exportedEntity.shouldBeDeletedFromDb()) {
				db.delete(TABLE_EXPORTED_VARIABLES, whereClause, whereArgs);
			} else {
				Cursor existing = db.query(TABLE_EXPORTED_VARIABLES, new String[]{COLUMN_ENTITY_ID}, whereClause, whereArgs, null, null, null);
				// A row count above zero means the key already exists, so an insert would break
				// the primary key and an update is used instead.
				if (existing.getCount() > 0) {
					// Update
					ContentValues values = new ContentValues();
					values.put(COLUMN_VARIABLE_NAME, exportedEntity.getExportVariable());
					db.update(TABLE_EXPORTED_VARIABLES, values, whereClause, whereArgs);
				} else {
					// Insert
					ContentValues values = new ContentValues();
					values.put(COLUMN_ENTITY_ID, exportedEntity.getId().getId());
					values.put(COLUMN_ENTITY_EXTRA_ID, exportedEntity.getId().getExtraId());
					values.put(COLUMN_ENTITY_TYPE, exportedEntity.getId().getType());
					values.put(COLUMN_VARIABLE_NAME, exportedEntity.getExportVariable());
					db.insert(TABLE_EXPORTED_VARIABLES, null, values);
				}
				existing.close();
			}
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Cursor indices 0 to 3 follow the order of the columns array, so reordering it would change
	 * which value feeds which constructor argument.
	 */
	public List<ExportedEntity> getExportedVariables() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<ExportedEntity> exported = new ArrayList<ExportedEntity>();
		try {
			db = getReadableDatabase();

			String[] columns = new String[] {COLUMN_ENTITY_ID, COLUMN_ENTITY_EXTRA_ID, COLUMN_ENTITY_TYPE, COLUMN_VARIABLE_NAME};
			cursor = db.query(TABLE_EXPORTED_VARIABLES,
					columns,
					null, null, null, null, null);
			while(cursor.moveToNext()) {
				exported.add(new ExportedEntity(
						cursor.getInt(0),
						cursor.getString(1),
						cursor.getInt(2),
						cursor.getString(3)
					));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return exported;
	}
	
	/**
	 * Runs the same query as getExportedVariables, but builds one id object per row and uses it
	 * both as the map key and as the entity's id.
	 */
	public Map<ExportedEntity.ExportedEntityId, ExportedEntity> getExportedEntitiesAsMap() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Map<ExportedEntity.ExportedEntityId, ExportedEntity> exported = new HashMap<ExportedEntity.ExportedEntityId, ExportedEntity>();
		try {
			db = getReadableDatabase();

			String[] columns = new String[] {COLUMN_ENTITY_ID, COLUMN_ENTITY_EXTRA_ID, COLUMN_ENTITY_TYPE, COLUMN_VARIABLE_NAME};
			cursor = db.query(TABLE_EXPORTED_VARIABLES,
					columns,
					null, null, null, null, null);
			while(cursor.moveToNext()) {
				ExportedEntity.ExportedEntityId id = new ExportedEntity.ExportedEntityId(
					cursor.getInt(0),
					cursor.getString(1),
					cursor.getInt(2)
				);
				exported.put(id, new ExportedEntity(
						id,
						cursor.getString(3)
					));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return exported;
	}

	/**
	 * Never returns null: when no row matches, the entity comes back with a null variable name.
	 */
	public ExportedEntity getExportedEntity(ExportedEntity.ExportedEntityId id) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = getReadableDatabase();

			String[] columns = new String[] {COLUMN_VARIABLE_NAME};
			String whereClause = String.format("%s = ? and %s = ? and %s = ?", COLUMN_ENTITY_ID, COLUMN_ENTITY_EXTRA_ID, COLUMN_ENTITY_TYPE);
			String[] whereArgs = new String[] {id.getId() + "", id.getExtraId(), id.getType() + ""};
			cursor = db.query(TABLE_EXPORTED_VARIABLES,
					columns,
					whereClause, whereArgs, null, null, null);
			// The primary key allows at most one match, so only the first row is read.
			if(cursor.moveToNext()) {
				return new ExportedEntity(id, cursor.getString(0));
			}
			return new ExportedEntity(id, null);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Fetches the id column of every row and reports true when the count is at least one.
	 */
	public boolean isAnyVariableExported() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = getReadableDatabase();

			String[] columns = new String[] {COLUMN_ENTITY_ID};
			cursor = db.query(TABLE_EXPORTED_VARIABLES,
					columns,
					null, null, null, null, null);
			return cursor.getCount() > 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
}
