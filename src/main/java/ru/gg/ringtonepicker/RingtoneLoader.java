package ru.gg.ringtonepicker;

import a.b.c_2;
import a.b.d_2;
import a.b.e_2;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import ru.gg.ringtonepicker.path.CrashReporter;
import ru.gg.ringtonepicker.path.CursorUtilsKt;
import ru.gg.ringtonepicker.path.TrackTitleFormatter;

/**
 * Builds ringtone lists from RingtoneManager, one type per field, or from every music track in
 * external storage.
 */
public final class RingtoneLoader {

    private final Context context;

    /**
     * Argument 1 is RingtoneManager.TYPE_RINGTONE. The 2 and 4 below are TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private final c_2<List<Ringtone>> ringtoneObservable = c_2.a((e_2) new e_2() {
        public final void a(d_2 it) {
            loadFromManager(it, 1);
        }
    });

    private final c_2<List<Ringtone>> notificationObservable = c_2.a((e_2) new e_2() {
        public final void a(d_2 it) {
            loadFromManager(it, 2);
        }
    });

    private final c_2<List<Ringtone>> alarmObservable = c_2.a((e_2) new e_2() {
        public final void a(d_2 it) {
            loadFromManager(it, 4);
        }
    });

    private final c_2<List<Ringtone>> allObservable = c_2.a((e_2) new e_2() {
        public final void a(d_2 it) {
            List<Ringtone> ringtones = new ArrayList();
            try {
                // Only rows flagged as music are queried, sorted by title ascending.
                Cursor allRingtones = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "_id", "artist", "_data", "_display_name"}, "is_music!= 0", null, "title ASC");
                if (allRingtones != null && allRingtones.moveToFirst()) {
                    // Column indices are looked up once, before the row loop.
                    int artistIndex = allRingtones.getColumnIndex("artist");
                    int titleIndex = allRingtones.getColumnIndex("title");
                    int displayNameIndex = allRingtones.getColumnIndex("_display_name");
                    int dataIndex = allRingtones.getColumnIndex("_data");
                    do {
                        String fullTitle = TrackTitleFormatter.INSTANCE.formatTitle(CursorUtilsKt.getStringOrDefault(allRingtones, artistIndex, null, 2, null), CursorUtilsKt.getStringOrDefault(allRingtones, titleIndex, null, 2, null), CursorUtilsKt.getStringOrDefault(allRingtones, displayNameIndex, null, 2, null), CursorUtilsKt.getStringOrDefault(allRingtones, dataIndex, null, 2, null));
                        // Every media-library track gets the alarm type code.
                        int i = Ringtone.companion.getAlarmType();
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                        stringBuilder.append("/");
                        stringBuilder.append(CursorUtilsKt.getStringOrDefault(allRingtones, allRingtones.getColumnIndex("_id"), null, 2, null));
                        ringtones.add(new Ringtone(i, stringBuilder.toString(), fullTitle));
                    } while (allRingtones.moveToNext());
                }
                if (allRingtones != null) {
                    allRingtones.close();
                }
            } catch (Exception e) {
                // Failures are only reported. The list built so far, possibly empty, is still
                // passed to it.a, followed by it.g_.
                CrashReporter.INSTANCE.reportError(e);
            }
            it.a(ringtones);
            it.g_();
        }
    });

    public RingtoneLoader(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

    public final c_2<List<Ringtone>> getRingtoneObservable() {
        return this.ringtoneObservable;
    }

    public final c_2<List<Ringtone>> getNotificationObservable() {
        return this.notificationObservable;
    }

    public final c_2<List<Ringtone>> getAlarmObservable() {
        return this.alarmObservable;
    }

    public final c_2<List<Ringtone>> getAllObservable() {
        return this.allObservable;
    }

    /**
     * type is a RingtoneManager type constant. The list goes to subscriber.a, then subscriber.g_
     * is called, whether or not the query failed.
     */
    private final void loadFromManager(d_2<List<Ringtone>> subscriber, int type) {
        RingtoneManager ringtoneManager = new RingtoneManager(this.context);
        ringtoneManager.setType(type);
        List<Ringtone> ringtones = new ArrayList();
        try {
            Cursor cursor = ringtoneManager.getCursor();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int typeValue = Ringtone.companion.getTypeValue(type);
                    StringBuilder stringBuilder = new StringBuilder();
                    // RingtoneManager cursors hold the id in column 0, the title in 1 and the base
                    // URI in 2. The stored uri is therefore base URI + "/" + id.
                    stringBuilder.append(CursorUtilsKt.getStringOrDefault(cursor, 2, null, 2, null));
                    stringBuilder.append("/");
                    stringBuilder.append(CursorUtilsKt.getStringOrDefault(cursor, 0, null, 2, null));
                    ringtones.add(new Ringtone(typeValue, stringBuilder.toString(), CursorUtilsKt.getStringOrDefault(cursor, 1, null, 2, null)));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.INSTANCE.reportError(e);
        }
        subscriber.a(ringtones);
        subscriber.g_();
    }
}
