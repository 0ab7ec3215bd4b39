/*
 * Progress listener with an extra callback, fired as a bundle download begins, carrying the bundle
 * code and total size.
 */
package com.solrirel.etextbooks2.downloadCenter.network;

import com.solrirel.etextbooks2.util.ProgressListener;

public interface BundleDownloadProgressListener extends ProgressListener {
    void onStartDownload(String bundleCode, long maxSize);
}
