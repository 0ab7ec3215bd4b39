package com.solrirel.etextbooks2.reading.rendering;

/**
 * Notified when the book is touched.
 *
 */

public interface OnTouchDownListener {
    /**
     * Takes no coordinates; listeners learn only that a touch began.
     */
    public void onTouch();
}
