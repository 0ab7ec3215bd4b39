/*
 * Base activity that applies the stored orientation lock, follows changes to it, and passes
 * incorrect-password notices to registered listeners. It requests the locked orientation in
 * onCreate and onRestart whenever forceToLockedOrientation allows it. It listens to
 * OrientationLock.Manager only between onResume and onStop. onPause and onBackPressed mark the
 * application as not in the foreground.
 */
package com.solrirel.etextbooks2;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class OrientationLockerActivity extends Activity implements OrientationLock.Manager.Listener {

    public interface OnPresentIncorrectPasswordListener {
        void onPresentIncorrectPassword();
    }

    private List<OnPresentIncorrectPasswordListener> onPresentIncorrectPasswordListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (forceToLockedOrientation(savedInstanceState)) {
            setRequestedOrientation(OrientationLock.Manager.get().getLockState().getRequestedState());
        }
    }

    /**
     * Subclasses override this to skip forcing the stored orientation. onRestart passes null for
     * the bundle.
     */
    protected boolean forceToLockedOrientation(Bundle savedInstanceState) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added on resume and removed on stop. Lock changes made while the
        // activity is stopped are applied instead by the request in onRestart.
        OrientationLock.Manager.get().addListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (forceToLockedOrientation(null)) {
            setRequestedOrientation(OrientationLock.Manager.get().getLockState().getRequestedState());
        }
    }

    @Override
    protected void onStop() {
        OrientationLock.Manager.get().removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ETextBooksApplication application = ETextBooksApplication.getInstance();
        application.markForeground(false);
    }

    @Override
    public void onLockStateChanged(OrientationLock lockState) {
        setRequestedOrientation(lockState.getRequestedState());
    }

    /**
     * Listeners are called in the order they were added. Subclasses such as LoadingActivity
     * override this.
     */
    public void presentIncorrectPassword() {
        for (OnPresentIncorrectPasswordListener listener : onPresentIncorrectPasswordListeners) {
            listener.onPresentIncorrectPassword();
        }
    }

    /**
     * Hook for extending activities that need to know when loading has finished.
     */
    public void loadingFinished() {
    }

    public void addOnPresentIncorrectPasswordListener(OnPresentIncorrectPasswordListener listener) {
        onPresentIncorrectPasswordListeners.add(listener);
    }

    public void removeOnPresentIncorrectPasswordListener(OnPresentIncorrectPasswordListener listener) {
        onPresentIncorrectPasswordListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ETextBooksApplication application = ETextBooksApplication.getInstance();
        application.markForeground(false);
    }

}
