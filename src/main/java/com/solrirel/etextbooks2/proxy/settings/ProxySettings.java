package com.solrirel.etextbooks2.proxy.settings;

import android.content.Intent;
import android.net.Proxy;
import android.util.Log;

import com.solrirel.etextbooks2.ETextBooksApplication;

/**
 * Proxy handling for the WebView of Android 4.0 to 4.3, whose network stack keeps the proxy it
 * last received through the PROXY_CHANGE broadcast.
 */
public class ProxySettings {

    private static final String LOG_TAG = ProxySettings.class.getSimpleName();

    /**
     * Sends PROXY_CHANGE with no proxy info, which makes the WebView drop its proxy and connect
     * directly, so pages from the local web server load. A WebView must have been created first:
     * creating one registers the receiver. Where the platform refuses the broadcast, this only
     * logs.
     */
    public static void resetProxyICS() {
        try {
            ETextBooksApplication.getInstance().sendBroadcast(new Intent(Proxy.PROXY_CHANGE_ACTION));
        } catch (SecurityException e) {
            Log.w(LOG_TAG, "Can't reset the WebView proxy", e);
        }
    }
}
