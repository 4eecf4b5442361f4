/*
 * Lists saved profiles, excluding drafts, loaded in the background by loader 1 into a
 * CursorAdapter. Each row shows only the sections its profile_type flags enable. A tap applies the
 * profile and marks it active, unless its state is 3, which is the disabled case. A long press
 * stores the position and opens a menu to edit, delete, enable or disable, or create a shortcut.
 * Delete and toggle restart the loader to refresh the list. The host must be a MainActivity and a
 * ProfileStoreProvider.
 */
package com.priberex.audiocustomizer.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priberex.audiocustomizer.AnalyticsHelper;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.DebugLog;
import com.priberex.audiocustomizer.data.MediaTypeFlags;
import com.priberex.audiocustomizer.data.ProfileHelper;
import com.priberex.audiocustomizer.data.ProfileTable;
import com.priberex.audiocustomizer.data.ManagedCursorLoader;
import com.priberex.audiocustomizer.data.ViewUtils;
import com.priberex.audiocustomizer.widget.DaysPreviewView;
import com.priberex.audiocustomizer.widget.EventsPreviewView;
import com.priberex.audiocustomizer.widget.RingtonesPreviewView;
import com.priberex.audiocustomizer.widget.VolumePreviewView;

import java.text.DateFormat;
import java.util.TimeZone;

