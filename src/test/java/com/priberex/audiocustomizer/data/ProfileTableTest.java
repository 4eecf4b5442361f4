/*
 * Exercises ProfileTable's draft and active-state handling on rows built with ProfileHelperTest's
 * fixtures. The draft is the single row in state 4 and the active profile is the row in state 1;
 * count checks the table after each call.
 */
package com.priberex.audiocustomizer.data;

import android.content.ContentValues;

import com.priberex.audiocustomizer.AppTestBase;

import org.junit.Test;

import static com.priberex.audiocustomizer.data.ProfileHelperTest.*;
import static org.junit.Assert.assertEquals;

public class ProfileTableTest extends AppTestBase {

    @Test
    public void draftRowIsReplacedRestoredFromTheActiveProfileAndDeleted() {
        ProfileTable table = new ProfileTable();
        long home = insert(profile("Home", 3, 2, 4, 0, 0));
        ContentValues draft = new ContentValues();
        draft.put("_id", home);
        draft.put("name", "first");
        // Replacing the draft twice leaves one state-4 row, a new row named second; the _id passed
        // in the first draft does not overwrite Home.
        table.replaceDraftProfile(draft);
        draft = new ContentValues();
        draft.put("name", "second");
        table.replaceDraftProfile(draft);
        assertEquals(1, count("state=4"));
        assertEquals(1, count("state=4 AND name=? AND _id<>?", "second", home));
        assertEquals(1, count("_id=? AND name=? AND state=2", home, "Home"));

        // With no active profile, restore leaves the draft as it is. Once Home is active, the
        // draft becomes a copy of Home, media 4 included, while Home keeps its own id in state 1.
        table.restoreDraftProfile();
        assertEquals(1, count("state=4 AND name=?", "second"));
        table.setActiveProfile(home);
        table.restoreDraftProfile();
        assertEquals(1, count("state=4"));
        assertEquals(1, count("state=4 AND name=? AND media=4", "Home"));
        assertEquals(1, count("_id=? AND state=1", home));

        // A null draft deletes the draft row and nothing else, leaving only Home.
        table.replaceDraftProfile(null);
        assertEquals(0, count("state=4"));
        assertEquals(1, count(null));
    }

    @Test
    public void setActiveProfileLeavesOneActiveRowOrNone() {
        ProfileTable table = new ProfileTable();
        insert(profile("Home", 3, 1, 0, 0, 0));
        long work = insert(profile("Work", 3, 2, 0, 0, 0));
        insert(profile("Off", 3, 3, 0, 0, 0));
        // Activating Work demotes the previously active Home to state 2; −1 clears the active row,
        // and Off keeps state 3 throughout.
        table.setActiveProfile(work);
        assertEquals(1, count("state=1"));
        assertEquals(1, count("_id=? AND state=1", work));
        table.setActiveProfile(-1);
        assertEquals(0, count("state=1"));
        assertEquals(2, count("state=2"));
    }
}
