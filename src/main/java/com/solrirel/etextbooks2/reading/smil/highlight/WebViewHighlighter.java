/*
 * Highlighter for a single WebView that passes both calls straight to the WebViewHighlight
 * injection methods.
 */
package com.solrirel.etextbooks2.reading.smil.highlight;

import android.webkit.WebView;

public class WebViewHighlighter extends WebViewHighlight implements Highlighter<WebView> {

	@Override
	public void highlight(WebView view, String highlightablePtr) {
		highlightWebView(view, highlightablePtr);
	}

	@Override
	public void deHighlight(WebView view, String highlightablePtr) {
		deHighlightWebView(view, highlightablePtr);
	}

}
