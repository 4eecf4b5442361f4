package com.priberex.audiocustomizer.data;

import android.util.Log;

public class DebugLog {
	/**
	 * Logs the message tagged with the calling class and method, since callers often pass "".
	 */
	public static void log(String message) {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		String className = caller.getClassName();
		String tag = className.substring(className.lastIndexOf('.') + 1);
		Log.d(tag, caller.getMethodName() + "(): " + message);
	}
}
