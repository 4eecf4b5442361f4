package com.priberex.audiocustomizer.data;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.a_2;

public abstract class ManagedCursorLoader extends a_2 {

	private Cursor cursor;

	@Override
	public void a(Object data) {
		closeCursor((Cursor) data);
	}

	@Override
	public void b(Object data) {
		replaceCursor((Cursor) data);
	}

	@Override
	public Object d() {
		return loadCursor();
	}

	public ManagedCursorLoader(Context context) {
		super(context);
	}

	/**
	 * If j() is true, the incoming cursor is closed and not kept. Otherwise it is stored and
	 * passed on when h() is true, and only then is the previous one closed.
	 */
	public void replaceCursor(Cursor cursor) {
		if (j()) {
			if (cursor != null) {
				cursor.close();
			}
		} else {
			Cursor old = this.cursor;
			this.cursor  = cursor;
			if (h()) {
				super.b(cursor);
			}
			// The identity check matters because l() passes the held cursor back in, and closing
			// it would close the cursor just stored.
			if (old != null && old != cursor && !old.isClosed()) {
				old.close();
			}
		}
	}

	@Override
	protected void l() {
		if (cursor != null) {
			replaceCursor(this.cursor);
		}
		if (u() || this.cursor == null) {
			n();
		}
	}

	@Override
	protected void p() {
		m();
	}
	
    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

	@Override
	protected void t() {
		super.t();
		p();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// Cleared so a later replaceCursor does not close this cursor a second time.
		this.cursor = null;
	}

	/**
	 * Called from d(). The returned cursor is then owned by this loader and closed when replaced.
	 */
	public abstract Cursor loadCursor();
}
