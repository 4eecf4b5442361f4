package ru.gg.lib.core;

import android.content.Context;

import com.priberex.audiocustomizer.R;
import ru.gg.lib.utils.AppUtils;

public class AboutInfo {
	public static String getCopyright(Context context) {
		return context.getString(R.string.copyright);
	}

	public static String getAboutText(Context context) {
		return context.getString(R.string.app_name) + "\n" + context.getString(R.string.version) + ": " + AppUtils.getVersionName(context) + "\n\n" + getCopyright(context);
	}
}
