/*
 * Unit tests for the ringtone picker's data layer (the loader, media scanner, file-path resolver,
 * title formatter and cursor helpers), plus fixtures that PickerActivityTest also uses.
 * FakeMediaStore is registered under the MediaStore authority and answers queries from an
 * in-memory row list. It matches rows by the volume and id in the URI and by the type flags named
 * in the selection. Its call method answers scan requests and records the path it was given. await
 * bridges work that finishes on RxJava threads with Robolectric's main looper, which only runs
 * when idled.
 */
package ru.gg.ringtonepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.priberex.audiocustomizer.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.gg.ringtonepicker.path.CursorUtils;
import ru.gg.ringtonepicker.path.FilePathResolver;
import ru.gg.ringtonepicker.path.TrackTitleFormatter;

public class RingtonePickerTest extends AppTestBase {

    /** A small media store whose files play; a scan adds only .mp3 files. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Type columns in bit order: bit 0 ringtone, 1 notification, 2 alarm, 3 music. register
         * and find both rely on this order.
         */
        private static final String[] FLAGS = {"is_ringtone", "is_notification", "is_alarm", "is_music"};
        /**
         * Rows in insertion order; each row's _id is its position plus one.
         */
        public final List<ContentValues> rows = new ArrayList<>();
        /**
         * The last path passed to call; null until a scan request arrives.
         */
        public String scanned;

        public static FakeMediaStore register() {
            // Every data source reports a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
            // volume/title/artist/types (1 ringtone, 2 notification, 4 alarm, 8 music); ids count from 1
            for (String line : new String[]{"internal/Bell//1", "external/Alpha//1", "internal/Chime//2", "internal/Wake//4",
                    "external/Song/Band/8", "external//<unknown>/8", "external/Memo//0"}) {
                // split keeps inner empty strings, so "internal/Bell//1" gives [internal, Bell,
                // "", 1] and every line here yields four parts.
                String[] value = line.split("/");
                ContentValues row = new ContentValues();
                int id = store.rows.size() + 1;
                row.put("volume", value[0]);
                row.put("_id", id);
                // An empty title or artist is stored as null (title_key keeps ""), so row 6 has no
                // title and lists as file6.ogg.
                row.put("title", value[1].isEmpty() ? null : value[1]);
                row.put("title_key", value[1]);
                row.put("artist", value[2].isEmpty() ? null : value[2]);
                // Paths and names are built from the id; for example, row 5 gets _data
                // /sdcard/5.ogg.
                row.put("_data", "/sdcard/" + id + ".ogg");
                row.put("_display_name", "file" + id + ".ogg");
                for (int i = 0; i < FLAGS.length; i++)
                    row.put(FLAGS[i], (Integer.parseInt(value[3]) >> i) & 1);
                store.rows.add(row);
            }
            return store;
        }

        /**
         * The URI's first path segment is taken as the volume. When the last segment is all digits
         * it must equal _id; otherwise every row on that volume matches.
         */
        private List<ContentValues> find(Uri uri, String selection) {
            List<ContentValues> found = new ArrayList<>();
            String id = uri.getLastPathSegment();
            for (ContentValues row : rows) {
                boolean match = row.getAsString("volume").equals(uri.getPathSegments().get(0))
                        && (!id.matches("\\d+") || row.getAsString("_id").equals(id));
                for (String flag : FLAGS)
                    match &= selection == null || !selection.contains(flag) || row.getAsInteger(flag) != 0;
                if (match)
                    found.add(row);
            }
            return found;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the projection, and a column the row lacks reads as null. The sort
            // argument is ignored, so row order is always insertion order, and a null projection
            // would throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : find(uri, selection)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates exactly one row picked by id; a URI matching zero rows or several rows is
            // rejected.
            List<ContentValues> found = find(uri, null);
            if (found.size() != 1)
                throw new IllegalArgumentException("Unknown URI " + uri);
            for (String key : values.keySet())
                found.get(0).put(key, values.getAsString(key).matches("true|1") ? 1 : 0);
            return 1;
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Keeps the requested path for assertions. Only a path ending in .mp3 gets a URI back
            // under EXTRA_STREAM, always media/9; any other path gets an empty bundle.
            scanned = path;
            Bundle out = new Bundle();
            if (path.endsWith(".mp3"))
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/audio/media/9"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /** Runs posted work until done, for work that ends on another thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Idles once first, so already posted work finishes without any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        // Then polls up to 1000 times with 10 ms sleeps, about 10 seconds. It returns silently on
        // timeout, so the caller's next assertion reports the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String names(List<Ringtone> list) {
        StringBuilder text = new StringBuilder();
        for (Ringtone ringtone : list)
            text.append(ringtone.getName()).append('=').append(ringtone.getUri().replace("content://media/", "")).append(';');
        return text.toString();
    }

