/*
 * Dialog that edits the event bits of a profile. The profile's ContentValues arrive as fragment
 * arguments, and their "type" value seeds an int mask. Each checkbox sets or toggles one bit of
 * that mask. On dismissal the mask is written back into "type" and the values are handed to the
 * host activity's saveProfile. The mask is kept in the instance state so edits survive recreation,
 * and a restored value takes precedence over the arguments.
 */
package com.priberex.audiocustomizer.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.ProfileHelper;

public class EventsFragment extends DialogFragment {

    /**
     * Profile values carried from the arguments to onDismiss; null when the fragment was created
     * without values.
     */
    private ContentValues pendingValues = null;
    private int eventsMask;

    /**
     * Turns the values into a Bundle so they survive fragment recreation; with null values no
     * arguments are set.
     */
    public static EventsFragment newInstance(ContentValues values) {
        EventsFragment fragment = new EventsFragment();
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
            eventsMask = pendingValues.getAsInteger("type");
        }

        // Runs after the arguments are read, so a restored mask replaces the one taken from
        // "type".
        if (savedInstanceState != null) {
            eventsMask = savedInstanceState.getInt("EXTRA_EVENTS_MASK");
        }
        // The dialog theme from AudioPreferences is applied only when the fragment is shown as a
        // dialog.
        if (getShowsDialog()) {
            setStyle(STYLE_NORMAL, AudioPreferences.getInstance()
                    .getDialogThemeResId());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("EXTRA_EVENTS_MASK", eventsMask);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        CharSequence choiceList[] = { getString(R.string.bt_headset),
                getString(R.string.headphones), getString(R.string.car_dock),
                getString(R.string.phone_dock) };
        // Initial check states, in the same order as choiceList.
        boolean[] checks = new boolean[] {
                ProfileHelper.hasBluetoothEvent(eventsMask),
                ProfileHelper.hasHeadphonesEvent(eventsMask),
                ProfileHelper.hasCarDockEvent(eventsMask),
                ProfileHelper.hasPhoneDockEvent(eventsMask) };

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        // configure the alert dialog builder
        alertDialogBuilder.setTitle(R.string.events);

        alertDialogBuilder.setMultiChoiceItems(choiceList, checks,
                new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which,
                            boolean isChecked) {
                        // The four items set or toggle bits 1, 4, 2 and 8 in list order
                        // (Math.pow(2, n) cast to int, with n = 0, 2, 1, 3). For example, checking
                        // the first and fourth items on a zero mask gives 1 | 8 = 9. Unchecking
                        // uses XOR, which removes a bit only when it is set.
                        if (which == 0) {
                            if (isChecked) {
                                eventsMask |= (int) Math.pow(2, 0);

                            } else {
                                eventsMask ^= (int) Math.pow(2, 0);
                            }

                        } else if (which == 1) {
                            if (isChecked) {
                                eventsMask |= (int) Math.pow(2, 2);

                            } else {
                                eventsMask ^= (int) Math.pow(2, 2);
                            }

                        } else if (which == 2) {
                            if (isChecked) {
                                eventsMask |= (int) Math.pow(2, 1);

                            } else {
                                eventsMask ^= (int) Math.pow(2, 1);
                            }

                        } else if (which == 3) {
                            if (isChecked) {
                                eventsMask |= (int) Math.pow(2, 3);

                            } else {
                                eventsMask ^= (int) Math.pow(2, 3);
                            }

                        }

                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // A tap outside cancels the dialog, and cancelling still dismisses it, so onDismiss still
        // saves the mask.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any exception is swallowed, including a null pendingValues or a host that is not a
        // ProfileSaveListener. In that case nothing is saved, but the fragment still finishes
        // dismissing.
        try {
            pendingValues.put("type", eventsMask);
            ((ProfileSaveListener) getActivity())
                    .saveProfile(pendingValues);
        } catch (Exception e) {
        }
        super.onDismiss(dialog);
    }

}
