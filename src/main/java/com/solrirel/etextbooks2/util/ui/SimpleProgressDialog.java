package com.solrirel.etextbooks2.util.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class SimpleProgressDialog extends Dialog {

    /**
     * Private, so instances are built only through create.
     */
    private SimpleProgressDialog(Context context) {
        super(context);

        // A ProgressBar is the only content of the Dialog
        setContentView(new ProgressBar(getContext()));

        // Transparent window background behind our progress bar
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * @param context the context we display the progress dialog
     * @return a dialog with an empty title and which can't be cancelled
     */
    public static Dialog create(Context context) {
        // An empty title is used when no message is given.
        return create(context, "");
    }

    /**
     * @param context the context we display the progress dialog
     * @param message the title we display
     * @return a dialog with the title defined and which can't be cancelled
     */
    public static Dialog create(Context context, CharSequence message) {
        return create(context, message, false);
    }

    /**
     * Creates a new instance of the SimpleProgressDialog class
     *
     * @param context    the context we display the progress dialog
     * @param message    the title we display
     * @param cancelable true if the progress dialog must be cancelable, false otherwise
     * @return a dialog with the title defined
     */
    public static Dialog create(Context context, CharSequence message, boolean cancelable) {
        // The dialog is returned unshown; the caller must call show() and dismiss().
        Dialog dialog = new SimpleProgressDialog(context);

        dialog.setTitle(message);
        // When false, the back key does not dismiss the dialog, so the caller must close it.
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
