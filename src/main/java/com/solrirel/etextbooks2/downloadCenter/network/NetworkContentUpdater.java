/*
 * Pulls e-textbook bundles from a network location over SMB, HTTP or HTTPS. Each public entry
 * point picks a client from the location's protocol, does the work in a private overload and shuts
 * down an HTTP client afterwards. The bulk import lists the server's default bundles, keeps those
 * that BundleImportHelper reports as new, and downloads and imports each one. A single-bundle
 * import or reimport goes through a fresh NetworkBundleImporter, although a reimport first tries
 * the default list by name. Static helpers scale sizes by DOWNLOAD_SIZE_COEF to estimate how much
 * space a download plus import needs.
 */
package com.solrirel.etextbooks2.downloadCenter.network;

import android.content.Context;
import android.util.Log;

import com.solrirel.etextbooks2.downloadCenter.download.EnterpriseBundleDownloader;
import com.solrirel.etextbooks2.downloadCenter.download.HTTPClient;
import com.solrirel.etextbooks2.downloadCenter.download.NetworkClient;
import com.solrirel.etextbooks2.downloadCenter.download.NetworkLocation;
import com.solrirel.etextbooks2.downloadCenter.download.Protocol;
import com.solrirel.etextbooks2.downloadCenter.download.SMBClient;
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
import java.util.List;
import java.util.Set;

/**
 * Responsible for importing network client packages
 */
public class NetworkContentUpdater {
    private static final String LOG_TAG = NetworkContentUpdater.class.getSimpleName();

    private final Context context;
    private final File localTempContentFolder;

    /**
     * Multiplies a bundle size when estimating required space, and divides free space when
     * estimating the largest bundle that can be downloaded.
     */
    private static final float DOWNLOAD_SIZE_COEF = 2.1f;

    public NetworkContentUpdater(Context context) {
        this.context = context;
        this.localTempContentFolder = context.getCacheDir();
    }

    /**
     * Imports all default bundles from remote location.
     */
    public boolean importDefaultPackages(NetworkLocation location) {
        boolean importPackages;
        // Returns true only if at least one bundle was imported. An unsupported protocol returns
        // false without any network call.
        if (Protocol.SMB == location.getProtocol()) {
            NetworkClient client = new SMBClient(location);
            importPackages = importPackages(client);
        } else if (Protocol.HTTP == location.getProtocol()
                || Protocol.HTTPS == location.getProtocol()) {
            HTTPClient client = new HTTPClient(location);
            importPackages = importPackages(client);
            // Only HTTP clients get a shutdown call; SMB clients are simply dropped after use.
            client.shutdown();
        } else {
            importPackages = false;
        }
        return importPackages;
    }

    /**
     * Reimports specific bundle from default bundle folder or root folder
     */
    public BundleImportResult reimportPackage(NetworkLocation location, String bundleCode,
                                              BundleDownloadProgressListener downloadListener, ProgressListener importListener) {
        BundleImportResult result;
        if (Protocol.SMB == location.getProtocol()) {
            NetworkClient client = new SMBClient(location);
            result = reimportPackage(client, bundleCode, downloadListener, importListener);
        } else if (Protocol.HTTP == location.getProtocol()
                || Protocol.HTTPS == location.getProtocol()) {
            HTTPClient client = new HTTPClient(location);
            result = reimportPackage(client, bundleCode, downloadListener, importListener);
            client.shutdown();
        } else {
            // An unsupported protocol is reported here as SourceLocationAccessError, whereas
            // importPackage reports it as ProtocolNotSupported.
            result = new BundleImportResult(BundleImportResult.Status.SourceLocationAccessError);
        }
        return result;
    }

