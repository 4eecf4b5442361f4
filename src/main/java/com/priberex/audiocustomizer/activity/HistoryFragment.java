/*
 * Lists the media items recorded in the app's MediaDatabase with ringtone, notification and alarm
 * icons, and lets the user change an item's flags or remove it. A loader runs the query and the
 * adapter binds the resulting cursor, while progress, empty and list states switch with the
 * result. A tap stores the row position, and the option, type and delete dialogs then act on that
 * position. Each change writes the system MediaStore row and the local database, marks media as
 * changed, and restarts the loader. The host must be both a MainActivity and a BaseActivity.
 */
package com.priberex.audiocustomizer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.CursorColumnUtils;
import com.priberex.audiocustomizer.data.DebugLog;
import com.priberex.audiocustomizer.data.ManagedCursorLoader;
import com.priberex.audiocustomizer.data.MediaDatabase;
import com.priberex.audiocustomizer.data.MediaTypeFlags;

/**
 * Displays the list of media that has already been customized by the app.
 */
public class HistoryFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Column order used both for the query and for the adapter's fixed column indexes.
     */
    private static final String[] PROJECTION = {
            "_id", "type", "description",
            "uri"};
    private ListView listView;
    private TextView emptyView;
    private FrameLayout progressBar;

    private HistoryAdapter adapter;

    /**
     * Position of the row last tapped; each follow-up dialog reads it again, so it must still
     * match the adapter's cursor when they act.
     */
    private int selectedPosition;
    /**
     * Working copy of the tapped item's type bits while the type dialog is open.
     */
    private int selectedType;

    private MediaDatabase mediaDatabase;

    /**
     * Taken from the host in onActivityCreated; used only to report write failures.
     */
    private AdManager activityHelper = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so listView and the state views already exist here.
        activityHelper = ((BaseActivity) getActivity())
                .getHelper();

        if (getShowsDialog()) {
            // Only when shown as a dialog is the themed backgroundMain drawable applied to the
            // root view; a missing attribute yields resource 0, which clears the background.
            TypedArray a = getActivity().getTheme().obtainStyledAttributes(
                    new int[]{R.attr.backgroundMain});
            int resource = a.getResourceId(0, 0);
            getView().setBackgroundResource(resource);
            a.recycle();
        }

        // Must be set before the loader starts, because onCreateLoader passes this database to the
        // loader.
        mediaDatabase = ((MainActivity) getActivity()).getMediaStore();

        adapter = new HistoryAdapter(getActivity(), null);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                selectedPosition = position;
                showItemOptions();
            }

        });

        showProgress();
        // force the loader to restart if it already exists
        if (AudioPreferences.getInstance().isHistoryReloadPending()) {
            // Cleared before restarting so only this one creation forces a fresh query.
            AudioPreferences.getInstance().setHistoryReloadPending(false);
            getLoaderManager().restartLoader(0, null, this);
        } else {
            // initLoader reuses a loader kept from an earlier view and delivers its last cursor
            // again, so a plain return to the page does not query again.
            getLoaderManager().initLoader(0, null, this);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The dialog theme applies only when the fragment is shown as a dialog, not when it is
        // embedded as a page.
        if (getShowsDialog()) {
            setStyle(STYLE_NORMAL, AudioPreferences.getInstance()
                    .getDialogThemeResId());
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.added_items);
        return dialog;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The page stays alive in the pager, so items added meanwhile are loaded when it shows.
        if (isVisibleToUser && adapter != null) {
            // The adapter check skips hints that arrive before onActivityCreated has set up the
            // adapter and the database.
            reloadData();
        }
    }

    @Override
    public void onResume() {
        DebugLog.log("");
        super.onResume();

    }

    @Override
    public void onAttach(Activity activity) {
        DebugLog.log("");
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_history, container,
                false);

        listView = (ListView) view.findViewById(R.id.history_list);
        emptyView = (TextView) view.findViewById(R.id.history_empty_view);
        progressBar = (FrameLayout) view.findViewById(R.id.list_progressbar);
        return view;
    }

    /**
     * The three view-state helpers keep at most one of the empty text and the progress overlay
     * visible.
     */
    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

    }

    private void showProgress() {
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingIndicators() {
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Offers update and delete for the row at selectedPosition; the update choice closes this list
     * before opening the type dialog.
     */
    private void showItemOptions() {

        CharSequence optionsList[] = {getString(R.string.update),
                getString(R.string.delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(optionsList, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    dialog.dismiss();
                    showTypeDialog();

                } else if (which == 1) {
                    confirmDelete();

                }

            }
        });
        builder.show();
    }

    private void showTypeDialog() {
        CharSequence choiceList[] = {getString(R.string.ringtone),
                getString(R.string.notification),
                getString(R.string.alarm)};
        // Reads the tapped row's current flags. selectedType starts from them, so Cancel leaves
        // the stored type untouched.
        Cursor cursor = (Cursor) adapter.getItem(selectedPosition);
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        selectedType = type;
        boolean[] checks = new boolean[]{
                MediaTypeFlags.isRingtone(type),
                MediaTypeFlags.isNotification(type),
                MediaTypeFlags.isAlarm(type)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // configure the alert dialog builder

        builder.setMultiChoiceItems(choiceList, checks,
                new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        // List items 0, 1 and 2 set bits 1, 2 and 4, and XOR clears a bit only
                        // when it is set. Example: type 3 with notification unchecked gives 3 ^ 2
                        // = 1, and then checking alarm gives 1 | 4 = 5.
                        if (which == 0) {
                            if (isChecked) {
                                selectedType |= 1;
                            } else {
                                selectedType ^= 1;
                            }

                        } else if (which == 1) {
                            if (isChecked) {
                                selectedType |= 2;
                            } else {
                                selectedType ^= 2;
                            }

                        } else if (which == 2) {
                            if (isChecked) {
                                selectedType |= 4;
                            } else {
                                selectedType ^= 4;
                            }

                        }

                    }
                });
        builder.setPositiveButton(getString(R.string.update),

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is fetched again at click time from the adapter's current
                        // cursor; updateItem reads its uri and description.
                        Cursor cursor = (Cursor) adapter
                                .getItem(selectedPosition);
                        updateItem(cursor, selectedType);
                        // Restarted so the list icons show the new flags.
                        reloadData();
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

    /**
     * Deletion runs only after the user confirms; No just closes the dialog.
     */
    private void confirmDelete() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_delete));
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        deleteItem();
                        reloadData();

                    }
                });
        builder.setNegativeButton(getString(R.string.no), null);
        builder.show();

    }

    /*
     * reflect media type change in the system media database
     */
    private void updateItem(Cursor cursor, int newType) {

        // The Media page is marked for a refresh before the system write, even when the write
        // later fails.
        AudioPreferences.getInstance().setMediaChanged(true);
        // Each role becomes a boolean column derived from the new bits, so one file can be flagged
        // for several roles at once.
        ContentValues values = new ContentValues();
        values.put(Audio.Media.IS_RINGTONE, MediaTypeFlags.isRingtone(newType));
        values.put(Audio.Media.IS_NOTIFICATION, MediaTypeFlags.isNotification(newType));
        values.put(Audio.Media.IS_ALARM, MediaTypeFlags.isAlarm(newType));
        try {
            Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex("uri")));

            // The system row is written first. If it throws, saveItem is skipped, the local entry
            // keeps its old type, and an error is shown.
            getActivity().getContentResolver().update(uri, values, null, null);
            // Rewrites the local entry with the same uri and description and the new type.
            mediaDatabase.saveItem(
                    cursor.getString(cursor.getColumnIndex("uri")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    newType);
        } catch (Exception e) {
            activityHelper.showError(getString(R.string.error_add_media));
        }

    }

    /**
     * The local entry is removed before the system flags are cleared, so the item leaves the
     * history even when the system update fails; that failure shows an error.
     */
    private void deleteItem() {

        AudioPreferences.getInstance().setMediaChanged(true);
        Cursor cursor = (Cursor) adapter.getItem(selectedPosition);
        final String uriString = cursor.getString(cursor.getColumnIndex("uri"));
        mediaDatabase.removeItem(uriString);
        ContentValues values = new ContentValues();
        // All three roles are cleared, so the file stays in MediaStore but is no longer flagged as
        // a ringtone, notification or alarm.
        values.put(Audio.Media.IS_RINGTONE, 0);
        values.put(Audio.Media.IS_NOTIFICATION, 0);
        values.put(Audio.Media.IS_ALARM, 0);
        try {
            getActivity().getContentResolver().update(Uri.parse(uriString),
                    values, null, null);
        } catch (Exception e) {
            activityHelper.showError(getString(R.string.error_add_media));
        }

    }

    /**
     * Restarting loader id 0 discards the current loader and runs a new query; onCreateLoader
     * shows the progress indicator until the result arrives.
     */
    private void reloadData() {
        getLoaderManager().restartLoader(0, null, this);

    }

    private static class HistoryAdapter extends
            android.support.v4.widget.CursorAdapter {
        /**
         * Indexes are fixed once from PROJECTION for the whole class, which assumes every cursor
         * bound here lists its columns in PROJECTION order.
         */
        private static final int typeColumn = CursorColumnUtils.getColumnIndex(
                PROJECTION, "type");
        private static final int descriptionColumn = CursorColumnUtils.getColumnIndex(
                PROJECTION, "description");

        public HistoryAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            int type = cursor.getInt(typeColumn);

            ImageView ringtoneImageView = (ImageView) view
                    .findViewById(R.id.history_item_ringtone_image);
            // INVISIBLE rather than GONE keeps the icon's space in the row. Because rows are
            // recycled, each icon is set in both branches.
            if (MediaTypeFlags.isRingtone(type)) {
                ringtoneImageView.setVisibility(View.VISIBLE);

            } else {
                ringtoneImageView.setVisibility(View.INVISIBLE);
            }

            ImageView notificationImageView = (ImageView) view
                    .findViewById(R.id.history_item_notification_image);
            if (MediaTypeFlags.isNotification(type)) {
                notificationImageView.setVisibility(View.VISIBLE);

            } else {
                notificationImageView.setVisibility(View.INVISIBLE);
            }

            ImageView alarmImageView = (ImageView) view
                    .findViewById(R.id.history_item_alarm_image);
            if (MediaTypeFlags.isAlarm(type)) {
                alarmImageView.setVisibility(View.VISIBLE);

            } else {
                alarmImageView.setVisibility(View.INVISIBLE);
            }

            TextView descriptionTextView = (TextView) view
                    .findViewById(R.id.history_item_description_text);

            descriptionTextView.setText(cursor.getString(descriptionColumn));

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching to the parent; the list adds the view itself.
            return inflater.inflate(R.layout.history_list_item, parent, false);

        }
    }

    private static class HistoryCursorLoader extends
            ManagedCursorLoader {
        /**
         * The database the query runs on, passed in from the fragment.
         */
        private MediaDatabase database;

        public HistoryCursorLoader(Context context, MediaDatabase database) {
            super(context);
            this.database = database;

        }

        /**
         * A failing query is logged and yields null instead of throwing; onCursorLoaded turns that
         * null into a reload.
         */
        @Override
        public Cursor loadCursor() {
            Cursor cursor=null;
            try {
                cursor = database
                        .queryItems(PROJECTION);

            } catch (Exception e) {
                DebugLog
                        .log("loadInBackground exception");
            }
            return cursor;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DebugLog.log("");
        HistoryCursorLoader cursorLoader = new HistoryCursorLoader(
                getActivity(), mediaDatabase);
        showProgress();
        return cursorLoader;

    }

    /**
     * A null cursor means the query failed, so the loader is restarted to try again and progress
     * stays visible. A non-null cursor replaces the adapter's cursor; then the list is shown if it
     * has rows, and the empty text if it has none.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        DebugLog.log("");
        if (cursor == null) {
            reloadData();
        } else {
            adapter.swapCursor(cursor);
            if (cursor.getCount() > 0) {
                hideLoadingIndicators();
            } else {
                showEmptyView();
            }
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        onCursorLoaded(loader, cursor);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        DebugLog.log("");
        // Drops the adapter's reference to the cursor the loader is releasing, so the list stops
        // reading it.
        adapter.swapCursor(null);

    }

}
