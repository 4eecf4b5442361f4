/*
 * A form for naming a sound profile and choosing which parts it applies: volume levels, ringtones,
 * schedule, and events. Its preview widgets are filled from a ContentValues row, or from the
 * device's current settings when there is no row. The row comes from the fragment arguments in
 * onCreate, or from the host ProfileSaveActivity in onActivityCreated, which then sets the
 * checkboxes and refreshes every preview. Tapping a preview opens an editor dialog, and setValues
 * pushes a changed row back into the previews. saveProfile writes the row through the store taken
 * from the host, so it works only after onActivityCreated has run.
 */
package com.priberex.audiocustomizer.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.DebugLog;
import com.priberex.audiocustomizer.data.MediaTypeFlags;
import com.priberex.audiocustomizer.data.ProfileHelper;
import com.priberex.audiocustomizer.data.ProfileTable;
import com.priberex.audiocustomizer.data.ViewUtils;
import com.priberex.audiocustomizer.data.VolumeSettings;
import com.priberex.audiocustomizer.widget.DaysPreviewView;
import com.priberex.audiocustomizer.widget.EventsPreviewView;
import com.priberex.audiocustomizer.widget.RingtonesPreviewView;
import com.priberex.audiocustomizer.widget.VolumePreviewView;

import java.text.DateFormat;
import java.util.TimeZone;

public class ProfileSaveFragment extends DialogFragment {
	
	/**
	 * Profile store taken from the host activity in onActivityCreated; it is used only by
	 * saveProfile.
	 */
	private ProfileTable dao;
	/**
	 * The profile row being shown and edited. Null means a new profile until onActivityCreated
	 * asks the host for one. updateTimeAndDays and saveProfile write into it in place, and the
	 * events and schedule dialogs receive it.
	 */
	private ContentValues values;
	
	private EditText nameEdit;
	private TextView timeText;
	
	private VolumePreviewView volumePreview;
	private RingtonesPreviewView ringtonesPreview;
	private EventsPreviewView eventsPreview;
	private DaysPreviewView daysPreview;
	
	private CheckBox volumeCheckBox;
	private CheckBox mediaCheckBox;
	private CheckBox scheduleCheckBox;
	private CheckBox eventsCheckBox;
	