    private BundleImportResult reimportPackage(NetworkClient client, String bundleCode,
                                               BundleDownloadProgressListener downloadListener, ProgressListener importListener) {
        // Trying to get specific bundle from default bundle list
        String bundleFromDefaultFolder = null;
        // A NetworkException while reading the default list is swallowed and leaves the name null,
        // so the code falls back to a download by code from the root folder.
        try {
            bundleFromDefaultFolder = EnterpriseBundleDownloader.getBundleFromDefaultList(client, bundleCode);
        } catch (NetworkException e) {
            // no need to handle
        }
        Log.d(LOG_TAG, "reimportPackage in default folder: " + bundleFromDefaultFolder);

        BundleImportResult result;
        if (bundleFromDefaultFolder != null) {
            result = reimportFromDefaultFolder(client, bundleFromDefaultFolder, bundleCode, downloadListener, importListener);
        } else {
            Log.d(LOG_TAG, "reimportPackage from root folder ");
            // Passing redownload as true keeps the existing library entry if the network or I/O
            // fails.
            result = importPackage(client, bundleCode, downloadListener, importListener, true);
        }
        return result;
    }

    /**
     * Download failures become statuses directly, without adding, updating or removing library
     * entries. Unlike the root-folder path, NotEnoughMemory here carries no required size.
     */
    private BundleImportResult reimportFromDefaultFolder(NetworkClient client, String bundleName, String bundleCode,
                                                         BundleDownloadProgressListener downloadListener, ProgressListener importListener) {
        File tempBundleFile;
        try {
            tempBundleFile = EnterpriseBundleDownloader.downloadDefaultBundle(client, bundleName, localTempContentFolder, downloadListener);
        } catch (AuthNetworkException e) {
            return new BundleImportResult(BundleImportResult.Status.SourceLocationAccessError);
        } catch (NetworkException e) {
            return new BundleImportResult(BundleImportResult.Status.ConnectionTimeout);
        } catch (FileNotFoundException e) {
            return new BundleImportResult(BundleImportResult.Status.NotFound);
        } catch (IOException e) {
            e.printStackTrace();
            return new BundleImportResult(BundleImportResult.Status.UnknownError);
        } catch (NotEnoughSpaceException e) {
            return new BundleImportResult(BundleImportResult.Status.NotEnoughMemory);
        } catch (SourceLocationException e) {
            return new BundleImportResult(BundleImportResult.Status.SourceLocationAccessError);
        }

        ZipBundleImporter helper = new ZipBundleImporter(context);
        BundleImportResult result = helper.reimportBundle(tempBundleFile.getPath(), bundleCode,
                BundleData.BundleSource.EnterpriseDeployment, importListener);
        // The temporary zip is deleted whatever the import status.
        tempBundleFile.delete();
        return result;
    }

    public BundleImportResult importPackage(NetworkLocation location, String bundleCode) {
        // Same as the full overload, with no download or import progress reporting.
        return importPackage(location, bundleCode, null, null);
    }

    public BundleImportResult importPackage(NetworkLocation location, String bundleCode,
                                            BundleDownloadProgressListener downloadListener, ProgressListener importListener) {
        BundleImportResult result;
        if (Protocol.SMB == location.getProtocol()) {
            Log.d(LOG_TAG, "Use SMB");
            NetworkClient client = new SMBClient(location);
            result = importPackage(client, bundleCode, downloadListener, importListener);
        } else if (Protocol.HTTP == location.getProtocol()
                || Protocol.HTTPS == location.getProtocol()) {
            Log.d(LOG_TAG, String.format("Use %s", location.getProtocol().toString()));
            HTTPClient client = new HTTPClient(location);
            // The finally block shuts down the HTTP client even if the import throws an unchecked
            // exception.
            try {
                result = importPackage(client, bundleCode, downloadListener, importListener);
            } finally {
                client.shutdown();
            }
        } else {
            result = new BundleImportResult(BundleImportResult.Status.ProtocolNotSupported);
        }
        return result;
    }

