/*
 * Splash screen shown while an ExternalBooksImporter runs on an ErrorThreadPoolExecutor. The
 * importer handles the path from the launching intent's data URI, or uses its other constructor
 * when there is no URI. The importer reports through an OnExportCompleteListener, which delays its
 * result and then either opens LibraryActivity or shows an AlertDialogFragment whose OK button
 * also opens the library. On a configuration change, the executor and importer pass to the new
 * instance through RetainObject, and the callback is detached first. onResume replays a finished
 * result, and onDestroy cancels any pending delayed action.
 */
package com.solrirel.etextbooks2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.solrirel.etextbooks2.downloadCenter.local.ExternalBooksImporter;
import com.solrirel.etextbooks2.downloadCenter.local.ExternalBooksImporter.OnExportCompleteListener;
import com.solrirel.etextbooks2.executors.ErrorThreadPoolExecutor;
import com.solrirel.etextbooks2.library.ui.LibraryActivity;

public class LoadingActivity extends OrientationLockerActivity {
    private static final String LOG_TAG = LoadingActivity.class.getName();

    private ErrorThreadPoolExecutor executor;
    private ExternalBooksImporter importer;

    private final Handler handler = new Handler();
    /**
     * Delay in ms between the end of the import and acting on its result. It is static, so every
     * instance shares it.
     */
    private static int sLoadingDelay = 2500;
    private static final String ERROR_DIALOG_TAG = "errorDialogTag";
    /**
     * True from onStop until the next onResume, and used to hold back the error dialog while the
     * activity is not visible.
     */
    private boolean activityIsStoped;
    private OnExportCompleteListener onCompleteCallback;
    private View mProgressPanel;

    private View.OnClickListener onErrorOkButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startLibraryActivity();
        }
    };

    /**
     * Carries the running import into the next activity instance through
     * onRetainNonConfigurationInstance and getLastNonConfigurationInstance.
     */
    private static class RetainObject {
        private final ErrorThreadPoolExecutor executor;
        private final ExternalBooksImporter importer;

        private RetainObject(ErrorThreadPoolExecutor executor, ExternalBooksImporter importer) {
            this.executor = executor;
            this.importer = importer;
        }

        private ExternalBooksImporter getImporter() {
            return importer;
        }

        private ErrorThreadPoolExecutor getExecutor() {
            return executor;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_activity_layout);

        mProgressPanel = findViewById(R.id.progress_panel);

        Intent intent = getIntent();
        Uri bookForImportUri = intent.getData();
        // A dialog found by tag after recreation gets the OK listener attached again, so its OK
        // button still opens the library.
        AlertDialogFragment errorDialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
        if (errorDialog != null) {
            errorDialog.setOnOkClickListener(onErrorOkButtonClickListener);
        }

        onCompleteCallback = new OnExportCompleteListener() {

            @Override
            public void onComplete(final boolean hadErrors, final String errorMessage) {
                // The result is acted on 2500 ms (sLoadingDelay) after completion. Success always
                // opens the library. An error dialog is shown only while the activity is not
                // stopped and no error dialog is already showing.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Log.d(LOG_TAG, "On Complete");
                        if (!hadErrors) {
                            startLibraryActivity();
                        } else if (!activityIsStoped
                                && getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG) == null) {
                            showErrorDialog(errorMessage);
                        }
                    }
                }, sLoadingDelay);
            }
        };

        // A retained import that has already finished is reported at once. One that is still
        // running is subscribed again so the new callback receives its result.
        RetainObject retainedObj = (RetainObject) getLastNonConfigurationInstance();
        if (retainedObj != null) {
            executor = retainedObj.getExecutor();
            importer = retainedObj.getImporter();
            if (importer.isCompleted()) {
                onCompleteCallback.onComplete(importer.completedWithErrors(), importer.getErrorMessage());
            } else {
                subscribe();
            }
        } else {
            if (bookForImportUri != null) {
                importer = new ExternalBooksImporter(this, bookForImportUri.getPath());
            } else {
                importer = new ExternalBooksImporter(this);
            }
            // Errors thrown by the import task are only logged.
            executor = new ErrorThreadPoolExecutor() {
                @Override
                public void onError(Throwable error) {
                    Log.e(LOG_TAG, "Cannot import books", error);
                }
            };
            executor.execute(importer);
            subscribe();
        }
        // Clears this preferences file on every creation, including recreation after a
        // configuration change. apply writes asynchronously.
        clearNonPersistData();
    }

    private void clearNonPersistData() {
        SharedPreferences sharedPreferences =
                getSharedPreferences("PERSIST_WHILE_RUNNING_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    private void subscribe() {
        importer.setOnCompleteCallback(onCompleteCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        activityIsStoped = false;

        // The result can arrive both from onCreate and from here. The removeCallbacksAndMessages
        // call in onComplete keeps only the latest pending run.
        if (importer != null && importer.isCompleted() && onCompleteCallback != null) {
            onCompleteCallback.onComplete(importer.completedWithErrors(), importer.getErrorMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        activityIsStoped = true;
    }

    @Override
    protected void onDestroy() {
        // Drops the pending delayed action so that a destroyed activity neither starts the library
        // nor shows a dialog.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        ETextBooksApplication application = ETextBooksApplication.getInstance();
        // This runs after super.onPause, which marks the app as not in the foreground, so after
        // this pause the app counts as foreground.
        application.markForeground(true);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaching the callback stops the importer from calling into this instance once it has
        // been replaced.
        importer.setOnCompleteCallback(null);
        return new RetainObject(executor, importer);
    }

    private void startLibraryActivity() {
        final Intent intent = new Intent(this, LibraryActivity.class);
        startActivity(intent);
        // finish removes the loading screen from the back stack, so Back from the library does not
        // return here.
        finish();
    }

    @Override
    public void presentIncorrectPassword() {
        // Replaces the base class's listener fan-out and passes the incorrect password to the
        // importer instead.
        importer.markCurrentPDFBookFailedCousePassword();
    }

    private void showErrorDialog(String errorMessage) {
        AlertDialogFragment alert = AlertDialogFragment.create(errorMessage);
        alert.setOnOkClickListener(onErrorOkButtonClickListener);
        alert.show(getFragmentManager(), ERROR_DIALOG_TAG);
    }

    public void showProgressMessage(String progressMessage) {
        mProgressPanel.setVisibility(View.VISIBLE);
    }
}
