package com.priberex.audiocustomizer.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database once at start; DatabaseHolder subclasses take it from getInstance().
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "audio.db";
	private static final int DATABASE_VERSION = 1;

	private static SQLiteDatabase database = null;

	public static void init(Context context) {
		database = new DatabaseHelper(context.getApplicationContext()).getWritableDatabase();
	}

	public static SQLiteDatabase getInstance() {
		return database;
	}

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// the columns of ProfileHelper.PROJECTION
		db.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
				+ "ringer INTEGER, alert INTEGER, alarm INTEGER, media INTEGER, voice INTEGER, "
				+ "system INTEGER, vibrate INTEGER, ringmode INTEGER, ring_sound TEXT, "
				+ "alert_sound TEXT, alarm_sound TEXT, time INTEGER, type INTEGER, days INTEGER, "
				+ "state INTEGER, profile_type INTEGER, date_modified INTEGER)");
		// media history, see MediaDatabase
		db.execSQL("CREATE TABLE " + MediaDatabase.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type INTEGER, description TEXT, uri TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only version 1 exists
	}
}