    private boolean importPackages(NetworkClient client) {
        boolean contentUpdated = false;
        try {
            Log.v(LOG_TAG, "Start import bundles from network using " + client.toString());
            // If listing the default bundles fails, the outer catch skips the whole batch and the
            // method returns false.
            Set<String> defaultBundles = EnterpriseBundleDownloader.getDefaultBundleList(client);
            List<String> newBundles = BundleImportHelper.getNewBundles(defaultBundles);
            if (newBundles.isEmpty()) {
                Log.v(LOG_TAG, "There is no new bundles in " + client.toString());
            } else {
                // Each bundle is handled on its own: a failure is logged and the loop moves on to
                // the next name, so one bad bundle does not stop the rest.
                for (String bundleName : newBundles) {
                    try {
                        File tempBundle = EnterpriseBundleDownloader.downloadDefaultBundle(client, bundleName, localTempContentFolder, null);

                        // The library code is derived from the listed file name by
                        // StringUtil.getNameWithoutExtention.
                        String bundleCode = StringUtil.getNameWithoutExtention(bundleName);

                        ZipBundleImporter helper = new ZipBundleImporter(context);
                        // Uses importBundle rather than reimportBundle, with no progress listener,
                        // since this is a background first-time import.
                        BundleImportResult result = helper.importBundle(tempBundle.getPath(), bundleCode,
                                BundleData.BundleSource.EnterpriseDeployment, null);
                        tempBundle.delete();

                        // The OR keeps the result true once any bundle in the batch reports that
                        // it was imported.
                        contentUpdated |= result.isImported();
                    } catch (NetworkException e) {
                        Log.e(LOG_TAG, e.getMessage());
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, e.getMessage());
                        e.printStackTrace();
                    } catch (NotEnoughSpaceException e) {
                        Log.e(LOG_TAG, e.getMessage());
                        e.printStackTrace();
                    } catch (SourceLocationException e) {
                        Log.e(LOG_TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
                Log.v(LOG_TAG, "Finish import bundles from network using " + client.toString());
            }
        } catch (NetworkException e) {
            e.printStackTrace();
        }

        return contentUpdated;
    }

    private BundleImportResult importPackage(NetworkClient client, String bundleCode,
                                             BundleDownloadProgressListener downloadListener, ProgressListener importListener) {
        // Defaults to a first-time import, so network and I/O failures remove the bundle's library
        // entry.
        return importPackage(client, bundleCode, downloadListener, importListener, false);
    }

    private BundleImportResult importPackage(NetworkClient client, String bundleCode,
                                             BundleDownloadProgressListener downloadListener, ProgressListener importListener, boolean redownload) {
        // A new importer is needed per call because each instance allows only one importPackage
        // call.
        NetworkBundleImporter importer = new NetworkBundleImporter(context, client, bundleCode);
        importer.setDownloadListener(downloadListener);
        importer.setImportProgressListener(importListener);
        return importer.importPackage(redownload);
    }

    /**
     * Check if there is enough free space on internal memory for download and import specified size bundles
     *
     * @param sizeInMB - bundle size
     * @return - true if free space is enough for import bundle.
     */
    public static boolean isSpaceEnoughToDownloadAndImportInMB(int sizeInMB) {
        // Compares the scaled requirement, not the raw bundle size, with free internal storage.
        return BundleImportHelper
                .isSpaceEnoughOnInternalStorageInMB(getRequiredSpaceToDownloadAndImportInMB(sizeInMB));
    }

    /**
     * Return required space to import bundle with size specified.
     *
     * @param sizeInMB - bundle size for import
     * @return - required space to import bundle
     */
    public static int getRequiredSpaceToDownloadAndImportInMB(int sizeInMB) {
        // The float product is truncated toward zero before BundleImportHelper adds its own import
        // requirement. For example, 100 MB gives 210 and 3 MB gives 6 (from 6.3).
        return BundleImportHelper.getRequiredSpaceToImportInMB((int) (sizeInMB * DOWNLOAD_SIZE_COEF));
    }

    /**
     * Return available memory for bundle size for import
     *
     * @return - available memory for bundle size for import.
     */
    public static long getAvailableToDownloadBundleSize() {
        // Free internal space, in the unit getFreeInternalSpace uses, is divided by the factor,
        // reduced by 10 and truncated. For example, 210 free gives 100 minus 10, that is 90.
        return (long) ((BundleImportHelper.getFreeInternalSpace() / DOWNLOAD_SIZE_COEF) - 10);
    }
}
