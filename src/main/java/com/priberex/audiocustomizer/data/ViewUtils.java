package com.priberex.audiocustomizer.data;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
	/**
	 * Enables or disables the view and every view inside it.
	 */
	public static void setEnabled(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup)	{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setEnabled(group.getChildAt(i), enabled);
			}
		}
	}
}
