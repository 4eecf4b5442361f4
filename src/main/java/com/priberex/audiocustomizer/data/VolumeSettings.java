/*
 * Keeps the app's own record of stream volumes and drives gradual volume ramps for the ring,
 * notification and alarm streams. applyStreamVolume saves the live volume, jumps to the ramp start
 * volume and schedules an alarm. VolumeChangingReceiver then moves the volume one unit per alarm,
 * using getRampEndVolume and getStepDelay from here, until the end volume is reached.
 * cancelVolumeChange stops those alarms and can put back the saved volume and ringer mode. Static
 * fields hold the saved volumes and modes, the tracked ring and notification levels, a profile
 * snapshot and the per-stream maximums, which initMaxVolumes must fill before the percent
 * conversions that omit max.
 */
package com.priberex.audiocustomizer.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.receivers.VolumeChangingReceiver;

public class VolumeSettings {

	/**
	 * The levels the app keeps for the notification and ring streams (see
	 * getStreamVolumeForProfile); adjustVolume keeps ringVolume up to date.
	 */
	private static int notificationVolume = 0;
	private static int ringVolume = 0;
	
	/**
	 * -1 means no volume has been saved for the stream yet; applyStreamVolume fills these and
	 * getSavedVolume reads them.
	 */
	private static int ringerSavedVolume = -1;
	private static int alarmSavedVolume = -1;
	private static int alertSavedVolume = -1;
	
	/**
	 * Ringer modes saved at ramp start, for ring and notification only; -1 means none, and
	 * cancelVolumeChange sets a mode back to -1 once it has restored it.
	 */
	private static int ringerSavedMode = -1;
	private static int alertSavedMode = -1;
	
	/**
	 * Snapshot of volumes keyed by ProfileHelper.getStreamName, plus the "ringmode" key; null
	 * until a snapshot is taken or a put method creates it.
	 */
	private static ContentValues profileValues = null;
	
	// indexed by stream index, see mapStreamToIndex
	private static int[] maxVolumes;
	
	
	public static void initMaxVolumes(Context context) {
		// Maximums are read only once per process; later calls reuse them but still take a
		// snapshot whenever the lock volume preference is on.
		if (maxVolumes == null) {
	        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	        
	        // Slot order matches mapStreamToIndex, so the index it gives for a stream selects that
	        // stream's maximum here.
	        maxVolumes = new int[6];
	        maxVolumes[0] = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
	        maxVolumes[1] = am.getStreamMaxVolume(AudioManager.STREAM_RING);
	        maxVolumes[2] = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
	        maxVolumes[3] = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	        maxVolumes[4] = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        maxVolumes[5] = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
	    }
		
		if (AudioPreferences.getInstance().isLockVolume()) {
			saveCurrentVolumes();
		}
	}
	
	/**
	 * Scales percent onto the range min to max, rounding half up; example: 50 percent of 0 to 7 is
	 * 3.5, plus 0.5 is 4.0, cast to 4.
	 */
	public static int percentToVolume(int streamIndex, int percent, int min, int max) {
		float percentAsFloat = percent / 100.0f;
		int range = max - min;
		
		//+0.5f to round correctly with integers
		int volumeAdjust = (int)((percentAsFloat * range) + 0.5f);
		
		return min + volumeAdjust;
	}
	
	public static int percentToVolume(int streamIndex, int percent, int min) {
		// Needs initMaxVolumes to have run first, otherwise maxVolumes is null.
		return percentToVolume(streamIndex, percent, min, maxVolumes[streamIndex]);
	}
	
	public static int percentToVolume(int streamIndex, int percent) {
		return percentToVolume(streamIndex, percent, 0, maxVolumes[streamIndex]);
	}
	
	public static int volumeToPercent(int streamIndex, int volume, int min, int max) {
		// Inverse of percentToVolume; the float cast keeps the fraction that integer division
		// would drop. Example: volume 4 on 0 to 7 is 4/7 = 0.571, times 100 rounds to 57.
		return Math.round(((float)(volume - min) / (max - min)) * 100);
	}
	
