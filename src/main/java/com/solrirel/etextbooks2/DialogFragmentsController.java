/*
 * Holds the current activity and, when the activity is recreated, finds the dialog fragment tagged
 * POPUP_TAG and tells it to restore itself. refreshActivity must supply the new activity before
 * onRestoreInstanceState or getFragmentManager, because both read the stored activity.
 */
package com.solrirel.etextbooks2;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import com.solrirel.etextbooks2.reading.rendering.selection.popups.BaseDialogFragment;

public class DialogFragmentsController {

    private Activity activity;

    public DialogFragmentsController(){

    }

    public void onSaveInstanceState(Bundle bundle){

    }

    public void refreshActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity(){
        return activity;
    }

    public FragmentManager getFragmentManager(){
        return activity.getFragmentManager();
    }

    public void onRestoreInstanceState(Bundle saveInstanceState) {
        //restore the popup dialog fragment when the activity is recreated
        BaseDialogFragment dialog = (BaseDialogFragment)activity.getFragmentManager().findFragmentByTag("POPUP_TAG");
        if (dialog != null) {
            dialog.onRestoreInstanceState();
        }
    }
}
