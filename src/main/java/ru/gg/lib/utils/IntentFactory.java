/*
 * Creates explicit intents. When a class can be loaded whose name is the requested class name plus
 * "Extended", that class is used in its place.
 */
package ru.gg.lib.utils;

import android.content.Context;
import android.content.Intent;

public class IntentFactory {

    private static Class<?> resolveExtendedClass(Class<?> clazz) {
        // For example, com.x.MainActivity is replaced by com.x.MainActivityExtended if that class
        // exists; otherwise the given class is kept.
        String extendedName = clazz.getName() + "Extended";
        try {
            clazz = Class.forName(extendedName);
        } catch (ClassNotFoundException e) {
            // if no specialised activity is present, return default
        }
        return clazz;
    }

    public static Intent createIntent(Context ctx, Class<?> clazz) {
        clazz = resolveExtendedClass(clazz);
        return new Intent(ctx, clazz);
    }

}
