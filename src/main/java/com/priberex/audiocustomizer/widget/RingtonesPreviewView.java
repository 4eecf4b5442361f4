/*
 * Shows a profile's ringer, notification and alarm sound names next to their icons. setLabels
 * fills in the names and setActive bolds them. setEnabled dims only the icons, so the two states
 * show independently.
 */
package com.priberex.audiocustomizer.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberex.audiocustomizer.R;

public class RingtonesPreviewView extends LinearLayout {

    private TextView ringerText;
    private TextView notificationText;
    private TextView alarmText;
    private ImageView ringerIcon;
    private ImageView notificationIcon;
    private ImageView alarmIcon;

    public RingtonesPreviewView(Context context) {
        this(context, null);
    }

    public RingtonesPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.ringtones_preview, this);
        ringerText = (TextView) findViewById(R.id.ringtones_preivew_ringer_text);
        notificationText = (TextView) findViewById(R.id.ringtones_preivew_notification_text);
        alarmText = (TextView) findViewById(R.id.ringtones_preivew_alarm_text);
        ringerIcon = (ImageView) findViewById(R.id.ringtones_preview_ringer_icon);
        notificationIcon = (ImageView) findViewById(R.id.ringtones_preview_notification_icon);
        alarmIcon = (ImageView) findViewById(R.id.ringtones_preview_alarm_icon);
    }

    /**
     * The strings go straight to the three TextViews; the icons are left unchanged.
     */
    public void setLabels(String ringer, String notification, String alarm) {
        ringerText.setText(ringer);
        notificationText.setText(notification);
        alarmText.setText(alarm);
    }

    /**
     * setTypeface(null, style) picks the default font family in the given style and replaces any
     * typeface set by the layout. For example, active=false gives the default family at normal
     * weight.
     */
    public void setActive(boolean active) {
        if (active) {
            ringerText.setTypeface(null, Typeface.BOLD);
            notificationText.setTypeface(null, Typeface.BOLD);
            alarmText.setTypeface(null, Typeface.BOLD);
        } else {
            ringerText.setTypeface(null, Typeface.NORMAL);
            notificationText.setTypeface(null, Typeface.NORMAL);
            alarmText.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Only the icons fade, to alpha 127 out of 255. The text keeps its color, because
     * super.setEnabled does not pass the state on to child views.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            ringerIcon.setAlpha(255);
            notificationIcon.setAlpha(255);
            alarmIcon.setAlpha(255);
        } else {
            ringerIcon.setAlpha(127);
            notificationIcon.setAlpha(127);
            alarmIcon.setAlpha(127);
        }
    }
}
