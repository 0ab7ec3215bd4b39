/*
 * Implements the admin settings panel for enterprise bundles: the user enters a package code to
 * download, or restores, re-downloads and deletes bundles from a list. Each action starts an
 * intent to EnterpriseBundleService, except restoring a deleted bundle, which goes through the
 * injected BundleDownloadProcessor. The service reports back through listeners that are registered
 * while the panel is bound. currentOperation and currentOperationBundleCode track the running
 * action; onStartOperation and onFinishOperation turn them into UI state such as the progress
 * dialog, disabled controls and list refreshes. The host must call onStart and onStop, and that
 * state survives recreation through the saved instance state.
 */
package com.solrirel.etextbooks2.settings.admin;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.downloadCenter.BundleDownloadProcessor;
import com.solrirel.etextbooks2.downloadCenter.EnterpriseBundleService;
import com.solrirel.etextbooks2.downloadCenter.EnterpriseSourceLocationManager;
import com.solrirel.etextbooks2.downloadCenter.download.NetworkLocation;
import com.solrirel.etextbooks2.downloadCenter.importing.BundleImportHelper;
import com.solrirel.etextbooks2.downloadCenter.importing.BundleImportResult;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.util.StringUtil;
import com.solrirel.etextbooks2.util.ui.SimpleProgressDialog;

public class EnterpriseDeploymentPanel extends FrameLayout {
    /**
     * Bundle key for the parent view's state, which is wrapped inside this panel's own state
     * Bundle.
     */
    private static final String SUPER_STATE = "SUPER_STATE";
    /**
     * Fragment tag shared by the informational alerts: download complete, download error and
     * already in library.
     */
    private static final String SIMPLE_DIALOG_TAG = "EDP_SIMPLE_DIALOG_TAG";
    private static final String DELETE_ALERT_DIALOG_TAG = "DELETE_ALERT_DIALOG_TAG";
    private static final String CURRENT_OPERATION_BUNDLE_CODE = "CURRENT_OPERATION_BUNDLE_CODE";
    private static final String CURRENT_OPERATION = "CURRENT_OPERATION";
    private static final String SHOULD_CLEAR_PACKAGE_CODE = "SHOULD_CLEAR_PACKAGE_CODE";
    private static final String DELETE_ALERT_CONFIRM_DIALOG_TAG = "DELETE_ALERT_CONFIRM_DIALOG_TAG";
    
    /**
     * Set only through setBundleDownloadProcessor; startRestoreBundleOperation needs it to be set
     * first.
     */
    private BundleDownloadProcessor mBundleDownloadProcessor;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private EnterpriseBundleService.EnterpriseBundleServiceBinder binder;
    /**
     * Points to the most recently constructed panel; the restore success callback refreshes that
     * panel's list through it.
     */
    private static EnterpriseDeploymentPanel instance;
    /**
     * Kind of action in progress; PrepareDownload covers the time before the service reports a
     * file size, and Download covers the transfer itself.
     */
    private enum Operation {
        None,
        PrepareDownload,
        Download,
        Restore,
        Delete;

        /**
         * Maps a name written by onSaveInstanceState back to its constant.
         */
        public static Operation fromString(String operaton) {
            Operation op = valueOf(operaton);
            if (op == null) {
                op = None;
            }
            return op;
        }
    }

    private Operation currentOperation = Operation.None;
    private EditText packageCode;
    private BundlePackageListView packageList;
    private BundleCursorAdapter adapter;
    private Dialog progressDialog;
    private View submitPackageCodeButton;
    private SourceLocationPanel sourceLocationPanel;

    
    /**
     * Code of the bundle the current or pending action targets; the delete confirmation reads it
     * to learn which bundle to delete.
     */
    private String currentOperationBundleCode;
    /**
     * Set when a download starts from the text field; the field is emptied, and the flag cleared,
     * once the Download phase begins.
     */
    private boolean shouldClearPackageField = false;
    /**
     * Lock held by the service and connection callbacks while they touch the binder and the
     * operation state.
     */
    private Object syncServiceObject = new Object();

    public EnterpriseDeploymentPanel(Context context) {
        super(context);
        init();
    }

