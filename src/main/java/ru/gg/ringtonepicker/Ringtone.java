/*
 * Immutable value holding a ringtone's type code, URI string and display name. Its Companion
 * defines the app's own type codes and maps RingtoneManager types to them.
 */
package ru.gg.ringtonepicker;

import android.media.RingtoneManager;

public final class Ringtone {

    /**
     * RingtoneLoader fills this with one of the Companion codes 1 to 4, not with a RingtoneManager
     * constant.
     */
    private final int type;
    private final String uri;
    private final String name;

    public Ringtone(int type, String uri, String name) {
        this.type = type;
        this.uri = uri;
        this.name = name;
    }

    public final int getType() {
        return type;
    }

    public final String getUri() {
        return uri;
    }

    public final String getName() {
        return name;
    }

    /**
     * Single shared instance; the private Companion constructor stops any other instance from
     * being made.
     */
    public static final Companion companion = new Companion();

    public static final class Companion {
        private static int ringtoneType = 1;
        private static int notificationType = 2;
        private static int unknownType = 3;
        private static int alarmType = 4;

        private Companion() {
        }

        public final int getRingtoneType() {
            return ringtoneType;
        }

        public final int getNotificationType() {
            return notificationType;
        }

        public final int getUnknownType() {
            return unknownType;
        }

        public final int getAlarmType() {
            return alarmType;
        }

        // Maps a RingtoneManager type to the type stored in a Ringtone.
        public final int getTypeValue(int type) {
            // For example, TYPE_ALARM maps to 4. Any value other than the three handled types,
            // such as the combined TYPE_ALL, maps to 3.
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE: return getRingtoneType();
                case RingtoneManager.TYPE_NOTIFICATION: return getNotificationType();
                case RingtoneManager.TYPE_ALARM: return getAlarmType();
                default: return getUnknownType();
            }
        }
    }
}
