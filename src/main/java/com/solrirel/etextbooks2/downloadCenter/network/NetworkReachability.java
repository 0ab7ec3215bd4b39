/*
 * Tracks device connectivity through a process-wide singleton and offers an on-demand check that a
 * configured server answers. init must run before get, which otherwise throws
 * IllegalStateException; creating the instance registers a broadcast receiver for connectivity
 * changes. Each broadcast builds a NetworkReachabilityStatus and hands it to every registered
 * listener. isNetworkAvailable queries the active network when called, and the static
 * isPdcReachable adds a blocking HTTP request to a URL from resources.
 */
package com.solrirel.etextbooks2.downloadCenter.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.solrirel.etextbooks2.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NetworkReachability {
    /**
     * Copy-on-write means onReceive iterates over a snapshot, so listeners may add or remove
     * themselves during a notification without a ConcurrentModificationException.
     */
    private final List<NetworkReachabilityListener> listeners = new CopyOnWriteArrayList<NetworkReachabilityListener>();
    private static final String TAG = NetworkReachability.class.getSimpleName();
    /**
     * Connect and read timeout in milliseconds (10 seconds).
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static NetworkReachability instance;
    private final Context context;
    
    public interface NetworkReachabilityListener {
        void reachabilityChanged(NetworkReachabilityStatus reachabilityStatus);
    }
    
    private NetworkReachability(Context context) {
        this.context = context;
        setupNetworkReachabilityMonitor(context);
    }
    
    /**
     * Later calls keep the first instance and the context it was given.
     */
    public static void init(final Context context) {
        if (instance == null) {
            instance = new NetworkReachability(context);
        }
    }
    
    public static synchronized NetworkReachability get() {
        if (instance == null) {
            throw new IllegalStateException();
        }
        return instance;
    }
    
    public void removeNetworkReachabilityListener(NetworkReachabilityListener l) {
        listeners.remove(l);
    }
    
    public void addNetworkReachabilityListener(NetworkReachabilityListener l) {
        listeners.add(l);
    }
    
    private void setupNetworkReachabilityMonitor(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing networkInfo extra is reported to listeners as disconnected.
                NetworkInfo network = intent.getParcelableExtra("networkInfo");
                NetworkReachabilityStatus stat = new NetworkReachabilityStatus(network != null && network.isConnected());
                for (NetworkReachabilityListener l : listeners) {
                    l.reachabilityChanged(stat);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    /**
     * Indicates whether hasConnection is currently established.
     * 
     * @return <code>true</code> if hasConnection is currently established;<code>false</code> otherwise.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
    
    /**
     * Indicates whether PDC server is reachable.
     * 
     * @param context - the context
     * @return <code>true</code> if PDC server is reachable;<code>false</code> otherwise.
     */
    public static boolean isPdcReachable(Context context) {
        // check hasConnection
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active or connected network, the method returns false without attempting any
        // request.
        if (netInfo == null || !netInfo.isConnected()) {
            return false;
        }
        
        // check PDC reachability
        try {
            String server = context.getString(R.string.get_device_id_server_url);
            URL url = new URL(server);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            try {
                // Connect and read are each capped at 10 seconds, so this blocking call can take
                // about 20 seconds in total.
                urlc.setConnectTimeout(CONNECTION_TIMEOUT);
                urlc.setReadTimeout(CONNECTION_TIMEOUT);
                urlc.connect();
                // Only an HTTP 200 counts as reachable; any other status code returns false.
                return urlc.getResponseCode() == 200;
            } finally {
                // The finally block disconnects even when connect or reading the response code
                // throws.
                urlc.disconnect();
            }
        } catch (MalformedURLException e) {
            Log.wtf(TAG, "incorrect device id server url");
            return false;
        } catch (IOException e) {
            Log.wtf(TAG, "connection problem");
            return false;
        }
    }
    
    /**
     * Represents network hasConnection status.
     * 
     */
    public static class NetworkReachabilityStatus {
        private final boolean isConnected;
        
        public NetworkReachabilityStatus(boolean isConnected) {
            this.isConnected = isConnected;
        }
        
        public boolean isConnected() {
            return isConnected;
        }
    }
}
