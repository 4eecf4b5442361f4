package com.priberex.audiocustomizer.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.ProfileHelper;
import com.priberex.audiocustomizer.data.TimeUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Edits a profile's schedule: "time" (ms from midnight, GMT) and "days" (Monday 1 ... Sunday 64).
 */
public class ScheduleFragment extends DialogFragment {

    private static final int[] DAY_BOX_IDS = {R.id.schedule_monday, R.id.schedule_tuesday,
            R.id.schedule_wednesday, R.id.schedule_thursday, R.id.schedule_friday,
            R.id.schedule_saturday, R.id.schedule_sunday};

    private ContentValues pendingValues = null;
    private TimePicker timePicker;
    private CheckBox[] dayBoxes = new CheckBox[7];

    public static ScheduleFragment newInstance(ContentValues values) {
        ScheduleFragment fragment = new ScheduleFragment();
        if (null != values) {
            fragment.setArguments(ProfileHelper.toBundle(values));
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            pendingValues = ProfileHelper.fromBundle(args);
            // fromBundle gives a new profile _id -1, which would make save update instead of insert
            if (!args.containsKey("_id")) {
                pendingValues.remove("_id");
            }
        }
        if (getShowsDialog()) {
            setStyle(STYLE_NORMAL, AudioPreferences.getInstance()
                    .getDialogThemeResId());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.schedule);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
        timePicker = (TimePicker) view.findViewById(R.id.schedule_time_picker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        // ProfileSaveFragment has already put the 09:00 and weekdays defaults into the values.
        long time = pendingValues.getAsLong("time");
        int days = pendingValues.getAsInteger("days");
        timePicker.setCurrentHour(TimeUtils.getHourOfDay(time));
        timePicker.setCurrentMinute(TimeUtils.getMinuteOfHour(time));
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            dayBoxes[i] = (CheckBox) view.findViewById(DAY_BOX_IDS[i]);
            // Monday is bit 0, Sunday bit 6
            dayBoxes[i].setText(weekdays[i == 6 ? Calendar.SUNDAY : Calendar.MONDAY + i]);
            dayBoxes[i].setChecked((days & (1 << i)) != 0);
        }
        return view;
    }

    /**
     * As in EventsFragment, every dismissal hands the values to the host's ProfileSaveListener.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            int days = 0;
            for (int i = 0; i < 7; i++) {
                if (dayBoxes[i].isChecked()) {
                    days |= 1 << i;
                }
            }
            pendingValues.put("time", (timePicker.getCurrentHour() * 60L
                    + timePicker.getCurrentMinute()) * 60000L);
            pendingValues.put("days", days);
            ((ProfileSaveListener) getActivity()).saveProfile(pendingValues);
        } catch (Exception e) {
        }
        super.onDismiss(dialog);
    }
}
