/*
 * Turns a profile's values into device state: applyProfileSettings reads a ContentValues and, by
 * the profile_type bits, sets stream volumes, ringer mode, vibrate-when-ringing and default
 * ringtones, then records the active profile in AudioPreferences and can broadcast the values.
 * scheduleNextProfile picks the next profile due among the active-day rows and sets a single alarm
 * whose PendingIntent carries that profile's values. The static bit helpers decode the days,
 * profile_type, vibrate and event masks these paths rely on. The column index constants are
 * resolved once from PROJECTION, and toBundle and fromBundle carry the same keys between
 * ContentValues and Bundle.
 */
package com.priberex.audiocustomizer.data;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;

import java.util.Calendar;

import ru.gg.ringtonepicker.path.CrashReporter;

public class ProfileHelper {
	/**
	 * The order of this array defines every index constant below, so a cursor read through those
	 * constants must have its columns in this same order.
	 */
	public static final String[] PROJECTION = new String[] { "_id",
			"name", "ringer",
			"alert", "alarm",
			"media", "voice",
			"system", "vibrate",
			"ringmode", "ring_sound", "alert_sound",
			"alarm_sound", "time", "type", "days",
			"state", "profile_type", "date_modified"
	};

	/**
	 * Each index is resolved when the class initializes: renaming or dropping an entry in
	 * PROJECTION makes getColumnIndex throw there and the class fails to load. For example "_id"
	 * is 0 and "profile_type" is 17; date_modified has no constant.
	 */
	public static final int idColumn = CursorColumnUtils.getColumnIndex(PROJECTION,
			"_id");
	public static final int nameColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "name");

	public static final int ringerColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "ringer");
	public static final int alertColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "alert");
	public static final int alarmColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "alarm");
	public static final int mediaColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "media");
	public static final int voiceColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "voice");
	public static final int systemColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "system");

	public static final int vibrateColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "vibrate");
	public static final int ringmodeColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "ringmode");

	public static final int ringSoundColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "ring_sound");
	public static final int alertSoundColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "alert_sound");
	public static final int alarmSoundColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "alarm_sound");

	public static final int timeColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "time");
	public static final int typeColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "type");
	public static final int daysColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "days");
	public static final int stateColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "state");

	public static final int profileTypeColumn = CursorColumnUtils.getColumnIndex(
			PROJECTION, "profile_type");

	/**
	 * The days mask has one bit per weekday, from 1 for Monday up to 0x40 for Sunday; for example
	 * days 0x41 gives true for hasMonday and hasSunday only.
	 */
	public static boolean hasMonday(int value) {
		return (value & 1) > 0;
	}

	public static boolean hasTuesday(int value) {
		return (value & 2) > 0;
	}

	public static boolean hasWednesday(int value) {
		return (value & 4) > 0;
	}

	public static boolean hasThursday(int value) {
		return (value & 8) > 0;
	}

	public static boolean hasFriday(int value) {
		return (value & 0x10) > 0;
	}

	public static boolean hasSaturday(int value) {
		return (value & 0x20) > 0;
	}

	public static boolean hasSunday(int value) {
		return (value & 0x40) > 0;
	}

	/**
	 * Only bit 1 of the vibrate value counts; applyProfileSettings writes it as 1 or 0 to
	 * VIBRATE_WHEN_RINGING.
	 */
	public static boolean vibratesWhenRinging(int value) {
		return (value & 1) > 0;
	}

	/**
	 * profile_type bits are 1 for ringtones, 2 for volumes and ringer, 4 for events and 8 for
	 * schedule; for example 3 makes applyProfileSettings run both its volume part and its ringtone
	 * part.
	 */
	public static boolean appliesRingtones(int profileType) {
		return (profileType & 1) > 0;
	}

	public static boolean appliesProfileSettings(int profileType) {
		return (profileType & 2) > 0;
	}

	public static boolean appliesEvents(int value) {
		return (value & 4) > 0;
	}

	public static boolean appliesSchedule(int value) {
		return (value & 8) > 0;
	}

	/**
	 * The event mask uses 1 for Bluetooth, 2 for car dock, 4 for headphones and 8 for phone dock,
	 * and isBit16Check tests 0x10.
	 */
	public static boolean hasBluetoothEvent(int value) {
		return (value & 1) > 0;
	}

	public static boolean hasCarDockEvent(int value) {
		return (value & 2) > 0;
	}

	public static boolean hasHeadphonesEvent(int value) {
		return (value & 4) > 0;
	}

	public static boolean hasPhoneDockEvent(int value) {
		return (value & 8) > 0;
	}

	public static boolean isBit16Check(int value) {
		return (value & 0x10) > 0;
	}

	/**
	 * The cursor must already be positioned on a row; that whole row is copied, then applied with
	 * the toast and the broadcast.
	 */
	public static void applyProfileFromCursor(Context context, Cursor cursor) {
		ContentValues cv = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, cv);
		applyProfile(context, cv);
	}

	public static void applyProfile(Context context, ContentValues cv) {
		applyProfileWithBroadcast(context, cv, true);
	}

	/**
	 * Always runs non-silent, so the toast and the optional vibration happen.
	 */
	public static void applyProfileWithBroadcast(Context context,
			ContentValues cv, boolean sendBroadcast) {
		applyProfileSettings(context, cv, sendBroadcast, false);
	}

	/**
	 * profile_type must be present, since a missing key unboxes null and throws. With bit 2 set,
	 * ringer, alert, alarm, media, voice, vibrate and ringmode must be present too. silent
	 * true skips only the toast and the vibration.
	 */
	public static void applyProfileSettings(Context context, ContentValues cv,
			boolean sendBroadcast, boolean silent) {
		final AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// With neither bit 2 nor bit 1 set, both blocks are skipped and only the feedback, the
		// active-profile record and the broadcast run.
		int profileType = cv.getAsInteger("profile_type");
		if (ProfileHelper.appliesProfileSettings(profileType)) {
			// Each unboxing throws NullPointerException on a missing key, which aborts the method
			// before any volume is changed.
			final int ringer = cv.getAsInteger("ringer");
			final int alert = cv.getAsInteger("alert");
			final int alarm = cv.getAsInteger("alarm");
			final int media = cv.getAsInteger("media");
			final int voice = cv.getAsInteger("voice");
			final int vibrateMode = cv.getAsInteger("vibrate");
	
			VolumeSettings.setProfileValues(cv);
			AudioPreferences.getInstance().setAllStreamsLocked(true);			
	
			VolumeSettings.setNotificationVolume(alert);
			VolumeSettings.setRingVolume(ringer);
	
			// apply streams and ringer settings
			int streamAlarmVolume = am
					.getStreamVolume(AudioManager.STREAM_ALARM);
			// A stream is changed only when its current volume differs, and it is marked locked in
			// AudioPreferences just before the change; flags 0 means no volume UI is shown.
			if (streamAlarmVolume != alarm) {
				AudioPreferences.getInstance().setStreamLocked(AudioManager.STREAM_ALARM, true);
	
				am.setStreamVolume(AudioManager.STREAM_ALARM, alarm, 0);
			}
			int streamMusicVolume = am
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (streamMusicVolume != media) {
				AudioPreferences.getInstance().setStreamLocked(AudioManager.STREAM_MUSIC, true);
	
				am.setStreamVolume(AudioManager.STREAM_MUSIC, media, 0);
			}
			int streamVoiceVolume = am
					.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			if (streamVoiceVolume != voice) {
				AudioPreferences.getInstance().setStreamLocked(AudioManager.STREAM_VOICE_CALL, true);

				am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voice, 0);
			}		
	
			{
				boolean vibrateWhenRinging = vibratesWhenRinging(vibrateMode);
				// The ringer mode is set only when it differs from ringmode, after setting the
				// ringer lock flag.
				if (am.getRingerMode() != cv
						.getAsInteger("ringmode")) {

					AudioPreferences.getInstance().setRingerVolumeLocked(true);
	
					am.setRingerMode(cv.getAsInteger("ringmode"));
				}
	
				// Writing the system setting can throw when the app may not change settings; the
				// error is reported and the rest of the profile is still applied.
				try {
					Settings.System.putInt(
							context.getContentResolver(),
							Settings.System.VIBRATE_WHEN_RINGING, vibrateWhenRinging ? 1
									: 0);
				} catch (Exception ex) {
					CrashReporter.INSTANCE.reportError(ex);
				}
		
			}
			
			// isLinkSettingSkipped decides the last stream: when true the system stream takes
			// "system", which is read only on this path; when false the ring stream is set again
			// from ringer.
			if (AudioPreferences.getInstance().isLinkSettingSkipped()){
				final int system = cv.getAsInteger("system");
				int streamSystemVolume = am
						.getStreamVolume(AudioManager.STREAM_SYSTEM);
				if (streamSystemVolume != system) {
					AudioPreferences.getInstance().setStreamLocked(AudioManager.STREAM_SYSTEM, true);
		
					am.setStreamVolume(AudioManager.STREAM_SYSTEM,
							system, 0);
				}
			}
			else {
				int streamRingVolume = am
						.getStreamVolume(AudioManager.STREAM_RING);
				if (streamRingVolume != ringer){
					AudioPreferences.getInstance().setStreamLocked(AudioManager.STREAM_RING, true);					
					am.setStreamVolume(AudioManager.STREAM_RING, ringer, 0);
				}
			}
	
			VolumeSettings.putProfileRingMode(cv.getAsInteger("ringmode"));
		}
		// For each of the three types a null or empty string clears the default to null, so a
		// profile with no sound removes the current one instead of keeping it.
		if (ProfileHelper.appliesRingtones(profileType)) {

			String ringtone = cv.getAsString("ring_sound");
			String alarm = cv.getAsString("alarm_sound");
			String alert = cv.getAsString("alert_sound");
			if (ringtone != null && !ringtone.equals("")) {
				RingtoneManager
						.setActualDefaultRingtoneUri(context,
								RingtoneManager.TYPE_RINGTONE,
								Uri.parse(ringtone));
			} else {
				RingtoneManager.setActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_RINGTONE, null);
			}
			if (alert != null && !alert.equals("")) {
				RingtoneManager.setActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_NOTIFICATION, Uri.parse(alert));
			} else {
				RingtoneManager.setActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_NOTIFICATION, null);
			}
			if (alarm != null && !alarm.equals("")) {
				RingtoneManager.setActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_ALARM, Uri.parse(alarm));
			} else {
				RingtoneManager.setActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_ALARM, null);
			}

		}
		// silent suppresses only user feedback; volumes, ringtones, the stored active profile and
		// the broadcast are unaffected.
		if (!silent) {
			// show toast that notifies user which profile has been activated
			if (AudioPreferences.getInstance().isProfilesVibrate()) {
				Vibrator v = (Vibrator)context.getSystemService(
						Context.VIBRATOR_SERVICE);
		        v.vibrate(300);
			}
			
			Toast.makeText(
					context,
					context.getString(R.string.profile_activated, cv
							.get("name")), Toast.LENGTH_SHORT)
					.show();
		}
		// Runs whatever profile_type holds, so even a profile that changed nothing becomes the
		// active one.
		AudioPreferences.getInstance().setActiveProfileName(
				cv.getAsString("name"));
		AudioPreferences.getInstance().setActiveProfileId(
				cv.getAsLong("_id"));
		
		// Receivers get the complete ContentValues, not just the keys that were applied.
		if (sendBroadcast) {
			// send intent
			Intent intent = new Intent();
			intent.setAction("com.priberex.audiocustomizer.PROFILE_CHANGED_ACTION");
			intent.putExtra("EXTRA_PROFILE_VALUES", cv);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Every call uses the same action and request code 0, and extras are not part of PendingIntent
	 * matching, so each call refers to one pending broadcast; FLAG_CANCEL_CURRENT drops the old
	 * one and attaches the new values. This lets scheduleNextProfile cancel an alarm set on an
	 * earlier run.
	 */
	public static PendingIntent createScheduleIntent(Context context, ContentValues cv) {
		Intent intent = new Intent("com.priberex.audiocustomizer.PROFILE_SCHEDULE_ACTION");
		intent.putExtra("EXTRA_PROFILE_VALUES", cv);
		return PendingIntent.getBroadcast(context, 
				0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	

	/**
	 * Handles profile scheduling.
	 * @param profileTable
	 */
	public static void scheduleNextProfile(ProfileTable profileTable) {
		DebugLog.log("");
		// Scans today and then up to seven following days. On the first day with any match, it picks
		// the earliest time at or after now among profiles whose days mask contains that day's
		// flag.
		Cursor cursor = profileTable.queryActiveDayProfiles();
		
		// now is fixed once, so every candidate on every day is compared with the same instant.
		long now = System.currentTimeMillis();
		ContentValues nextProfile = null;
		
		Calendar nextCal = TimeUtils.getCalendar(now);
		// day of week flag of the current day
		int dayFlag = ProfileTable.getDayFlag(nextCal.get(Calendar.DAY_OF_WEEK));
		
		if (cursor != null && cursor.moveToFirst()) {
			// Eight passes cover today and seven following days, so a profile whose only slot
			// today has already passed is found again on the same weekday next week.
			for (int i = 0; i < 8; i++) {
				if (nextProfile != null) break; // we found it
				
				// Reset on each day so that only times on this day decide; any real candidate is
				// well below this ceiling.
				long nextPlanned = now + 2592000000L; // in 30 days
				do {
					int days = cursor.getInt(ProfileHelper.daysColumn);
					DebugLog.log("days:" + days + " " + dayFlag);
					if ((days & dayFlag) != 0) {
						long profileTime = cursor.getLong(ProfileHelper.timeColumn);
						// set hour and minute of current modified calendar
						nextCal.set(Calendar.HOUR_OF_DAY, 
								TimeUtils.getHourOfDay(profileTime));
						nextCal.set(Calendar.MINUTE, 
								TimeUtils.getMinuteOfHour(profileTime));
						// trim second & ms because we don't need that much precision here
						nextCal.set(Calendar.SECOND, 0);
						nextCal.set(Calendar.MILLISECOND, 0);
						long candidateTime = nextCal.getTimeInMillis();
						DebugLog.log("temp:" + TimeUtils.formatTime(candidateTime));
						// Keeps the earliest candidate not in the past; for example at 12:00 with
						// profiles at 08:00 and 18:00 on today's flag, 08:00 fails candidateTime
						// >= now and 18:00 is chosen, and a later 20:00 row fails nextPlanned >
						// candidateTime.
						if (nextPlanned > candidateTime && candidateTime >= now) {
							nextPlanned = candidateTime;
							nextProfile = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(cursor, nextProfile);
						}
					}
				}
				while (cursor.moveToNext());
				
				DebugLog.log("next:" + TimeUtils.formatTime(nextPlanned));
				// a profile was found on this day
				if (nextPlanned < now + 2592000000L) {
					nextCal.setTimeInMillis(nextPlanned);
					break;
				}
				
				// next profile not found so select next day and check again
				nextCal.add(Calendar.DAY_OF_MONTH, 1);
				dayFlag = ProfileTable.getDayFlag(nextCal.get(Calendar.DAY_OF_WEEK));	
				// The cursor is rewound because each day rescans all rows with the new day flag.
				cursor.moveToFirst();
			}
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		
		// When nothing matches, including a null or empty cursor, no alarm is set and the earlier
		// one is cancelled.
		Context context = AudioPreferences.getInstance().getContext();
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(
				Context.ALARM_SERVICE);
		// Built even when nextProfile is null, so the cancel still clears any earlier alarm
		// because the match ignores extras.
		PendingIntent intent = createScheduleIntent(context, nextProfile);
		alarmManager.cancel(intent);
		if (nextProfile != null) {
			DebugLog.log("scheduled");
			// nextCal holds nextPlanned at this point, set just before the loop was left.
			AlarmScheduler.schedule(alarmManager, nextCal.getTimeInMillis(), intent);
		}
	}

	/**
	 * Only _id and date_modified may be missing; every other integer or long key is unboxed and
	 * throws NullPointerException if absent, while the string values may be null.
	 */
	public static Bundle toBundle(ContentValues cv) {
		Bundle bundle = new Bundle();
		if (cv.getAsLong("_id") != null)
			bundle.putLong("_id", cv.getAsLong("_id"));		
		bundle.putString("name", cv.getAsString("name"));
		bundle.putInt("ringer", cv.getAsInteger("ringer"));
		bundle.putInt("alert", cv.getAsInteger("alert"));
		bundle.putInt("alarm", cv.getAsInteger("alarm"));
		bundle.putInt("media", cv.getAsInteger("media"));
		bundle.putInt("voice", cv.getAsInteger("voice"));
		bundle.putInt("system", cv.getAsInteger("system"));
		bundle.putInt("vibrate", cv.getAsInteger("vibrate"));
		bundle.putInt("ringmode", cv.getAsInteger("ringmode"));
		bundle.putLong("time", cv.getAsLong("time"));
		bundle.putInt("days", cv.getAsInteger("days"));
		bundle.putInt("type", cv.getAsInteger("type"));
		bundle.putString("ring_sound", cv.getAsString("ring_sound"));
		bundle.putString("alarm_sound", cv.getAsString("alarm_sound"));
		bundle.putString("alert_sound", cv.getAsString("alert_sound"));
		bundle.putInt("profile_type", cv.getAsInteger("profile_type"));
		bundle.putInt("state", cv.getAsInteger("state"));
		if (cv.getAsLong("date_modified") != null)
			bundle.putLong("date_modified", cv.getAsLong("date_modified"));
		return bundle;
	}
	
	/**
	 * Missing keys get defaults: -1 for _id, the volume, vibrate and ringmode fields, 2 for state,
	 * and 0 for time, days, type, profile_type and date_modified; so a bundle from toBundle
	 * without _id comes back with _id -1.
	 */
	public static ContentValues fromBundle(Bundle bundle) {
		ContentValues cv = new ContentValues();
		cv.put("_id", bundle.getLong("_id", -1));
		cv.put("name", bundle.getString("name"));
		cv.put("ringer", bundle.getInt("ringer", -1));
		cv.put("alert", bundle.getInt("alert", -1));
		cv.put("alarm", bundle.getInt("alarm", -1));
		cv.put("media", bundle.getInt("media", -1));
		cv.put("voice", bundle.getInt("voice", -1));
		cv.put("system", bundle.getInt("system", -1));
		cv.put("vibrate", bundle.getInt("vibrate", -1));
		cv.put("ringmode", bundle.getInt("ringmode", -1));
		cv.put("time", bundle.getLong("time"));
		cv.put("days", bundle.getInt("days"));
		cv.put("type", bundle.getInt("type"));
		cv.put("ring_sound", bundle.getString("ring_sound"));
		cv.put("alarm_sound", bundle.getString("alarm_sound"));
		cv.put("alert_sound", bundle.getString("alert_sound"));
		cv.put("profile_type", bundle.getInt("profile_type"));
		cv.put("state", bundle.getInt("state", 2));
		cv.put("date_modified", bundle.getLong("date_modified"));
		return cv;
	}
	
	/**
	 * Returns the profile key that stores the stream's volume, matching the PROJECTION names; any
	 * other stream gives null.
	 */
	public static String getStreamName(int stream) {
		String streamName = null;
		switch (stream) {
		case AudioManager.STREAM_RING:
			streamName = "ringer";
			break;
		case AudioManager.STREAM_VOICE_CALL:
			streamName = "voice";
			break;
		case AudioManager.STREAM_ALARM:
			streamName = "alarm";
			break;
		case AudioManager.STREAM_NOTIFICATION:
			streamName = "alert";
			break;
		case AudioManager.STREAM_SYSTEM:
			streamName = "system";
			break;
		case AudioManager.STREAM_MUSIC:
			streamName = "media";
			break;
		}
		return streamName;
	}
	
	
	/**
	 * The launcher shortcut targets ProfileShortcutActivity by class name in a new task, kept out
	 * of history and recents, and identifies the profile only by its id.
	 */
	public static void createShortcut(Activity activity, ContentValues cv) {
		
		Intent intent = new Intent();
		intent.setClassName(activity.getApplicationContext(), "com.priberex.audiocustomizer.activity.ProfileShortcutActivity");
		intent.setAction("com.priberex.audiocustomizer.PROFILE_SHORTCUT_ACTION");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// Only the id is passed, so the shortcut uses whatever values are stored for that profile
		// when it is opened.
		intent.putExtra("EXTRA_PROFILE_ID", cv.getAsInteger("_id"));
		
		Intent intentMain = new Intent();
		intentMain.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		intentMain.putExtra(Intent.EXTRA_SHORTCUT_NAME, cv.getAsString("name"));
		intentMain.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.shortcut_icon));
		// The shortcut is requested through the launcher's install-shortcut broadcast, which
		// carries the inner intent, the name and the icon resource.
		intentMain.setAction("com.android.launcher.action.INSTALL_SHORTCUT"); 
		activity.sendBroadcast(intentMain);
		
	}
}
