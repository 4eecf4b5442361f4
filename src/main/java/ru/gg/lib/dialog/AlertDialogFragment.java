/*
 * Builds a non-cancelable alert dialog from fragment arguments. The icon, title and message come
 * from configureBuilder, and this method then adds one neutral button and the close behaviour.
 * When the arguments ask for it and the hosting activity implements
 * DialogInterface.OnClickListener, the button forwards clicks to the activity. It passes this
 * dialog's id in place of the button index.
 */
package ru.gg.lib.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import ru.gg.lib.R;

public class AlertDialogFragment extends GGDialogFragment {

    /**
     * Read from the "dialogId" argument in onCreateDialog and passed as the "which" value when a
     * click is forwarded to the activity.
     */
    private int dialogId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        dialogId = args.getInt("dialogId");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        configureBuilder(builder, args);
        builder.setCancelable(false);
        boolean hasOnClickListener = args.getBoolean("hasOnClickListener");
        boolean closeOutside = args.getBoolean("closeOutside");
        boolean noCloseOnBack = args.getBoolean("noCloseOnBack");

        // Both conditions are needed, because the cast inside onClick would fail if the activity
        // did not implement the listener.
        if (hasOnClickListener && getActivity() instanceof DialogInterface.OnClickListener) {
            builder.setNeutralButton(R.string.dialog_info_button_text, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((DialogInterface.OnClickListener) getActivity()).onClick(dialog, dialogId);
                }
            });
        } else {
            // A null listener still shows the button, and pressing it just dismisses the dialog.
            builder.setNeutralButton(R.string.dialog_info_button_text, null);
        }
        Dialog result = builder.create();
        result.setCanceledOnTouchOutside(closeOutside);

        // A missing boolean argument reads as false, so the key listener is installed only when
        // noCloseOnBack is explicitly set to true.
        if (noCloseOnBack) {
            result.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true; // consume every key so back does not close the dialog
                }
            });
        }
        return result;
    }
}
