package com.priberex.audiocustomizer.activity;

import android.content.ContentValues;

/**
 * A host activity that takes the profile values edited in its dialogs.
 */
public interface ProfileSaveListener {
    void saveProfile(ContentValues values);
}
