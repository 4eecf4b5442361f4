/*
 * Dialog that edits one set of ring, notification and alarm volumes, stored in AudioPreferences as
 * either the start set or the end set depending on mode. Each show() loads that set into the seek
 * bars, labels and checkboxes, and hides every row whose stream is absent from the preference
 * bitmask. Seek listeners copy user changes into the three volume fields. A checked box disables
 * its bar and shows the live stream volume in its place. Cancelling the dialog writes the set
 * back, with -1 for a checked box.
 */
package com.priberex.audiocustomizer.widget;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.VolumeSettings;

/**
 * setMode must be called before show(), because show() loads the set that mode selects and
 * cancelling saves into that same set.
 */
public class VolumeChangeDialog extends Dialog {

	private SeekBar ringSeekBar;
	private SeekBar notifySeekBar;
	private SeekBar alarmSeekBar;
	private TextView ringText;
	private TextView alarmText;
	private TextView notifyText;
	private CheckBox ringCheckBox;
	private CheckBox notifyCheckBox;
	private CheckBox alarmCheckBox;

	/**
	 * Last chosen volume per stream, in stream steps and labelled against getStreamMaxVolume.
	 * loadValues replaces a stored negative with the live volume. After saveSettings these may
	 * hold -1 until the next loadValues overwrites them.
	 */
	private int ringVolume = 0;
	private int notifyVolume = 0;
	private int alarmVolume = 0;
	private AudioManager audioManager;

	/**
	 * 0 selects the stored start set and 1 the end set; any other value makes loadValues keep the
	 * current fields and saveSettings write nothing.
	 */
	private int mode;

	// Seek bar index used for progress/volume conversion: 0 alarm, 1 ring, 2 notification
	private final SeekBar.OnSeekBarChangeListener ringListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The value is kept only while the bar is enabled. A checked box disables the bar, so
			// when updateRingVolume pushes the live volume into it, the label changes but
			// ringVolume keeps the user's own choice.
			int volume = VolumeSettings.percentToVolume(1, progress, 1);
			if (seekBar.isEnabled())
				ringVolume = volume;

