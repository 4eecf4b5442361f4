/*
 * After a boot broadcast, shows the notification if it is enabled, launches AudioService with a
 * null second argument and schedules the next profile from a new ProfileTable.
 */
package com.priberex.audiocustomizer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priberex.audiocustomizer.data.NotificationHelper;
import com.priberex.audiocustomizer.data.ProfileHelper;
import com.priberex.audiocustomizer.data.ProfileTable;
import com.priberex.audiocustomizer.service.AudioService;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationHelper.showNotificationIfEnabled();
	    AudioService.launch(context, null);
	    ProfileHelper.scheduleNextProfile(new ProfileTable()); 
	}

}
