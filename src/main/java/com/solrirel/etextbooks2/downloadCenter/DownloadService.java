/*
 * Downloads one book unit at a time in a bound Android service. loadUnit or updateUnit marks the
 * unit as in progress, then asks DownloadCenterManager for a bundle token and then for the unit's
 * content URL. On success an AsyncTask streams the file into the app's internal folder, parses it
 * for metadata and saves the unit's state through LibraryManager. The fields currentDownloadBook
 * and currentDownloadUnit hold the active job; isDownloading reads them, and they are cleared only
 * after listeners get onFinish. Registered UnitDownloadListeners are told as the job moves through
 * prestart, start, progress, pre-finish and finish, and clients reach the instance through
 * ServiceBinder.
 */
package com.solrirel.etextbooks2.downloadCenter;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.downloadCenter.network.Request;
import com.solrirel.etextbooks2.downloadCenter.network.RequestCallback;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.MetaInfoProvider;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.model.book.toc.TableOfContentProvider;
import com.solrirel.etextbooks2.model.epub2.readers.Epub2Reader;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.EpubMetaInfoProvider;
import com.solrirel.etextbooks2.model.epub3.readers.EpubReader;
import com.solrirel.etextbooks2.model.pdf.PDFMetaInfoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadService extends Service {
    private final String LOG_TAG = DownloadService.class.getSimpleName();
    /**
     * Returned from onBind so that bound clients can call getService and use this instance
     * directly.
     */
    private IBinder binder = new ServiceBinder();
    private DownloadTask downloadTask;
    private PackageType currentDownloadUnit;
    /**
     * A CopyOnWriteArrayList lets listeners be added or removed while the main thread or the
     * background task is looping over them, without a ConcurrentModificationException.
     */
    private List<UnitDownloadListener> downloadListeners = new CopyOnWriteArrayList<UnitDownloadListener>();
    private Book currentDownloadBook;
    /**
     * Created in onCreate, so it is ready before any client can bind and start a job.
     */
    private Handler handler;
    private DownloadCenterManager downloadCenterManager = DownloadCenterManager.get();
    /**
     * Set by the background download when a write fails for lack of space, and read in
     * onPostExecute to pick the message sent to listeners.
     */
    private Boolean isMemoryFull = false;

    // True for updating content(download again). False for download new book
    private boolean mUpdateFlag;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A Handler made without arguments uses the looper of the thread running onCreate, the
        // service's main thread, so posted runnables run there.
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Busy state depends only on currentDownloadUnit, which stays set from loadUnit or updateUnit
     * until after onFinish has been delivered.
     */
    public boolean isDownloading() {
        return currentDownloadUnit != null;
    }

    /**
     * Starts a fresh download. While another job is active the request is dropped with only a log
     * line and no listener callback. A false mUpdateFlag makes a failure restore State.New.
     */
    public void loadUnit(Book book, PackageType unit) {
        if (!isDownloading()) {
            mUpdateFlag = false;
            currentDownloadBook = book;
            currentDownloadUnit = unit;
            currentDownloadUnit.setState(PackageType.State.Progress);
            onPrestart();
            requestToken(book, unit);
        } else {
            Log.d(LOG_TAG, "can't execute new task because service already has task.");
        }
    }

    /**
     * Same flow as loadUnit, but mUpdateFlag is true, so a failure puts the unit back to
     * State.Updated instead of New.
     */
    public void updateUnit(Book book, PackageType unit) {
        if (!isDownloading()) {
            mUpdateFlag = true;
            currentDownloadBook = book;
            currentDownloadUnit = unit;
            currentDownloadUnit.setState(PackageType.State.Progress);
            onPrestart();
            requestToken(book, unit);
        } else {
            Log.d(LOG_TAG, "can't execute new task because service already has task.");
        }
    }

    /**
     * Chains two async requests: a token for the book's bundle code, then the content URL for the
     * unit's resource ID using that token. Either failure ends in onError; success stores the URL
     * and hands off to onTokenRequested.
     */
    private void requestToken(final Book book, final PackageType bookUnit) {
        downloadCenterManager.requestToken(book.getBundleCode(), new RequestCallback<DownloadCenterManager.BundleTokenInfo, String>() {
            @Override
            public void onErrorReceived(String error) {
                onError();
            }

            @Override
            public void onRequestDidFinished(Request req, DownloadCenterManager.BundleTokenInfo resp) {
                downloadCenterManager.getContentUrl(book, resp, bookUnit.getResourceID(), new RequestCallback<String, DownloadCenterManager.HMHServerError>() {
                    @Override
                    public void onErrorReceived(DownloadCenterManager.HMHServerError error) {
                        // Codes of zero and above pass the server's own message to listeners;
                        // negative codes fall back to the generic unit_download_error text.
                        if (error.getCode() > -1)
                            onError(error.getMessage());
                        else
                            onError();
                    }

                    @Override
                    public void onRequestDidFinished(Request req, String resp) {
                        // This must be set before the task starts, because downloadUnit opens the
                        // connection from getDownloadUrl.
                        bookUnit.setDownloadUrl(resp);
                        onTokenRequested(book, bookUnit);
                    }
                });
            }
        });
    }

    /**
     * Called directly on the caller's thread, unlike onStart and onError, which post through the
     * handler.
     */
    private void onPrestart() {
        for (UnitDownloadListener downloadListener : downloadListeners) {
            downloadListener.onPrestart();
        }
    }

    /**
     * Called from the background thread in downloadUnit and posted to the handler. The long is
     * cast to int, and URLConnection.getContentLength returns -1 when the length is unknown, so
     * listeners may receive -1.
     */
    public void onStart(final long total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (UnitDownloadListener downloadListener : downloadListeners) {
                    downloadListener.onStart((int) total);
                }
            }
        });
    }

    private void onError() {
        onError(getResources().getString(R.string.unit_download_error));
    }

    private void onError(final String message) {
        if (currentDownloadUnit != null) {
            // The unit gets back its earlier state, Updated for update jobs and New for fresh
            // downloads, and that state is persisted before listeners are told.
            PackageType.State state = mUpdateFlag ? PackageType.State.Updated : PackageType.State.New;
            currentDownloadUnit.setState(state);
            LibraryManager.get().updateBookUnit(currentDownloadUnit);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (UnitDownloadListener downloadListener : downloadListeners) {
                    downloadListener.onFinish(currentDownloadUnit, false, message);
                }
                // The fields are cleared inside the posted runnable after the loop, so during
                // onFinish currentDownloadUnit still refers to the failed unit.
                currentDownloadUnit = null;
                currentDownloadBook = null;
            }
        });
    }

    /**
     * Posting makes the AsyncTask get created and executed on the handler's main thread, where
     * AsyncTask must be started. THREAD_POOL_EXECUTOR runs the task in parallel rather than on the
     * default serial executor.
     */
    private void onTokenRequested(Book book, PackageType bookUnit) {
        final Book finalBook = book;
        final PackageType finalBookUnit = bookUnit;
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloadTask = new DownloadTask(finalBook, finalBookUnit);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    public void addDownloadListener(UnitDownloadListener downloadListener) {
        downloadListeners.add(downloadListener);
    }

    public void removeDownloadListner(UnitDownloadListener downloadListener) { downloadListeners.remove(downloadListener); }

    /**
     * Background worker for one unit; the boolean from doInBackground reaches onPostExecute, which
     * sends the final onFinish.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Fifteen seconds, used for both the connect timeout and the read timeout.
         */
        private static final int NETWORK_TIMEOUT = 15 * 1000;
        private final Book book;
        private final PackageType bookUnit;

        public DownloadTask(Book book, PackageType unit) {
            this.book = book;
            this.bookUnit = unit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // loadUnit and updateUnit already fired onPrestart, so listeners receive it a second
            // time once the token and URL requests have succeeded.
            for (UnitDownloadListener downloadListener : downloadListeners) {
                downloadListener.onPrestart();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return downloadUnit();
        }

        private boolean downloadUnit() {
            final String downloadExt;
            // Pdf units are saved with a .pdf extension; every other format gets .epub.
            if (bookUnit.getFormat() == Book.Format.Pdf) {
                downloadExt = "pdf";
            } else {
                downloadExt = "epub";
            }

            OutputStream output = null;
            InputStream in = null;
            // Reset on each run so that an earlier out-of-space failure cannot change the message
            // for this job.
            isMemoryFull = false;

            try {
                URL url = new URL(bookUnit.getDownloadUrl());
                URLConnection con = url.openConnection();
                con.setConnectTimeout(NETWORK_TIMEOUT);
                con.setReadTimeout(NETWORK_TIMEOUT);
                final int totalSize = con.getContentLength();
                onStart(totalSize);

                in = con.getInputStream();

                // The file is named ISBN_resourceId.extension; for example, ISBN "123" with
                // resource "urn:uuid:abc" in EPUB format gives "123_abc.epub".
                String fileName = book.getIsbn() + "_" + getRealResourceId(bookUnit.getResourceID()) + "." + downloadExt;
                File bookFile = new File(ETextBooksApplication.getInstance().getInternalAppFolder(), fileName);
                if (!bookFile.getParentFile().exists())
                    bookFile.getParentFile().mkdirs();
                output = new FileOutputStream(bookFile);
                // The stream is copied in 1 KB chunks, and after each chunk the running byte count
                // and the total size are published to onProgressUpdate.
                byte data[] = new byte[1024];
                int count;
                int total = 0;
                // read returns -1 only at end of stream, so the loop ends there; a zero-length
                // read just goes round again.
                while ((count = in.read(data)) >= 0) {
                    output.write(data, 0, count);
                    total += count;
                    publishProgress(total, totalSize);
                }

                // Receiving fewer bytes than the Content-Length counts as failure:
                // onPrefinish(false) restores the earlier state, and returning false makes
                // onPostExecute report failure.
                if (total < totalSize) {
                    //onPrefinish informs listeners that download finished
                    onPrefinish(false);
                    return false;
                }
                // The unit's local path is set only after a complete download, and
                // getMetaInfoProvider reads it in the next step.
                bookUnit.setUrl(bookFile.getAbsolutePath());
                onPrefinish(true);
            } catch (IOException e) {
                // isMemoryFull is set only when the message matches this text, ignoring case; any
                // other IOException leads to the connection-failure message.
                if ("write failed: ENOSPC (No space left on device)".equalsIgnoreCase(e.getMessage())) {
                    isMemoryFull = true;
                }
                e.printStackTrace();
                onPrefinish(false);
                return false;

            } finally {
                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output be closed.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
            return true;
        }

        /**
         * If the id contains "uuid", only the part after the last colon is kept; for example,
         * "urn:uuid:abc" becomes "abc". With no colon, lastIndexOf gives -1, the start index
         * becomes 0 and the whole string is kept.
         */
        private String getRealResourceId(String urlId) {
            if (urlId.contains("uuid")) {
                int startIndex = urlId.lastIndexOf(':') + 1;
                urlId = urlId.substring(startIndex);
            }
            return urlId;
        }

        /**
         * Runs on the background thread. On success the downloaded file is parsed for metadata
         * before the unit is marked Downloaded; on failure the state is reverted as in onError.
         * Either way the unit is persisted.
         */
        private void onPrefinish(boolean result) {
            for (UnitDownloadListener downloadListener : downloadListeners) {
                downloadListener.onPreFinish(result);
            }

            if (result)
                updateBookUnit(currentDownloadUnit);

            PackageType.State state = mUpdateFlag ? PackageType.State.Updated : PackageType.State.New;
            currentDownloadUnit.setState(result ? PackageType.State.Downloaded : state);
            LibraryManager.get().updateBookUnit(currentDownloadUnit);
        }

        /**
         * Only when the provider reports a valid book does it stamp the added date with the
         * current time, copy the table of contents, page count and glossary onto the unit, and
         * dispose of the provider.
         */
        protected void updateBookUnit(PackageType bookUnit) {
            MetaInfoProvider provider = getMetaInfoProvider(bookUnit);
            if (provider.isBookValid()) {
                bookUnit.setAddedDate(new Date());
                TableOfContentProvider contentsProvider = provider.getTableOfContentProvider();
                if (provider != null) {
                    bookUnit.setContent(contentsProvider.getTableOfContents());
                }
                int pageCount = provider.getPageCount();
                bookUnit.setPageCount(pageCount);
                bookUnit.setGlossary(provider.getGlossary());

                provider.dispose();
            }
        }

        /**
         * Epub2 and Epub3 units open the archive at the unit's local url through their own
         * readers. Pdf rebuilds the file path from the ISBN and resource ID using the same naming
         * as downloadUnit. Any other format returns null.
         */
        private MetaInfoProvider getMetaInfoProvider(PackageType bookUnit) {
            Book.Format format = bookUnit.getFormat();
            String bookUrl = bookUnit.getUrl();
            MetaInfoProvider metaInfoProvider = null;
            switch (format) {
                case Epub2:
                    EpubBook epub2Book = Epub2Reader.readZipNew(bookUrl);
                    metaInfoProvider = new EpubMetaInfoProvider(DownloadService.this, epub2Book);
                    break;
                case Epub3:
                    EpubBook epubBook = EpubReader.readZipNew(bookUrl);
                    metaInfoProvider = new EpubMetaInfoProvider(DownloadService.this, epubBook);
                    break;
                case Pdf:
                    String fileName = book.getIsbn() + "_" + getRealResourceId(bookUnit.getResourceID()) + ".pdf";
                    File file = new File(ETextBooksApplication.getInstance().getInternalAppFolder(), fileName);
                    metaInfoProvider = new PDFMetaInfoProvider(file, getApplicationContext(), format);
                    break;
            }
            return metaInfoProvider;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            for (UnitDownloadListener downloadListener : downloadListeners) {
                downloadListener.onProgress(currentDownloadBook, currentDownloadUnit, values[0], values[1]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            for (UnitDownloadListener downloadListener : downloadListeners) {
                if (isMemoryFull) {
                    downloadListener.onFinish(currentDownloadUnit, result, getString(R.string.no_enough_memory_new));
                } else {
                    downloadListener.onFinish(currentDownloadUnit, result, getString(R.string.error_failed_connection));
                }
            }
            currentDownloadUnit = null;
            currentDownloadBook = null;
        }
    }


    /**
     * Handed out by onBind; getService returns the enclosing service so that clients can call
     * loadUnit and add listeners.
     */
    public class ServiceBinder extends Binder {
        public DownloadService getService(){
            return DownloadService.this;
        }
    }

    public interface UnitDownloadListener {
        void onPrestart();
        void onStart(int totalSize);
        void onProgress(Book book, PackageType bookUnit, int progress, int total);
        void onPreFinish(boolean result);
        void onFinish(PackageType unit, boolean result, String message);

        /**
         * A no-op implementation, so callers can subclass it and override only the callbacks they
         * need.
         */
        class Default implements UnitDownloadListener {
            public void onPrestart() {}
            public void onStart(int totalSize) {}
            public void onProgress(Book book, PackageType bookUnit, int progress, int total) {}
            public void onPreFinish(boolean result) {}
            public void onFinish(PackageType unit, boolean result, String message) {}
        }
    }
}
