package com.priberex.audiocustomizer.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
	public static Calendar getCalendar(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	/**
	 * A profile time is milliseconds from midnight, read in GMT: 32400000 is 9:00.
	 */
	private static Calendar getGmtCalendar(long time) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(time);
		return calendar;
	}

	public static int getHourOfDay(long time) {
		return getGmtCalendar(time).get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinuteOfHour(long time) {
		return getGmtCalendar(time).get(Calendar.MINUTE);
	}

	public static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}
}
