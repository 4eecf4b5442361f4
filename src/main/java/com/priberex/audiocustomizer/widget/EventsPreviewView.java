/*
 * Shows one icon per trigger event of a profile and hides each icon whose event ProfileHelper does
 * not find in the event bit mask. When the view is disabled, setEnabled fades all icons. Outside
 * the layout editor's edit mode, the constructor applies a full mask, so the row starts with every
 * icon showing.
 */
package com.priberex.audiocustomizer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.ProfileHelper;

public class EventsPreviewView extends LinearLayout {

    private ImageView btIcon;
    private ImageView headphonesIcon;
    private ImageView carDockIcon;
    private ImageView phoneDockIcon;

    public EventsPreviewView(Context context) {
        this (context, null);
    }

    public EventsPreviewView(Context context, AttributeSet attrs) {
        super (context, attrs);
        inflate(context, R.layout.events_preview, this);

        btIcon = (ImageView)findViewById(R.id.events_preview_bt);
        headphonesIcon = (ImageView)findViewById(R.id.events_preview_headphones);
        carDockIcon = (ImageView)findViewById(R.id.events_preview_car_dock);
        phoneDockIcon = (ImageView)findViewById(R.id.events_preview_phone_dock);
        
        // This is skipped in edit mode, so ProfileHelper is not called there and the editor shows
        // the icons as the XML declares them.
        if (!isInEditMode()) {
            // show all four event icons
            setEventsMask(15);
        }
    }

    /**
     * Absent events use GONE rather than INVISIBLE, so hidden icons take no space in the row.
     */
    public void setEventsMask(int eventMask) {
        btIcon.setVisibility(ProfileHelper.hasBluetoothEvent(eventMask) ? View.VISIBLE : View.GONE);
        
        headphonesIcon.setVisibility(ProfileHelper.hasHeadphonesEvent(eventMask) ? View.VISIBLE : View.GONE);

        carDockIcon.setVisibility(ProfileHelper.hasCarDockEvent(eventMask) ? View.VISIBLE : View.GONE);
        
        phoneDockIcon.setVisibility(ProfileHelper.hasPhoneDockEvent(eventMask) ? View.VISIBLE : View.GONE);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Disabled icons are drawn at alpha 127 out of 255, which is about half opacity.
        // super.setEnabled does not pass the state on to the icons, so only their opacity shows
        // it.
        super.setEnabled(enabled);
        if (enabled) {
            btIcon.setAlpha(255);
            headphonesIcon.setAlpha(255);
            carDockIcon.setAlpha(255);
            phoneDockIcon.setAlpha(255);
        } else {
            btIcon.setAlpha(127);
            headphonesIcon.setAlpha(127);
            carDockIcon.setAlpha(127);
            phoneDockIcon.setAlpha(127);
        }
    }
}
