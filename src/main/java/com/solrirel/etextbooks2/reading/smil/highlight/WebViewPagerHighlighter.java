/*
 * Highlighter for a ViewPager of WebViews that applies each call to the pager's focused child.
 * With no focused child the call does nothing; a focused child that is not a WebView raises
 * IllegalArgumentException.
 */
package com.solrirel.etextbooks2.reading.smil.highlight;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

public class WebViewPagerHighlighter extends WebViewHighlight implements Highlighter<ViewPager> {

	@Override
	public void highlight(ViewPager view, String highlightablePtr) {
		View focused = view.getFocusedChild();
		if (focused != null) {
			if (focused instanceof WebView) {
				highlightWebView((WebView) focused, highlightablePtr);
			} else {
				throw new IllegalArgumentException("WebViewPagerHighlighter can work only with ViewPager with WebViews");
			}
		}
	}

	@Override
	public void deHighlight(ViewPager view, String highlightablePtr) {
		View focused = view.getFocusedChild();
		if (focused != null) {
			if (focused instanceof WebView) {
				deHighlightWebView((WebView) focused, highlightablePtr);
			} else {
				throw new IllegalArgumentException("WebViewPagerHighlighter can wotk only with ViewPager with WebViews");
			}
		}
	}
}
