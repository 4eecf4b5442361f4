/*
 * Checks that the manifest registers VolumeWidget as a receiver whose app-widget meta-data points
 * at the provider XML, that this XML names the widget layout as its initial layout, and that the
 * layout inflates. It then checks that an update broadcast reaches the widget's onUpdate log line.
 * The test reads the receiver's meta-data through the package manager and walks the XML parser to
 * its first start tag. Only then does it send the broadcast and drain the main looper, so the
 * receiver has run before the log is read.
 */
package com.priberex.audiocustomizer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.LayoutInflater;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

public class VolumeWidgetTest extends AppTestBase {

    @Test
    public void widgetIsDeclaredWithProviderInfoAndLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager().getReceiverInfo(
                new ComponentName(app, VolumeWidget.class), PackageManager.GET_META_DATA);
        int xml = info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        assertEquals(R.xml.volume_widget_info, xml);
        XmlResourceParser parser = app.getResources().getXml(xml);
        // Skips the document start and any events before the root element, so getName reads the
        // root tag.
        while (parser.getEventType() != XmlResourceParser.START_TAG)
            parser.next();
        assertEquals("appwidget-provider", parser.getName());
        // The 0 is the default returned when the attribute is missing, so a missing initialLayout
        // fails the comparison.
        assertEquals(R.layout.widget_volume, parser.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "initialLayout", 0));
        assertNotNull(LayoutInflater.from(app).inflate(R.layout.widget_volume, null));

        // setPackage limits delivery to this app's receivers, and the extra carries a single
        // widget id, 1.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        // Broadcasts are delivered through the main looper, so idling it runs the receiver before
        // the log is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("VolumeWidget").stream().anyMatch(l -> l.msg.startsWith("onUpdate()")));
    }
}
