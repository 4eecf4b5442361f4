package ru.gg.ringtonepicker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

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
    private final Observable<List<Ringtone>> ringtoneObservable = Observable.create((ObservableOnSubscribe) new ObservableOnSubscribe() {
        public final void subscribe(ObservableEmitter it) {
            loadFromManager(it, 1);
        }
    });

    private final Observable<List<Ringtone>> notificationObservable = Observable.create((ObservableOnSubscribe) new ObservableOnSubscribe() {
        public final void subscribe(ObservableEmitter it) {
            loadFromManager(it, 2);
        }
    });

    private final Observable<List<Ringtone>> alarmObservable = Observable.create((ObservableOnSubscribe) new ObservableOnSubscribe() {
        public final void subscribe(ObservableEmitter it) {
            loadFromManager(it, 4);
        }
    });

    private final Observable<List<Ringtone>> allObservable = Observable.create((ObservableOnSubscribe) new ObservableOnSubscribe() {
        public final void subscribe(ObservableEmitter it) {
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
                        String fullTitle = TrackTitleFormatter.INSTANCE.formatTitle(CursorUtilsKt.getStringOrDefault$default(allRingtones, artistIndex, null, 2, null), CursorUtilsKt.getStringOrDefault$default(allRingtones, titleIndex, null, 2, null), CursorUtilsKt.getStringOrDefault$default(allRingtones, displayNameIndex, null, 2, null), CursorUtilsKt.getStringOrDefault$default(allRingtones, dataIndex, null, 2, null));
                        // Every media-library track gets the alarm type code.
                        int i = Ringtone.companion.getAlarmType();
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                        stringBuilder.append("/");
                        stringBuilder.append(CursorUtilsKt.getStringOrDefault$default(allRingtones, allRingtones.getColumnIndex("_id"), null, 2, null));
                        ringtones.add(new Ringtone(i, stringBuilder.toString(), fullTitle));
                    } while (allRingtones.moveToNext());
                }
                if (allRingtones != null) {
                    allRingtones.close();
                }
            } catch (Exception e) {
                // Failures are only reported. The list built so far, possibly empty, is still
                // passed to it.onNext, followed by it.onComplete.
                CrashReporter.INSTANCE.reportError(e);
            }
            it.onNext(ringtones);
            it.onComplete();
        }
    });

    public RingtoneLoader(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

    public final Observable<List<Ringtone>> getRingtoneObservable() {
        return this.ringtoneObservable;
    }

    public final Observable<List<Ringtone>> getNotificationObservable() {
        return this.notificationObservable;
    }

    public final Observable<List<Ringtone>> getAlarmObservable() {
        return this.alarmObservable;
    }

    public final Observable<List<Ringtone>> getAllObservable() {
        return this.allObservable;
    }

    /**
     * type is a RingtoneManager type constant. The list goes to subscriber.onNext, then subscriber.onComplete
     * is called, whether or not the query failed.
     */
    private final void loadFromManager(ObservableEmitter<List<Ringtone>> subscriber, int type) {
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
                    stringBuilder.append(CursorUtilsKt.getStringOrDefault$default(cursor, 2, null, 2, null));
                    stringBuilder.append("/");
                    stringBuilder.append(CursorUtilsKt.getStringOrDefault$default(cursor, 0, null, 2, null));
                    ringtones.add(new Ringtone(typeValue, stringBuilder.toString(), CursorUtilsKt.getStringOrDefault$default(cursor, 1, null, 2, null)));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.INSTANCE.reportError(e);
        }
        subscriber.onNext(ringtones);
        subscriber.onComplete();
    }
}
