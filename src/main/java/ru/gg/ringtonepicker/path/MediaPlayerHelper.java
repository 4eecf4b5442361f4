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
    public static final void setSource(MediaPlayer $receiver, Context context, String fileInfo) {
        String fileInfo2 = fileInfo;
        if (fileInfo.startsWith("content://")) {
            try {
                Uri uri = Uri.parse(fileInfo);
                // On failure the original string is kept and the error only reported.
                fileInfo2 = getFilePathFromUri(context, uri);
            } catch (Exception e) {
                CrashReporter.INSTANCE.reportError(e);
            }
        }
        try {
            // Each attempt resets the player first, because setDataSource is valid only in the
            // Idle state a failed attempt may have left.
            setUriDataSource($receiver, context, fileInfo2);
        } catch (Exception e2) {
            try {
                setFileDataSource($receiver, fileInfo2);
            } catch (Exception e3) {
                // Only the final setDataSource is guarded; exceptions from this lookup reach the
                // caller.
                String uri2 = resolveAudioUri(context, fileInfo2);
                $receiver.reset();
                try {
                    $receiver.setDataSource(uri2);
                } catch (Exception ex) {
                    CrashReporter.INSTANCE.reportError(ex);
                }
            }
        }
    }

    public static final void prepareSafely(MediaPlayer $receiver) {
        try {
            $receiver.prepare();
        } catch (Exception e) {
            CrashReporter.INSTANCE.reportError(e);
        }
    }

    public static final void stopSafely(MediaPlayer $receiver) {
        try {
            $receiver.stop();
        } catch (Exception e) {
            CrashReporter.INSTANCE.reportError(e);
        }
    }

    private static final void setUriDataSource(MediaPlayer $receiver, Context context, String fileInfo) throws IOException {
        $receiver.reset();
        // Uri.encode also escapes '/' and ':', so "/a/b.mp3" becomes "%2Fa%2Fb.mp3" with no
        // scheme.
        $receiver.setDataSource(context, Uri.parse(Uri.encode(fileInfo)));
    }

    private static final void setFileDataSource(MediaPlayer $receiver, String fileInfo) throws IOException {
        File fileFromUri = new File(fileInfo);
        FileInputStream ringtoneFileInputStream = new FileInputStream(fileFromUri);
        try {
            $receiver.reset();
            $receiver.setDataSource(ringtoneFileInputStream.getFD());
        } finally {
            // Closing the stream once setDataSource(FileDescriptor) returns is allowed; the player
            // holds its own reference.
            ringtoneFileInputStream.close();
        }
    }

    // Looks up the MediaStore content URI of the audio file at the given path.
    private static final String resolveAudioUri(Context context, String fileInfo) {
        Uri ringtonesUri = MediaStore.Audio.Media.getContentUriForPath(fileInfo);
        Cursor ringtoneCursor = context.getContentResolver().query(ringtonesUri, null, "_data=?", new String[]{fileInfo}, null);
        // With no matching row the later getLong throws, yielding -1 and the collection URI.
        ringtoneCursor.moveToFirst();
        try {
            int columnId = ringtoneCursor.getColumnIndex("_id");
            if (columnId != -1) {
                // The 0L is ignored; mask 2 substitutes -1 as the default.
                long audioId = CursorUtilsKt.getLongOrDefault$default(ringtoneCursor, columnId, 0L, 2, null);
                if (audioId != -1) {
                    String uri = ringtonesUri.toString();
                    if (!uri.endsWith(String.valueOf(audioId))) {
                        String uri2 = ringtonesUri.toString();
                        return uri2 + "/" + audioId;
                    }
                }
            }
            // Used when there is no _id column or no id could be read.
            return ringtonesUri.toString();
        } finally {
            ringtoneCursor.close();
        }
    }

    public static final String getFilePathFromUri(Context context, Uri contentUri) {
        final String[] projection = new String[]{"_data"};
        final Cursor ringtoneCursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        try {
            ringtoneCursor.moveToFirst();
            // Mask 2 turns the null default into "", so a null or unreadable column gives "" rather
            // than null.
            final String stringOrDefault = CursorUtilsKt.getStringOrDefault$default(ringtoneCursor, ringtoneCursor.getColumnIndexOrThrow("_data"), null, 2, null);
            return stringOrDefault;
        } finally {
            ringtoneCursor.close();
        }
    }
}
