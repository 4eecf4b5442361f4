/*
 * A dialog with a single number picker that edits the volume-change duration stored in
 * AudioPreferences. show() loads the stored value into the picker. Cancelling, including a tap
 * outside the dialog, writes the picked value back.
 */
package com.priberex.audiocustomizer.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup.LayoutParams;
import android.widget.NumberPicker;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;

public class NumberPickerDialog extends Dialog {

    private NumberPicker picker;
    
	public NumberPickerDialog(Context context) {
		super(context, AudioPreferences.getInstance().getDialogThemeResId());
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.number_picker_dialog);
		setCanceledOnTouchOutside(true);
		
		picker = (NumberPicker) findViewById(R.id.number_picker_dialog_picker);

        // Initialize state
		picker.setMinValue(0);
		// The picker's range limits the durations a user can choose to 0 through 180.
		picker.setMaxValue(180);
		picker.setFocusable(true);
		picker.setFocusableInTouchMode(true);
		
		// Saving is tied to cancel only, so a dialog closed by dismiss() alone stores nothing.
		setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                commitValue();
            }
        });
	}
	
	@Override
	public void show() {
	    super.show();
	    // The value is set after super.show(), so every opening reloads the stored duration and
	    // drops any unsaved scrolling from an earlier opening.
	    picker.setValue(AudioPreferences.getInstance().getVolumeChangeDuration());
	}
	
	private void commitValue() {
		// Clearing focus first commits any number still being typed into the picker's text field,
		// before getValue reads it.
		picker.clearFocus();
		AudioPreferences.getInstance().setVolumeChangeDuration(picker.getValue());
	}
}
