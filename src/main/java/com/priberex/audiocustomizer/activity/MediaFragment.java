/*
 * Lets the user set the ringtone, notification and alarm sounds, either as the system defaults
 * through RingtoneManager or inside a profile's ContentValues; which one depends only on whether
 * profileValues is null. Each button starts an activity for result: the picker for one sound type,
 * or a sound recorder. The request code sends the returned Uri to the matching save method. A
 * recorded clip first goes through a multi-choice dialog whose bit flags pick the sound types, and
 * it is then stored in the media database. Labels are read back through the getter methods, and in
 * dialog mode the edited profile goes to the host on dismiss.
 */
package com.priberex.audiocustomizer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.priberex.audiocustomizer.AnalyticsHelper;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.EventBusHelper;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.DeviceUtils;
import com.priberex.audiocustomizer.data.MediaTypeFlags;
import com.priberex.audiocustomizer.data.MediaDatabase;
import com.priberex.audiocustomizer.data.ProfileHelper;

import ru.gg.ringtonepicker.PickerActivity;
import ru.gg.ringtonepicker.path.CrashReporter;

/**
 * This screen lets user choose custom ringtones, alarms,
 * notifications and also can record own audio file, which is then used as
 * media.
 */
public class MediaFragment extends DialogFragment{

	/**
	 * Distinct request codes let onActivityResult tell which launched activity is answering; the
	 * three picker codes also decide which sound slot gets the result.
	 */
	private static final int PICK_RINGTONE = 104;
	private static final int PICK_ALARM = 105;
	private static final int PICK_NOTIFICATION = 106;
	private static final int RECORD_AUDIO = 107;

	private Button ringtoneButton = null;
	private Button notificationButton = null;
	private Button alarmButton = null;
	private Button recordButton = null;
    private Button clockButton = null;
	/**
	 * Bit set built by the record dialog: 1 is ringtone, 2 is notification and 4 is alarm,
	 * matching the order of the dialog items.
	 */
	private int selectedMediaTypes = 0;
	/**
	 * Uri of the last recorded clip, kept between onActivityResult and the positive button of the
	 * type dialog.
	 */
	private Uri pickedMediaUri = null;
	private MediaDatabase mediaDatabase = null;
	private AdManager feedback = null;
	/**
	 * Null means edits go to the system default sounds; non-null means edits are written into
	 * these profile values under the ring_sound, alert_sound and alarm_sound keys.
	 */
	private ContentValues profileValues = null;
	private int lastRequestCode = -1;
	private MediaScannerConnection mediaScanner = null;
	
	/**
	 * Creates new instance of {@code MediaFragment} for default action
	 */
	public static MediaFragment newInstance(){
		return newInstanceWithValues(null);
	}
	
	/**
	 * Creates new instance of {@code MediaFragment}
	 * @param values
	 * @return new instance of {@code MediaFragment}
	 */
	public static MediaFragment newInstanceWithValues(ContentValues values){
		MediaFragment fragment = new MediaFragment();
		// With null values no arguments are set, so onCreate leaves profileValues null and the
		// fragment edits the system defaults unless the host activity supplies a profile later.
		if(values != null){
			fragment.setArguments(ProfileHelper.toBundle(values));
		}
		return fragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Profile values given as arguments are edited in place of the system default sounds.
        if(getArguments() != null) {
            profileValues = ProfileHelper.fromBundle(getArguments());
        }
        if(getShowsDialog()) {
			setStyle(STYLE_NORMAL, AudioPreferences.getInstance().
					getDialogThemeResId());
		}
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(R.string.media);
		// Lets a tap outside the dialog close it, which still reaches onDismiss and so still hands
		// the profile back to the activity.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
    }