public class ProfilesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	
	private ListView listView;
	private TextView emptyView;
	private FrameLayout progressView;
	private ProfilesCursorAdapter adapter;
	private ProfileTable dao;
	
	/**
	 * Set by the long-click listener and read again when a menu item is picked, so it must still
	 * match the adapter's position at that moment.
	 */
	private int selectedPosition; //list selected item position
	
	/**
	 * A state 3 row is refused with a toast. Any other row is copied into ContentValues, applied
	 * to the device, and then recorded as the active profile in the store.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Cursor cursor = (Cursor) adapter.getItem(position);
			if(cursor.getInt(ProfileHelper.stateColumn) == 3) {
				helper.showToast(R.string.error_apply_disabled_profile);
			} else {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				ProfileHelper.applyProfile(getActivity(), values);
				dao.setActiveProfile(values.getAsLong("_id"));
			}

		}
	};
	
	private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int pos, long id) {
			
			selectedPosition = pos;
			showItemMenu();
			return true;
		}
	};

	/**
	 * Taken from MainActivity in onActivityCreated and used for toasts.
	 */
	private AdManager helper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Drops held references and detaches the cursor from the adapter.
	 */
	@Override
	public void onDestroy()
	{
		helper = null;
		dao = null;
		adapter.swapCursor(null);
		adapter = null;
		listView = null;
		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		helper = ((MainActivity)getActivity()).getHelper();
		
		
		dao = ((ProfileStoreProvider)getActivity()).getProfileStore();
		// The adapter starts without a cursor, and the loader supplies one. The progress view
		// stays up until loading finishes.
		adapter = new ProfilesCursorAdapter(getActivity(), null);
		
		listView.setAdapter(adapter);
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		showProgress();
		
	    // Loader id 1 must match the id that reloadProfiles restarts.
	    getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_profiles, container, false);
		listView = (ListView) rootView.findViewById(R.id.profiles_list);
		emptyView = (TextView) rootView.findViewById(R.id.profiles_empty_view);
		progressView = (FrameLayout) rootView.findViewById(R.id.profiles_progressbar);
		
		return rootView;
	}
	
	// Keeps the saved state from being empty
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState.isEmpty()) {
			outState.putBoolean("bug:fix", true);
		}
	}
	
	/**
	 * Each status helper acts only while the fragment is attached, and ignores a
	 * NullPointerException from views that are not bound yet.
	 */
	private void showEmptyView() {
		if(isAdded()) {
			try {
				emptyView.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.GONE);
			} catch(NullPointerException ne) {}
		}
	}
	private void showProgress() {
		if(isAdded()) {
			try {
				emptyView.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
			} catch(NullPointerException ne) {}
		}
	}
	
	private void hideStatusViews() {
		if(isAdded()) {
			try {
				emptyView.setVisibility(View.GONE);
				progressView.setVisibility(View.GONE);
			} catch (NullPointerException ne) {}
		}
	}
	
	/**
	 * Queries through the shared store on the loader thread. A failure is logged and returns null,
	 * which onCursorLoaded answers by restarting the loader.
	 */
	private static class ProfilesCursorLoader extends ManagedCursorLoader {
		private ProfileTable dao;
		public ProfilesCursorLoader(Context context, ProfileTable dao) {
			super(context);
			this.dao = dao;
		}
		
		@Override
		public Cursor loadCursor() {
			Cursor c = null;
			try {
				c = dao.queryProfilesExcludingDraft(ProfileHelper.PROJECTION);
			} catch(Exception e) {
				DebugLog.log("loadInBackground exception");
			}
			return c;
		}
	}
	/**
	 * Times are formatted in GMT, the same way as on the save screen.
	 */
	private static class ProfilesCursorAdapter extends CursorAdapter {

		private DateFormat format;
		
		public ProfilesCursorAdapter(Context context, Cursor c) {
			super(context, c, 0);
			format = android.text.format.DateFormat.getTimeFormat(context);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(
					    Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.profiles_list_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			// Row views are recycled, so every branch below sets visibility in both directions
			// according to the profile_type flags.
			int profileType = cursor.getInt(ProfileHelper.profileTypeColumn);
			TextView nameView = (TextView)view.findViewById(R.id.profiles_item_name);
			nameView.setText(cursor.getString(ProfileHelper.nameColumn));
			
			int eventsMask = cursor.getInt(ProfileHelper.typeColumn);
			
			if(ProfileHelper.appliesEvents(profileType)) {
				view.findViewById(R.id.profiles_item_text_events).setVisibility(View.VISIBLE);
				EventsPreviewView eventsPreviewView = (EventsPreviewView) view.findViewById(R.id.profiles_item_events_preview);
				eventsPreviewView.setVisibility(View.VISIBLE);
				eventsPreviewView.setEventsMask(eventsMask);
			} else {
				view.findViewById(R.id.profiles_item_events_preview).setVisibility(View.GONE);
				view.findViewById(R.id.profiles_item_text_events).setVisibility(View.GONE);
			}
			
			if(ProfileHelper.appliesSchedule(profileType)) {
				TextView scheduleView = (TextView) view.findViewById(R.id.profiles_item_time);
				int daysMask = cursor.getInt(ProfileHelper.daysColumn);
				long timeValue = cursor.getLong(ProfileHelper.timeColumn);
				scheduleView.setText(format.format(timeValue));
				// The time text style follows the device's 12- or 24-hour setting.
				if(android.text.format.DateFormat.is24HourFormat(context)) {
					scheduleView.setTextAppearance(context, R.style.ProfileItemTimeAppearance24);
				} else {
					scheduleView.setTextAppearance(context, R.style.ProfileItemTimeAppearance12);
				}
				DaysPreviewView daysPreviewView = (DaysPreviewView)view.findViewById(R.id.profiles_item_days_preview);
				daysPreviewView.setDaysMask(daysMask);
				daysPreviewView.setVisibility(View.VISIBLE);
				scheduleView.setVisibility(View.VISIBLE);
				view.findViewById(R.id.profiles_item_text_schedule).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.profiles_item_time).setVisibility(View.GONE);
				view.findViewById(R.id.profiles_item_text_schedule).setVisibility(View.GONE);
				view.findViewById(R.id.profiles_item_days_preview).setVisibility(View.GONE);
			}

			VolumePreviewView volumePreviewView = (VolumePreviewView)view.findViewById(R.id.profiles_item_volume_view);
			
			if(ProfileHelper.appliesProfileSettings(profileType)) {
				volumePreviewView.setVisibility(View.VISIBLE);
				volumePreviewView.setLevels(cursor.getInt(ProfileHelper.ringerColumn),
					cursor.getInt(ProfileHelper.alertColumn),
					cursor.getInt(ProfileHelper.alarmColumn),
					cursor.getInt(ProfileHelper.mediaColumn),
					cursor.getInt(ProfileHelper.voiceColumn),
					cursor.getInt(ProfileHelper.systemColumn),
					cursor.getInt(ProfileHelper.ringmodeColumn));
			} else {
				volumePreviewView.setVisibility(View.GONE);
			}

			RingtonesPreviewView ringtonesPreviewView = (RingtonesPreviewView) view.findViewById(R.id.profiles_item_ringtones_container);
			if(ProfileHelper.appliesRingtones(profileType)) {
				String ringValue = cursor.getString(ProfileHelper.ringSoundColumn);
				String alertValue = cursor.getString(ProfileHelper.alertSoundColumn);
				String alarmValue = cursor.getString(ProfileHelper.alarmSoundColumn);

				ringtonesPreviewView.setVisibility(View.VISIBLE);
				ringtonesPreviewView.setLabels(
						MediaTypeFlags.getTitleForUriString(context, ringValue),
						MediaTypeFlags.getTitleForUriString(context, alertValue),
						MediaTypeFlags.getTitleForUriString(context, alarmValue));
			} else {
				// INVISIBLE rather than GONE keeps the ringtones space, so row layouts stay
				// aligned.
				ringtonesPreviewView.setVisibility(View.INVISIBLE);
			}

			// State 3 greys out the whole row. State 1 shows a bold name and active previews. Any
			// other state is normal and inactive.
			int state = cursor.getInt(ProfileHelper.stateColumn);

			if(state == 3) {
				ViewUtils.setEnabled(view, false);
				nameView.setTypeface(null, Typeface.NORMAL);
				ringtonesPreviewView.setActive(false);
				volumePreviewView.setActive(false);
			} else {
				ViewUtils.setEnabled(view, true);
				if(state == 1) {
					nameView.setTypeface(null, Typeface.BOLD);
					ringtonesPreviewView.setActive(true);
					volumePreviewView.setActive(true);
				} else {
					nameView.setTypeface(null, Typeface.NORMAL);
					ringtonesPreviewView.setActive(false);
					volumePreviewView.setActive(false);
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// showProgress runs here too, so a restart shows the spinner again.
		ProfilesCursorLoader loader = new ProfilesCursorLoader(getActivity(), dao);
		showProgress();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		onCursorLoaded(loader, data);
	}
	
	/**
	 * A null cursor from a failed query triggers a reload, and a closed cursor is ignored.
	 * Otherwise the cursor is swapped in, and zero rows shows the empty view. An
	 * IllegalStateException during the swap is swallowed.
	 */
	public void onCursorLoaded(Loader<Cursor> loader, Cursor newCursor) {

		if(newCursor == null) {
			reloadProfiles();
			return;
		}
		if(newCursor.isClosed()) {
			return;
		}
		try {
			adapter.swapCursor(newCursor);
			if(newCursor.getCount() > 0) {
				hideStatusViews();
			} else {
				showEmptyView();
			}
		}catch (IllegalStateException e) {}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter may already be null after onDestroy.
		if(adapter != null) {
			adapter.swapCursor(null);
		}
	}
	
	public void reloadProfiles() {
		getLoaderManager().restartLoader(1, null, this);
	}
	
	/**
	 * The third entry reads Enable or Disable depending on whether the row's state is 3. The item
	 * order must match the which indexes handled below: 0 edit, 1 delete, 2 toggle, 3 shortcut.
	 */
	private void showItemMenu() {
		
		CharSequence[] items;
		
		Cursor cursor = (Cursor)adapter.getItem(selectedPosition);
		int status = cursor.getInt(ProfileHelper.stateColumn);
		
		if(status == 3) {
			 items = new CharSequence[] {
					getString(R.string.edit),
					getString(R.string.delete),
					getString(R.string.enable),
					getString(R.string.create_shortcut)};
		} else {
			items = new CharSequence[] {
					getString(R.string.edit),
					getString(R.string.delete),
					getString(R.string.disable),
					getString(R.string.create_shortcut)};
		}
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	            if(which == 0) {
	            	editProfile(selectedPosition);
	            } else if(which == 1) {
	            	deleteProfile(selectedPosition);
	            	((MainActivity)getActivity()).onProfilesChanged();
	            } else if(which == 2) {
	            	toggleProfile(selectedPosition);
	            	((MainActivity)getActivity()).onProfilesChanged();
	            	AnalyticsHelper.trackMenuItemClick("profile_enable");
	            } else if(which == 3) {
	            	createShortcut(selectedPosition);
	            	AnalyticsHelper.trackMenuItemClick("profile_shortcut");
	            }
	        }
	    });
	    builder.show();
	}

	/**
	 * The intent is started through the activity, so the result with request code 2 arrives in the
	 * activity's onActivityResult, not in this fragment's.
	 */
	private void editProfile(int position) {
		Cursor cursor = (Cursor) adapter.getItem(position);

		ContentValues selectedProfileValues = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, selectedProfileValues);

		Intent intent = new Intent(getActivity(), ProfileSaveActivity.class);
		intent.putExtra("EXTRA_PROFILE_VALUES",
				selectedProfileValues);

		getActivity().startActivityForResult(
				intent, 2);
	}

	/**
	 * Deletes the row by its _id and reloads the list.
	 */
	private void deleteProfile(int position) {
		Cursor cursor = (Cursor) adapter.getItem(position);
		long id = cursor.getLong(ProfileHelper.idColumn);
		dao.deleteProfile(id);
		reloadProfiles();
	}

	/**
	 * State 3 becomes 2, and any other state becomes 3. For example, disabling the active profile
	 * (state 1) and then enabling it again leaves it at 2.
	 */
	private void toggleProfile(int position) {
		Cursor cursor = (Cursor) adapter.getItem(position);
		long profileId = cursor.getLong(ProfileHelper.idColumn);
		int status = cursor.getInt(ProfileHelper.stateColumn);
	
		if (status == 3) {
			dao.updateProfileState(profileId, 2);
		} else {
			dao.updateProfileState(profileId, 3);
		}
		reloadProfiles();
	}

	/**
	 * Copies the selected row and passes it to ProfileHelper, which builds the home-screen
	 * shortcut.
	 */
	private void createShortcut(int position) {
		Cursor cursor = (Cursor) adapter.getItem(position);
		ContentValues selectedProfileValues = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, selectedProfileValues);
		ProfileHelper.createShortcut(getActivity(), selectedProfileValues);
	}

}
