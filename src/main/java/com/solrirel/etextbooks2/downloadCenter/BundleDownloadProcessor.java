/*
 * Drives the download of a content bundle from a code typed by the user or a stored code. The
 * steps are: code dialog, an optional device-id request, a token request, the bundle fetch, then
 * adding or updating the bundle in the library. Network results arrive through RequestCallback and
 * end in onSuccess or onError, which post their UI work to the activity's UI thread. While the
 * activity is stopped, result dialogs are flagged and shown later by onResume. setActivity and
 * onRetainNonConfigurationInstance reattach to a recreated activity by finding its dialogs by
 * fragment tag.
 */
package com.solrirel.etextbooks2.downloadCenter;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.downloadCenter.network.Request;
import com.solrirel.etextbooks2.downloadCenter.network.RequestCallback;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.util.Extensions;

import java.util.List;

public class BundleDownloadProcessor {
	public enum ProcessState {
		/**
		 * Waiting before a start and after resetState; InProgress from processRequestBundle;
		 * Success or Error set by onSuccess or onError.
		 */
		Waiting, InProgress, Success, Error
	}

	private static final String ACCESS_CODE_KEY = "accessCodeKey";
	private static final String ERROR_DIALOG_TAG = "errorDialog";
	private static final String GET_ID_DIALOG_TAG = "getIdDialog";
	private final String LOG_TAG = BundleDownloadProcessor.class.getSimpleName();
	private String errorMessage;
	/**
	 * Whether the last error offered a retry. resetState does not clear it, so setActivity can
	 * still rewire a restored error dialog.
	 */
	private boolean tryAgain;
	private ProcessState state = ProcessState.Waiting;
	private BundleData downloadedBundleData;
	private Activity activity;
	private boolean activityStoped;
	private ProgressDialogFragment progressDialog;
	private ContentUpdater contentUpdater = new ContentUpdater();
	private AlertDialogFragment errorDialog;
	private static final String GET_BUNDLE_DIALOG_TAG = "getBundleDialogTag";
	/**
	 * Set when a result arrives while the activity is stopped. onResume shows the pending result
	 * and clears the flag.
	 */
	private boolean showErrorOnResume;
	
	private boolean showSuccessOnResume;