    /**
     * Keeps the saved state from being empty.
     */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState.isEmpty()) {
			outState.putBoolean("bug:fix", true);
		}
	}
    
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Hands the edited profile to the host activity; if the host does not implement
		// ProfileSaveListener, the cast throws and is ignored, so dismissal always continues.
		try {
			((ProfileSaveListener) getActivity()).saveProfile(profileValues);
		} catch (Exception ex) { }
		super.onDismiss(dialog);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        View v = inflater.inflate(R.layout.fragment_media, container, false);
        initButtons(v);
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a BaseActivity and a MediaStoreProvider; both helpers are used later by
		// button handlers and result handlers.
		feedback = ((BaseActivity) getActivity()).getHelper();
		mediaDatabase = ((MediaStoreProvider) getActivity()).getMediaStore();
		// Arguments take precedence, and the activity's profile is used only when none were given.
		if((profileValues == null) && (getActivity() instanceof ProfileSaveActivity)){
			profileValues = ((ProfileSaveActivity)getActivity()).getProfileValues();
		}
		// When shown as a dialog, hide the extra buttons and set the main background
		if(getShowsDialog()){
			clockButton.setVisibility(View.GONE);
			recordButton.setVisibility(View.GONE);
			// The dialog window gets the theme's main background because the layout would
			// otherwise show the dialog style's background.
			TypedArray array = getActivity().getTheme().
					obtainStyledAttributes(new int [] {R.attr.backgroundMain});
			int backgroundResId = array.getResourceId(0, 0);
			getView().setBackgroundResource(backgroundResId);
			array.recycle();
		}
		else if (AudioPreferences.getInstance().isMediaChanged()) {
			AudioPreferences.getInstance().setMediaChanged(false);
			refreshLabels();
		}
	}
	
	private void initButtons(View view){
		ringtoneButton = (Button) view.findViewById(R.id.ringtoneButton);
		ringtoneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current sound is passed along so the picker receives the existing selection
				// for this slot.
				pickRingtone(PICK_RINGTONE, getRingtoneSound());
				AnalyticsHelper.trackButtonClick("media_ringtone");
			}
		});
		
		notificationButton = (Button) view.findViewById(R.id.notificationButton);
		notificationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickRingtone(PICK_NOTIFICATION, getNotificationSound());
				AnalyticsHelper.trackButtonClick("media_notification");
			}
		});
		
		alarmButton = (Button) view.findViewById(R.id.alarmButton);
		alarmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickRingtone(PICK_ALARM, getAlarmSound());
				AnalyticsHelper.trackButtonClick("media_alarm");
            }
		});
		
		recordButton = (Button) view.findViewById(R.id.recordButton);
		recordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				// Devices with no app for the record action throw ActivityNotFoundException, which
				// becomes an error message instead of a crash.
				try {
					startActivityForResult(recordIntent,
							RECORD_AUDIO);
				} catch (ActivityNotFoundException ex) {
					feedback.showError(getString(R.string.error_record_media));
				}
				AnalyticsHelper.trackButtonClick("media_record_new");
			}
		});

        clockButton = (Button) view.findViewById(R.id.media_open_clock_button);
        clockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error flag stays true both when no alarm-clock intent is available and when
                // starting it throws, so either case shows the same toast.
                boolean error = true;
                Intent intent = DeviceUtils.createAlarmClockIntent();
                if(intent != null) {
                    try {
                        startActivity(intent);
                        error = false;
                    } catch (Exception ex) { }
                }
                if(error) {
                    feedback.showToast(R.string.open_alarm_app_error);
                }
                AnalyticsHelper.trackButtonClick("media_open_alarm_app");
            }
        });
        TypedArray array = getActivity().getTheme().obtainStyledAttributes(
                new int[] {R.attr.alarmIcon});
        int iconResId = array.getResourceId(0, 0);
        array.recycle();
        // The theme's alarm icon is loaded at half width and half height before it is placed to
        // the left of the button text.
        Drawable icon = new BitmapDrawable(getResources(),
                DeviceUtils.loadScaledBitmap(iconResId, 0.5f, 0.5f));
        clockButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}
	
	@Override
	public void onPause() {
		// Close possible alerts
		if(!getShowsDialog()) {
			feedback.dismissErrorDialog();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshLabels();
	}
		
	@Override
	public void onDestroy() {
		// Drops references to the activity-provided helpers obtained in onActivityCreated.
		feedback = null;
		mediaDatabase = null;
		super.onDestroy();
	}
	
	/**
	 * Refreshes label text of buttons in case they were modified by user
	 */
	public void refreshLabels() {
		// getActivity is needed for title lookup, so nothing is refreshed while the fragment is
		// detached.
		if (isAdded()) {
			try {
				ringtoneButton.setText(MediaTypeFlags.getTitleForUriString(getActivity(),
						getRingtoneSound()));
				alarmButton
						.setText(MediaTypeFlags.getTitleForUriString(getActivity(), getAlarmSound()));
				notificationButton.setText(MediaTypeFlags.getTitleForUriString(getActivity(),
						getNotificationSound()));
			} catch (Exception ex) {
				// Ignored, labels are refreshed again on resume
			}
		}
	}

	private void saveRingtone(String uri) {
		// System mode applies the Uri at once and shows an error dialog on any exception; profile
		// mode only records the value, with a null pick stored as an empty string so the key is
		// always written.
		if(profileValues == null) {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
						RingtoneManager.TYPE_RINGTONE, Uri.parse(uri));
			}
			catch (Exception ex) {
				feedback.showError(getString(R.string.error_set_ringtone));
			}
		}
		else if(uri != null) {
			profileValues.put("ring_sound", uri);
		}
		else {
			profileValues.put("ring_sound", "");
		}
	}

	private void saveNotification(String uri) {
		if(profileValues == null) {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(getActivity(), 
						RingtoneManager.TYPE_NOTIFICATION, Uri.parse(uri));
			} catch (Exception ex) {
				feedback.showError(getString(R.string.error_set_ringtone));
				// Unlike saveRingtone, notification and alarm failures are also sent to the crash
				// reporter.
				CrashReporter.INSTANCE.reportError(ex);
			}
		}
		else if(uri != null) {
			profileValues.put("alert_sound", uri);
		}
		else {
			profileValues.put("alert_sound", "");
		}
	}
	
	private void saveAlarmSound(String uri) {
		if(profileValues == null) {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(getActivity(), 
						RingtoneManager.TYPE_ALARM, Uri.parse(uri));
			} catch (Exception ex) {
				feedback.showError(getString(R.string.error_set_ringtone));
				CrashReporter.INSTANCE.reportError(ex);
			}
		}
		else if(uri != null) {
			profileValues.put("alarm_sound", uri);
		}
		else {
			profileValues.put("alarm_sound", "");
		}
	}
	
	private String getRingtoneSound() {
		if(profileValues == null) {
			// Returns null when the system has no default for this type; in profile mode the
			// stored string is returned as is, which may be empty or null if the key is missing.
			Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
					getActivity(), RingtoneManager.TYPE_RINGTONE);
			return ringtoneUri != null ? ringtoneUri.toString() : null;
		}
		return profileValues.getAsString("ring_sound");
	}

	private String getNotificationSound() {
		if(profileValues == null) {
			Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(
					getActivity(), RingtoneManager.TYPE_NOTIFICATION);
			return notificationUri != null ? notificationUri.toString() : null;
		}
		return profileValues.getAsString("alert_sound");
	}

	private String getAlarmSound() {
		if(profileValues == null) {
			Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(
					getActivity(), RingtoneManager.TYPE_ALARM);
			return alarmUri != null ? alarmUri.toString() : null;
		}
		return profileValues.getAsString("alarm_sound");
	}
	
	private void pickRingtone(int requestCode, String currentUri){
		Intent startPickRingtoneIntent = new Intent(getActivity(),
                PickerActivity.class);
		startPickRingtoneIntent.putExtra("ARG_RINGTONE_URI", currentUri);
		// The ad unit extra is added only while ads have not been purchased.
		if(!AudioPreferences.getInstance().isPurchaseAds()) {
			startPickRingtoneIntent.putExtra("ARG_ADMOB_UNIT_ID",
                    "ca-app-pub-0000000000000000/0000000000");
        }
		startActivityForResult(startPickRingtoneIntent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RECORD_AUDIO:
			// A recording is accepted only with a result Uri; a cancelled or empty result leaves
			// pickedMediaUri unchanged and shows no dialog.
			if (resultCode == Activity.RESULT_OK
					&& data != null && data.getData() != null) {
				// Keep the recorded media's Uri and let user choose
				// for what actions this sound is used

				pickedMediaUri = data.getData();
				chooseMediaTypes();
			}
			break;
		case PICK_RINGTONE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The picker answers under the same extra key it was given, for all three sound
				// types.
				saveRingtone(data.getStringExtra("ARG_RINGTONE_URI"));
			}
			break;
        case PICK_ALARM:
            if (resultCode == Activity.RESULT_OK && data != null) {
                saveAlarmSound(data.getStringExtra("ARG_RINGTONE_URI"));
            }
            break;
        case PICK_NOTIFICATION:
            if (resultCode == Activity.RESULT_OK && data != null) {
                saveNotification(data.getStringExtra("ARG_RINGTONE_URI"));
            }
            break;
		}
		// Any successful result, including one with no matching case, unregisters the Holder
		// instance from the event bus.
		if(resultCode == Activity.RESULT_OK) {
			EventBusHelper.unregister(Holder.INSTANCE);
		}
	}
	
	/**
	 * Single shared instance passed to EventBusHelper.unregister after a successful result.
	 */
	public static class Holder {
	    public static final Holder INSTANCE = new Holder();
	}

	private void chooseMediaTypes() {
		// Start with no media type selected
		selectedMediaTypes = 0;
		// Build dialog with items and start using chosen media file for them
		String [] items = new String [] {getString(R.string.ringtone),
				getString(R.string.notification), getString(R.string.alarm)};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMultiChoiceItems(items, null,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {


						if (which == 0) {
							// Ringtone
							if (isChecked) {
								selectedMediaTypes = selectedMediaTypes
										| 1;
							} else {
								// Unchecking only happens after the item was checked, so the bit
								// is set and XOR clears it. Example: check ringtone and alarm to
								// get 1 | 4 = 5, then uncheck ringtone to get 5 ^ 1 = 4.
								selectedMediaTypes = selectedMediaTypes
										^ 1;
							}
						} else if (which == 1) {
							// Notification
							if (isChecked) {
								selectedMediaTypes = selectedMediaTypes
										| 2;
							} else {
								selectedMediaTypes = selectedMediaTypes
										^ 2;
							}
						} else if (which == 2) {
							// Alarm
							if (isChecked) {
								selectedMediaTypes = selectedMediaTypes
										| 4;
							} else {
								selectedMediaTypes = selectedMediaTypes
										^ 4;
							}
						}
					}
				});
		builder.setTitle(getString(R.string.use_selected_media));
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each set bit applies the recording to that slot; with flags 5 both the
						// ringtone and the alarm are saved.
						if( pickedMediaUri != null){
							if ((selectedMediaTypes & 1) > 0) {
								saveRingtone(pickedMediaUri.toString());
							}
							if ((selectedMediaTypes & 2) > 0) {
								saveNotification(pickedMediaUri.toString());
							}
							if((selectedMediaTypes & 4) > 0) {
								saveAlarmSound(pickedMediaUri.toString());
							}
							// A database entry is written only when at least one type was chosen,
							// storing the Uri, its title and the flag bits.
							if (selectedMediaTypes != 0) {
								mediaDatabase.saveItem(pickedMediaUri.toString(), MediaTypeFlags.getTitleForUri(getActivity(), pickedMediaUri), selectedMediaTypes);
							}
							refreshLabels();
						}
						// Cleared so a later confirmation cannot reuse flags from this dialog.
						selectedMediaTypes = 0;
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
}
