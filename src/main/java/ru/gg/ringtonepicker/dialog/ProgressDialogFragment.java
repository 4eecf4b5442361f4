/*
 * Shows and hides an indeterminate "please wait" progress dialog hosted in a support
 * DialogFragment. Callers go through the Companion singleton. Its show method adds a new instance
 * under a fixed tag, and its dismiss method finds the fragment by that same tag. For dismiss to
 * find the dialog, both calls must use the same activity's fragment manager.
 */
package ru.gg.ringtonepicker.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import ru.gg.ringtonepicker.R;
import ru.gg.ringtonepicker.path.CrashReporter;

public final class ProgressDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.please_wait));
        // The fragment itself is the cancel listener, so cancelling the dialog by a touch outside
        // or the back key reaches DialogFragment's own onCancel handling.
        dialog.setOnCancelListener(this);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;

    }

    private static final String TAG = "ProgressDialogFragment";

    public static final class Companion {
        public final ProgressDialogFragment newInstance() {
            return new ProgressDialogFragment();
        }

        public final void show(FragmentActivity activity) {
            try {
                // Any exception from adding the fragment goes to the crash reporter instead of
                // propagating, so a failed show leaves no dialog and the caller is not told.
                Companion.newInstance().show(activity.getSupportFragmentManager(), Companion.getTag());
            } catch (Exception e) {
                CrashReporter.INSTANCE.reportError(e);
            }
        }

        public final void dismiss(FragmentActivity activity) {
            DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(Companion.getTag());
            if (dialogFragment != null) {
                // Dismissing while allowing state loss lets this run even after the activity has
                // saved its state; when no fragment carries the tag, nothing happens.
                dialogFragment.dismissAllowingStateLoss();
            }
        }

        private Companion() {
        }

        public final String getTag() {
            return ProgressDialogFragment.TAG;
        }
    }

    public static final String getTAG() {
        return ProgressDialogFragment.TAG;
    }
}
