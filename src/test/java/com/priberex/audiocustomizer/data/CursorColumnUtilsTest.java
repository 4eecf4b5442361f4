/*
 * Checks CursorColumnUtils.getColumnIndex over a projection array: it returns the first index
 * whose name equals the one asked for, matches a null entry when null is asked for, and throws
 * IllegalArgumentException naming a column that is absent.
 */
package com.priberex.audiocustomizer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.priberex.audiocustomizer.AppTestBase;

import org.junit.Test;

public class CursorColumnUtilsTest extends AppTestBase {

    @Test
    public void columnIndexIsFirstMatchAndMissingColumnThrows() {
        String[] projection = {"_id", null, "title", "_id"};
        // "_id" appears at both 0 and 3, and the first match wins.
        assertEquals(0, CursorColumnUtils.getColumnIndex(projection, "_id"));
        assertEquals(1, CursorColumnUtils.getColumnIndex(projection, null));
        assertEquals(2, CursorColumnUtils.getColumnIndex(projection, "title"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> CursorColumnUtils.getColumnIndex(projection, "artist"));
        assertTrue(e.getMessage().contains("artist"));
    }
}
