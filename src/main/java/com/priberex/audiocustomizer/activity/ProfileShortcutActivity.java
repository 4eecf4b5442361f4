/*
 * Starts from a home-screen shortcut and has no UI of its own. It reads a profile id from the
 * launching intent and looks the row up. If found, it applies the profile, marks it active, and
 * starts AudioService. Otherwise it shows an error toast, and in either case it finishes.
 */
package com.priberex.audiocustomizer.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.ProfileHelper;
import com.priberex.audiocustomizer.data.ProfileTable;
import com.priberex.audiocustomizer.service.AudioService;

public class ProfileShortcutActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
		if(intent != null) {
			// The id is read as an int extra and widened to long, with -1 when the extra is
			// absent.
			long profileId = intent.getIntExtra("EXTRA_PROFILE_ID", -1);
			
			ProfileTable dao = new ProfileTable();
			Cursor cursor = dao.queryProfile(profileId);
			if(cursor != null && cursor.moveToFirst()) {
				ProfileHelper.applyProfileFromCursor(getApplicationContext(), cursor);
				dao.setActiveProfile(profileId);
				// The cursor is closed on both the success path and the error path.
				cursor.close();
				AudioService.launch(this, null);
			} else {
				Toast.makeText(this, getString(R.string.error_apply_profile), Toast.LENGTH_SHORT).show();
				if(cursor != null) cursor.close();
			}
		}
		// The activity finishes on every path, including a null intent.
		finish();
	}

}
