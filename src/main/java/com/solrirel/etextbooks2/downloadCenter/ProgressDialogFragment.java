/*
 * Shows a modal indeterminate spinner in a dialog that neither the back key nor an outside touch
 * can cancel. An argument set at creation can make the window background transparent.
 */
package com.solrirel.etextbooks2.downloadCenter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

public class ProgressDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = ProgressDialogFragment.class.getSimpleName();
    private static final String WITHOUT_BACKGROUND = "withoutBackground";

    public static ProgressDialogFragment create() {
        // The no-argument form gives a transparent background.
        return create(true);
    }

    public static ProgressDialogFragment create(boolean withoutBackground) {
        Bundle args = new Bundle();
        args.putBoolean(WITHOUT_BACKGROUND, withoutBackground);
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so the option
     * travels in the arguments Bundle rather than in a field.
     */
    public ProgressDialogFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        ProgressBar progress = new ProgressBar(getActivity());
        progress.setIndeterminate(true);
        dialog.setContentView(progress);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Falls back to the normal background when the fragment was created without arguments.
        boolean withoutBackground = false;
        Bundle args = getArguments();
        if (args != null) {
            withoutBackground = args.getBoolean(WITHOUT_BACKGROUND);
        }

        if (withoutBackground) {
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }
}
