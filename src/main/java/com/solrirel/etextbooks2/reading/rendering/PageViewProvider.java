package com.solrirel.etextbooks2.reading.rendering;

import android.view.View;

/**
 * The page provider for Multiple page control
 *
 */
public interface PageViewProvider{
	/**
	 * Returns the view for a page index of the multiple page control.
	 */
	View getPageView(int pageIndex);
}
