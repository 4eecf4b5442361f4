package com.priberex.audiocustomizer.data;

import android.content.ContentValues;
import android.database.Cursor;

import ru.gg.lib.db.DatabaseHolder;

/**
 * History of the media the app has customised, one row per uri.
 */
public class MediaDatabase extends DatabaseHolder {
	static final String TABLE_NAME = "media";

	public MediaDatabase() {
		super(DatabaseHelper.getInstance());
	}

	/**
	 * Adds the uri's row, or changes the one it already has.
	 */
	public void saveItem(String uri, String description, int type) {
		ContentValues cv = new ContentValues();
		cv.put("uri", uri);
		cv.put("description", description);
		cv.put("type", type);
		if (database.update(TABLE_NAME, cv, "uri=?", new String[] { uri }) == 0)	{
			database.insert(TABLE_NAME, null, cv);
		}
	}

	public void removeItem(String uri) {
		database.delete(TABLE_NAME, "uri=?", new String[] { uri });
	}

	public Cursor queryItems(String[] projection) {
		return database.query(TABLE_NAME, projection, null, null, null, null, null);
	}
}
