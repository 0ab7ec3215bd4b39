/*
 * Downloads one bundle by code from a network client into the app cache folder, reimports the
 * downloaded zip into the library and maps each kind of download failure to a BundleImportResult
 * status. A caller builds it, may set the download and import listeners, then calls importPackage
 * exactly once; a second call throws IllegalStateException. The download listener reacts to the
 * first progress callback by adding a Downloading placeholder entry to the library and reporting
 * the start, then forwards progress. The import listener only relays progress to the caller's
 * import listener. The downloadStarted flag, set by the download listener, later decides how a
 * not-enough-space failure updates the library.
 */
package com.solrirel.etextbooks2.downloadCenter.network;

import android.content.Context;
import android.util.Log;

import com.solrirel.etextbooks2.downloadCenter.download.EnterpriseBundleDownloader;
import com.solrirel.etextbooks2.downloadCenter.download.NetworkClient;
import com.solrirel.etextbooks2.downloadCenter.importing.BundleImportHelper;
import com.solrirel.etextbooks2.downloadCenter.importing.BundleImportResult;
import com.solrirel.etextbooks2.downloadCenter.importing.ZipBundleImporter;
import com.solrirel.etextbooks2.exceptions.AuthNetworkException;
import com.solrirel.etextbooks2.exceptions.NetworkException;
import com.solrirel.etextbooks2.exceptions.NotEnoughSpaceException;
import com.solrirel.etextbooks2.exceptions.SourceLocationException;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.util.ProgressListener;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

class NetworkBundleImporter {
    private static final String TAG = NetworkBundleImporter.class.getSimpleName();

    /**
     * The context's cache directory, where the downloaded zip is written before it is imported.
     */
    private final File localTempContentFolder;

    private final Context context;

    private NetworkClient client;
    private String bundleCode;
    private BundleImportHelper importHelper;
    private ProgressListener importProgressListener;
    private BundleDownloadProgressListener bundleDownloadListener;

    /**
     * Becomes true on the first download progress callback, which is also when the placeholder
     * library entry is created. The NotEnoughSpace handler reads it to choose between creating an
     * entry and updating the existing one.
     */
    private boolean downloadStarted = false;
    /**
     * Makes each instance single-use, so listener state and downloadStarted are never carried over
     * between imports.
     */
    private boolean used = false;

    public NetworkBundleImporter(Context context, NetworkClient client, String bundleCode) {
        this.context = context;
        this.importHelper = new BundleImportHelper(context);
        this.client = client;
        this.bundleCode = bundleCode;
        this.localTempContentFolder = context.getCacheDir();
    }

    public void setDownloadListener(BundleDownloadProgressListener listener) {
        this.bundleDownloadListener = listener;
    }

    public void setImportProgressListener(ProgressListener listener) {
        this.importProgressListener = listener;
    }

    /**
     * When redownload is false, network and generic I/O failures remove the bundle from the
     * library. When it is true, the existing entry is left in place.
     */
    public BundleImportResult importPackage(boolean redownload) {
        if (used) {
            throw new IllegalStateException("It is not allowed to call importPackage more than 1 time");
        }
        used = true;

        BundleImportResult result;
        // An empty code returns NotFound at once, without any download and without touching the
        // library.
        if (StringUtil.isEmpty(bundleCode)) {
            result = new BundleImportResult(BundleImportResult.Status.NotFound);
        } else {
            File tempBundle;
            try {
                tempBundle = EnterpriseBundleDownloader.downloadBundle(client, bundleCode, localTempContentFolder, downloadProgressListener);
            } catch (AuthNetworkException e) {
                e.printStackTrace();
                result = new BundleImportResult(BundleImportResult.Status.SourceLocationAccessError);
                return result;
            } catch (SourceLocationException e) {
                e.printStackTrace();
                result = new BundleImportResult(BundleImportResult.Status.SourceLocationAccessError);
                return result;
            } catch (NetworkException e) {
                e.printStackTrace();
                if (!redownload) {
                    importHelper.removeBundleFromLibrary(bundleCode);
                }
                result = new BundleImportResult(BundleImportResult.Status.ConnectionTimeout);
                return result;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = new BundleImportResult(BundleImportResult.Status.NotFound);
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                if (!redownload) {
                    importHelper.removeBundleFromLibrary(bundleCode);
                }
                result = new BundleImportResult(BundleImportResult.Status.UnknownError);
                return result;
            } catch (NotEnoughSpaceException e) {
                e.printStackTrace();
                // On a first-time import where no progress has arrived yet, no placeholder exists,
                // so an empty entry in NotEnoughSpace state is created. In every other case the
                // existing entry's state is changed instead.
                if (!redownload && !downloadStarted) {
                    importHelper.importEmptyBundle(bundleCode, BundleData.BundleSource.EnterpriseDeployment, BundleData.BundleState.NotEnoughSpace);
                } else {
                    importHelper.updateBundleState(bundleCode, BundleData.BundleState.NotEnoughSpace);
                }
                // The exception's size in bytes is truncated to whole MB and then scaled up to the
                // space needed for download plus import. For example, 52428800 bytes gives 50 MB
                // before scaling.
                result = new BundleImportResult(BundleImportResult.Status.NotEnoughMemory, NetworkContentUpdater.getRequiredSpaceToDownloadAndImportInMB((int)(e.getFileSize() / (1024 * 1024))));
                return result;
            }
            Log.d(TAG, "importPackage zip downloaded: " + tempBundle);
            ZipBundleImporter helper = new ZipBundleImporter(context);
            result = helper.reimportBundle(tempBundle.getPath(), bundleCode, BundleData.BundleSource.EnterpriseDeployment,
                    importListener);
            // On NotEnoughMemory the importer's required size is rescaled by the download factor
            // and the temporary zip is kept. For any other status the zip is deleted.
            if (result.getStatus() == BundleImportResult.Status.NotEnoughMemory) {
                result = new BundleImportResult(result.getStatus(), result.getBundleCode(),
                        NetworkContentUpdater.getRequiredSpaceToDownloadAndImportInMB(result.getRequiredSpaceInMB()));
            } else {
                tempBundle.delete();
            }
        }
        return result;
    }

    /**
     * Passed to the downloader, so its callbacks run during the downloadBundle call in
     * importPackage. The first callback creates the placeholder entry before any progress is
     * reported to the caller.
     */
    private ProgressListener downloadProgressListener = new ProgressListener() {
        @Override
        public void onProgress(long progress, long total) {
            if (!downloadStarted) {
                downloadStarted = true;
                addDownloadingBundleToLibrary();
                if (bundleDownloadListener != null) {
                    bundleDownloadListener.onStartDownload(bundleCode, total);
                }
            }
            if (bundleDownloadListener != null) {
                bundleDownloadListener.onProgress(progress, total);
            }
        }
    };

    /**
     * Handed to the zip importer; a null caller listener simply drops the events.
     */
    private ProgressListener importListener = new ProgressListener() {
        @Override
        public void onProgress(long progress, long total) {
            if (importProgressListener != null) {
                importProgressListener.onProgress(progress, total);
            }
        }
    };

    /**
     * Records the bundle in the library as Downloading, so it is listed while its data is still
     * arriving.
     */
    private void addDownloadingBundleToLibrary() {
        importHelper.importEmptyBundle(bundleCode, BundleData.BundleSource.EnterpriseDeployment, BundleData.BundleState.Downloading);
    }
}
