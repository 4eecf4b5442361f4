package ru.gg.ringtonepicker.path;

import android.database.Cursor;

public final class CursorUtilsKt {
    // Uses "" as the default value when bit 2 of the mask is set.
    public static String getStringOrDefault$default(Cursor cursor, int index, String defaultValue, int mask, Object unused) {
        // Passing null with mask 2 still yields "" here, since the mask replaces any given
        // default.
        return getStringOrDefault(cursor, index, (mask & 2) != 0 ? "" : defaultValue);
    }

    /**
     * Returns the default when the column is null or when reading it throws for any reason.
     */
    public static final String getStringOrDefault(Cursor $receiver, int index, String defaultValue) {
        String string;
        String stringOrDefault = defaultValue;
        try {
            string = $receiver.getString(index);
            // A null column value keeps the default.
            if (string != null) {
                stringOrDefault = string;
            }
        } catch (Exception e) {
        }
        return stringOrDefault;
    }

    // Uses -1 as the default value when bit 2 of the mask is set.
    public static long getLongOrDefault$default(Cursor cursor, int index, long defaultValue, int mask, Object unused) {
        return getLongOrDefault(cursor, index, (mask & 2) != 0 ? -1L : defaultValue);
    }

    /**
     * Unlike the string variant, only a thrown read falls back to the default.
     */
    public static final long getLongOrDefault(Cursor $receiver, int index, long defaultValue) {
        long j = defaultValue;
        try {
            j = $receiver.getLong(index);
        } catch (Exception e) {
        }
        return j;
    }
}
