/*
 * An app widget provider that hands each lifecycle callback to the AppWidgetProvider base class
 * and then writes an empty DebugLog entry. It builds no widget views and sends no updates of its
 * own.
 */
package com.priberex.audiocustomizer.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.priberex.audiocustomizer.data.DebugLog;

public class VolumeWidget extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        DebugLog.log("");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        DebugLog.log("");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        DebugLog.log("");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches widget broadcasts to the callbacks above. So a single update
        // broadcast logs twice: once in onUpdate, then once here.
        super.onReceive(context, intent);
        DebugLog.log("");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        DebugLog.log("");
    }
    
}