    public EnterpriseDeploymentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EnterpriseDeploymentPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Each constructor ends here, so the layout is inflated and the list is bound to the
     * enterprise bundles cursor before any callback can run.
     */
    private void init() {
        instance = this;
        LayoutInflater.from(getContext()).inflate(R.layout.settings_admin_tab_content, this);
        sourceLocationPanel = (SourceLocationPanel)findViewById(R.id.source_location_panel);
        // Package codes may contain only letters and digits
        InputFilter filter = new InputFilter() {
            // Rejects a whole inserted chunk if any character in it is not a letter or digit; for
            // example, pasting "AB-12" inserts nothing. Returning null keeps the input as typed.
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }
                }

                return null;
            }
        };

        packageCode = (EditText)findViewById(R.id.package_code_edit);
        packageCode.setTypeface(ETextBooksApplication.getInstance().getCustomTypeface().MARIAD_PRO_REGULAR);
        packageCode.setFilters(new InputFilter[] { filter });
        submitPackageCodeButton = findViewById(R.id.submit_package_code_button);
        // The list starts with 0 as the adapter's last argument; refreshPackageList passes
        // headerFileSize there instead.
        adapter = new BundleCursorAdapter(getContext(), LibraryManager.get().getEnterpriseBundlesCursor(), 0);
        packageList = (BundlePackageListView)findViewById(R.id.package_list);
        packageList.setAdapter(adapter);
        packageList.setOnBundleClickListener(bundleClickListener);
        initListeners();
    }

    private void initListeners() {
        submitPackageCodeButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // An empty field does nothing. A code already in the library shows an
                        // alert instead of contacting the service.
                        if (StringUtil.isEmpty(packageCode.getText().toString())) {
                            return;
                        }
                        packageCode.clearFocus();
                        BundleImportHelper helper = new BundleImportHelper(getContext());
                        if (helper.containsInLibrary(getPackageCodeFromField())) {
                            showAlertAlreadyInLibrary();
                        } else {
                            
                            startDownloadBundleOperation();
                        }

                    }
                }
        );
    }

    /**
     * Moves the UI into PrepareDownload, which shows the progress dialog and disables controls,
     * before handing the code to the service as an intent. The service's onStartDownload callback
     * then moves the UI on to Download.
     */
    private void startDownloadBundleOperation() {
        shouldClearPackageField = true;
        currentOperationBundleCode = getPackageCodeFromField();
        currentOperation = Operation.PrepareDownload;
        onStartOperation(currentOperation);
        Intent service = new Intent(getContext(), EnterpriseBundleService.class);
        service.setAction("DOWNLOAD_BUNDLE");
        
        Bundle extras = prepareExtrasForBundleDownload(currentOperationBundleCode);
        service.putExtras(extras);
        getContext().startService(service);
    }

    public void refreshPackageList() {
        
        // Builds a new adapter over a fresh cursor, passing the size recorded by onStartDownload,
        // which is 0 until a download has started.
        adapter = new BundleCursorAdapter(getContext(), LibraryManager.get().getEnterpriseBundlesCursor(), headerFileSize);
        packageList.refreshWith(adapter);
    }

    private EnterpriseBundleService.BundleDownloadListener bundleDownloadListener = new EnterpriseBundleService.BundleDownloadListener() {
        @Override
        public void onDownloadResult(final BundleImportResult result) {
            // Service callbacks are posted to the view so that UI changes run on the main thread.
            synchronized (syncServiceObject) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The operation is closed before the result dialog appears, so the UI is
                        // enabled again and the progress dialog is gone whether the import worked
                        // or not.
                        onFinished();
                        if (result.isImported()) {
                            onBundleDownloaded();
                        } else {
                            onError(result);
                        }
                    }
                });
            }
        }

        private void onBundleDownloaded() {
            AlertDialogFragment dialog = AlertDialogFragment.create(getContext().getString(R.string.download_complete));
            dialog.show(getFragmentManager(), SIMPLE_DIALOG_TAG);
        }

        private void onError(BundleImportResult result) {
            String message = result.toStringMessage(getResources());
            AlertDialogFragment dialog = AlertDialogFragment.create(message, R.drawable.okbutton_background, getContext().getString(R.string.close));
            dialog.show(getFragmentManager(), SIMPLE_DIALOG_TAG);
        }

        private void onFinished() {
            // Forces the Download finish path whatever currentOperation holds, so the list always
            // gets onFinishDownload. The code is cleared only afterwards because onFinishOperation
            // still reads it.
            finishOperationAs(Operation.Download);
            currentOperationBundleCode = null;
        }

        @Override
        public void onProgress(final long progress, final long total) {
            post(new Runnable() {
                @Override
                public void run() {

                    // Progress values are narrowed to int for the list view.
                    packageList.onDownloadProgress((int)progress, (int)total);
                }
            });
        }

        @Override
        public void onStartDownload(String bundleCode, long fileSize) {
            // Stored before posting so the refreshPackageList call inside
            // onStartOperation(Download) sees the new size.
            headerFileSize = fileSize;
            synchronized (syncServiceObject) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Closing PrepareDownload hides the progress dialog. Starting Download
                        // then disables the controls again, empties the field if flagged and marks
                        // the bundle as downloading in the list.
                        finishCurrentOperation();
                        currentOperation = Operation.Download;
                        onStartOperation(currentOperation);
                    }
                });
            }
        }
    };
    long headerFileSize;
    private void showProgressDialog() {
        progressDialog = SimpleProgressDialog.create(getContext());
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private String getPackageCodeFromField() {
        return packageCode.getText().toString();
    }

    /**
     * Consumes the flag, so the field is emptied at most once per download started from it.
     */
    private void clearPackageCodeFieldIfNeeded() {
        if (shouldClearPackageField) {
            packageCode.setText("");
            packageCode.clearFocus();
            shouldClearPackageField = false;
        }
    }

    private void showAlertAlreadyInLibrary() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());
        builder.setMessage(R.string.error_message_package_already_exists);
        builder.setPositiveButton(R.string.close, R.drawable.okbutton_background);
        AlertDialogFragment dialog = builder.build();
        dialog.show(getFragmentManager(), SIMPLE_DIALOG_TAG);
    }
    
    /**
     * Assumes the panel's context is an Activity; any other context fails the cast.
     */
    private FragmentManager getFragmentManager() {
        return ((Activity) getContext()).getFragmentManager();
    }

    private void disableUI() {
        packageCode.clearFocus();
        sourceLocationPanel.disableEditableFieldsAndButtons();
        packageList.setEnabled(false);
    }
    
    private void enableUI() {
        sourceLocationPanel.enableEditableFieldsAndButtons();
        packageList.setEnabled(true);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable(SUPER_STATE, superState);
        state.putString(CURRENT_OPERATION, currentOperation.name());
        state.putString(CURRENT_OPERATION_BUNDLE_CODE, currentOperationBundleCode);
        state.putBoolean(SHOULD_CLEAR_PACKAGE_CODE, shouldClearPackageField);
        return state;
    }



    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            Bundle bundle = (Bundle)state;
            Parcelable superState = bundle.getParcelable(SUPER_STATE);
            currentOperationBundleCode = bundle.getString(CURRENT_OPERATION_BUNDLE_CODE);
            // A restored running operation is only recorded here; onStart applies it to the UI and
            // onServiceConnected checks it against the service.
            currentOperation = Operation.fromString(bundle.getString(CURRENT_OPERATION));
            shouldClearPackageField = bundle.getBoolean(SHOULD_CLEAR_PACKAGE_CODE);
            // The parent view must get back its own state, not the wrapper Bundle.
            state = superState;
            restoreDialogListeners();
        } 

        super.onRestoreInstanceState(state);
    }

    /**
     * Delete dialogs that were re-shown after recreation are found by tag and given this
     * instance's click listeners, so pressing Delete still leads to the next step. The first
     * dialog is checked first, and the confirm dialog only when it is absent.
     */
    private void restoreDialogListeners() {
        AlertDialogFragment dialog = (AlertDialogFragment)getFragmentManager().findFragmentByTag(DELETE_ALERT_DIALOG_TAG);
        if (dialog != null) {
            dialog.setOnOkClickListener(deleteAlertDeleteClickListener);
        } else {
            AlertDialogFragment confirmDialog = (AlertDialogFragment)getFragmentManager().findFragmentByTag(DELETE_ALERT_CONFIRM_DIALOG_TAG);
            if (confirmDialog != null) {
                confirmDialog.setOnOkClickListener(deleteConfirmClickListener);
            }
        }
    }

    /**
     * None leaves the controls as they are; every other operation disables them before the
     * case-specific steps.
     */
    private void onStartOperation(Operation operation) {
        if (operation != Operation.None) {
            disableUI();
        }

        switch (operation) {
            case PrepareDownload:
            case Delete:
                showProgressDialog();
                break;
            // Download first empties the field if flagged and then shares the Restore steps: hide
            // the progress dialog, refresh the list and mark currentOperationBundleCode as
            // downloading.
            case Download:
                clearPackageCodeFieldIfNeeded();
                // falls through
            case Restore:
                hideProgressDialog();
                refreshPackageList();
                packageList.onStartDownload(currentOperationBundleCode);
            default:
                break;
        }
    }

    /**
     * Runs the finish steps for whatever is current and resets it to None; finishOperationAs does
     * the same for a named operation.
     */
    private void finishCurrentOperation() {
        onFinishOperation(currentOperation);
        currentOperation = Operation.None;
    }

    private void finishOperationAs(Operation operation) {
        onFinishOperation(operation);
        currentOperation = Operation.None;
    }

    /**
     * Always hides the progress dialog and re-enables controls. Delete only refreshes the list,
     * while Restore and Download also tell the list that the download for the current code ended.
     */
    private void onFinishOperation(Operation operation) {
        hideProgressDialog();
        enableUI();

        switch (operation) {
            case Delete:
                refreshPackageList();
                break;

            case Restore:
            case Download:
                refreshPackageList();
                packageList.onFinishDownload(currentOperationBundleCode);
            default:
                break;
        }
    }

    /**
     * Reapplies the saved or current operation to the UI right away, then binds;
     * onServiceConnected later corrects it to the service's real state.
     */
    public void onStart() {
        onStartOperation(currentOperation);
        
        Intent service = new Intent(getContext(), EnterpriseBundleService.class);
        getContext().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void onStop() {
        sourceLocationPanel.onStop();
        
        if (binder != null) {
            binder.removeBundleDownloadListener(bundleDownloadListener);
            binder.removeBundleDeleteListener(bundleDeleteListener);
        }
        
        // Assumes onStart bound the service first; unbinding without a binding makes the platform
        // throw.
        getContext().unbindService(serviceConnection);
        
        // Tears down the dialog and re-enables controls but leaves currentOperation unchanged, so
        // the next onStart, or a saved state, can pick it back up.
        onFinishOperation(currentOperation);
    }

    private EnterpriseBundleService.BundleDeleteListener bundleDeleteListener = new EnterpriseBundleService.BundleDeleteListener() {
        @Override
        public void onBundleDeleted(String bundleCode) {
            synchronized (syncServiceObject) {
                finishCurrentOperation();
                currentOperationBundleCode = null;
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (syncServiceObject) {
                binder.removeBundleDownloadListener(bundleDownloadListener);
                binder.removeBundleDeleteListener(bundleDeleteListener);
                binder = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (syncServiceObject) {
                binder = (EnterpriseBundleService.EnterpriseBundleServiceBinder)service;
                binder.addBundleDownloadListener(bundleDownloadListener);
                binder.addBundleDeleteListener(bundleDeleteListener);
                Operation operationInService = currentOperationInService(binder);

                if (operationInService == Operation.None) {
                    if (currentOperation != Operation.Restore) {
                        finishCurrentOperation();
                    }
                } else {
                    currentOperationBundleCode = binder.getBundleCodeInProgress();
                    currentOperation = operationInService;
                    onStartOperation(currentOperation);
                }
            }
        }

        // Checks in a fixed order: preparing, then downloading, then deleting. The first true flag
        // wins, and None means the service is idle.
        private Operation currentOperationInService(EnterpriseBundleService.EnterpriseBundleServiceBinder binder) {
            return binder.isPreparingToDownload() ? Operation.PrepareDownload :
                   binder.isDownoadInProgress()   ? Operation.Download :
                   binder.isDeleteInProgress()    ? Operation.Delete :
                                                    Operation.None;
        }
    };

    private BundlePackageListView.OnBundleClickListener bundleClickListener = new BundlePackageListView.OnBundleClickListener() {
        @Override
        public void onRestoreClicked(String bundleCode) {
            
            BundleData.BundleState state = LibraryManager.get().getBundle(bundleCode).getState();
            currentOperationBundleCode = bundleCode;
            switch (state) {
                case Deleted:
                    startRestoreBundleOperation(bundleCode);
                    break;
                case NotEnoughSpace:
                case Corrupted:
                    startDownloadAgainBundleOperation(bundleCode);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDeleteClicked(String bundleCode) {
            // Only records the target; deletion starts after two dialogs, the alert and then the
            // confirmation.
            currentOperationBundleCode = bundleCode;
            showDeleteAlertMessage();
        }
    };

    /**
     * Unlike the service actions, this does not change currentOperation or the controls; the list
     * is rebuilt only when the processor reports success.
     */
    private void startRestoreBundleOperation(String bundleCode) {
        mBundleDownloadProcessor.setOnBundleDownloadListener(new BundleDownloadProcessor.OnBundleDownloadListener() {
            @Override
            public void onStartDownload() {
            }

            @Override
            public void onBandleDownloaded(BundleData bundle) {
                // Marks the bundle restored in the library, rebuilds the list from a fresh cursor,
                // and detaches the listener so one restore triggers this once.
                LibraryManager.get().restoreBundle(bundle);
                adapter = new BundleCursorAdapter(getContext(), LibraryManager.get().getEnterpriseBundlesCursor(), 0);
                instance.packageList.refreshWith(adapter);
                mBundleDownloadProcessor.setOnBundleDownloadListener(null);
            }

            @Override
            public void onError(String message) {
            }
        });
        mBundleDownloadProcessor.restoreBundle(bundleCode);

    }

    /**
     * Follows the same path as startDownloadBundleOperation with the REDOWNLOAD_BUNDLE action, but
     * leaves shouldClearPackageField alone, so the text field keeps its contents.
     */
    private void startDownloadAgainBundleOperation(String bundleCode) {
        currentOperationBundleCode = bundleCode;
        currentOperation = Operation.PrepareDownload;
        onStartOperation(currentOperation);
        Intent service = new Intent(getContext(), EnterpriseBundleService.class);
        service.setAction("REDOWNLOAD_BUNDLE");
        
        Bundle extras = prepareExtrasForBundleDownload(bundleCode);
        service.putExtras(extras);
        getContext().startService(service);
    }

    /**
     * Reads the saved network location each time and copies its address, username and password,
     * together with the bundle code, into the intent extras under fixed keys.
     */
    private Bundle prepareExtrasForBundleDownload(String bundleCode) {
        NetworkLocation location = EnterpriseSourceLocationManager.createSourceLocationManager(getContext()).getNetworkLocation();
        Bundle extras = new Bundle();
        extras.putString("SOURCE_LOCATION", location.getLocation());
        extras.putString("USERNAME", location.getUsername());
        extras.putString("PASSWORD", location.getPassword());
        extras.putString("BUNDLE_CODE", bundleCode);
        return extras;
    }

    private void showDeleteAlertMessage() {
        
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());
        builder.setMessage(R.string.package_delete_alert_message);
        builder.setCancelButton(R.string.cancel, R.drawable.transparent_button_background);
        builder.setPositiveButton(R.string.delete, R.drawable.okbutton_background, deleteAlertDeleteClickListener);
        AlertDialogFragment dialog = builder.build();
        dialog.show(getFragmentManager(), DELETE_ALERT_DIALOG_TAG);
    }

    /**
     * First Delete press: instead of deleting, opens the confirmation dialog under its own tag so
     * restoreDialogListeners can find it.
     */
    private OnClickListener deleteAlertDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());
            builder.setMessage(R.string.package_delete_confirm_message);
            builder.setCancelButton(R.string.cancel, R.drawable.transparent_button_background);
            builder.setPositiveButton(R.string.delete, R.drawable.okbutton_background, deleteConfirmClickListener);
            AlertDialogFragment dialog = builder.build();
            dialog.show(getFragmentManager(), DELETE_ALERT_CONFIRM_DIALOG_TAG);
        }
    };

    /**
     * Second Delete press: deletes the bundle recorded by onDeleteClicked.
     */
    private OnClickListener deleteConfirmClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startDeleteBundleOperation(currentOperationBundleCode);
        }
    };

    /**
     * Delete shows the progress dialog and disables controls until onBundleDeleted ends the
     * operation.
     */
    private void startDeleteBundleOperation(String bundleCode) {
        currentOperationBundleCode = bundleCode;
        currentOperation = Operation.Delete;
        onStartOperation(currentOperation);
        Intent service = new Intent(getContext(), EnterpriseBundleService.class);
        service.setAction("DELETE_BUNDLE");
        service.putExtra("BUNDLE_CODE", currentOperationBundleCode);
        getContext().startService(service);
    }

    public void setBundleDownloadProcessor(BundleDownloadProcessor bundleDownloadProcessor) {
        mBundleDownloadProcessor = bundleDownloadProcessor;
    }
}