	public static int volumeToPercent(int streamIndex, int volume, int min) {
		return volumeToPercent(streamIndex, volume, min, maxVolumes[streamIndex]);
	}
	
	public static int volumeToPercent(int streamIndex, int volume) {
		return volumeToPercent(streamIndex, volume, 0, maxVolumes[streamIndex]);
	}
	
	public static int mapStreamToIndex(int stream) {
		// Any stream not listed keeps index 0, the alarm slot.
		int index = 0;
		
		switch (stream) {
			case AudioManager.STREAM_ALARM:
				index = 0;
				break;
			case AudioManager.STREAM_RING:
				index = 1;
				break;
			case AudioManager.STREAM_NOTIFICATION:
				index = 2;
				break;
			case AudioManager.STREAM_SYSTEM:
				index = 5;
				break;
			case AudioManager.STREAM_MUSIC:
				index = 4;
				break;
			case AudioManager.STREAM_VOICE_CALL:
				index = 3;
				break;
		}
		
		return index;
	}
	
	public static int mapIndexToStream(int index) {
		// An index outside 0 to 5 yields 0.
		int stream = 0;
		
		switch (index) {
			case 0:
				stream = AudioManager.STREAM_ALARM;
				break;
			case 1:
				stream = AudioManager.STREAM_RING;
				break;
			case 2:
				stream = AudioManager.STREAM_NOTIFICATION;
				break;
			case 5:
				stream = AudioManager.STREAM_SYSTEM;
				break;
			case 4:
				stream = AudioManager.STREAM_MUSIC;
				break;
			case 3:
				stream = AudioManager.STREAM_VOICE_CALL;
				break;
		}
		
		return stream;
	}
	
	public static void setNotificationVolume(int volume) {
		notificationVolume = volume;
	}
	public static int getNotificationVolume() {
		return notificationVolume;
	}
	public static void setRingVolume(int volume) {
		ringVolume = volume;
	}
	public static int getRingVolume() {
		return ringVolume;
	}
	
