package ru.gg.ringtonepicker.path;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class MediaPlayerHelper {
    // Tries a URI source first, then a file descriptor, then the MediaStore URI of the path.
    public static void setSource(MediaPlayer player, Context context, String fileInfo) {
        // If the content URI lookup throws, source keeps the raw string and every fallback below
        // works on it unchanged.
        String source = fileInfo;
        if (fileInfo.startsWith("content://")) {
            try {
                Uri uri = Uri.parse(fileInfo);
                source = getFilePathFromUri(context, uri);
            } catch (Exception e) {
                CrashReporter.INSTANCE.reportError(e);
            }
        }
        try {
            setUriDataSource(player, context, source);
        } catch (Exception e2) {
            try {
                setFileDataSource(player, source);
            } catch (Exception e3) {
                // Reached only after both earlier attempts threw; a failure here is reported and
                // the player stays reset with no data source.
                String audioUri = resolveAudioUri(context, source);
                player.reset();
                try {
                    player.setDataSource(audioUri);
                } catch (Exception ex) {
                    CrashReporter.INSTANCE.reportError(ex);
                }
            }
        }
    }

    /**
     * Failures of prepare and stop are reported, not thrown, so callers cannot tell whether the
     * player is actually ready or stopped.
     */
    public static void prepareSafely(MediaPlayer player) {
        try {
            player.prepare();
        } catch (Exception e) {
            CrashReporter.INSTANCE.reportError(e);
        }
    }

    public static void stopSafely(MediaPlayer player) {
        try {
            player.stop();
        } catch (Exception e) {
            CrashReporter.INSTANCE.reportError(e);
        }
    }

    private static void setUriDataSource(MediaPlayer player, Context context, String fileInfo) throws IOException {
        player.reset();
        player.setDataSource(context, Uri.parse(Uri.encode(fileInfo)));
    }

    private static void setFileDataSource(MediaPlayer player, String fileInfo) throws IOException {
        FileInputStream ringtoneFileInputStream = new FileInputStream(new File(fileInfo));
        try {
            player.reset();
            // The player does not need the stream after setDataSource returns, so finally closes
            // it whether or not the call threw.
            player.setDataSource(ringtoneFileInputStream.getFD());
        } finally {
            ringtoneFileInputStream.close();
        }
    }

    // Looks up the MediaStore content URI of the audio file at the given path.
    private static String resolveAudioUri(Context context, String fileInfo) {
        Uri ringtonesUri = MediaStore.Audio.Media.getContentUriForPath(fileInfo);
        Cursor ringtoneCursor = context.getContentResolver().query(ringtonesUri, null, "_data=?", new String[]{fileInfo}, null);
        ringtoneCursor.moveToFirst();
        try {
            int columnId = ringtoneCursor.getColumnIndex("_id");
            if (columnId != -1) {
                long audioId = CursorUtils.getLongOrDefault(ringtoneCursor, columnId, -1L);
                if (audioId != -1) {
                    String uri = ringtonesUri.toString();
                    // The suffix check skips appending when the URI string already ends with the
                    // id's digits.
                    if (!uri.endsWith(String.valueOf(audioId))) {
                        return uri + "/" + audioId;
                    }
                }
            }
            return ringtonesUri.toString();
        } finally {
            ringtoneCursor.close();
        }
    }

    public static String getFilePathFromUri(Context context, Uri contentUri) {
        final String[] projection = new String[]{"_data"};
        final Cursor ringtoneCursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        try {
            ringtoneCursor.moveToFirst();
            // A null or unreadable column gives "" rather than null.
            return CursorUtils.getStringOrDefault(ringtoneCursor, ringtoneCursor.getColumnIndexOrThrow("_data"), "");
        } finally {
            ringtoneCursor.close();
        }
    }
}
