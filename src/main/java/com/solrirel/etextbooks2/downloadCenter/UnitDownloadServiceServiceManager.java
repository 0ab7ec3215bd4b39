/*
 * Binds a DownloadService for the visible lifetime of an activity. onStartActivity binds and hands
 * the service to a listener once it connects, and onStopActivity unbinds it. getDownloadService
 * returns null until the first connection arrives.
 */
package com.solrirel.etextbooks2.downloadCenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class UnitDownloadServiceServiceManager {
    private final String LOG_TAG = UnitDownloadServiceServiceManager.class.getSimpleName();
    private DownloadService downloadService;

    private final Context context;
    private ServiceConnection connection;

    public UnitDownloadServiceServiceManager(Context context) {
        this.context = context;
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The listener is called later and
     * asynchronously, not before this method returns.
     */
    public void onStartActivity(final OnServiceConnectionListener listener) {
        Intent intent = new Intent(context, DownloadService.class);
        connection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(LOG_TAG, "service is disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast holds only when the service returns its in-process ServiceBinder from
                // onBind.
                DownloadService.ServiceBinder binder = (DownloadService.ServiceBinder) service;
                downloadService = binder.getService();
                listener.onServiceConnected(downloadService);
            }
        };
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public DownloadService getDownloadService() {
        return downloadService;
    }

    /**
     * Requires a prior onStartActivity, since it unbinds the connection that call created.
     */
    public void onStopActivity() {
        context.unbindService(connection);
    }

    public interface OnServiceConnectionListener {
        public void onServiceConnected(DownloadService downloadService);
    }
}