    @Test
    public void loaderListsEachTypeWithTitlesAndUris() {
        FakeMediaStore.register();
        RingtoneLoader loader = new RingtoneLoader(RuntimeEnvironment.getApplication());
        // Alpha (external id 2) comes before Bell (internal id 1); the fake store ignores sort
        // order, so this order comes from the loader.
        assertEquals("Alpha=external/audio/media/2;Bell=internal/audio/media/1;", names(loader.getRingtoneObservable().blockingFirst()));
        assertEquals("Chime=internal/audio/media/3;", names(loader.getNotificationObservable().blockingFirst()));
        assertEquals("Wake=internal/audio/media/4;", names(loader.getAlarmObservable().blockingFirst()));
        assertEquals(Ringtone.companion.getAlarmType(), loader.getAlarmObservable().blockingFirst().get(0).getType());
        // Music rows read artist - title, and the untitled row falls back to its display name;
        // Memo, with no flags, appears in no list.
        assertEquals("Band - Song=external/audio/media/5;file6.ogg=external/audio/media/6;", names(loader.getAllObservable().blockingFirst()));
    }

    @Test
    public void scannerPassesMediaUrisThroughAndFailsOnFilesTheStoreRefuses() {
        FakeMediaStore store = FakeMediaStore.register();
        Context context = RuntimeEnvironment.getApplication();
        Uri media = Uri.parse("content://media/external/audio/media/5");
        assertEquals(media, new MediaScanner(context).scanFile(media).blockingFirst());
        assertNull(store.scanned);
        // The text file reaches call as a plain path and gets no URI back, so the stream must end
        // in an error within five seconds.
        new MediaScanner(context).scanFile(Uri.parse("file:///sdcard/notes.txt")).test()
                .awaitDone(5, TimeUnit.SECONDS).assertError(Exception.class);
        assertEquals("/sdcard/notes.txt", store.scanned);
    }

    @Test
    public void pathResolverReadsDataColumnOrFileManagerPaths() {
        FakeMediaStore.register();
        Context context = RuntimeEnvironment.getApplication();
        FilePathResolver resolver = FilePathResolver.INSTANCE;
        // For a media URI, the path comes from the _data column: /sdcard/5.ogg for row 5.
        assertEquals("/sdcard/5.ogg", resolver.resolvePath(context, Uri.parse("content://media/external/audio/media/5")));
        // File-manager URI forms that carry the path themselves; each one must yield
        // /sdcard/a.mp3.
        for (String uri : new String[]{"com.metago.astro.filecontent/file/file/sdcard/a.mp3", "com.metago.astro.filecontent/file/sdcard/a.mp3",
                "com.ghisler.android.TotalCommander.files/sdcard/a.mp3"})
            assertEquals("/sdcard/a.mp3", resolver.resolvePath(context, Uri.parse("content://" + uri)));
        // Comparing as File objects normalizes the path strings before the equality check.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/a.mp3"), new File(resolver.resolvePath(context,
                Uri.parse("content://com.android.fileexplorer.myprovider/external_files/Music/a.mp3"))));
        // An authority the resolver does not know gives null.
        assertNull(resolver.resolvePath(context, Uri.parse("content://other.files/sdcard/a.mp3")));
    }

    @Test
    public void titleFallsBackFromArtistAndTrackToNameToPath() {
        TrackTitleFormatter formatter = TrackTitleFormatter.INSTANCE;
        // Arguments are artist, title, display name and path; with both artist and title set, the
        // result is "artist - title".
        assertEquals("A - T", formatter.formatTitle("A", "T", "n.mp3", "music/p.mp3"));
        // An artist of <unknown> counts as missing, just like null.
        assertEquals("T", formatter.formatTitle("<unknown>", "T", "n.mp3", null));
        assertEquals("A", formatter.formatTitle("A", "", "n.mp3", null));
        assertEquals("n.mp3", formatter.formatTitle(null, null, "n.mp3", "music/p.mp3"));
        // With no artist, title or name, the path's file name without its extension is used.
        assertEquals("p", formatter.formatTitle("<unknown>", null, "", "music/p.mp3"));
        // A bare p.mp3 with no directory is expected to give "-", while paths containing a slash
        // give the file name, even without an extension.
        assertEquals("-", formatter.formatTitle(null, null, null, "p.mp3"));
        assertEquals("p", formatter.formatTitle(null, null, null, "/sdcard/music/p.mp3"));
        assertEquals("p", formatter.formatTitle(null, null, null, "./music/p"));
    }

    @Test
    public void cursorReadsFallBackToDefaults() {
        // Column 1 holds null, and index 5 lies past the two columns, so both fallbacks can be
        // tested.
        MatrixCursor cursor = new MatrixCursor(new String[]{"text", "none"});
        cursor.addRow(new Object[]{"x", null});
        cursor.moveToFirst();
        assertEquals("x", CursorUtils.getStringOrDefault(cursor, 0, ""));
        assertEquals("", CursorUtils.getStringOrDefault(cursor, 1, ""));
        assertEquals("d", CursorUtils.getStringOrDefault(cursor, 5, "d"));
        assertEquals(7L, CursorUtils.getLongOrDefault(cursor, 5, 7L));
        // A null cell read as a long gives 0, not the default; only the out-of-range index falls
        // back to 7.
        assertEquals(0L, CursorUtils.getLongOrDefault(cursor, 1, 7L));
        cursor.close();
    }
}
