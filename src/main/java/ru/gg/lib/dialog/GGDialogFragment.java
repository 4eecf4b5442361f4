/*
 * Base dialog fragment that fills an AlertDialog.Builder from a Bundle of icon, title and message
 * values, and lets subclasses add a custom view.
 */
package ru.gg.lib.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

public class GGDialogFragment extends DialogFragment {

    /**
     * Subclasses override this to supply a view; the default null leaves the builder without one.
     */
    protected View getCustomView() {
        return null;
    }

    protected void configureBuilder(AlertDialog.Builder builder, Bundle args) {
        int iconId = args.getInt("iconId");
        int titleResId = args.getInt("titleResId");
        String titleString = args.getString("titleString");
        int descriptionResId = args.getInt("descriptionResId");
        String descriptionString = args.getString("descriptionString");

        // A missing int argument reads as 0, so only positive resource ids are applied. Otherwise
        // the title and message fall back to the string arguments, which may be null.
        if (iconId > 0) {
            builder.setIcon(iconId);
        }
        if (titleResId > 0) {
            builder.setTitle(titleResId);
        } else {
            builder.setTitle(titleString);
        }
        if (descriptionResId > 0) {
            builder.setMessage(descriptionResId);
        } else {
            builder.setMessage(descriptionString);
        }
        View view = getCustomView();
        if (view != null) {
            builder.setView(view);
        }
    }

}
