/*
 * Shows the stored enterprise source location and lets the user change its address, username and
 * password, checking that the new location can be reached before saving it. Tapping the change
 * button fills and shows the edit rows. Save, or restore-to-default, builds a NetworkLocation and
 * passes it to startCheckLocation. That method runs a ConnectionChecker AsyncTask whose result
 * comes back on the UI thread through checkConnectionResultListener. On success the location is
 * saved and a content update starts; on failure an error dialog offers Save anyway or Cancel.
 * checkingLocation carries the pending location across the check, the dialog buttons and
 * instance-state restore.
 */
package com.solrirel.etextbooks2.settings.admin;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.downloadCenter.ContentUpdateManager;
import com.solrirel.etextbooks2.downloadCenter.EnterpriseSourceLocationManager;
import com.solrirel.etextbooks2.downloadCenter.download.EnterpriseBundleDownloader;
import com.solrirel.etextbooks2.downloadCenter.download.NetworkLocation;
import com.solrirel.etextbooks2.util.CustomTypeFace;
import com.solrirel.etextbooks2.util.StringUtil;
import com.solrirel.etextbooks2.util.ui.SimpleProgressDialog;

import java.util.Arrays;
import java.util.List;

public class SourceLocationPanel extends LinearLayout {

    /**
     * Used both to show the error dialog and to find it again after recreation, so its button
     * handlers can be reattached to the new panel.
     */
    private static final String SOURCE_LOCATION_ACCESS_ERROR_DIALOG_TAG = "SOURCE_LOCATION_ACCESS_ERROR_DIALOG_TAG";
    /**
     * Keys of the Bundle built in onSaveInstanceState; the three SOURCE_LOCATION keys are written
     * only while a location is pending.
     */
    private static final String IN_EDIT_MODE = "IN_EDIT_MODE";
    private static final String SAVED_STATE = "SAVED_STATE";
    private static final String SOURCE_LOCATION = "SOURCE_LOCATION";
    private static final String SOURCE_LOCATION_USERNAME = "SOURCE_LOCATION_USERNAME";
    private static final String SOURCE_LOCATION_PASSWORD = "SOURCE_LOCATION_PASSWORD";

    CustomTypeFace customTypeFace;

    private EnterpriseSourceLocationManager sourceLocationManager;
    private TextView sourceLocationText;
    private View changeSourceLocationButton;
    private EditText sourceLocationEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private View saveButton;
    private View restoreSourceLocationButton;
    private View cancelButton;
    private Button submitPackageCodeButton;
    private EditText packageCode;

    private ContentUpdateManager contentUpdateManager;


    /**
     * Location under check or awaiting the user's choice in the error dialog. It is set by
     * startCheckLocation and cleared when a check succeeds or the user picks Save anyway or
     * Cancel.
     */
    private NetworkLocation checkingLocation;
    /**
     * The most recent background check, kept so onStop can cancel it and detach its listener.
     */
    private ConnectionChecker connectionChecker;

    private Context context;
    private Dialog progressDialog;
    /**
     * Views shown and hidden as a group by showEditableFields and hideEditableFields;
     * sourceLocationText and the change button always take the opposite visibility.
     */
    private List<View> editableViews;

    /**
     * Takes an Activity because getFragmentManager later casts getContext() to Activity; the XML
     * constructors need an Activity context for the same reason.
     */
    public SourceLocationPanel(Activity context) {
        super(context);
        this.context = context;
        init();
    }