	private OnBundleDownloadListener onBundleDownloadListener;
	public BundleDownloadProcessor(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Dialog fragments found by tag in the new activity replace the old references. A retry error
	 * dialog gets its OK listener attached again so it still reopens code entry.
	 */
	public synchronized void setActivity(Activity activity) {
		this.activity = activity;
		progressDialog = (ProgressDialogFragment) activity.getFragmentManager().findFragmentByTag(ProgressDialogFragment.DIALOG_TAG);
		errorDialog = (AlertDialogFragment) activity.getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
		if (errorDialog != null && tryAgain){
			errorDialog.setOnOkClickListener(new ProcessBundleDownloadClickListener());
		}
	}
	
	public void startDownloadBundle(){
		AlertDialogFragment dialog = AlertDialogFragment.create(
				activity.getString(R.string.enter_bundle_code),
				activity.getString(R.string.ok),
				activity.getString(R.string.cancel),
				true, activity.getString(R.string.bundle_code_hint));
		// The OK listener reads the typed code from the dialog itself. Cancel gets no listener
		// here.
		View.OnClickListener listener = new OnBundleCodeOkClickListener(dialog); 
		dialog.setOnOkClickListener(listener);
		dialog.show(activity.getFragmentManager(),
				GET_BUNDLE_DIALOG_TAG);   
	}
	
	public void restoreBundle(String bundleCode){
		// Stored-code path: no entry dialog is shown, and a token error offers no retry, because
		// tryAgain is passed as !isRestoring.
		processRequestBundle(bundleCode, true);
	}
	
	private void processRequestBundle(String bundleCode, boolean isRestoring){
		// Set before the device-id check, so the state stays InProgress while the id dialog is
		// open or after it is cancelled.
		state = ProcessState.InProgress;
		final String access = bundleCode; 
		final DownloadCenterManager downloadCenter = DownloadCenterManager.get();
		final String deviceId = downloadCenter.getDeviceId();
		// A bundle can't be requested without a device id. The user must first confirm assigning
		// one, then processRequestId fetches it and continues with the same code. Both branches
		// build the same dialog and differ only in how the OK listener is supplied.
		if (Extensions.isEmpty(deviceId)){
			if (isRestoring){
				AlertDialogFragment dialog = AlertDialogFragment.create(
						activity.getString(R.string.get_device_id_message2),
						activity.getString(R.string.assign_id_text),
						activity.getString(R.string.cancel));
				dialog.getArguments().putString(ACCESS_CODE_KEY, bundleCode);
				dialog.setOnOkClickListener(new ProcessRequestIdClickListener(bundleCode, isRestoring));
				dialog.setOnCancelClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				dialog.show(activity.getFragmentManager(), GET_ID_DIALOG_TAG);
			}
			else{
				AlertDialogFragment dialog = AlertDialogFragment.create(
						activity.getString(R.string.get_device_id_message2),
						activity.getString(R.string.assign_id_text),
						activity.getString(R.string.cancel));
				dialog.getArguments().putString(ACCESS_CODE_KEY, bundleCode);
				dialog.setOnOkClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onStart();
						processRequestId(access, isRestoring);
					}
				});
				dialog.setOnCancelClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
				dialog.show(activity.getFragmentManager(), GET_ID_DIALOG_TAG);
			}
		} else {
			// The progress dialog is shown before the network request starts. onSuccess, onError
			// or onResume later dismisses it.
			onStart();
			processRequestBundle(bundleCode, downloadCenter, isRestoring);
		}
	}

	/**
	 * The returned id is stored in DownloadCenterManager before the token request, so later
	 * requests skip the id dialog. A failure to get an id is shown without a retry option.
	 */
	private void processRequestId(final String access, final boolean isRestoring) {
		final DownloadCenterManager downloadCenter = DownloadCenterManager
				.get();
		downloadCenter
				.requestUserId(new RequestCallback<String, String>() {
					@Override
					public void onErrorReceived(String error) {
						onError(error, false);
					}

					@Override
					public void onRequestDidFinished(Request req,
							String deviceId) {
						downloadCenter.setDeviceId(deviceId);
						processRequestBundle(access, downloadCenter,
								isRestoring);
					}
				});
	}
	
	private void onStart(){
		// Creates a new progress dialog on every call and then notifies the listener.
		progressDialog = ProgressDialogFragment.create();
		progressDialog.show(activity.getFragmentManager(), ProgressDialogFragment.DIALOG_TAG);
		if (onBundleDownloadListener != null){
			onBundleDownloadListener.onStartDownload();
		}
	}


	private synchronized void onError(final String message, final boolean tryAgain) {
		state = ProcessState.Error;
		
		// Replaces the server text "Invalid Bundle Code" (any case) with a localized message. Any
		// other message is shown as received.
		final String errorMessageLocal = "Invalid Bundle Code".equalsIgnoreCase(message) ? activity.getString(R.string.dc_invalid_bundle_code): message;
		errorMessage = errorMessageLocal;
		this.tryAgain = tryAgain;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// If the activity is stopped, the dialog waits for onResume, which shows it using
				// the stored errorMessage. The listener is notified in either case.
				if (!activityStoped){
					progressDialog.dismiss();
					showErrorDialog(errorMessage, tryAgain);
				}
				else{ 
					showErrorOnResume = true;
				}
				
				if (onBundleDownloadListener != null){
					onBundleDownloadListener.onError(errorMessageLocal);
				}
			}
		});
	}

	private synchronized void onSuccess(final BundleData bundleData){
		final LibraryManager libraryManager = LibraryManager.get();
		// The library is changed before the UI step. An id already in the library is updated in
		// place; otherwise the bundle is added as new.
		long bundleId = bundleData.getBundleID();
		if(libraryManager.containsBundle(bundleId)){
			contentUpdater.updateBunlde(bundleData, libraryManager.getBundle(bundleId));
		}
		else{
			contentUpdater.addBundle(bundleData, false);
		}
		
		state = ProcessState.Success;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (!activityStoped){
					progressDialog.dismiss();
					processBundleDownloaded(bundleData);
				}
				else {
					showSuccessOnResume = true;
				}
				if (onBundleDownloadListener != null){
					onBundleDownloadListener.onBandleDownloaded(bundleData);
				}
			}
		});
		
	}

	public void onStop(){
		activityStoped = true;
	}
	
	public void onResume(){
		activityStoped = false;
		// An error flag is handled before a success flag. The success path uses
		// downloadedBundleData, which was stored before onSuccess ran.
		if (showErrorOnResume){
			progressDialog.dismiss();
			showErrorDialog(errorMessage, tryAgain);
			showErrorOnResume = false;
		}
		else if (showSuccessOnResume){
			progressDialog.dismiss();
			processBundleDownloaded(downloadedBundleData);
			showSuccessOnResume = false;
		}
	}
	
	private void processBundleDownloaded(BundleData bundleData){
		// Only resets state, because onSuccess has already stored the bundle in the library.
		resetState();
	}


	private void showErrorDialog(String message, final boolean tryAgain){
		// With tryAgain the dialog has OK and Cancel, and OK restarts code entry. Without it the
		// dialog has a single close button.
		errorDialog = tryAgain ? AlertDialogFragment.create(
				message, 
				activity.getString(R.string.ok), 
				activity.getString(R.string.cancel)) 
				:
				AlertDialogFragment.create(message,
						R.drawable.okbutton_background,
						activity.getResources().getString(R.string.close));
		if(tryAgain){
			errorDialog.setOnOkClickListener(new ProcessBundleDownloadClickListener());
		}
		errorDialog.show(activity.getFragmentManager(), ERROR_DIALOG_TAG);
		// Resetting here clears errorMessage, so getErrorMessage returns null once the dialog is
		// up.
		resetState();
	}
	
	public void onRetainNonConfigurationInstance(){
		// Replays by state: InProgress re-finds the progress dialog, Error shows the error dialog
		// again, and Success finishes the download handling.
		ProcessState state = getState();
		if (state == ProcessState.InProgress){
			progressDialog = (ProgressDialogFragment) activity.getFragmentManager().findFragmentByTag(ProgressDialogFragment.DIALOG_TAG);
		}
		else if (state == ProcessState.Error){
			showErrorDialog(getErrorMessage(), tryAgain);
		}
		else if (state == ProcessState.Success){
			processBundleDownloaded(getDownloadedBundle());
		}
	}
	/**
	 * Holds the code and the restore mode until the click, so the id request continues the same
	 * bundle request.
	 */
	private class ProcessRequestIdClickListener implements View.OnClickListener {

		public ProcessRequestIdClickListener(String access, boolean isRestoring) {
			this.access = access;
			this.isRestoring = isRestoring;
		}

		private final String access;
		private final boolean isRestoring;
		@Override
		public void onClick(View v) {
			onStart();
			processRequestId(access, isRestoring);
		}
	}
	
	private class ProcessBundleDownloadClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startDownloadBundle();
		}
	}

	public ProcessState getState() {
		return state;
	}
	public void setOnBundleDownloadListener(OnBundleDownloadListener onBundleDownloadListener) {
		this.onBundleDownloadListener = onBundleDownloadListener;
	}
	
	public void resetState(){
		state = ProcessState.Waiting;
		errorMessage = null;
		downloadedBundleData = null;
	}
	
	public BundleData getDownloadedBundle(){
		return downloadedBundleData;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	private void processRequestBundle(final String access, final DownloadCenterManager downloadCenter, final boolean isRestoring){
		// Two chained requests: a token for the code, then the bundle for that token. A token
		// error allows retry only for typed codes. A bundle error never allows retry.
		downloadCenter.requestToken(access, new RequestCallback<DownloadCenterManager.BundleTokenInfo,String>() {
			@Override
			public void onErrorReceived(String error) {
				Log.d(LOG_TAG, "token onErrorReceived");	
				onError(error, !isRestoring);
			}
			@Override
			public void onRequestDidFinished(Request req, DownloadCenterManager.BundleTokenInfo bundleTokenInfo) {
				Log.d(LOG_TAG, "token onRequestDidFinished");	
				// A null token ends the chain here without calling onSuccess or onError.
				if (bundleTokenInfo != null){
					downloadCenter.getBundle(bundleTokenInfo, new RequestCallback<BundleData, String>() {

						@Override
						public void onErrorReceived(String error) {
							Log.d(LOG_TAG, "budnle onRequestDidFinished");	
							onError(error, false);
						}

						@Override
						public void onRequestDidFinished(Request req,
								BundleData bundle) {
							Log.d(LOG_TAG, "bundle onRequestDidFinished");	
							if (bundle == null){
								// A null bundle is reported as a generic error with no retry.
								onError("Some error", false);
							}
							else{
								// Stored before onSuccess, so onResume and getDownloadedBundle can
								// reach it. The code that was used is recorded on the bundle data.
								downloadedBundleData = bundle;
								downloadedBundleData.setBundleCode(access);
								onSuccess(bundle);
							}
						}
					});					
				}
			}
		});
	}
	
	private class OnBundleCodeOkClickListener implements View.OnClickListener {
		private final AlertDialogFragment dialog;

		public OnBundleCodeOkClickListener(AlertDialogFragment dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// Compares the typed code, ignoring case, with the codes of bundles in the Available
			// state. A match shows a notice and sends no request.
			List<String> bundleCodes = LibraryManager.get().getEnterpsieBundleCodesWithState(BundleData.BundleState.Available);
			Boolean isBundle = false;
			for (String bundleCode : bundleCodes) {
				if (bundleCode.equalsIgnoreCase(dialog.getEditableText()) )
						isBundle = true;
			}
			if (isBundle){
				AlertDialogFragment alertDialog = AlertDialogFragment.create(activity.getString(R.string.bundle_already_in_library));
				alertDialog.show(activity.getFragmentManager(), AlertDialogFragment.DIALOG_TAG);
			}
			else {
				processRequestBundle(dialog.getEditableText(), false);
			}
		}
	}
	
	public interface OnBundleDownloadListener{
		void onStartDownload();
		void onError(String message);
		void onBandleDownloaded(BundleData bundleData);
		/**
		 * No-op implementation, so a caller can override only the callbacks it needs.
		 */
		static class Default implements OnBundleDownloadListener{
			
			@Override
			public void onStartDownload() {
			}
			
			@Override
			public void onError(String message) {
			}

			@Override
			public void onBandleDownloaded(BundleData bundleData) {
				
			}
			
		}
	}

}
