package com.priberex.audiocustomizer.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

public class AlarmScheduler {
	/**
	 * Wall-clock wake-up alarm at the given time. From API 19 set() is inexact and may come late,
	 * so setExact() is used there.
	 */
	public static void schedule(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
		}
	}
}
