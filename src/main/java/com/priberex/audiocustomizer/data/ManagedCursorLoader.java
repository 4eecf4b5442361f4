package com.priberex.audiocustomizer.data;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

public abstract class ManagedCursorLoader extends AsyncTaskLoader<Cursor> {

	private Cursor cursor;

	@Override
	public void onCanceled(Cursor data) {
		closeCursor(data);
	}

	@Override
	public void deliverResult(Cursor data) {
		replaceCursor(data);
	}

	@Override
	public Cursor loadInBackground() {
		return loadCursor();
	}

	public ManagedCursorLoader(Context context) {
		super(context);
	}

	/**
	 * If isReset() is true, the incoming cursor is closed and not kept. Otherwise it is stored and
	 * passed on when isStarted() is true, and only then is the previous one closed.
	 */
	public void replaceCursor(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
		} else {
			Cursor old = this.cursor;
			this.cursor  = cursor;
			if (isStarted()) {
				super.deliverResult(cursor);
			}
			// The identity check matters because onStartLoading() passes the held cursor back in, and closing
			// it would close the cursor just stored.
			if (old != null && old != cursor && !old.isClosed()) {
				old.close();
			}
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			replaceCursor(this.cursor);
		}
		if (takeContentChanged() || this.cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// Cleared so a later replaceCursor does not close this cursor a second time.
		this.cursor = null;
	}

	/**
	 * Called from loadInBackground(). The returned cursor is then owned by this loader and closed when replaced.
	 */
	public abstract Cursor loadCursor();
}
