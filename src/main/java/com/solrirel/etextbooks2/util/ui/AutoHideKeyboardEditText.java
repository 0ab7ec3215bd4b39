package com.solrirel.etextbooks2.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Custom {@link EditText} which hides the keyboard automatically when it loses focus
 *
 */
public class AutoHideKeyboardEditText extends EditText {

    /**
     * Shows the IME for this view's window.
     */
    private Runnable showImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Targets this view, so it only has an effect while the view is attached
            // to a window.
            imm.showSoftInput(AutoHideKeyboardEditText.this, 0);
        }
    };

    public AutoHideKeyboardEditText(Context context) {
        super(context);
    }

    public AutoHideKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHideKeyboardEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void clearFocus() {
        // lose focus -> hide ime
        setImeVisibility(false);
        // The keyboard is hidden first, then focus is released.
        super.clearFocus();
    }

    /**
     * Sets the keyboard visibility
     *
     * @param visible true to show the keyboard, else false
     */
    private void setImeVisibility(final boolean visible) {
        if (visible) {
            // The show is posted rather than run at once, and the same runnable is kept so that a
            // later hide can cancel it.
            post(showImeRunnable);
        } else {
            // Cancels a show that is still queued, so it cannot reopen the keyboard after this
            // hide.
            removeCallbacks(showImeRunnable);
            InputMethodManager imm = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    /**
     * Display the keyboard
     */
    public void showKeyboard() {
        setImeVisibility(true);
    }

    /**
     * Hide the keyboard
     */
    public void hideKeyboard() {
        setImeVisibility(false);
    }
}
