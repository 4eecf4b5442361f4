/*
 * Loads ringtone lists as Observables. Three of them query RingtoneManager for ringtone,
 * notification and alarm sounds; the fourth queries the external audio media table for music
 * tracks. Each subscription runs its query again on the subscribing thread, emits one list and
 * then completes. Errors go to CrashReporter instead of onError, so subscribers get an empty or
 * partial list rather than a failure.
 */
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
import ru.gg.ringtonepicker.path.CursorUtils;
import ru.gg.ringtonepicker.path.TrackTitleFormatter;

public final class RingtoneLoader {

    private final Context context;

    /**
     * These are created in field initializers, which run before the constructor body. The query
     * reads context only when subscribed, and by then the constructor has set it.
     */
    private final Observable<List<Ringtone>> ringtoneObservable = Observable.create(new ObservableOnSubscribe<List<Ringtone>>() {
        public final void subscribe(ObservableEmitter<List<Ringtone>> emitter) {
            loadFromManager(emitter, RingtoneManager.TYPE_RINGTONE);
        }
    });

    private final Observable<List<Ringtone>> notificationObservable = Observable.create(new ObservableOnSubscribe<List<Ringtone>>() {
        public final void subscribe(ObservableEmitter<List<Ringtone>> emitter) {
            loadFromManager(emitter, RingtoneManager.TYPE_NOTIFICATION);
        }
    });

    private final Observable<List<Ringtone>> alarmObservable = Observable.create(new ObservableOnSubscribe<List<Ringtone>>() {
        public final void subscribe(ObservableEmitter<List<Ringtone>> emitter) {
            loadFromManager(emitter, RingtoneManager.TYPE_ALARM);
        }
    });

    private final Observable<List<Ringtone>> allObservable = Observable.create(new ObservableOnSubscribe<List<Ringtone>>() {
        public final void subscribe(ObservableEmitter<List<Ringtone>> emitter) {
            List<Ringtone> ringtones = new ArrayList<>();
            try {
                // Only rows with a nonzero is_music column are returned, sorted by title. The
                // artist, title, display name and file path columns are all passed to
                // TrackTitleFormatter.
                Cursor allRingtones = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "_id", "artist", "_data", "_display_name"}, "is_music!= 0", null, "title ASC");
                // moveToFirst returns false for an empty result, so an empty table yields an empty
                // list without entering the loop.
                if (allRingtones != null && allRingtones.moveToFirst()) {
                    int artistIndex = allRingtones.getColumnIndex("artist");
                    int titleIndex = allRingtones.getColumnIndex("title");
                    int displayNameIndex = allRingtones.getColumnIndex("_display_name");
                    int dataIndex = allRingtones.getColumnIndex("_data");
                    do {
                        // Each column is read through CursorUtils with an empty string as the
                        // default value.
                        String fullTitle = TrackTitleFormatter.INSTANCE.formatTitle(CursorUtils.getStringOrDefault(allRingtones, artistIndex, ""), CursorUtils.getStringOrDefault(allRingtones, titleIndex, ""), CursorUtils.getStringOrDefault(allRingtones, displayNameIndex, ""), CursorUtils.getStringOrDefault(allRingtones, dataIndex, ""));
                        // The item URI is the collection URI plus "/" and the row id; for example,
                        // _id 42 gives a URI ending in /42.
                        String uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + CursorUtils.getStringOrDefault(allRingtones, allRingtones.getColumnIndex("_id"), "");
                        ringtones.add(new Ringtone(Ringtone.companion.getAlarmType(), uri, fullTitle));
                    } while (allRingtones.moveToNext());
                }
                if (allRingtones != null) {
                    allRingtones.close();
                }
            } catch (Exception e) {
                // Failures are only reported. The list built so far, possibly empty, is still
                // passed to emitter.onNext, followed by emitter.onComplete.
                CrashReporter.INSTANCE.reportError(e);
            }
            emitter.onNext(ringtones);
            emitter.onComplete();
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
     * type is a RingtoneManager type constant. The list goes to emitter.onNext, then emitter.onComplete
     * is called, whether or not the query failed.
     */
    private final void loadFromManager(ObservableEmitter<List<Ringtone>> emitter, int type) {
        // A new manager is created for each subscription, so each subscriber gets a fresh cursor.
        RingtoneManager ringtoneManager = new RingtoneManager(this.context);
        ringtoneManager.setType(type);
        List<Ringtone> ringtones = new ArrayList<>();
        try {
            Cursor cursor = ringtoneManager.getCursor();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The type code depends only on the method argument, so every row gets the
                    // same code; for TYPE_NOTIFICATION it is 2.
                    int typeValue = Ringtone.companion.getTypeValue(type);
                    // RingtoneManager rows hold a base URI and an id in separate columns, and
                    // joining them with "/" gives the item URI. For example, a base URI B and id 7
                    // give B/7.
                    String uri = CursorUtils.getStringOrDefault(cursor, RingtoneManager.URI_COLUMN_INDEX, "") + "/" + CursorUtils.getStringOrDefault(cursor, RingtoneManager.ID_COLUMN_INDEX, "");
                    ringtones.add(new Ringtone(typeValue, uri, CursorUtils.getStringOrDefault(cursor, RingtoneManager.TITLE_COLUMN_INDEX, "")));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // Rows collected before the exception stay in the list that is emitted below.
            CrashReporter.INSTANCE.reportError(e);
        }
        emitter.onNext(ringtones);
        emitter.onComplete();
    }
}
