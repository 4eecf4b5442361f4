package com.priberex.audiocustomizer.data;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.priberex.audiocustomizer.R;

/**
 * Media type mask: ringtone 1, notification 2, alarm 4.
 */
public class MediaTypeFlags {
	public static boolean isRingtone(int type) {
		return (type & 1) != 0;
	}

	public static boolean isNotification(int type) {
		return (type & 2) != 0;
	}

	public static boolean isAlarm(int type) {
		return (type & 4) != 0;
	}

	/**
	 * Title of the sound at uri; "no sound" for a null or empty uri, the uri itself when the
	 * sound gives no title.
	 */
	public static String getTitleForUri(Context context, Uri uri) {
		if (uri == null || TextUtils.isEmpty(uri.toString()))
			return context.getString(R.string.no_sound);

		String title = null;
		try {
			Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
			if (ringtone != null)
				title = ringtone.getTitle(context);
		} catch (Exception e) {
			// unreadable sound, fall back to the uri
		}
		return TextUtils.isEmpty(title) ? uri.toString() : title;
	}

	public static String getTitleForUriString(Context context, String uriString) {
		return getTitleForUri(context, TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString));
	}
}
