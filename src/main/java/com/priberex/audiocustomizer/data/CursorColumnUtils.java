/*
 * Finds a column's position in a projection array by name, failing loudly on a null array or a
 * missing name instead of returning a sentinel index.
 */
package com.priberex.audiocustomizer.data;

import android.text.TextUtils;

import java.util.Arrays;

public class CursorColumnUtils {
	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException("Reference should not be null");
		}
		return reference;
	}

	/**
	 * Matching uses TextUtils.equals, so a null name matches the first null entry; the error lists
	 * the whole projection.
	 */
	public static final int getColumnIndex(String[] projection,
			String columnName) {
		checkNotNull(projection);
		for (int i = 0, len = projection.length; i < len; i++) {
			if (TextUtils.equals(projection[i], columnName))
				return i;
		}
		throw new IllegalArgumentException("No column '" + columnName
				+ "' in the projection " + Arrays.toString(projection));
	}
}