    public SourceLocationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SourceLocationPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Order matters: the layout must be inflated before any findViewById, customTypeFace must be
     * set before the typefaces are applied, and editableViews must exist before hideEditableFields
     * iterates it. The panel therefore always starts in display mode.
     */
    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.source_location_panel, this);
        customTypeFace = ETextBooksApplication.getInstance().getCustomTypeface();
        sourceLocationText = (TextView) findViewById(R.id.source_location_text);
        changeSourceLocationButton = findViewById(R.id.change_source_location_button);
        sourceLocationEdit = (EditText) findViewById(R.id.source_location_edit);
        usernameEdit = (EditText) findViewById(R.id.username_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(R.id.cancel_button);
        restoreSourceLocationButton = findViewById(R.id.restore_source_location_button);

        packageCode = (EditText) findViewById(R.id.package_code_edit);
        submitPackageCodeButton = (Button) findViewById(R.id.submit_package_code_button);

        setCustomTypefacesToUiElements();

        sourceLocationManager = EnterpriseSourceLocationManager.createSourceLocationManager(getContext());
        prepareEditableViewsList();
        sourceLocationText.setText(sourceLocationManager.getSourceLocation());
        hideEditableFields();
        initListeners();
    }

    /**
     * The casts assume the layout declares these ids as TextView or Button subclasses; any other
     * type throws ClassCastException.
     */
    private void setCustomTypefacesToUiElements() {
        TextView sourceLocationTv = (TextView) findViewById(R.id.source_location_tv);
        TextView packageCodeTv = (TextView) findViewById(R.id.package_code_tv);
        TextView userNameTitle = (TextView) findViewById(R.id.username_title);
        TextView passwordTitle = (TextView) findViewById(R.id.password_title);

        sourceLocationTv.setTypeface(customTypeFace.MARIAD_PRO_BOLD);
        sourceLocationText.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        ((TextView) changeSourceLocationButton).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        packageCodeTv.setTypeface(customTypeFace.MARIAD_PRO_BOLD);
        sourceLocationEdit.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        usernameEdit.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        passwordEdit.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        ((TextView) restoreSourceLocationButton).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        packageCode.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        userNameTitle.setTypeface(customTypeFace.MARIAD_PRO_BOLD);
        passwordTitle.setTypeface(customTypeFace.MARIAD_PRO_BOLD);
        ((Button) cancelButton).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
    }

    /**
     * Each row view covers both a label and its field, so hiding the row hides both; Arrays.asList
     * gives a fixed-size list.
     */
    private void prepareEditableViewsList() {
        editableViews = Arrays.asList(
                sourceLocationEdit,
                findViewById(R.id.username_row),
                findViewById(R.id.password_row),
                findViewById(R.id.buttons_row)
        );
    }

    private void initListeners() {
        changeSourceLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fillEditableFields();
                showEditableFields();
            }
        });
        restoreSourceLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default location goes through the same check as a typed one, so it is
                // verified before it is stored.
                startCheckLocation(sourceLocationManager.getDefaultNetworkLocation());
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEditableFields();
            }
        });
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Field text is used exactly as typed, with no trimming, so stray spaces make the
                // location differ from the stored one.
                NetworkLocation location = new NetworkLocation(
                        getSourceLocationFromField(),
                        getUsernameFromField(),
                        getPasswordFromField()
                );
                startCheckLocation(location);
            }
        });

        packageCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing.
            }

            @Override
            public void onTextChanged(CharSequence charSequence,
                                      int start, int before, int count) {
                // onTextChanged runs after the text has changed, so getText already holds the new
                // value; submit is enabled only for a non-empty code.
                submitPackageCodeButton.setEnabled(!isPackageCodeEmpty());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Do nothing.
            }
        });
    }

    /**
     * If the location equals the stored one, edit mode is simply closed, with no network check and
     * no content update (for example, pressing Save without editing). Otherwise the location is
     * remembered, the UI is locked, a progress dialog is shown and a new checker is started.
     */
    private void startCheckLocation(NetworkLocation location) {
        NetworkLocation currentLocation = sourceLocationManager.getNetworkLocation();
        if (currentLocation.equals(location)) {
            hideEditableFields();
        } else {
            checkingLocation = location;
            // Disabling every button means no click path can start a second check while this one
            // runs, so the previous checker is never cancelled here.
            disableEditableFieldsAndButtons();
            showProgressDialog();
            connectionChecker = new ConnectionChecker(location);
            connectionChecker.setCheckConnectionResultListener(checkConnectionResultListener);
            connectionChecker.execute();
        }
    }

    private boolean isPackageCodeEmpty() {
        return StringUtil.isEmpty(packageCode.getText().toString());
    }

    /**
     * Edits always start from the stored settings; text typed earlier and then cancelled is
     * discarded.
     */
    private void fillEditableFields() {
        sourceLocationEdit.setText(sourceLocationManager.getSourceLocation());
        usernameEdit.setText(sourceLocationManager.getUsername());
        passwordEdit.setText(sourceLocationManager.getPassword());
    }

    /**
     * The superclass state is nested inside a Bundle under SAVED_STATE. Edit mode is inferred from
     * sourceLocationEdit's visibility, and a pending location, including its password, is stored
     * so the error dialog can still act on it.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putBoolean(IN_EDIT_MODE, sourceLocationEdit.getVisibility() == View.VISIBLE);
        state.putParcelable(SAVED_STATE, super.onSaveInstanceState());
        if (checkingLocation != null) {
            state.putString(SOURCE_LOCATION, checkingLocation.getLocation());
            state.putString(SOURCE_LOCATION_USERNAME, checkingLocation.getUsername());
            state.putString(SOURCE_LOCATION_PASSWORD, checkingLocation.getPassword());
        }

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast relies on state being the Bundle built by onSaveInstanceState.
        Bundle rState = (Bundle) state;
        if (rState != null) {
            boolean editMode = rState.getBoolean(IN_EDIT_MODE);
            if (editMode) {
                // Only the visibility of the edit rows is restored here.
                showEditableFields();
            }
            String location = rState.getString(SOURCE_LOCATION);
            // A non-null location means a check or an error-dialog choice was pending.
            if (location != null) {
                String username = rState.getString(SOURCE_LOCATION_USERNAME);
                String password = rState.getString(SOURCE_LOCATION_PASSWORD);
                checkingLocation = new NetworkLocation(location, username, password);
            }
            // Reattaches this instance's handlers to a surviving error dialog, so Save anyway and
            // Cancel act on the restored checkingLocation; OK gets no handler.
            AlertDialogFragment dialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(SOURCE_LOCATION_ACCESS_ERROR_DIALOG_TAG);
            if (dialog != null) {
                dialog.setOnOkClickListener(null);
                dialog.setOnNeutralClickListener(onSaveAnywayClickListener);
                dialog.setOnCancelClickListener(onCancelClickListener);
            }
            // The superclass receives its own unwrapped state, not the outer Bundle.
            super.onRestoreInstanceState(rState.getParcelable(SAVED_STATE));
        } else {
            super.onRestoreInstanceState(null);
        }
    }

    /**
     * Must be called by the host when it stops. Cancelling and clearing the listener keeps a late
     * result from reaching this panel, and the progress dialog is dismissed so it does not outlive
     * the screen.
     */
    public void onStop() {
        if (connectionChecker != null) {
            connectionChecker.cancel(true);
            connectionChecker.setCheckConnectionResultListener(null);
        }
        hideProgressDialog();
    }

    public void showEditableFields() {
        sourceLocationText.setVisibility(GONE);
        changeSourceLocationButton.setVisibility(GONE);
        for (View view : editableViews) {
            view.setVisibility(VISIBLE);
        }
    }

    public void hideEditableFields() {
        for (View view : editableViews) {
            view.setVisibility(GONE);
        }
        sourceLocationText.setVisibility(VISIBLE);
        changeSourceLocationButton.setVisibility(VISIBLE);
    }

    public void setContentUpdateManager(ContentUpdateManager contentUpdateManager) {
        this.contentUpdateManager = contentUpdateManager;
    }

    /**
     * Stores the pending location without verification and, unlike a successful check, does not
     * start a content update.
     */
    private OnClickListener onSaveAnywayClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            saveSourceLocation(checkingLocation);
            sourceLocationText.setText(checkingLocation.getUserReadableLocation());
            hideEditableFields();
            checkingLocation = null;
        }
    };

    /**
     * Drops the pending location; stored settings are left unchanged.
     */
    private OnClickListener onCancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            checkingLocation = null;
            hideEditableFields();
        }
    };

    /**
     * Runs on the UI thread from onPostExecute. The UI is unlocked in both branches. On failure
     * checkingLocation is kept, because the dialog's Save anyway handler reads it.
     */
    private CheckConnectionResultListener checkConnectionResultListener = new CheckConnectionResultListener() {

        @Override
        public void onCheckConnectionResult(NetworkLocation location, boolean result) {
            hideProgressDialog();
            enableEditableFieldsAndButtons();
            if (result) {
                checkingLocation = null;
                saveSourceLocation(location);
                sourceLocationText.setText(location.getUserReadableLocation());
                hideEditableFields();
                // Requires setContentUpdateManager to have been called, since
                // startDownloadFromSourceLocation uses the manager without a null check.
                startDownloadFromSourceLocation();
            } else {
                showLocationAccessErrorDialog();
            }
        }
    };

    private void showProgressDialog() {
        // Replaces any earlier reference; hideProgressDialog dismisses only the latest dialog.
        progressDialog = SimpleProgressDialog.create(context);
        progressDialog.show();
    }

    public void disableEditableFieldsAndButtons() {
        sourceLocationEdit.setEnabled(false);
        usernameEdit.setEnabled(false);
        passwordEdit.setEnabled(false);
        packageCode.setEnabled(false);
        saveButton.setEnabled(false);
        cancelButton.setEnabled(false);
        restoreSourceLocationButton.setEnabled(false);
        changeSourceLocationButton.setEnabled(false);
        submitPackageCodeButton.setEnabled(false);
    }

    public void enableEditableFieldsAndButtons() {
        sourceLocationEdit.setEnabled(true);
        usernameEdit.setEnabled(true);
        passwordEdit.setEnabled(true);
        packageCode.setEnabled(true);
        saveButton.setEnabled(true);
        cancelButton.setEnabled(true);
        restoreSourceLocationButton.setEnabled(true);
        changeSourceLocationButton.setEnabled(true);
        // Submit is not unconditionally re-enabled; it follows the same non-empty rule as the text
        // watcher.
        submitPackageCodeButton.setEnabled(!isPackageCodeEmpty());
    }

    /**
     * Nulling the field makes repeated calls do nothing, as when onStop follows a completed check.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The three values are written with separate setter calls on the manager.
     */
    private void saveSourceLocation(NetworkLocation location) {
        sourceLocationManager.setSourceLocation(location.getLocation());
        sourceLocationManager.setUsername(location.getUsername());
        sourceLocationManager.setPassword(location.getPassword());
    }

    private String getSourceLocationFromField() {
        return sourceLocationEdit.getText().toString();
    }

    private String getUsernameFromField() {
        return usernameEdit.getText().toString();
    }

    private String getPasswordFromField() {
        return passwordEdit.getText().toString();
    }

    /**
     * Throws ClassCastException if the panel's context is not an Activity.
     */
    private FragmentManager getFragmentManager() {
        return ((Activity) getContext()).getFragmentManager();
    }

    /**
     * The dialog is shown through the FragmentManager under the shared tag, so
     * onRestoreInstanceState can find it after recreation.
     */
    private void showLocationAccessErrorDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());
        builder.setMessage(R.string.location_not_exist_error_message);
        builder.setPositiveButton(R.string.ok, R.drawable.okbutton_background);
        builder.setNeutralButton(R.string.save_anyway, R.drawable.saveanyway_button_background, onSaveAnywayClickListener);
        builder.setCancelButton(R.string.cancel, R.drawable.transparent_button_background, onCancelClickListener);
        AlertDialogFragment dialog = builder.build();
        dialog.show(getFragmentManager(), SOURCE_LOCATION_ACCESS_ERROR_DIALOG_TAG);
    }

    /**
     * contentUpdateManager must be set before a check succeeds.
     */
    private void startDownloadFromSourceLocation() {
        contentUpdateManager.updateContent();
    }

    interface CheckConnectionResultListener {
        void onCheckConnectionResult(NetworkLocation location, boolean result);
    }

    /**
     * Static, so it holds no implicit reference to the panel; its only link is the listener, which
     * onStop clears.
     */
    static class ConnectionChecker extends AsyncTask<Void, Void, Boolean> {

        private CheckConnectionResultListener listener;
        private NetworkLocation location;

        public ConnectionChecker(NetworkLocation location) {
            this.location = location;
        }

        public void setCheckConnectionResultListener(CheckConnectionResultListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread, so the network check does not block the screen.
            return EnterpriseBundleDownloader.checkLocation(location);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (listener != null) {
                listener.onCheckConnectionResult(location, result);
            }
        }
    }

}
