/*
 * Reads a text colour from the current context's theme; getThemeTextColor picks which theme
 * attribute to read according to the platform version.
 */
package ru.gg.lib.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;

public class ThemeColors {

    /**
     * @param context context
     * @return theme standard text color
     */
    public static int getThemeTextColor(Context context) {
        // Below GINGERBREAD (the first two branches) the result stays black. From GINGERBREAD up
        // to, but not including, ICE_CREAM_SANDWICH_MR1 the inverse primary text colour is read;
        // from then on the regular primary text colour is read.
        int color = Color.BLACK;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // leave default color
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            // leave default color
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            final int[] attrs = new int[] { android.R.attr.textColorPrimaryInverse };
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
            // If the theme does not set the attribute, getColor returns the default 0, which is
            // fully transparent.
            color = ta.getColor(0, 0);
            ta.recycle();
        } else {
            final int[] attrs = new int[] { android.R.attr.textColorPrimary };
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
            color = ta.getColor(0, 0);
            ta.recycle();
        }
        return color;
    }


    public static int getPrimaryTextColor(Context context) {
        final int[] attrs = new int[] { android.R.attr.textColorPrimary };
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        int color = ta.getColor(0, 0);
        // The array is recycled only after the colour has been read out of it.
        ta.recycle();
        return color;
    }
}
