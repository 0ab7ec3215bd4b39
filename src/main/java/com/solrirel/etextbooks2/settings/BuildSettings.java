package com.solrirel.etextbooks2.settings;

import android.content.Context;

import com.solrirel.etextbooks2.R;

/**
 * Simple data bean class for holding settings that can be test with in the debug app.
 *
 */
public class BuildSettings {

    /**
     * Holds false until initialize runs. After that it mirrors the cert_user boolean resource.
     */
    private static boolean userCert;

    private BuildSettings() {
        // private
    }

    public static void initialize(Context context) {
        userCert = context.getResources().getBoolean(R.bool.cert_user);
    }

    public static boolean isUserCert() {
        return userCert;
    }
}
