package com.priberex.audiocustomizer.data;

import android.app.AlarmManager;
import android.app.PendingIntent;

public class AlarmScheduler {
	/**
	 * Wall-clock wake-up alarm; with target SDK 22, set() fires at the given time.
	 */
	public static void schedule(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation) {
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
	}
}
