/*
 * An Android service, both started and bound, that runs two kinds of content refresh on one
 * background thread: an enterprise package import (local folder, then network) and a PDC update
 * through ContentUpdater. Each task hands a ContentUpdateResult back on the main thread, and the
 * service passes it to every registered UpdateListener. While a task field is non-null, no second
 * task of that kind is started. A volatile flag makes a running enterprise task repeat its network
 * import, or start again, when more requests arrive.
 */
package com.solrirel.etextbooks2.downloadCenter;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.solrirel.etextbooks2.downloadCenter.local.LocalContentFolderUpdater;
import com.solrirel.etextbooks2.downloadCenter.network.NetworkContentUpdater;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ContentUpdateService extends Service {

    private static final String LOG_TAG = EnterprisePackageUpdateTask.class.getSimpleName();

    private IBinder binder = new ContentUpdateServiceBinder();

    /**
     * Copy-on-write lets a listener add or remove itself from inside a callback while notify
     * iterates, without a ConcurrentModificationException.
     */
    private List<UpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private EnterprisePackageUpdateTask enterprisePackageUpdateTask;

    /**
     * One core and one maximum thread with an unbounded deque, so the enterprise and PDC tasks run
     * one after the other in submission order, never in parallel.
     */
    private final ThreadPoolExecutor updateExecutor = new ThreadPoolExecutor(
            1,
            1,
            1,
            TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>());
    /**
     * Set by the requesting thread and cleared by the worker thread, so it is volatile so the
     * worker's loop sees requests made during an import.
     */
    private volatile boolean isEnterprisePackageNeedUpdated;

    private PDCUpdateTask pdcUpdateTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateContent();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // Queued tasks still finish, but new submissions are rejected; onPostExecute checks
        // isShutdown before rescheduling for this reason.
        updateExecutor.shutdown();
        super.onDestroy();
    }

    public void addUpdateListener(UpdateListener updateListener){
        updateListeners.add(updateListener);
    }

    public void removeListener(UpdateListener updateListener) {
        updateListeners.remove(updateListener);
    }

    public void updateContent() {
        updateEnterprisePackage();
        updatePDC();
    }
    public void updateEnterprisePackage() {
        // The flag is set before the null check, so a request made while a task runs is not lost:
        // that task's loop or its onPostExecute sees the flag and imports again.
        isEnterprisePackageNeedUpdated = true;

        if (enterprisePackageUpdateTask == null) {
            enterprisePackageUpdateTask = new EnterprisePackageUpdateTask();
            enterprisePackageUpdateTask.executeOnExecutor(updateExecutor);
        }
    }

    public void updatePDC(){
        // No pending flag exists here, so a request made while a PDC task runs is dropped.
        if (pdcUpdateTask == null) {
            pdcUpdateTask = new PDCUpdateTask();
            pdcUpdateTask.executeOnExecutor(updateExecutor);
        }
    }

    private void notify(ContentUpdateResult result) {
        notify(result, false);
    }
    /**
     * A null result notifies no one. Otherwise one result can fire up to three callbacks per
     * listener, in the order state, units, new books, each passing the same silently value.
     */
    private void notify(ContentUpdateResult result, boolean silently) {
        if (result != null) {
            for (UpdateListener updateListener : updateListeners) {
                if (result.booksStateUpdated()) {
                    updateListener.onContentStateUpdated(silently);
                }
                if (result.booksUnitsWasUpdated()) {
                    updateListener.onContentUpdated(silently);
                }
                if (result.newBooksWasAdded()) {
                    updateListener.onNewContentAppear(silently, result.getNewBooksCount());
                }
            }
        }
    }

    public class ContentUpdateServiceBinder extends Binder {
        public ContentUpdateService getService() {
            return ContentUpdateService.this;
        }
    }

    private class EnterprisePackageUpdateTask extends AsyncTask<Void, Void, ContentUpdateResult> {
        @Override
        protected ContentUpdateResult doInBackground(Void... params) {
            EnterpriseSourceLocationManager sourceLocationManager = EnterpriseSourceLocationManager.createSourceLocationManager(getApplicationContext());

            // The local folder is imported once per task run, before the network loop.
            boolean contentUpdated = updateBundlesFromLocalFolder();


            NetworkContentUpdater networkContentUpdater = new NetworkContentUpdater(getApplicationContext());
            // Repeat while further update requests arrive during the import
            while (isEnterprisePackageNeedUpdated) {
                // Cleared before the import, so a request arriving mid-import causes another pass;
                // results are OR-ed, so one pass that changed content makes the whole run report
                // true.
                isEnterprisePackageNeedUpdated = false;
                contentUpdated |= networkContentUpdater.importDefaultPackages(sourceLocationManager.getNetworkLocation());
            }

            // Only the new-books flag is filled in, so listeners at most get onNewContentAppear,
            // with count 0.
            return new ContentUpdateResult(contentUpdated, false, false);
        }

        private boolean updateBundlesFromLocalFolder() {
            LocalContentFolderUpdater localContentFolderUpdater = new LocalContentFolderUpdater(getApplicationContext());
            localContentFolderUpdater.createImportFolderIfAbsent();
            return localContentFolderUpdater.importBundles();
        }

        @Override
        protected void onPostExecute(ContentUpdateResult contentUpdateResult) {
            // Cleared first, so the updateEnterprisePackage call below can create a fresh task.
            enterprisePackageUpdateTask = null;
            // Enterprise results are reported as silent, while PDC results go through the
            // one-argument notify as not silent.
            ContentUpdateService.this.notify(contentUpdateResult, true);
            // This handles a request that set the flag after the loop's last check: the task field
            // was still non-null then, so no new task was started.
            if (isEnterprisePackageNeedUpdated && !updateExecutor.isShutdown()) {
                updateEnterprisePackage();
            }
        }
    }

    private class PDCUpdateTask extends AsyncTask<Void, Void, ContentUpdateResult>{
        @Override
        protected ContentUpdateResult doInBackground(Void... params) {
            ContentUpdater contentUpdater = new ContentUpdater();
            return contentUpdater.updateContent();
        }

        @Override
        protected void onPostExecute(ContentUpdateResult contentUpdateResult) {
            pdcUpdateTask = null;
            ContentUpdateService.this.notify(contentUpdateResult);
        }
    }

    public interface UpdateListener {

        /**
         * Called if the state of some content was updated.
         * @param silentUpdate was update silently on background.
         */
        void onContentStateUpdated(boolean silentUpdate);

        /**
         * Called if some content was updated.
         * @param silentUpdate was update silently on background.
         */
        void onContentUpdated(boolean silentUpdate);

        /**
         * Called if some new content appear in system.
         * @param silentUpdate was update silently on background.
         * @param count how many books was added in library
         */
        void onNewContentAppear(boolean silentUpdate, int count);

    }

}