	/**
	 * Holds the schedule time and days views, which are enabled or disabled together by the
	 * schedule checkbox.
	 */
	private LinearLayout scheduleContainer;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With arguments, the row is decoded from the bundle, and EXTRA_SHOWS_DIALOG picks dialog
		// or embedded mode, defaulting to embedded.
		Bundle args = getArguments();
		if(args != null) {
			values = ProfileHelper.fromBundle(args);
			setShowsDialog(args.getBoolean("EXTRA_SHOWS_DIALOG", false));
		} else {
			// Without arguments the fragment is embedded, and values stays null until
			// onActivityCreated.
			setShowsDialog(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_save_profile, container, false);
		
		nameEdit = (EditText) rootView.findViewById(R.id.profile_save_name_text);
		timeText = (TextView) rootView.findViewById(R.id.profile_save_time);
		volumePreview = (VolumePreviewView) rootView.findViewById(R.id.profile_save_volume_preview);
		ringtonesPreview = (RingtonesPreviewView) rootView.findViewById(R.id.profile_save_ringtones_preview);
		daysPreview = (DaysPreviewView) rootView.findViewById(R.id.profile_save_days_preview);
		eventsPreview = (EventsPreviewView) rootView.findViewById(R.id.profile_save_events_preview);
		
		// Each editor dialog is shown on the activity's support fragment manager. The volume and
		// media editors get no row, while the events and schedule editors get the current values.
		volumePreview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VolumeFragment.newInstance().show(getActivity().getSupportFragmentManager(), "fragment_volume");
			}
		});
		
		ringtonesPreview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MediaFragment.newInstance().show(getActivity().getSupportFragmentManager(), "fragment_media");
			}
		});
		
		eventsPreview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventsFragment.newInstance(values).show(getActivity().getSupportFragmentManager(), "fragment_events");
			}
		});
		
		
		scheduleContainer = (LinearLayout) rootView.findViewById(R.id.profile_save_schedule_container);
		scheduleContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScheduleFragment.newInstance(values).show(getActivity().getSupportFragmentManager(), "fragment_schedule");
			}
		});

		
		scheduleCheckBox = (CheckBox) rootView.findViewById(R.id.profile_save_checkbox_schedule);
		// Each checkbox listener keeps its preview's enabled state in step with the box while the
		// user toggles it.
		scheduleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ViewUtils.setEnabled(scheduleContainer, isChecked);
			}
		});
		
		volumeCheckBox = (CheckBox) rootView.findViewById(R.id.profile_save_checkbox_volume);
		volumeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ViewUtils.setEnabled(volumePreview, isChecked);
			}
		});
		mediaCheckBox = (CheckBox) rootView.findViewById(R.id.profile_save_checkbox_media);
		mediaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ViewUtils.setEnabled(ringtonesPreview, isChecked);
			}
		});
		eventsCheckBox = (CheckBox)rootView.findViewById(R.id.profile_save_checkbox_events);
		eventsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ViewUtils.setEnabled(eventsPreview, isChecked);
			}
		});

		// Events are hidden
		eventsCheckBox.setVisibility(View.GONE);
		// The events section is hidden, but eventsCheckBox is still set in restoreCheckStates and
		// still read by saveProfile.
		eventsPreview.setVisibility(View.GONE);
		((TextView)rootView.findViewById(R.id.profile_save_events_text)).setVisibility(View.GONE);
		
		return rootView;
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// onCreateDialog runs before onActivityCreated, so at this point values is non-null only
		// when it came from the arguments. That is the only case that gets the edit title.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		if(values == null) {
			dialog.setTitle(R.string.save_profile);
		} else {
			dialog.setTitle(R.string.edit_profile);
		}
		
		return dialog;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must implement ProfileStoreProvider, and must be a ProfileSaveActivity when no
		// row was passed in; otherwise the casts throw ClassCastException.
		dao = ((ProfileStoreProvider)getActivity()).getProfileStore();
		if(values == null) {
			values = ((ProfileSaveActivity)getActivity()).getProfileValues();
		}
		
		// Checkboxes are set first, then the previews are filled. updateTimeAndDays also
		// normalizes time and days inside values.
		restoreCheckStates();
		updateVolumePreview();
		updateRingtonesPreview();
		updateEventsPreview();
		updateTimeAndDays();
	}
	
	/**
	 * Replaces the row and refreshes every preview, but leaves the name field and checkboxes as
	 * they are. It needs the views to exist, so call it only after onCreateView.
	 */
	public void setValues(ContentValues values) {
		this.values = values;
		updateVolumePreview();
		updateRingtonesPreview();
		updateEventsPreview();
		updateTimeAndDays();
	}
	
	/**
	 * For an existing row, the name, the profile_type flags and the type mask must all be present,
	 * because the integers are unboxed. The schedule box is ticked when the schedule flag is set,
	 * or when type is non-negative and passes the bit-16 check. A new profile starts with volume
	 * and ringtones on, and events and schedule off.
	 */
	private void restoreCheckStates() {
		if(values != null) {
			nameEdit.setText(values.getAsString("name"));
			int flags = values.getAsInteger("profile_type");
			int eventType = values.getAsInteger("type");
			volumeCheckBox.setChecked(ProfileHelper.appliesProfileSettings(flags));
			mediaCheckBox.setChecked(ProfileHelper.appliesRingtones(flags));
			eventsCheckBox.setChecked(ProfileHelper.appliesEvents(flags));
			scheduleCheckBox.setChecked(ProfileHelper.appliesSchedule(flags) || eventType >= 0 && ProfileHelper.isBit16Check(eventType));
		} else {
			volumeCheckBox.setChecked(true);
			mediaCheckBox.setChecked(true);
			eventsCheckBox.setChecked(false);
			scheduleCheckBox.setChecked(false);
		}
		
		// setChecked fires the listeners only when the state actually changes, so the enabled
		// states are applied here explicitly.
		ViewUtils.setEnabled(volumePreview, volumeCheckBox.isChecked());
		ViewUtils.setEnabled(ringtonesPreview, mediaCheckBox.isChecked());
		ViewUtils.setEnabled(eventsPreview, eventsCheckBox.isChecked());
		ViewUtils.setEnabled(scheduleContainer, scheduleCheckBox.isChecked());
	}
	
	private void updateEventsPreview() {
		if(values != null) {
			// The type column is passed to the preview as an events mask. With no row, the preview
			// keeps whatever it had.
			int eventsMask = values.getAsInteger("type");
			eventsPreview.setEventsMask(eventsMask);
		}
	}
	/**
	 * Fills in defaults and writes them back into values, so that saveProfile stores them. For
	 * example, time -1 becomes 32400000 ms, which is 9 hours. Days -1 becomes 31, and days 0 is
	 * kept only when type passes the bit-16 check.
	 */
	private void updateTimeAndDays() {
		// 09:00 (GMT) by default
		long time = 32400000L;
		// default days mask
		int days = 31;
		if(values != null) {
			DebugLog.log(values.toString());
			days = values.getAsInteger("days");
			time = values.getAsLong("time");
			int timeType = values.getAsInteger("type");
			if(time < 0) {
				time = 32400000L;
			}
			
			if(days <0 || (!ProfileHelper.isBit16Check(timeType) && days == 0)) {
				days = 31;
			}
			values.put("time", time);
			values.put("days", days);
		}
		
		daysPreview.setDaysMask(days);
		// The formatter is pinned to GMT, so 32400000 reads as 09:00 (or 9:00 AM) whatever the
		// device's time zone is.
		DateFormat format = android.text.format.DateFormat.getTimeFormat(getActivity());
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		timeText.setText(format.format(time));
	}
	
	private void updateVolumePreview() {
		
		// A negative ringer value means the row stores no levels, so the live device volumes are
		// shown instead.
		if(values != null) {
			int ringerVolume = values.getAsInteger("ringer");
			if(ringerVolume >= 0) {
				showVolumes(values);
			} else {
				showCurrentVolumes();
			}
		} else {
			showCurrentVolumes();
		}
	}
	
	/**
	 * Null or empty sound strings become null URIs. A new profile shows the system's current
	 * default ring, notification, and alarm sounds.
	 */
	private void updateRingtonesPreview() {
		Uri ringUri;
		Uri alertUri;
		Uri alarmUri;
		if(values != null) {
			String ringValue = values.getAsString("ring_sound");
			String alertValue = values.getAsString("alert_sound");
			String alarmValue = values.getAsString("alarm_sound");
			
			ringUri = !TextUtils.isEmpty(ringValue)?
					Uri.parse(ringValue) : null;
			alertUri = !TextUtils.isEmpty(alertValue)? 
					Uri.parse(alertValue) : null;
			alarmUri = !TextUtils.isEmpty(alarmValue)?
					Uri.parse(alarmValue) : null;
		} else {
			ringUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
					RingtoneManager.TYPE_RINGTONE);
			alertUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
					RingtoneManager.TYPE_NOTIFICATION);
			alarmUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
					RingtoneManager.TYPE_ALARM);
		}
		
		ringtonesPreview.setLabels(MediaTypeFlags.getTitleForUri(getActivity(), ringUri),
				MediaTypeFlags.getTitleForUri(getActivity(), alertUri),
				MediaTypeFlags.getTitleForUri(getActivity(), alarmUri));
		
		
	}
	
	/**
	 * Trims the name, so a blank or whitespace-only name is rejected with a toast. The host must
	 * be a BaseActivity. saveProfile stores the text without trimming.
	 */
	public boolean validateName() {
		String title = nameEdit.getText().toString().trim();

		if (title.length() <= 0) {
			((BaseActivity)getActivity()).getHelper().showToast(
					R.string.please_specify_profile_title);
			return false;
		}
		return true;
	}
	
	/**
	 * Needs values and dao to be set. profile_type is built from the checkboxes: volume is 2,
	 * ringtones 1, events 4, schedule 8. For example, volume plus schedule gives 2|8 = 10.
	 */
	public void saveProfile() {
		
		String profileName = nameEdit.getText().toString();
		values.put("name", profileName);

		int profileType = 0;
		
		if (volumeCheckBox.isChecked()) {
			profileType = profileType | 2;
		}

		if (mediaCheckBox.isChecked()) {
			profileType = profileType | 1;
		}
		
		if (eventsCheckBox.isChecked()) {
			profileType = profileType | 4;
		}
		if (scheduleCheckBox.isChecked()) {
			profileType = profileType | 8;
		}
		
		values.put("profile_type", profileType);
		values.put("date_modified", System.currentTimeMillis());

		// A row with an _id is updated; a row without one is inserted as a new profile.
		if(values.getAsLong("_id") != null) {
			dao.updateProfile(values);
			// When the edited row has state 1, the stored active profile name and id are
			// refreshed. The whole row is then broadcast with PROFILE_CHANGED_ACTION. The state
			// key must be present, because it is unboxed here.
			if(values.getAsInteger("state") == 1) {
				AudioPreferences.getInstance().setActiveProfileName(
						values.getAsString("name"));

				AudioPreferences.getInstance().setActiveProfileId(
						values.getAsLong("_id"));

				// notify that the active profile has changed
				final Intent profileChangedIntent = new Intent();
				profileChangedIntent
						.setAction("com.priberex.audiocustomizer.PROFILE_CHANGED_ACTION");
				profileChangedIntent.putExtra(
						"EXTRA_PROFILE_VALUES", values);

				getActivity().sendBroadcast(
						profileChangedIntent);
			}
		} else {
			dao.insertProfile(values);
		}
	}
	
	/**
	 * Ring and notification levels come through VolumeSettings. The other streams are read
	 * directly from AudioManager, and the ringer mode comes last, in the same order that
	 * showVolumes uses.
	 */
	private void showCurrentVolumes() {
		final AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		volumePreview.setLevels(
				VolumeSettings.getStreamVolumeForProfile(audioManager, AudioManager.STREAM_RING),
				VolumeSettings.getStreamVolumeForProfile(audioManager, AudioManager.STREAM_NOTIFICATION),
				audioManager.getStreamVolume(AudioManager.STREAM_ALARM),
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
				audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
				audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM),
				audioManager.getRingerMode()
				);
	}
	/**
	 * Passes the seven stored level columns in the same order as showCurrentVolumes.
	 */
	private void showVolumes(ContentValues values) {
		volumePreview.setLevels(
				values.getAsInteger("ringer"),
				values.getAsInteger("alert"),
				values.getAsInteger("alarm"),
				values.getAsInteger("media"),
				values.getAsInteger("voice"),
				values.getAsInteger("system"),
				values.getAsInteger("ringmode"));
	}
}
