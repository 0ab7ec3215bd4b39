package com.solrirel.etextbooks2.reading.rendering;

/**
 * Single-method callback, so it can be supplied as an anonymous class or lambda.
 */
public interface OnTapListener {
    /**
     * Called when the book is tapped.
     */
    boolean onTap();
}
