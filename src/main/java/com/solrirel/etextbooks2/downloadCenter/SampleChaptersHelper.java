/*
 * Fetches a sample-chapters bundle from the download center and adds it to the local library, or
 * updates it there. Each stage is reported through four abstract callbacks that a subclass
 * supplies. The flow runs from the resource access code to a token request, then a bundle request,
 * then ContentUpdater, then a preference flag, and ends with onSuccessDownload. requestDeviceId
 * shows a confirmation dialog: OK fetches a device id and then starts the same download, and
 * Cancel calls onCancel. silentFetchDeviceId does the same without UI and only logs failures. Two
 * boolean flags in private SharedPreferences record which imports have finished.
 */
package com.solrirel.etextbooks2.downloadCenter;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.downloadCenter.network.Request;
import com.solrirel.etextbooks2.downloadCenter.network.RequestCallback;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.BundleData;

public abstract class SampleChaptersHelper {

    private static final String TAG = SampleChaptersHelper.class.getSimpleName();

    /**
     * Both import flags live in this one private preferences file, so every helper instance reads
     * and writes the same values.
     */
    private static final String PREFERENCES_NAME = "com.etextbooks.importer";
    private static final String KEY_IMPORTED = "imported";
    private static final String KEY_SAMPLE_CHAPTERS = "samplepresent";
    private static final String ACCESS_CODE_KEY = "accessCodeKey";
    private static final String GET_ID_DIALOG_TAG = "getIdDialog";

    private final Context mContext;
    /**
     * Read once from a string resource. It serves as the code sent in the token request and as the
     * bundle code stamped on the downloaded bundle.
     */
    private final String mSampleAccessCode;

    private final SharedPreferences mPreferences;

    private final DownloadCenterManager mDownloadManager;

    private final ContentUpdater mContentUpdater;

    public SampleChaptersHelper(Context context) {
        mContext = context;
        mSampleAccessCode = context.getString(R.string.access_code_sample_chapters);

        mDownloadManager = DownloadCenterManager.get();
        mContentUpdater = new ContentUpdater();

        mPreferences = context.getSharedPreferences(PREFERENCES_NAME,
            Context.MODE_PRIVATE);
    }

    /**
     * Starts the asynchronous request chain and returns at once; the outcome arrives only through
     * onProgress, onError and onSuccessDownload.
     */
    public void downloadSampleChapters() {
        processRequestBundle(mSampleAccessCode);
    }

    public void requestDeviceId(Activity context) {
        AlertDialogFragment dialog = AlertDialogFragment.create(
            context.getString(R.string.get_device_id_message),
            context.getString(R.string.assign_id_text),
            context.getString(R.string.cancel));
        // Puts the sample access code into the dialog's argument bundle; nothing in this class
        // reads it back.
        dialog.getArguments().putString(ACCESS_CODE_KEY, mSampleAccessCode);
        dialog.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchDeviceId();
            }
        });
        dialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        FragmentTransaction ft = context.getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, instead of throwing. The dialog may then be missing after the state is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Reports progress first. On success it stores the returned id and immediately chains into
     * downloadSampleChapters; a failure goes to onError.
     */
    private void fetchDeviceId() {
        onProgress(mContext.getString(R.string.progress_fetch_id));
        mDownloadManager.requestUserId(new RequestCallback<String, String>() {
            @Override
            public void onRequestDidFinished(Request req, String responseResult) {
                mDownloadManager.setDeviceId(responseResult);
                downloadSampleChapters();
            }

            @Override
            public void onErrorReceived(String error) {
                onError(error);
            }
        });
    }

    /**
     * Same request as fetchDeviceId but with no progress message, and a failure is only logged,
     * never passed to onError.
     */
    public void silentFetchDeviceId() {
        mDownloadManager.requestUserId(new RequestCallback<String, String>() {
            @Override
            public void onRequestDidFinished(Request req, String responseResult) {
                mDownloadManager.setDeviceId(responseResult);
                downloadSampleChapters();
            }

            @Override
            public void onErrorReceived(String error) {
                Log.e(TAG, "Error when try fetch device id [ " + error + " ]");
            }
        });
    }

    /**
     * Runs two nested requests: the access code is exchanged for token info, and that token is
     * used to fetch the bundle data. Errors from either request are forwarded to onError.
     */
    private void processRequestBundle(String access) {
        onProgress(mContext.getString(R.string.progress_download_sample));
        mDownloadManager.requestToken(access,
            new RequestCallback<DownloadCenterManager.BundleTokenInfo, String>() {
                @Override
                public void onRequestDidFinished(Request req, DownloadCenterManager.BundleTokenInfo bundleTokenInfo) {
                    if (null != bundleTokenInfo) {
                        mDownloadManager.getBundle(bundleTokenInfo,
                            new RequestCallback<BundleData, String>() {
                                @Override
                                public void onRequestDidFinished(Request req, BundleData bundle) {
                                    if (null == bundle) {
                                        onError(mContext.getString(R.string
                                            .error_get_sample_chapters));
                                    } else {
                                        // Overwrites whatever bundle code the server returned, so
                                        // the stored bundle carries the sample access code.
                                        bundle.setBundleCode(mSampleAccessCode);
                                        LibraryManager libraryManager = LibraryManager.get();
                                        long bundleId = bundle.getBundleID();
                                        // A bundle with the same id already in the library is
                                        // updated in place; otherwise it is added as new.
                                        if (libraryManager.containsBundle(bundleId)) {
                                            mContentUpdater.updateBunlde(bundle,
                                                libraryManager.getBundle(bundleId));
                                        } else {
                                            mContentUpdater.addBundle(bundle, false);
                                        }

                                        // The flag is committed before onSuccessDownload, so the
                                        // callback already sees isSampleChaptersImported() return
                                        // true.
                                        markSampleChaptersImported();
                                        onSuccessDownload();
                                    }
                                }

                                @Override
                                public void onErrorReceived(String error) {
                                    onError(error);
                                }
                            }
                        );
                    }
                }

                @Override
                public void onErrorReceived(String error) {
                    onError(error);
                }
            });
    }

    public abstract void onError(String error);

    public abstract void onCancel();

    public abstract void onSuccessDownload();

    /**
     * Called at the start of the device-id fetch and of the bundle download, with a localized
     * message.
     */
    public abstract void onProgress(String progressMessage);

    /**
     * Defaults to false when the key has never been written.
     */
    public boolean isFromAssetsImported() {
        return mPreferences.getBoolean(KEY_IMPORTED, false);
    }

    public void markFromAssetsImported() {
        // commit() writes to disk synchronously on the calling thread.
        mPreferences.edit().putBoolean(KEY_IMPORTED, true).commit();
    }

    public boolean isSampleChaptersImported() {
        return mPreferences.getBoolean(KEY_SAMPLE_CHAPTERS, false);
    }

    public void markSampleChaptersImported() {
        mPreferences.edit().putBoolean(KEY_SAMPLE_CHAPTERS, true).commit();
    }

    public boolean hasDeviceId() {
        return DownloadCenterManager.hasDeviceId(mContext);
    }

    /**
     * Returns a helper whose callbacks do nothing, for callers that only need the preference flags
     * or a silent fetch and ignore the outcome.
     */
    public static SampleChaptersHelper getDefaultHelper(Context context) {
        return new SampleChaptersHelper(context) {
            @Override
            public void onError(String error) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccessDownload() {
            }

            @Override
            public void onProgress(String progressMessage) {
            }
        };
    }
}