			// The label follows every progress change, programmatic ones included, as volume out
			// of the ring stream maximum.
			ringText.setText(getContext().getString(R.string.label_ring, volume, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)));

		}
	};

	private final SeekBar.OnSeekBarChangeListener notifyListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Same enabled-only rule as the ring listener, using conversion index 2 and the
			// notification stream maximum.
			int volume = VolumeSettings.percentToVolume(2, progress, 1);
			if (seekBar.isEnabled())
				notifyVolume = volume;

			notifyText.setText(getContext().getString(R.string.label_notify, volume, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)));
		}
	};

	private final SeekBar.OnSeekBarChangeListener alarmListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Same enabled-only rule, using conversion index 0 and the alarm stream maximum.
			int volume = VolumeSettings.percentToVolume(0, progress, 1);
			if (seekBar.isEnabled())
				alarmVolume = volume;

			alarmText.setText(getContext().getString(R.string.label_alarm, volume, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)));
		}
	};

	public VolumeChangeDialog(Context context) {
		super(context, AudioPreferences.getInstance().getDialogThemeResId());
		setContentView(R.layout.volume_change_dialog);
		// Calling setLayout after setContentView makes the window full width, with its height
		// fitted to the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// An outside tap or a back press cancels the dialog, and cancelling is the only route to
		// saveSettings here; a plain dismiss() saves nothing.
		setCanceledOnTouchOutside(true);

		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

		ringSeekBar = (SeekBar) findViewById(R.id.seekbar_ring);
		alarmSeekBar = (SeekBar) findViewById(R.id.seekbar_alarm);
		notifySeekBar = (SeekBar) findViewById(R.id.seekbar_alert);

		ringText = (TextView) findViewById(R.id.text_ring);
		alarmText = (TextView) findViewById(R.id.text_alarm);
		notifyText = (TextView) findViewById(R.id.text_notify);

		ringCheckBox = (CheckBox) findViewById(R.id.volume_change_ring_box);
		notifyCheckBox = (CheckBox) findViewById(R.id.volume_change_alert_box);
		alarmCheckBox = (CheckBox) findViewById(R.id.volume_change_alarm_box);

		ringSeekBar.setOnSeekBarChangeListener(ringListener);
		alarmSeekBar.setOnSeekBarChangeListener(alarmListener);
		notifySeekBar.setOnSeekBarChangeListener(notifyListener);

		ringCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				// The bar is disabled before updateRingVolume runs, so the listener sees it as
				// disabled and does not overwrite ringVolume with the live volume. Unchecking
				// re-enables the bar and puts ringVolume back on it.
				ringSeekBar.setEnabled(!checked);
				updateRingVolume();
			}
		});

		notifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				notifySeekBar.setEnabled(!checked);
				updateNotifyVolume();
			}
		});

		alarmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				alarmSeekBar.setEnabled(!checked);
				updateAlarmVolume();
			}
		});

		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				saveSettings();
			}
		});
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void show() {
		super.show();
		// Values are reloaded on every show, so each showing starts from the stored set for the
		// current mode.
		loadValues();
	}

	/**
	 * Keeps the bar and label in line with the box: when checked they show the live notification
	 * volume, when unchecked they show notifyVolume. setProgress may relabel through
	 * notifyListener. A checked volume below 1 is then forced to read 0, and an unchecked label is
	 * reset to notifyVolume itself rather than the value converted back from progress.
	 */
	private void updateNotifyVolume() {
		int value = notifyVolume;
		if (notifyCheckBox.isChecked())
			value = VolumeSettings.getStreamVolumeForProfile(audioManager, AudioManager.STREAM_NOTIFICATION);

		notifySeekBar.setProgress(VolumeSettings.volumeToPercent(2, value, 1));
		if (notifyCheckBox.isChecked() && value < 1)
			notifyText.setText(getContext().getString(R.string.label_notify, 0, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)));
		else if (!notifyCheckBox.isChecked())
			notifyText.setText(getContext().getString(R.string.label_notify, notifyVolume, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)));
	}

	/**
	 * Same rule as updateNotifyVolume, for the ring stream with conversion index 1.
	 */
	private void updateRingVolume() {
		int value = ringVolume;
		if (ringCheckBox.isChecked())
			value = VolumeSettings.getStreamVolumeForProfile(audioManager, AudioManager.STREAM_RING);

		ringSeekBar.setProgress(VolumeSettings.volumeToPercent(1, value, 1));
		if (ringCheckBox.isChecked() && value < 1)
			ringText.setText(getContext().getString(R.string.label_ring, 0, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)));
		else if (!ringCheckBox.isChecked())
			ringText.setText(getContext().getString(R.string.label_ring, ringVolume, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)));
	}

	private void updateAlarmVolume() {
		int value = alarmVolume;
		if (alarmCheckBox.isChecked())
			value = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

		alarmSeekBar.setProgress(VolumeSettings.volumeToPercent(0, value, 1));
		if (alarmCheckBox.isChecked() && value < 1)
			alarmText.setText(getContext().getString(R.string.label_alarm, 0, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)));
		else if (!alarmCheckBox.isChecked())
			alarmText.setText(getContext().getString(R.string.label_alarm, alarmVolume, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)));
	}

	private void saveSettings() {
		// This bitmask lists the streams the dialog shows. Streams outside it are written back as
		// stored: the value read in loadValues, or -1 again when their hidden box is checked.
		int streams = AudioPreferences.getInstance().getVolumeChangeStreams();

		// -1 stands for a checked box: the current stream volume is kept
		if (VolumeSettings.isBitSet(AudioManager.STREAM_RING, streams) || ringCheckBox.isChecked()) {
			// Example: with the box unchecked and the row visible, the bar's progress converted
			// with index 1 becomes the new ringVolume. A checked box gives -1 even when the row is
			// hidden.
			ringVolume = ringCheckBox.isChecked() ? -1 : VolumeSettings.percentToVolume(1, ringSeekBar.getProgress(), 1);
		}

		if (VolumeSettings.isBitSet(AudioManager.STREAM_NOTIFICATION, streams) || notifyCheckBox.isChecked()) {
			notifyVolume = notifyCheckBox.isChecked() ? -1 : VolumeSettings.percentToVolume(2, notifySeekBar.getProgress(), 1);
		}

		if (VolumeSettings.isBitSet(AudioManager.STREAM_ALARM, streams) || alarmCheckBox.isChecked()) {
			alarmVolume = alarmCheckBox.isChecked() ? -1 : VolumeSettings.percentToVolume(0, alarmSeekBar.getProgress(), 1);
		}

		// Only modes 0 and 1 persist, and both write all three values in one call.
		if (mode == 0)
			AudioPreferences.getInstance().setVolumeChangeStarts(ringVolume, notifyVolume, alarmVolume);
		else if (mode == 1)
			AudioPreferences.getInstance().setVolumeChangeEnds(ringVolume, notifyVolume, alarmVolume);
	}

	/**
	 * Order matters: the boxes are set from the stored sign before negatives are replaced, since
	 * setChecked fires the box listener, which disables the bar first. Example: a stored ring
	 * value of -1 checks the box; ringVolume then becomes the live ring volume, say 5, and the
	 * label reads 5 out of the ring maximum.
	 */
	private void loadValues() {
		if (mode == 0) {
			ringVolume = AudioPreferences.getInstance().getVolumeChangeRingStart();
			notifyVolume = AudioPreferences.getInstance().getVolumeChangeAlertStart();
			alarmVolume = AudioPreferences.getInstance().getVolumeChangeAlarmStart();
		} else if (mode == 1) {
			ringVolume = AudioPreferences.getInstance().getVolumeChangeRingEnd();
			notifyVolume = AudioPreferences.getInstance().getVolumeChangeAlertEnd();
			alarmVolume = AudioPreferences.getInstance().getVolumeChangeAlarmEnd();
		}


		ringCheckBox.setChecked(ringVolume < 0);
		notifyCheckBox.setChecked(notifyVolume < 0);
		alarmCheckBox.setChecked(alarmVolume < 0);

		// A negative value only marks the box. The field takes the live volume so the label and
		// the bar have a real level to show.
		if (ringVolume < 0)
			ringVolume = VolumeSettings.getStreamVolumeForProfile(audioManager, AudioManager.STREAM_RING);

		if (notifyVolume < 0)
			notifyVolume = VolumeSettings.getStreamVolumeForProfile(audioManager, AudioManager.STREAM_NOTIFICATION);

		if (alarmVolume < 0)
			alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

		// Labels are set here directly because setProgress notifies the listener only when the
		// progress actually changes.
		ringText.setText(getContext().getString(R.string.label_ring, ringVolume, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)));
		notifyText.setText(getContext().getString(R.string.label_notify, notifyVolume, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)));
		alarmText.setText(getContext().getString(R.string.label_alarm, alarmVolume, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)));

		// These calls run even when setChecked fired no listener, because setting a box to the
		// state it already has triggers nothing.
		updateRingVolume();
		updateNotifyVolume();
		updateAlarmVolume();

		// Visibility is applied last. Hidden rows keep their loaded values, and saveSettings
		// writes them back unchanged unless their box is checked.
		int streams = AudioPreferences.getInstance().getVolumeChangeStreams();

		ringSeekBar.setVisibility(VolumeSettings.isBitSet(AudioManager.STREAM_RING, streams) ? VISIBLE : GONE);
		ringCheckBox.setVisibility(VolumeSettings.isBitSet(AudioManager.STREAM_RING, streams) ? VISIBLE : GONE);
		ringText.setVisibility(VolumeSettings.isBitSet(AudioManager.STREAM_RING, streams) ? VISIBLE : GONE);

		notifySeekBar.setVisibility(VolumeSettings.isBitSet(AudioManager.STREAM_NOTIFICATION, streams) ? VISIBLE : GONE);
		notifyCheckBox.setVisibility(VolumeSettings.isBitSet(AudioManager.STREAM_NOTIFICATION, streams) ? VISIBLE : GONE);
		notifyText.setVisibility(VolumeSettings.isBitSet(AudioManager.STREAM_NOTIFICATION, streams) ? VISIBLE : GONE);

		alarmSeekBar.setVisibility(VolumeSettings.isBitSet(AudioManager.STREAM_ALARM, streams) ? VISIBLE : GONE);
		alarmCheckBox.setVisibility(VolumeSettings.isBitSet(AudioManager.STREAM_ALARM, streams) ? VISIBLE : GONE);
		alarmText.setVisibility(VolumeSettings.isBitSet(AudioManager.STREAM_ALARM, streams) ? VISIBLE : GONE);
	}
}
