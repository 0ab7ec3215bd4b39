/*
 * Binds an activity to ContentUpdateService while the activity is active. On connection it
 * registers an update listener and starts both content updates. The listener shows alerts only in
 * LibraryActivity and only for non-preview events. Every update event is forwarded to the optional
 * ContentChangesListener. onStartActivity must come before updateContent and onStopActivity,
 * because it creates the connection and the service reference is set only once the service
 * connects.
 */
package com.solrirel.etextbooks2.downloadCenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.library.ui.LibraryActivity;

public class ContentUpdateManager {

	private final Activity activity;
	private ServiceConnection connection;
	private ContentUpdateService contentUpdateService;
	private ContentChangesListener contentChangesListener;
	
	private final  ContentUpdateService.UpdateListener contentUpdateListener = new ContentUpdateService.UpdateListener(){
		@Override
		public void onContentStateUpdated(boolean preview) {
			fireChangesInContent();
		}
		
		@Override
		public void onNewContentAppear(boolean preview, int deltaCount) {
				// Alerts only for non-preview events that add content, and only while the app is
				// in the foreground. A deltaCount of 1 picks the singular message; 3 picks the
				// plural one.
				if (!preview && activity instanceof LibraryActivity && deltaCount > 0){
						if (ETextBooksApplication.getInstance().isForeground()) {
							String message = activity.getString(deltaCount > 1 ? R.string.dc_new_books_appear
									: R.string.dc_new_book_appear);

							AlertDialogFragment alertDialogFragment = AlertDialogFragment.create(message);
							alertDialogFragment.show(activity.getFragmentManager(), "newBooksAddedTag");
						}
				}
				fireChangesInContent();
		}
		
		@Override
		public void onContentUpdated(boolean preview) {
			// Unlike new-content alerts, this alert does not check whether the app is in the
			// foreground.
			if (!preview && activity instanceof LibraryActivity){
				String message = activity.getString(R.string.dc_books_has_been_updated);
				AlertDialogFragment alertDialogFragment = AlertDialogFragment.create(message);
				alertDialogFragment.show(activity.getFragmentManager(), "contentUpdated");
			}
			
			fireChangesInContent();
		}
		
	};

	public ContentUpdateManager(Activity activity) {
		this.activity = activity;
	}
	
	public void onStartActivity(){
		Intent i = new Intent(activity, ContentUpdateService.class);
		connection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				ContentUpdateService.ContentUpdateServiceBinder serviceBinder = (ContentUpdateService.ContentUpdateServiceBinder)service;
				contentUpdateService = serviceBinder.getService();
				contentUpdateService.addUpdateListener(contentUpdateListener);
				contentUpdateService.updatePDC();
				contentUpdateService.updateEnterprisePackage();
			}
        };
		activity.bindService(i, connection, Context.BIND_AUTO_CREATE);
	}
	
	public void updateContent(){
		// contentUpdateService stays null until onServiceConnected runs, so this needs the service
		// to be connected.
		contentUpdateService.updateEnterprisePackage();
	}


	public void onStopActivity(){
		// Removes the listener before unbinding so no further callbacks reach this activity. If
		// the service never connected, only the unbind runs.
		if(contentUpdateService != null){
			contentUpdateService.removeListener(contentUpdateListener);
		}
		activity.unbindService(connection);
	}
	
	public void setContentChangesListener(ContentChangesListener contentChangesListener) {
		this.contentChangesListener = contentChangesListener;
		
	}
	
	private void fireChangesInContent(){
		if (contentChangesListener != null){
			contentChangesListener.onChangesInContent();
		}
	}
	
	public interface ContentChangesListener{
		void onChangesInContent();
	}
}
