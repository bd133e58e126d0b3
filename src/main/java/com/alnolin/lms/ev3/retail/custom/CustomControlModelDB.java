/*
 * Stores custom control layouts in a local SQLite database with two tables. The models table holds
 * a creation time and a preview image blob. The controls table holds rows tied to a model by
 * model_id, each with a type, a grid row and column, and a data string. The add methods insert one
 * row and return its new id, and the cursor getters return open query results. Controls are linked
 * to models only through model_id, so deleteModel removes a model's controls as well as its own
 * row.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.torlator.tools.Log;

public class CustomControlModelDB extends SQLiteOpenHelper {

	private static final String TAG = "CustomControlModelDB";

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "logo_custom_models";

	// Model table name
	private static final String TABLE_MODELS = "models";

	// Controls Table name
	private static final String TABLE_CONTROLS = "controls";

	// Model Table Columns names
	public static final String COL_ID = "_id";
	public static final String COL_CREATE_TIME = "createTime";
	public static final String COL_PREVIEW_IMAGE = "previewImage";

	// Controls table columns names
	public static final String COL_MODEL_ID = "model_id";
	public static final String COL_CONTROL_TYPE = "type";
	public static final String COL_GRID_ROW = "row";
	public static final String COL_GRID_COL = "col";
	public static final String COL_DATA = "data";

	public CustomControlModelDB (Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY makes _id an alias of SQLite's rowid, so inserts that leave it out
		// get a fresh id, which insert then returns.
		String CREATE_MODELS_TABLE = "CREATE TABLE " + TABLE_MODELS + "("
				+ COL_ID + " INTEGER PRIMARY KEY," + COL_CREATE_TIME + " INTEGER," + COL_PREVIEW_IMAGE + " BLOB" + ")";

		db.execSQL(CREATE_MODELS_TABLE);

		String CREATE_CONTROLS_TABLE = "CREATE TABLE " + TABLE_CONTROLS + "("
				+ COL_ID + " INTEGER PRIMARY KEY," + COL_MODEL_ID + " INTEGER," + COL_CONTROL_TYPE + " INTEGER," +
				COL_GRID_ROW + " INTEGER," + COL_GRID_COL + " INTEGER," + COL_DATA + " STRING" + ")";

		db.execSQL(CREATE_CONTROLS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version bump throws away every stored model and control and rebuilds empty tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTROLS);

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MODELS);

		onCreate(db);
	}


	public long addControl(long modelId, int controlType, int row, int col, String data) {
		// This only logs a warning when run on the main thread; the write still goes ahead.
		if(Looper.getMainLooper() == Looper.myLooper()) {
			Log.w(TAG, "db from thread db");
		}
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COL_MODEL_ID, modelId);
		values.put(COL_CONTROL_TYPE, controlType);
		values.put(COL_GRID_COL, col);
		values.put(COL_GRID_ROW, row);
		values.put(COL_DATA, data);

		// insert returns the new _id, or -1 if the row could not be written.
		long id = db.insert(TABLE_CONTROLS, COL_ID, values);
		db.close();
		return id;
	}

	public long addModel(byte[] byteArray) {
		if(Looper.getMainLooper() == Looper.myLooper()) {
			Log.w(TAG, "db from thread db");
		}
		SQLiteDatabase db = this.getWritableDatabase();

		// The creation time is stored as epoch milliseconds from the device clock.
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(COL_CREATE_TIME, now);
		values.put(COL_PREVIEW_IMAGE, byteArray);
		long id = db.insert(TABLE_MODELS, COL_ID, values);
		db.close(); // Closing database connection
		return id;
	}

	public void deleteModel(long modelIdToDelete) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Controls go first, then the model row; an id with no rows simply deletes nothing.
		db.delete(TABLE_CONTROLS, COL_MODEL_ID + "=" + modelIdToDelete, null);
		db.delete(TABLE_MODELS, COL_ID + "=" + modelIdToDelete, null);
		db.close();
	}

	/**
	 * Returns all columns of every model, in no guaranteed order; the caller owns the cursor and
	 * must close it.
	 */
	public Cursor getModelCursor() {
		if(Looper.getMainLooper() == Looper.myLooper()) {
			Log.w(TAG, "db from thread db");
		}
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_MODELS, null);
		return cursor;

	}

	/**
	 * Returns only the rows for one model; an unknown id gives an empty cursor, which the caller
	 * must still close.
	 */
	public Cursor getControlsCursor(long modelIdToLoad) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_CONTROLS, null, COL_MODEL_ID + "=" + modelIdToLoad, null, null, null, null);
		return cursor;
	}
}
