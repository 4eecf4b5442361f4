/*
 * Builds and posts a persistent status-bar notification with a custom layout showing the current
 * level of six audio streams, the active profile name and two optional indicator icons. Posting
 * and cancelling share notification id 1, so each new post replaces the previous one and
 * cancelNotification removes it. showNotificationIfEnabled gates posting on a preference, while
 * showNotification always posts.
 */
package com.priberex.audiocustomizer.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.activity.MainActivity;

/*
 * Audio Customizer
 * 
 * showNotification adds the Audio Customizer notification to the notification
 * bar.
 */

public class NotificationHelper {
	public static void showNotificationIfEnabled() {
		if (AudioPreferences.getInstance().isShowNotification()) {
			showNotification();
		}
	}

	public static void showNotification() {
		buildAndPostNotification();
	}

    public static void cancelNotification() {
    	NotificationManager nm = (NotificationManager) AudioPreferences.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Must use the same id 1 that buildAndPostNotification posts with.
        nm.cancel(1);
    }
    

    private static int getLockIconRes(Context context) {
    	// Compares the color as a signed int, so for opaque colors it orders by the RGB value:
    	// black 0xff000000 is below 0xff888888 and picks the light icon, while white 0xffffffff
    	// (-1) is above it and picks the dark one.
    	return (AudioPreferences.getInstance().getNotificationTextColor() < 0xff888888 ?
    			R.drawable.ic_lock_locked_light : R.drawable.ic_lock_locked_dark);
    }

    private static int getEscalateIconRes(Context context) {
    	// Same threshold as getLockIconRes, choosing between the escalate drawables.
    	return (AudioPreferences.getInstance().getNotificationTextColor() < 0xff888888 ?
    			R.drawable.ic_escalate_light : R.drawable.ic_escalate_dark);
    }
    
    public static void buildAndPostNotification() {
		Context ctxt = AudioPreferences.getInstance().getContext();
		Intent launchIntent = new Intent(ctxt, MainActivity.class);
		// CLEAR_TOP brings back an existing MainActivity by closing activities above it instead of
		// stacking another copy.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(ctxt, 0, launchIntent, 0);

		AudioManager am = (AudioManager) ctxt.getSystemService(Context.AUDIO_SERVICE);

		RemoteViews rv = new RemoteViews(ctxt.getPackageName(), R.layout.status_notification);
		// Each bar's maximum is the stream's maximum volume; ring and notification take their
		// current value from VolumeSettings.getStreamVolumeForProfile, while the other four read
		// AudioManager directly.
		rv.setProgressBar(R.id.notification_ring, am.getStreamMaxVolume(AudioManager.STREAM_RING),
				VolumeSettings.getStreamVolumeForProfile(am, AudioManager.STREAM_RING),
				false);
		rv.setProgressBar(R.id.notification_alert, am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
				VolumeSettings.getStreamVolumeForProfile(am, AudioManager.STREAM_NOTIFICATION),
				false);
		rv.setProgressBar(R.id.notification_alarm, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 
				am.getStreamVolume(AudioManager.STREAM_ALARM), false);
		rv.setProgressBar(R.id.notification_media, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 
				am.getStreamVolume(AudioManager.STREAM_MUSIC), false);
		rv.setProgressBar(R.id.notification_voice, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 
				am.getStreamVolume(AudioManager.STREAM_VOICE_CALL), false);
		rv.setProgressBar(R.id.notification_system, am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 
				am.getStreamVolume(AudioManager.STREAM_SYSTEM), false);
		
		String profileName = AudioPreferences.getInstance().getActiveProfileName();
		rv.setTextViewText(R.id.notification_profile, ctxt.getString(R.string.profile) + ": " + profileName);
		// Each indicator is either given its color-matched icon and shown, or set to GONE so the
		// layout closes the gap.
		if (AudioPreferences.getInstance().isVolumeChange()) {
			rv.setImageViewResource(R.id.notification_volume_change, getEscalateIconRes(ctxt));
			rv.setViewVisibility(R.id.notification_volume_change, View.VISIBLE);
		}	else
			rv.setViewVisibility(R.id.notification_volume_change, View.GONE);
		
		if (AudioPreferences.getInstance().isLockVolume()) {
			rv.setImageViewResource(R.id.notification_volume_lock, getLockIconRes(ctxt));
			rv.setViewVisibility(R.id.notification_volume_lock, View.VISIBLE);
		}	else
			rv.setViewVisibility(R.id.notification_volume_lock, View.GONE);
		
		NotificationCompat.Builder b = new NotificationCompat.Builder(ctxt);
		b.setSmallIcon(R.drawable.icon);
		b.setLargeIcon(BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.icon));
		b.setContent(rv);
		b.setContentIntent(contentIntent);
		b.setWhen(System.currentTimeMillis());
		b.setTicker(ctxt.getString(R.string.notification_description));
		b.setPriority(Notification.PRIORITY_MIN);

		Notification n = b.build();
		// Clearing defaults drops sound, vibration and lights, and the two flags mark the
		// notification as ongoing and exempt from clear-all, so cancelNotification is what removes
		// it.
		n.defaults = 0;
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		n.flags |= Notification.FLAG_NO_CLEAR;

		NotificationManager nm = (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1, n);
	}
}
