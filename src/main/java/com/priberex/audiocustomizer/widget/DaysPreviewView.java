/*
 * Shows a row of weekday labels and styles each one as selected or unselected, depending on
 * whether ProfileHelper finds that day in a profile's day bit mask. The layout holds two Sunday
 * labels. setDaysMask makes one of them visible, depending on whether the default locale's week
 * starts on Sunday. After inflation, setDaysMask is the only method that changes the row.
 */
package com.priberex.audiocustomizer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.ProfileHelper;

import java.util.Calendar;

public class DaysPreviewView extends LinearLayout {

    private TextView monText;
    private TextView tueText;
    private TextView wedText;
    private TextView thuText;
    private TextView friText;
    private TextView satText;
    private TextView sunText;
    /**
     * This second Sunday label replaces sunText when the locale's week begins on Sunday. Both
     * Sunday labels always get the same style, so whichever one is visible is correct.
     */
    private TextView sunUsText;

    public DaysPreviewView(Context context) {
        this (context, null);
    }

    public DaysPreviewView(Context context, AttributeSet attrs) {
        super (context, attrs);
        // The day labels are inflated into this LinearLayout itself, so the lookups below search
        // this view's own children.
        inflate(context, R.layout.days_preview, this);

        monText = (TextView)findViewById(R.id.days_preview_mon);
        tueText = (TextView)findViewById(R.id.days_preview_tue);
        wedText = (TextView)findViewById(R.id.days_preview_wed);
        thuText = (TextView)findViewById(R.id.days_preview_thu);
        friText = (TextView)findViewById(R.id.days_preview_fri);
        satText = (TextView)findViewById(R.id.days_preview_sat);
        sunText = (TextView)findViewById(R.id.days_preview_sun);
        sunUsText = (TextView)findViewById(R.id.days_preview_sun_us);
    }

    /**
     * Days are checked Monday to Sunday. Each label is restyled on every call, so a label turned off
     * by a later mask goes back to unselected.
     */
    public void setDaysMask(int daysMask) {

        // Each ProfileHelper test checks a single day. For example, a mask covering only Monday
        // styles monText as selected and every other label as unselected.
        if (ProfileHelper.hasMonday(daysMask)) {
            monText.setTextAppearance(getContext(), R.style.ProfileWeekDaySelected);
        } else {
            monText.setTextAppearance(getContext(), R.style.ProfileWeekDayUnselected);
        }

        if (ProfileHelper.hasTuesday(daysMask)) {
            tueText.setTextAppearance(getContext(), R.style.ProfileWeekDaySelected);
        } else {
            tueText.setTextAppearance(getContext(), R.style.ProfileWeekDayUnselected);
        }

        if (ProfileHelper.hasWednesday(daysMask)) {
            wedText.setTextAppearance(getContext(), R.style.ProfileWeekDaySelected);
        } else {
            wedText.setTextAppearance(getContext(), R.style.ProfileWeekDayUnselected);
        }

        if (ProfileHelper.hasThursday(daysMask)) {
            thuText.setTextAppearance(getContext(), R.style.ProfileWeekDaySelected);
        } else {
            thuText.setTextAppearance(getContext(), R.style.ProfileWeekDayUnselected);
        }

        if (ProfileHelper.hasFriday(daysMask)) {
            friText.setTextAppearance(getContext(), R.style.ProfileWeekDaySelected);
        } else {
            friText.setTextAppearance(getContext(), R.style.ProfileWeekDayUnselected);
        }

        if (ProfileHelper.hasSaturday(daysMask)) {
            satText.setTextAppearance(getContext(), R.style.ProfileWeekDaySelected);
        } else {
            satText.setTextAppearance(getContext(), R.style.ProfileWeekDayUnselected);
        }

        // The Sunday style goes to both labels, including the one about to be hidden. That way the
        // visible label is right whichever branch of the locale check runs below.
        if (ProfileHelper.hasSunday(daysMask)) {
            sunText.setTextAppearance(getContext(), R.style.ProfileWeekDaySelected);
            sunUsText.setTextAppearance(getContext(), R.style.ProfileWeekDaySelected);
        } else {
            sunText.setTextAppearance(getContext(), R.style.ProfileWeekDayUnselected);
            sunUsText.setTextAppearance(getContext(), R.style.ProfileWeekDayUnselected);
        }
        
        // Calendar.getInstance() uses the default locale, and it is read again on every call.
        // Visibility is only set here, so until the first call both Sunday labels keep the
        // visibility the layout gives them.
        Calendar localeCal = Calendar.getInstance();
        boolean usSun = localeCal.getFirstDayOfWeek() == Calendar.SUNDAY; 
        if (usSun) {
            sunText.setVisibility(View.GONE);
            sunUsText.setVisibility(View.VISIBLE);
        } else {
            sunText.setVisibility(View.VISIBLE);
            sunUsText.setVisibility(View.GONE);
        }
    }
}
