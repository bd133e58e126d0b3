/*
 * SQLite storage for saved models and their controls. A model row holds a creation time and a
 * preview image blob. A control row links to its model through model_id and holds a type, a grid
 * row and column, and a data string. Insert and delete methods open a writable database, act on it
 * and close it. The query methods return cursors from a readable database that the caller then
 * owns.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.torlator.util.Logger;

public class ModelDatabase extends SQLiteOpenHelper {

	/**
	 * Raising this makes onUpgrade run, which drops both tables.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String MODELS_TABLE = "models";
	public static final String COL_PREVIEW_IMG = "previewImage";
	public static final String COL_CREATE_TIME = "createTime";

	public static final String CONTROLS_TABLE = "controls";
	public static final String COL_TYPE = "type";
	public static final String COL_DATA = "data";
	public static final String COL_COL = "col";
	public static final String COL_ROW = "row";

	public static final String COL_MODEL_ID = "model_id";
	public static final String COL_ID = "_id";

	private static final String databaseName = "logo_custom_models";

    public ModelDatabase(Context context) {
		super(context, databaseName, null, DATABASE_VERSION);
	}

	public long insertControl(long modelId, int type, int row, int col,
			String data) {

		// Logs a warning when called on the main thread; the insert still proceeds.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			Logger.warn("CustomControlModelDB", "db from thread db");
		}

		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COL_MODEL_ID, modelId);
		values.put(COL_TYPE, type);
		values.put(COL_COL, col);
		values.put(COL_ROW, row);
		values.put(COL_DATA, data);
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
		long id = db.insert(CONTROLS_TABLE, COL_ID, values);

		db.close();

		return id;
	}

	public long insertModel(byte[] previewImage) {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			Logger.warn("CustomControlModelDB", "db from thread db");
		}

		SQLiteDatabase db = getWritableDatabase();

		long createTime = System.currentTimeMillis();

		ContentValues values = new ContentValues();
		values.put(COL_CREATE_TIME, createTime);
		values.put(COL_PREVIEW_IMG, previewImage);
		long id = db.insert(MODELS_TABLE, COL_ID, values);

		db.close();

		return id;
	}

	public Cursor queryModels() {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			Logger.warn("CustomControlModelDB", "db from thread db");
		}

		SQLiteDatabase db = getReadableDatabase();

		// Returns every model row; the caller must close the cursor.
		return db.rawQuery("SELECT * FROM " + MODELS_TABLE, null);
	}

	public void deleteModel(long modelId) {

		SQLiteDatabase db = getWritableDatabase();

		// Controls are removed before their model, so no control row remains pointing at a deleted
		// model.
		db.delete(CONTROLS_TABLE, "model_id=" + modelId, null);
		db.delete(MODELS_TABLE, "_id=" + modelId, null);

		db.close();

		return;
	}

	public Cursor queryControls(long modelId) {
		SQLiteDatabase db = getReadableDatabase();

		return db.query(CONTROLS_TABLE, null, "model_id=" + modelId, null,
				null, null, null);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY aliases the SQLite rowid, so inserts get ids assigned automatically.
		db.execSQL("CREATE TABLE " + MODELS_TABLE + "(" + COL_ID
				+ " INTEGER PRIMARY KEY," + COL_CREATE_TIME + " INTEGER,"
				+ COL_PREVIEW_IMG + " BLOB)");
		db.execSQL("CREATE TABLE " + CONTROLS_TABLE + "(" + COL_ID
				+ " INTEGER PRIMARY KEY," + COL_MODEL_ID + " INTEGER,"
				+ COL_TYPE + " INTEGER," + COL_ROW + " INTEGER," + COL_COL
				+ " INTEGER," + COL_DATA + " STRING)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops both tables and recreates them, discarding all stored models and controls.
		db.execSQL("DROP TABLE IF EXISTS " + CONTROLS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + MODELS_TABLE);
		onCreate(db);
	}

}
