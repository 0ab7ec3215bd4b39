/*
 * Shows the result of a unit download as a dialog, and holds the dialog back while the owning
 * activity is stopped. The activity must forward its lifecycle through onStopActivity and
 * onStartActivity. processResult then either shows a dialog at once or sets a pending flag, and
 * onStartActivity replays whatever is pending.
 */
package com.solrirel.etextbooks2.downloadCenter;

import android.app.Activity;
import android.text.TextUtils;

import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.R;

public class UnitDownloadDialogManager {

    private Activity activity;

    /**
     * Pending markers set while the activity is stopped. Only one error message is kept, so a
     * later error replaces an earlier one.
     */
    private boolean showSuccessDialogOnStartActivity;
    private boolean showErrorDialogOnStartActivity;
    private String storedErrorMessage;
    private boolean activityIsStoped;

    public UnitDownloadDialogManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * resultValue is used only as the error text when the result failed.
     */
    public void processResult(boolean resultSuccessful, String resultValue) {
        if (resultSuccessful) {
            onDownloadComplete();
        } else {
            onError(resultValue);
        }
    }

    private void onDownloadComplete() {
        if (activityIsStoped) {
            showSuccessDialogOnStartActivity = true;
        } else {
            showSuccessDialog();
        }
    }

    private void showSuccessDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.create(
                activity.getString(R.string.unit_download_success_message)
        );
        dialog.show(activity.getFragmentManager(), AlertDialogFragment.DIALOG_TAG);
    }

    private void onError(String errorMessage) {
        if (activityIsStoped) {
            showErrorDialogOnStartActivity = true;
            storedErrorMessage = errorMessage;
        } else {
            showErrorDialog(errorMessage);
        }

    }

    private void showErrorDialog(String errorMessage) {
        // An empty or null message falls back to the generic unknown-error text.
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.error_unknown);
        }
        // Any message that begins with the old no-more-licenses text is replaced entirely by the
        // new wording.
        if (errorMessage.startsWith(activity.getResources().getString(R.string.there_are_no_more_licenses_start_old))) {
            errorMessage = activity.getResources().getString(R.string.there_are_no_more_licenses_new);
        }
        AlertDialogFragment dialog = AlertDialogFragment.create(
                errorMessage,
                R.drawable.okbutton_background,
                activity.getResources().getString(R.string.close));
        dialog.show(activity.getFragmentManager(), AlertDialogFragment.DIALOG_TAG);
    }

    public void onStopActivity() {
        activityIsStoped = true;
    }

    /**
     * Pending dialogs are shown in a fixed order, error before success; both appear if both
     * outcomes arrived while the activity was stopped.
     */
    public void onStartActivity() {
        activityIsStoped = false;
        if (showErrorDialogOnStartActivity) {
            showErrorDialogOnStartActivity = false;
            showErrorDialog(storedErrorMessage);
        }
        if (showSuccessDialogOnStartActivity) {
            showSuccessDialogOnStartActivity = false;
            showSuccessDialog();
        }
    }
}
