/*
 * Runs enterprise bundle download, re-download and delete jobs as AsyncTasks on a single-thread
 * executor. A job starts when an intent with one of the ACTION_ constants, plus the extras named
 * by the other constants, reaches onStartCommand or onBind. Clients bind to get
 * EnterpriseBundleServiceBinder, which lets them register download and delete listeners and poll
 * task state. Each task forwards its events through the notify methods to every registered
 * listener. When it finishes, it clears its task field and the shared bundleCode, then reports.
 * Since the executor has one thread, queued jobs run one after another in start order.
 */
package com.solrirel.etextbooks2.downloadCenter;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

import com.solrirel.etextbooks2.downloadCenter.download.NetworkLocation;
import com.solrirel.etextbooks2.downloadCenter.importing.BundleImportResult;
import com.solrirel.etextbooks2.downloadCenter.importing.ZipBundleImporter;
import com.solrirel.etextbooks2.downloadCenter.local.LocalContentFolderUpdater;
import com.solrirel.etextbooks2.downloadCenter.network.BundleDownloadProgressListener;
import com.solrirel.etextbooks2.downloadCenter.network.NetworkContentUpdater;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.util.ProgressListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EnterpriseBundleService extends Service {

    public static final String SOURCE_LOCATION = "SOURCE_LOCATION";
    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";
	public static final String BUNDLE_CODE = "BUNDLE_CODE";
	public static final String ACTION_DOWNLOAD_BUNDLE = "DOWNLOAD_BUNDLE";
	public static final String ACTION_REDOWNLOAD_BUNDLE = "REDOWNLOAD_BUNDLE";
	public static final String ACTION_DELETE_BUNDLE = "DELETE_BUNDLE";

	private static final String LOG_TAG = EnterpriseBundleService.class.getSimpleName();

	/**
	 * One core and one maximum thread with an unbounded deque, so extra tasks wait in the queue
	 * rather than running in parallel. The one-second keep-alive does not affect the core thread,
	 * which is not set to time out.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1,
			TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
	private EnterpriseBundleServiceBinder binder = new EnterpriseBundleServiceBinder();

	/**
	 * Each field holds the latest task of its kind from its start call until its onPostExecute
	 * sets it back to null. The binder reads these fields to report state.
	 */
	private DownloadBundleTask downloadBundleTask;
	private RedownloadBundleTask redownloadTask;
	private DeleteBundleTask deleteBundleTask;

	/**
	 * Copy-on-write lists let binder clients add or remove listeners while a task iterates over
	 * them on another thread.
	 */
	private List<BundleDownloadListener> bundleDownloadListeners = new CopyOnWriteArrayList<BundleDownloadListener>();
	private List<BundleDeleteListener> bundleDeleteListeners = new CopyOnWriteArrayList<BundleDeleteListener>();

	/**
	 * Set to the code from the most recent start call, even while that task is still queued, and
	 * cleared when any task finishes.
	 */
	private String bundleCode;

	/**
	 * Written when the network download reports its header size, and passed to listeners by
	 * notifyStartDownload.
	 */
	public long headerFileSize;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		parseIntentAndStartAction(intent);

		// Action handling leaves the restart mode alone; the base Service result is returned
		// unchanged.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public EnterpriseBundleServiceBinder onBind(Intent intent) {
		// Binding with an intent that carries an action also starts a job, so one bindService call
		// can both start work and return the binder.
		parseIntentAndStartAction(intent);
		return binder;
	}

	@Override
	public void onDestroy() {
		// shutdown lets tasks already queued finish but rejects any new executeOnExecutor calls.
		executor.shutdown();
		super.onDestroy();
	}

	private void parseIntentAndStartAction(Intent intent) {
		// A null intent, as on a sticky restart, or an unrecognised action starts nothing.
		if (intent != null) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();

			if (ACTION_DOWNLOAD_BUNDLE.equals(action)) {
				startDownloadBundleFromLocalNetwork(extras);
			}
			else if (ACTION_REDOWNLOAD_BUNDLE.equals(action)) {
				startRedownloadBundle(extras);
			}
			else if (ACTION_DELETE_BUNDLE.equals(action)) {
				startDeleteBundle(extras);
			}
		}
	}

	private void startRedownloadBundle(Bundle extras) {
        NetworkLocation location = getNetworkLocation(extras);

		bundleCode = extras.getString(BUNDLE_CODE);
		redownloadTask = new RedownloadBundleTask(location, bundleCode);
		redownloadTask.executeOnExecutor(executor);
	}

	private void startDownloadBundleFromLocalNetwork(Bundle extras) {
        NetworkLocation location = getNetworkLocation(extras);

		bundleCode = extras.getString(BUNDLE_CODE);
		downloadBundleTask = new DownloadBundleTask(location, bundleCode);
		downloadBundleTask.executeOnExecutor(executor);
	}

	private void startDeleteBundle(Bundle extras) {
		bundleCode = extras.getString(BUNDLE_CODE);
		deleteBundleTask = new DeleteBundleTask(bundleCode);
		deleteBundleTask.executeOnExecutor(executor);
	}

    /**
     * Reads the three credential extras; a missing key gives a null part in the NetworkLocation.
     */
    private NetworkLocation getNetworkLocation(Bundle bundle) {
        String location = bundle.getString(SOURCE_LOCATION);
        String username = bundle.getString(USERNAME);
        String password = bundle.getString(PASSWORD);

        return new NetworkLocation(location, username, password);
    }

	private void notifyProgressChange(long current, long total) {
		for (BundleDownloadListener listener : bundleDownloadListeners) {
			listener.onProgress(current, total);
		}
	}

	private void notifyStartDownload(String bundleCode) {
		for (BundleDownloadListener listener : bundleDownloadListeners) {
			listener.onStartDownload(bundleCode, headerFileSize);
		}
	}

	private void notifyDownloadResult(BundleImportResult result) {
		for (BundleDownloadListener listener : bundleDownloadListeners) {
			listener.onDownloadResult(result);
		}
	}

	public class EnterpriseBundleServiceBinder extends Binder {

		public void addBundleDownloadListener(BundleDownloadListener listener) {
			bundleDownloadListeners.add(listener);
		}

		public void removeBundleDownloadListener(BundleDownloadListener listener) {
			bundleDownloadListeners.remove(listener);
		}

		public void addBundleDeleteListener(BundleDeleteListener listener) {
			bundleDeleteListeners.add(listener);
		}

		public void removeBundleDeleteListener(BundleDeleteListener listener) {
			bundleDeleteListeners.remove(listener);
		}

		public String getBundleCodeInProgress() {
			return bundleCode;
		}

		/**
		 * True once a download or re-download task has reported its start, until its onPostExecute
		 * clears the field.
		 */
		public boolean isDownoadInProgress() {
			return (downloadBundleTask != null && downloadBundleTask.isStarted())
				|| (redownloadTask != null && redownloadTask.isStarted());
		}

		/**
		 * True while a task exists but has not yet reported its start, for example while it waits
		 * in the executor queue.
		 */
		public boolean isPreparingToDownload() {
			return (downloadBundleTask != null && !downloadBundleTask.isStarted())
				|| (redownloadTask != null && !redownloadTask.isStarted());
		}

		/**
		 * True from the start call until the delete task's onPostExecute, including time spent
		 * queued.
		 */
		public boolean isDeleteInProgress() {
			return deleteBundleTask != null;
		}
	}

	/**
	 * Receives the start event, onProgress from ProgressListener, and the final result of both
	 * downloads and re-downloads.
	 */
	public interface BundleDownloadListener extends ProgressListener {

		void onStartDownload(String bundleCode, long headerFileSize);
		
		void onDownloadResult(BundleImportResult result);
	}

	public interface BundleDeleteListener {

		public void onBundleDeleted(String bundleCode);
	}

	private class DownloadBundleTask extends AsyncTask<Void, Void, BundleImportResult> {

		/**
		 * Progress uses a fixed scale of 10000: the download phase fills 0 to 5000 and the import
		 * phase fills 5000 to 10000.
		 */
		private static final long TOTAL_PROGRESS = 10000;
        private static final long HALF_PROGRESS = TOTAL_PROGRESS / 2;

        private NetworkLocation location;
        private String bundleCode;
		/**
		 * Volatile because it is written from progress callbacks and read through the binder from
		 * other threads.
		 */
		private volatile boolean started = false;

		public DownloadBundleTask(NetworkLocation location, String bundleCode) {
			this.location = location;
			this.bundleCode = bundleCode;
		}

		@Override
		protected BundleImportResult doInBackground(Void... params) {
			// Runs on the executor thread. Both scaling listeners are passed so that both phases
			// report on the one 0 to 10000 scale.
			NetworkContentUpdater updater = new NetworkContentUpdater(EnterpriseBundleService.this.getApplicationContext());
			return updater.importPackage(location, bundleCode, downloadProgressListener,
					importProgressListener);
		}

		@Override
		protected void onPostExecute(BundleImportResult result) {
			// Runs on the main thread. The fields are cleared first, so the binder already reports
			// idle when listeners receive the result.
			downloadBundleTask = null;
			EnterpriseBundleService.this.bundleCode = null;

			notifyDownloadResult(result);
		}

		public boolean isStarted() {
			return started;
		}

		private BundleDownloadProgressListener downloadProgressListener = new BundleDownloadProgressListener() {

			@Override
			public void onProgress(long current, long total) {
				// Example: current 50 of total 200 gives 0.25 * 5000 = 1250 of 10000.
				long progress = (long) (current / (double) total * HALF_PROGRESS);
				notifyProgressChange(progress, TOTAL_PROGRESS);
			}

			@Override
			public void onStartDownload(String bundleCode, long headerFileSize) {
				// Marks the task as started, so isDownoadInProgress turns true and
				// isPreparingToDownload turns false.
				started = true;
				EnterpriseBundleService.this.headerFileSize = headerFileSize;
				notifyStartDownload(bundleCode);
			}
		};

		private ProgressListener importProgressListener = new ProgressListener() {

			@Override
			public void onProgress(long current, long total) {
				// Offset by the completed download half: 50 of 200 gives 5000 + 1250 = 6250.
				long progress = (long) (current / (double) total * HALF_PROGRESS);
				notifyProgressChange(HALF_PROGRESS + progress, TOTAL_PROGRESS);
			}
		};
	}

	private class RedownloadBundleTask extends AsyncTask<Void, Void, BundleImportResult> {

		private static final long TOTAL_PROGRESS = 10000;
        private static final long HALF_PROGRESS = TOTAL_PROGRESS / 2;

        private NetworkLocation location;
        private String bundleCode;
		private volatile boolean started = false;

		public RedownloadBundleTask(NetworkLocation location, String bundleCode) {
			this.location = location;
			this.bundleCode = bundleCode;
		}

		@Override
		protected BundleImportResult doInBackground(Void... params) {
			BundleImportResult result;
			// A bundle file already in the local content folder is reimported directly; only when
			// none is found is the bundle fetched over the network.
			File file = LocalContentFolderUpdater.getBundleFileFromLocalFolder(bundleCode);
			Log.d(LOG_TAG, "download again search in local folder: " + file);
			if (file != null) {
				started = true;
				// This path sends the start event from the worker thread. It passes whatever
				// headerFileSize the service last stored, since nothing in this branch sets it.
				notifyStartDownload(bundleCode);
				ZipBundleImporter importer = new ZipBundleImporter(EnterpriseBundleService.this.getApplicationContext());
				result = importer.reimportBundle(file.getPath(), bundleCode, BundleData.BundleSource.EnterpriseDeployment,
						new ProgressListener() {

							@Override
							public void onProgress(long current, long total) {
								// Local reimport progress is forwarded unscaled, so listeners get
								// the importer's own current and total instead of the 10000 scale.
								notifyProgressChange(current, total);
							}
						});
			}
			else {
				NetworkContentUpdater updater = new NetworkContentUpdater(EnterpriseBundleService.this.getApplicationContext());
				result = updater.reimportPackage(location, bundleCode, downloadProgressListener,
						importProgressListener);
			}

			return result;
		}

		@Override
		protected void onPostExecute(BundleImportResult result) {
			// Only the re-download field is cleared; a separate download task keeps its own state.
			redownloadTask = null;
			EnterpriseBundleService.this.bundleCode = null;

			notifyDownloadResult(result);
		}

		public boolean isStarted() {
			return started;
		}

		private BundleDownloadProgressListener downloadProgressListener = new BundleDownloadProgressListener() {

			@Override
			public void onProgress(long current, long total) {
				long progress = (long) (current / (double) total * HALF_PROGRESS);
				notifyProgressChange(progress, TOTAL_PROGRESS);
			}

			@Override
			public void onStartDownload(String bundleCode, long headerFileSize) {
				started = true;
				EnterpriseBundleService.this.headerFileSize = headerFileSize;
				notifyStartDownload(bundleCode);
			}
		};

		private ProgressListener importProgressListener = new ProgressListener() {

			@Override
			public void onProgress(long current, long total) {
				long progress = (long) (current / (double) total * HALF_PROGRESS);
				notifyProgressChange(HALF_PROGRESS + progress, TOTAL_PROGRESS);
			}
		};
	}

	private class DeleteBundleTask extends AsyncTask<Void, Void, Void> {

		private String bundleCode;

		public DeleteBundleTask(String bundleCode) {
			this.bundleCode = bundleCode;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d(LOG_TAG, "doInBackground deleteBundle " + bundleCode);
			// deleteBundle returns the files to remove, and this loop deletes them from disk one
			// at a time.
			List<File> filesToDelete = LibraryManager.get().deleteBundle(bundleCode);
			Log.d(LOG_TAG, "doInBackground filesToDelete: " + filesToDelete);
			for (File file : filesToDelete) {
				Log.d(LOG_TAG, "doInBackground deleteFile: " + file);
				file.delete();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			deleteBundleTask = null;
			// Captured from the task's own field so listeners get the code this task deleted,
			// independent of the shared bundleCode cleared next.
			String deletedBundleCode = bundleCode;
			EnterpriseBundleService.this.bundleCode = null;

			for (BundleDeleteListener listener : bundleDeleteListeners) {
				listener.onBundleDeleted(deletedBundleCode);
			}
		}
	}
}
