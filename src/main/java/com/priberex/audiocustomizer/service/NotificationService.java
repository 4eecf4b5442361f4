package com.priberex.audiocustomizer.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.data.VolumeSettings;

/**
 * Accessibility service that watches notification events and adjusts the notification volume
 * when a notification with sound arrives.
 *
 * @see NotificationServicePreJB
 * @see NotificationServiceJB
 */
public class NotificationService extends AccessibilityService {
    private AudioManager audioManager;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only notification events that carry a Parcelable are handled.
        if(event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED ){
            Parcelable parcelable = event.getParcelableData();
            if(parcelable != null) {
                boolean hasSound = true; // Assume true if not notification
                if (parcelable instanceof Notification) {
                    Notification notification = (Notification) parcelable;
                    // Only DEFAULT_SOUND in defaults counts, so a notification that sets its own
                    // sound without that flag is treated as silent.
                    hasSound = (notification.defaults & Notification.DEFAULT_SOUND) > 0;
                }
                boolean adjust = AudioPreferences.getInstance().shouldAdjustVolume(
                        AudioManager.STREAM_NOTIFICATION);
                // With no scheduled adjustment, the kept notification volume is written with the lock
                // set, so AudioService keeps the profile. A volume of 0 can change the ringer
                // mode; RESTORE_RINGER then asks AudioService to set it back to normal once the
                // notification stream is inactive.
                if(hasSound && !adjust &&
                        AudioPreferences.getInstance().isLinkSettingSkipped()
                        && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    AudioPreferences.getInstance().setStreamLocked(AudioManager.STREAM_NOTIFICATION, true);
                    int value = VolumeSettings.getNotificationVolume();
                    if(value == 0) AudioPreferences.getInstance().setRingerVolumeLocked(true);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                            value, 0);
                    if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                        AudioService.launch(this, "com.priberex.audiocustomizer.RESTORE_RINGER");
                } else if(hasSound && adjust) {
                    VolumeSettings.applyStreamVolume(getApplicationContext(),
                            AudioManager.STREAM_NOTIFICATION);
                    AudioService.launch(this, "com.priberex.audiocustomizer.STOP_VOLUME");
                }
            }
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // We are interested only in notification events.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        // Events of the same type closer together than 80 ms are merged into one.
        info.notificationTimeout = 80;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
        info.flags = AccessibilityServiceInfo.DEFAULT;
        setServiceInfo(info);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    }
}
