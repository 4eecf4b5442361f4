package com.priberex.audiocustomizer.activity;

import com.priberex.audiocustomizer.data.MediaDatabase;

/**
 * A host activity that hands out its media history database to its fragments.
 */
public interface MediaStoreProvider {
    MediaDatabase getMediaStore();
}
