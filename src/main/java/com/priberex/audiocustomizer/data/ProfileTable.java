/*
 * Reads and writes rows of the profiles table through the inherited database handle, tracking each
 * profile's role in a state column. State 1 marks the active profile, 2 is what a demoted active
 * profile becomes, and 4 marks the draft. replaceDraftProfile updates existing draft rows and
 * inserts only when none exist. restoreDraftProfile copies the active row into that draft.
 */
package com.priberex.audiocustomizer.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.Calendar;

import ru.gg.lib.db.DatabaseHolder;

public class ProfileTable extends DatabaseHolder  {
	/**
	 * Maps a Calendar day of the week to its bit in the days mask.
	 */
	public static int getDayFlag(int dayOfWeek) {
		// Monday to Saturday map to bits 1, 2, 4, 8, 0x10 and 0x20, and Sunday maps to 0x40. Any
		// other value gives 0, which matches no bit.
		switch(dayOfWeek)	{
		case Calendar.MONDAY:
			return 1;
		case Calendar.SUNDAY:
			return 0x40;
		case Calendar.TUESDAY:
			return 2;
		case Calendar.WEDNESDAY:
			return 4;
		case Calendar.THURSDAY:
			return 8;
		case Calendar.FRIDAY:
			return 0x10;
		case Calendar.SATURDAY:
			return 0x20;
		}
		return 0;
	}
	
	public ProfileTable() {
		super(DatabaseHelper.getInstance());
	}
	
	public void insertProfile(ContentValues cv) {
		database.insert("profiles", null, cv);
	}
	
	public void updateProfileState(long id, int state) {
		ContentValues cv = new ContentValues();
		cv.put("state", state);
		database.update("profiles", cv, "_id=" + id, null);
	}

	public void updateProfile(ContentValues cv) {
		// cv must contain _id: getAsLong returns a Long, and unboxing a missing value throws.
		long id = cv.getAsLong("_id");
		database.update("profiles", cv, "_id=" + id, null);
	}
	
	public void deleteProfile(long id) {
		database.delete("profiles", "_id=" + id, null);
	}
	
	public Cursor queryProfile(long id) {
		return database.query("profiles", null, "_id=" + id, null, null, null, null);
	}
	
	public Cursor queryProfilesWhere(String[] projection, String selection) {
		return database.query("profiles", projection, selection, null, null, null, null);
	}

	public Cursor queryProfilesExcludingDraft(String[] projection) {
		return queryProfilesWhere(projection, "state<>4");
	}

	public Cursor queryProfilesByFilter(String whereClause) {
		// A non-null clause is ANDed after the state test, e.g. "x=1" gives "(state=2 OR state=1)
		// AND x=1"; null leaves only the state test.
		return queryProfilesWhere(ProfileHelper.PROJECTION,
				"(state=2 OR state=1)"
						+ (whereClause != null ? " AND " + whereClause : ""));
	}
	
	public Cursor queryActiveDayProfiles() {
		// days > 0 requires at least one day bit from getDayFlag, and the mask requires bit 8 of
		// profile_type.
		String activeDayAutoProfileSelect = "days > 0 AND (profile_type&8) > 0";
		return queryProfilesByFilter(activeDayAutoProfileSelect);
	}
	
	public Cursor queryActiveProfiles() {
		return queryProfilesWhere(ProfileHelper.PROJECTION, "state=1");
	}
		
	public void replaceDraftProfile(ContentValues cv) {
		if (cv == null)	{
			// delete the current draft
			database.delete("profiles", "state=4", null);
			return;
		}
		cv.put("state", 4);
		// Dropping _id keeps the update from rewriting draft ids and lets the insert get a fresh
		// one.
		cv.remove("_id");
		if (database.update("profiles", cv, "state=4", null) == 0)	{
			database.insert("profiles", null, cv);
		}
	}
	
	public void setActiveProfile(long id) {
		ContentValues cv = new ContentValues();
		cv.put("state", 2);
		// Demotes every current active profile to state 2 first; a negative id stops here, leaving
		// none active.
		database.update("profiles", cv, "state=1", null);
		// set new active profile, if there is one
		if (id >= 0)	{
			cv.put("state", 1);
			database.update("profiles", cv, "_id=" + id, null);
		}
	}
	
	public void restoreDraftProfile() {
		Cursor cursor = queryActiveProfiles();

		// Only the first active row is copied; with no active row nothing changes and the existing
		// draft stays.
		if (cursor != null && cursor.moveToFirst())	{
			ContentValues cv = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, cv);
			cursor.close();
			
			replaceDraftProfile(cv);
		} else if (cursor != null) {
			cursor.close();
		}
	}

}
