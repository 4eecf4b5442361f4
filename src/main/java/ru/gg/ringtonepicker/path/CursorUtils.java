/*
 * Reads a string or long column from a Cursor by index and hands back the caller's default instead
 * of letting any exception from the read escape, so callers can read optional columns without
 * their own try blocks.
 */
package ru.gg.ringtonepicker.path;

import android.database.Cursor;

public final class CursorUtils {
    /**
     * Returns the default when the column is null or when reading it throws for any reason.
     */
    public static String getStringOrDefault(Cursor cursor, int index, String defaultValue) {
        // Starting from the default means a read that throws before the assignment leaves the
        // default in place.
        String value = defaultValue;
        try {
            String string = cursor.getString(index);
            // A null column value keeps the default.
            if (string != null) {
                value = string;
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Unlike the string variant, only a thrown read falls back to the default.
     */
    public static long getLongOrDefault(Cursor cursor, int index, long defaultValue) {
        long value = defaultValue;
        try {
            value = cursor.getLong(index);
        } catch (Exception e) {
        }
        return value;
    }
}
