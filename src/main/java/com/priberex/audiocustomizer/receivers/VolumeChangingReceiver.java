/*
 * Carries out one step of a volume ramp per alarm broadcast. The stream type travels in the
 * intent's data URI, which createVolumeIntent builds and onReceive parses back. Each step moves
 * the live volume one unit toward VolumeSettings.getRampEndVolume and schedules the next broadcast
 * after getStepDelay. No new alarm is set once the end volume is reached, so the chain then stops.
 */
package com.priberex.audiocustomizer.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.data.AlarmScheduler;
import com.priberex.audiocustomizer.data.DebugLog;
import com.priberex.audiocustomizer.data.VolumeSettings;

public class VolumeChangingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Example: data "stream_type:4" has the scheme-specific part "4".
		int streamType = Integer.parseInt(intent.getData().getSchemeSpecificPart());
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		// step the volume one unit towards the end volume
		DebugLog.log(action + " " + streamType);
		if ("com.priberex.audiocustomizer.VOLUME_CHANGE".equals(action)) {
			int oldVolume = am.getStreamVolume(streamType);
			int endVolume = VolumeSettings.getRampEndVolume(streamType);	// going up or down?
			
			// Direction comes from the live volume rather than the ramp start, so a volume changed
			// elsewhere mid-ramp is still walked to the end.
			if (endVolume != oldVolume) {
				AudioPreferences.getInstance().setStreamLocked(streamType, true);
				if (oldVolume < endVolume) {
					am.setStreamVolume(streamType, oldVolume + 1, 0);
				}
				else {
					am.setStreamVolume(streamType, oldVolume - 1, 0);
				}

				DebugLog.log("oldvolume: " + oldVolume + " newVolume: " + am.getStreamVolume(streamType));
				
			    long delay = VolumeSettings.getStepDelay(streamType);
			    PendingIntent updatorIntent = VolumeChangingReceiver.getBroadcastIntent(context, "com.priberex.audiocustomizer.VOLUME_CHANGE", streamType);
			    AlarmScheduler.schedule(alarmManager, System.currentTimeMillis() + delay, updatorIntent);
			}
		}
	}
	
    public static Intent createVolumeIntent(Context context, String action, int streamType) {
        // The stream in the data URI makes intents for different streams distinct, so they share
        // request code 0 yet keep separate alarms.
        Intent intent = new Intent(action, Uri.parse("stream_type:" + Integer.toString(streamType)));
        intent.setClass(context, VolumeChangingReceiver.class);
        return intent;
    }
    
    public static PendingIntent getBroadcastIntent(Context context, String action, int streamType) {
    	// FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same stream and action.
    	return PendingIntent.getBroadcast(context, 0, createVolumeIntent(context, action, streamType), PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
