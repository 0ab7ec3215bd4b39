/*
 * Orientation lock choices, each pairing an ActivityInfo screen-orientation constant with whether
 * it counts as locked, plus a singleton Manager that saves the choice and announces changes. The
 * Manager reads its starting state from the default SharedPreferences under orientationLockKey, or
 * uses NONE when nothing is stored. setLocked chooses PORTRAIT or LANDSCAPE from the current
 * configuration, stores the constant's name and notifies each registered Listener, such as
 * OrientationLockerActivity.
 */
package com.solrirel.etextbooks2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public enum OrientationLock {
    NONE(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, false),
    /**
     * The sensor variants still let the screen flip between the two directions of the chosen
     * orientation.
     */
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, true),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, true);

    private final int requestedState;
    private final boolean locked;

    OrientationLock(int requestedState, boolean locked) {
        this.requestedState = requestedState;
        this.locked = locked;
    }

    public int getRequestedState() {
        return requestedState;
    }

    public boolean isLocked() {
        return locked;
    }

    public static final class Manager {
        public static final String KEY = "orientationLockKey";

        public interface Listener {
            void onLockStateChanged(OrientationLock lockState);
        }

        private List<Listener> listeners = new ArrayList<>();
        private final Context context;
        private final SharedPreferences prefs;
        private OrientationLock lockState;

        /**
         * Created when Manager is first loaded, so ETextBooksApplication.getInstance must already
         * be set or this throws.
         */
        private static final Manager instance = new Manager(ETextBooksApplication.getInstance().getApplicationContext());

        private Manager(Context context) {
            this.context = context;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // valueOf throws IllegalArgumentException if the stored string is not one of the three
            // constant names.
            lockState = OrientationLock.valueOf(prefs.getString(KEY, OrientationLock.NONE.name()));
        }

        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        public void removeListener(Listener listener) {
            listeners.remove(listener);
        }

        public static Manager get() {
            return instance;
        }

        public OrientationLock getLockState() {
            return lockState;
        }

        public void setLocked(boolean locked) {
            OrientationLock lockState = OrientationLock.NONE;
            if (locked) {
                // Locks to the orientation the device is in now. Anything other than landscape,
                // including an undefined orientation, maps to PORTRAIT.
                boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                lockState = landscape ? OrientationLock.LANDSCAPE : OrientationLock.PORTRAIT;
            }
            setLockState(lockState);
        }

        private void setLockState(OrientationLock lockState) {
            this.lockState = lockState;
            // commit saves synchronously before the listeners run. Listeners are notified in the
            // order they were added.
            prefs.edit().putString(KEY, lockState.name()).commit();
            for (Listener listener : listeners) {
                listener.onLockStateChanged(lockState);
            }
        }
    }
}