	public static void setVibrateWhenRinging(boolean vibrate) {
		// The setting is written only on Jelly Bean and later; on older releases the call does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        Settings.System.putInt(AudioPreferences.getInstance().getContext().getContentResolver(),
	                Settings.System.VIBRATE_WHEN_RINGING,
	                vibrate ? 1 : 0);
		}
	}
	
	/**
	 * Works from the tracked ringVolume rather than the live stream volume, clamped to [0, ring
	 * max]. Example: at 1 in normal mode, -1 gives 0 and vibrate; another -1 stays at 0 and
	 * switches to silent; +1 from 0 restores normal.
	 */
	public static void adjustVolume(AudioManager am, int volumeIncrement, int flags) {
	    int oldVolume = VolumeSettings.getRingVolume();
	    int newVolume = oldVolume + volumeIncrement;
        
    	//check for min
    	if (newVolume < 0) {
    		newVolume = 0;
    	}
    	//check for max
    	else if (newVolume > am.getStreamMaxVolume(AudioManager.STREAM_RING)) {
    		// The clamp uses the live ring maximum from AudioManager, not maxVolumes.
    		newVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
    	}
    	
    	VolumeSettings.setRingVolume(newVolume);
    	    	
        //only change ringer mode when the flags allow it
        if ((flags & AudioManager.FLAG_ALLOW_RINGER_MODES) != 0) {
	    	//if volume went from zero to something else, change ringer mode to on
	    	if (oldVolume == 0 && newVolume > 0 && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
	    		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	    	}
	    	else if (newVolume == 0 && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
	    		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	    	}
	    	else if (newVolume == 0 && am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
	    		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	    	}
        }
	}
	
	public static boolean isBitSet(int bit, int num) {
        // Because of the num > 0 test, a negative num always yields false even when the bit is
        // set; example: bit 2 of 5 (binary 101) is set.
        return (num > 0) && ((num & (1 << bit)) > 0);
    }
	
	public static int setBit(int bit, int num) {
		// Example: setting bit 1 in 5 gives 7.
		return (num | (1 << bit));
	}
	
	public static int getRampStartVolume(int streamType) {
		// Streams other than ring, notification and alarm keep 0, which is not negative, so they
		// never fall back to a saved volume.
		int volume = 0;
		
		if (streamType == AudioManager.STREAM_RING) {
			volume = AudioPreferences.getInstance().getVolumeChangeRingStart();
		}
		else if (streamType == AudioManager.STREAM_NOTIFICATION) {
			volume = AudioPreferences.getInstance().getVolumeChangeAlertStart();
		}
		else if (streamType == AudioManager.STREAM_ALARM) {
			volume = AudioPreferences.getInstance().getVolumeChangeAlarmStart();
		}
		
		// negative means not set
		if (volume < 0) {
			// Falls back to the volume applyStreamVolume saved; for ring, notification or alarm
			// this is -1 if nothing was saved yet.
			volume = VolumeSettings.getSavedVolume(streamType);
		}
		
		return volume;
	}
	
	public static int getRampEndVolume(int streamType) {
		// Mirrors getRampStartVolume with the end preferences, including the fallback to the saved
		// volume.
		int volume = 0;
		
		if (streamType == AudioManager.STREAM_RING) {
			volume = AudioPreferences.getInstance().getVolumeChangeRingEnd();
		}
		else if (streamType == AudioManager.STREAM_NOTIFICATION) {
			volume = AudioPreferences.getInstance().getVolumeChangeAlertEnd();
		}
		else if (streamType == AudioManager.STREAM_ALARM) {
			volume = AudioPreferences.getInstance().getVolumeChangeAlarmEnd();
		}
		
		// negative means not set
		if (volume < 0) {
			volume = VolumeSettings.getSavedVolume(streamType);
		}
		
		return volume;
	}
	
	public static long getStepDelay(int streamType) {
		// The duration is spread evenly over the volume steps and multiplied by 1000 into
		// milliseconds. Example: 10 with start 2 and end 7 gives 10 / 5 = 2.0, so 2000 ms between
		// steps.
		double duration = AudioPreferences.getInstance().getVolumeChangeDuration();
		int startVolume = getRampStartVolume(streamType);
		int endVolume = getRampEndVolume(streamType);
		
		long delay = 0;		//if start and end volumes are the same, return no wait time  
		if (startVolume != endVolume) {
			int difference = Math.abs(startVolume - endVolume);
			// The int difference divides a double, so nothing is truncated before the multiply.
			delay = (long)((duration / difference) * 1000);
		}
		DebugLog.log(duration + " " + startVolume + " " + endVolume + " " + delay);
		return delay;
	}
	
	public static void applyStreamVolume(final Context context, int streamType) {
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
 	    // save volume to restore later
		VolumeSettings.setSavedVolume(streamType, am.getStreamVolume(streamType));
		
		// The saved volume is written before these reads, so a ramp preference left unset
		// (negative) falls back to the volume the stream had just now.
		int endVolume = VolumeSettings.getRampEndVolume(streamType);
		int startVolume = VolumeSettings.getRampStartVolume(streamType);
		int ringerMode = am.getRingerMode();
		
		// The ramp runs only while the ringer is in normal mode, unless the link setting is
		// skipped.
		if (AudioPreferences.getInstance().isLinkSettingSkipped() || ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			
			// store ringer mode
			VolumeSettings.setSavedRingerMode(streamType, ringerMode);
				
			if (endVolume != startVolume) {
				// start at the start volume and step towards the end volume
				AudioPreferences.getInstance().setStreamLocked(streamType, true);
				// The stream is flagged locked in AudioPreferences just before the jump to the
				// start volume, as VolumeChangingReceiver also does before each step.
				am.setStreamVolume(streamType, startVolume, 0);			
				
			    long delay = VolumeSettings.getStepDelay(streamType);
			    PendingIntent updatorIntent = VolumeChangingReceiver.getBroadcastIntent(context, "com.priberex.audiocustomizer.VOLUME_CHANGE", streamType);
			    // Only the first step is scheduled here; VolumeChangingReceiver schedules each
			    // later step until the end volume is reached.
			    AlarmScheduler.schedule(alarmManager, delay + System.currentTimeMillis(), updatorIntent);
			}
			else {
				// With equal start and end there is nothing to ramp, so any pending step alarm for
				// the stream is cancelled and the volume is left as it is.
				cancelVolumeChange(context, streamType, false);
			}
		}
	}
	
	public static void cancelVolumeChange(Context context, int streamType, boolean restoreVolume) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		// cancel broadcast
		PendingIntent updatorIntent = VolumeChangingReceiver.getBroadcastIntent(context, "com.priberex.audiocustomizer.VOLUME_CHANGE", streamType);
		// The cancel matches the scheduled alarm because the intent is built with the same action,
		// stream data URI and receiver class.
		alarmManager.cancel(updatorIntent);
		
		// restore saved volume and ringer mode
		if (restoreVolume) {
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			
			AudioPreferences.getInstance().setStreamLocked(streamType, true);		// prevent re-adjusting
			am.setStreamVolume(streamType, VolumeSettings.getSavedVolume(streamType), 0);
			
			// No mode is ever saved for the alarm stream, so it gets -1 here and only its volume
			// is restored.
			int mode = VolumeSettings.getSavedRingerMode(streamType);
			if (mode > -1 && mode != am.getRingerMode()) {
			    AudioPreferences.getInstance().setRingerVolumeLocked(true);
				am.setRingerMode(mode);
	
				// Clearing the saved mode stops a second restore from setting the ringer mode
				// again.
				VolumeSettings.setSavedRingerMode(streamType, -1);
			}
		}
	}
	
	private static void setSavedRingerMode(int streamType, int value) {
		// Other streams, including alarm, are ignored.
		switch (streamType) {
			case AudioManager.STREAM_RING:
				ringerSavedMode = value;
				break;
			case AudioManager.STREAM_NOTIFICATION:
				alertSavedMode = value;
				break;
		}
	}
	
	public static int getSavedRingerMode(int streamType) {
		// Streams other than ring and notification return -1, the no-mode value.
		int value = -1;
	
		switch (streamType) {
			case AudioManager.STREAM_RING:
				value = ringerSavedMode;
				break;
			case AudioManager.STREAM_NOTIFICATION:
				value = alertSavedMode;
				break;
		}
		return value;
	}
	
	private static void setSavedVolume(int streamType, int value) {
		switch (streamType) {
			case AudioManager.STREAM_ALARM:
				alarmSavedVolume = value;
				break;
			case AudioManager.STREAM_RING:
				ringerSavedVolume = value;
				break;
			case AudioManager.STREAM_NOTIFICATION:
				alertSavedVolume = value;
				break;
		}
	}
	
	public static int getSavedVolume(int streamType) {
		// Streams other than alarm, ring and notification return 0; the three listed ones return
		// -1 until applyStreamVolume saves them.
		int value = 0;
		
		switch (streamType) {
			case AudioManager.STREAM_ALARM:
				value = alarmSavedVolume;
				break;
			case AudioManager.STREAM_RING:
				value = ringerSavedVolume;
				break;
			case AudioManager.STREAM_NOTIFICATION:
				value = alertSavedVolume;
				break;
		}
		
		return value;
	}
	
	public static void setProfileValues(ContentValues values) {
		profileValues = values;
	}
	
	public static void putProfileVolume(int streamType, int value) {
		if (profileValues == null) {
			// Created lazily so a single put works before any snapshot exists.
			profileValues = new ContentValues();
		}
		profileValues.put(ProfileHelper.getStreamName(streamType), value);
	}
	
	public static void putProfileRingMode(int mode) {
		if (profileValues == null) {
			profileValues = new ContentValues();
		}
		profileValues.put("ringmode", mode);
	}
	
	public static int getProfileVolume(int streamType) {
		// Returns 0 when there is no snapshot or the stream key is missing.
		int result = 0;
		if (profileValues != null) {
			Integer integer = profileValues.getAsInteger(ProfileHelper.getStreamName(streamType));
			
			if (integer != null) {
				result = integer;
			}
		}
		return result;
	}
	
	public static int getProfileRingMode() {
		int result = 0;
		if (profileValues != null) {
			Integer integer = profileValues.getAsInteger("ringmode");
			
			if (integer != null) {
				result = integer;
			}
		}
		return result;
	}
	
	public static void setProfileActive(boolean active) {
		// Turning the profile on snapshots the current volumes; turning it off drops the snapshot,
		// so later getProfile calls return 0.
		AudioPreferences.getInstance().setLockVolume(active);
		if (active) {
			VolumeSettings.saveCurrentVolumes();
		}
		else {
			VolumeSettings.setProfileValues(null);
		}
	}
	
	public static void saveCurrentVolumes() {
		Context context = AudioPreferences.getInstance().getContext();
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		ContentValues values = new ContentValues();
		
		// Ring and notification go through getStreamVolumeForProfile so the tracked levels can
		// replace the live ones; the other streams are read live.
		values.put(ProfileHelper.getStreamName(AudioManager.STREAM_RING), getStreamVolumeForProfile(am, AudioManager.STREAM_RING));
	    values.put(ProfileHelper.getStreamName(AudioManager.STREAM_NOTIFICATION), getStreamVolumeForProfile(am, AudioManager.STREAM_NOTIFICATION));
	    values.put(ProfileHelper.getStreamName(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM));
	    values.put(ProfileHelper.getStreamName(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
	    values.put(ProfileHelper.getStreamName(AudioManager.STREAM_SYSTEM), am.getStreamVolume(AudioManager.STREAM_SYSTEM));
	    values.put(ProfileHelper.getStreamName(AudioManager.STREAM_VOICE_CALL), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	    values.put("ringmode", am.getRingerMode());
	    
	    VolumeSettings.setProfileValues(values);
	}
	
	public static int getStreamVolumeForProfile(AudioManager am, int streamType) {
		int volume;
		
        // With the link setting skipped, ring and notification come from the tracked levels rather
        // than AudioManager, and count as 0 whenever the ringer is not in normal mode.
        if ((streamType == AudioManager.STREAM_RING || streamType == AudioManager.STREAM_NOTIFICATION)
        		&& AudioPreferences.getInstance().isLinkSettingSkipped()) {
        	if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
        		volume = (streamType == AudioManager.STREAM_RING) ? VolumeSettings.getRingVolume() : VolumeSettings.getNotificationVolume();
        	}
        	else {
        		volume = 0;
        	}
		}
        else {
        	volume = am.getStreamVolume(streamType);
        }
        return volume;
	}
	
	public static int getVolumeFromValues(ContentValues values, int streamType) {
		// Reads fixed key names, not ProfileHelper.getStreamName. The values must hold an integer
		// for the requested stream: getAsInteger returns null for a missing key, and unboxing that
		// throws NullPointerException. Unlisted streams give 0.
		int volume = 0;
		
		switch (streamType) {
		case AudioManager.STREAM_ALARM:
			volume = values.getAsInteger("alarm");
			break;
		case AudioManager.STREAM_MUSIC:
			volume = values.getAsInteger("media");
			break;
		case AudioManager.STREAM_NOTIFICATION:
			volume = values.getAsInteger("alert");
			break;
		case AudioManager.STREAM_RING:
			volume = values.getAsInteger("ringer");
			break;
		case AudioManager.STREAM_SYSTEM:
			volume = values.getAsInteger("system");
			break;
		case AudioManager.STREAM_VOICE_CALL:
			volume = values.getAsInteger("voice");
			break;
		}
		return volume;
	}
	
}
