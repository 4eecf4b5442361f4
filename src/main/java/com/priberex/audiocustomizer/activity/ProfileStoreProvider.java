package com.priberex.audiocustomizer.activity;

import com.priberex.audiocustomizer.data.ProfileTable;

/**
 * A host activity that hands out its profile table to its fragments.
 */
public interface ProfileStoreProvider {
    ProfileTable getProfileStore();
}
