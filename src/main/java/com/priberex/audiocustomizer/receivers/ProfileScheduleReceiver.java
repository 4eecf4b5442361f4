/*
 * Applies the profile carried by a scheduled broadcast, records it as the active profile and then
 * schedules the next one, so each broadcast keeps the schedule going.
 */
package com.priberex.audiocustomizer.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.priberex.audiocustomizer.data.DebugLog;
import com.priberex.audiocustomizer.data.ProfileHelper;
import com.priberex.audiocustomizer.data.ProfileTable;

public class ProfileScheduleReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.log("");
		
		ContentValues values = intent.getParcelableExtra("EXTRA_PROFILE_VALUES");

		ProfileTable profileTable = new ProfileTable();
		if (values != null) {
			// values may be null when no profile is attached to the broadcast
			ProfileHelper.applyProfile(context, values);
			// The profile's "_id" row id marks it active only after its settings are applied.
			profileTable.setActiveProfile(values.getAsLong("_id"));
		}
		
		// schedule the next profile
		ProfileHelper.scheduleNextProfile(profileTable);
	}

}
