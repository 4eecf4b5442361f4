/*
 * Builds a display title for a track. It prefers "artist - track", then the name, then the file
 * name taken from the path, and finally "-".
 */
package ru.gg.ringtonepicker.path

import android.provider.MediaStore

object TrackTitleFormatter {
    private val unknownText = MediaStore.UNKNOWN_STRING
    fun formatTitle(artist: String?, track: String?, name: String?, path: String?): String {
        var title = ""
        // An artist equal to MediaStore's unknown string counts as absent.
        if (!artist.isNullOrEmpty() && artist != unknownText) {
            title += artist
        }
        // The separator needs both parts, so ("A", "B") gives "A - B" while ("A", null) gives "A".
        if (!artist.isNullOrEmpty() && artist != unknownText && !track.isNullOrEmpty()) {
            title += " - "
        }
        if (!track.isNullOrEmpty()) {
            title += track
        }
        if (title.isEmpty() && !name.isNullOrEmpty()) {
            title += name
        }
        if (title.isEmpty() && !path.isNullOrEmpty()) {
            if (path.indexOf('/') != -1) {
                // Takes the file name without its extension, so "/sdcard/music/song.mp3" gives
                // "song".
                title += path.substringAfterLast('/').substringBeforeLast('.')
            }
        }
        if (title.isEmpty()) {
            title = "-"
        }
        return title
    }
}
