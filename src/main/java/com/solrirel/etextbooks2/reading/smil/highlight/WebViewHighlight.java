/*
 * Highlights a text element in a WebView by injecting JavaScript that adds or removes the CSS
 * class -epub-media-overlay-active on the element with the given id. The script is built here and
 * posted to the WebView, so the injection runs later on the UI thread rather than inside the
 * caller.
 */
package com.solrirel.etextbooks2.reading.smil.highlight;

import android.webkit.WebView;

import com.solrirel.etextbooks2.reading.rendering.epub3.JavaScriptPerformer;

public class WebViewHighlight {

	private static final String HIGHLIGHT_CODE_PATTERN = "document.getElementById(\"%s\").className +=\" -epub-media-overlay-active\";";
	/**
	 * Removes every occurrence of the class as a whole token together with one preceding space,
	 * undoing any number of appends by the highlight code.
	 */
	private static final String DEHIGHLIGHT_CODE_PATTERN = "document.getElementById(\"%s\").className = document.getElementById(\"%s\").className.replace( /(?:^|\\s)-epub-media-overlay-active(?!\\S)/g , '' )";
	
	public void highlightWebView(WebView webView, String highlightablePtr) {
		String elementId = getWordId(highlightablePtr); 
		webView.post(new ColorizeRunnable(webView, getHighlightCode(elementId)));
	}
	
	public void deHighlightWebView(WebView webView, String highlightablePtr) {
		String elementId = getWordId(highlightablePtr);
		webView.post(new ColorizeRunnable(webView, getDeHighlightCode(elementId)));
	}

	/**
	 * Keeps what follows the last '#', e.g. "page1.xhtml#w12" gives "w12"; without '#' lastIndexOf
	 * returns -1 and the whole string is kept.
	 */
	private static String getWordId(String wordId) {
		int hashIndex = wordId.lastIndexOf('#');
		return wordId.substring(hashIndex + 1);
	}
	
	private static String getHighlightCode(String elementId) {
		return String.format(HIGHLIGHT_CODE_PATTERN, toJsStringContent(elementId));
	}
	
	private static String getDeHighlightCode(String elementId) {
		String jsElementId = toJsStringContent(elementId);
		return String.format(DEHIGHLIGHT_CODE_PATTERN, jsElementId, jsElementId);
	}

	private static String toJsStringContent(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '_' || c == '-' || c == '.' || c == ':') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}
	
	private final static class ColorizeRunnable implements Runnable {

		private final WebView webView;
		private final String code;
		
		public ColorizeRunnable(WebView webView, String code) {
			this.webView = webView;
			this.code = code;
		}
		@Override
		public void run() {
			JavaScriptPerformer.performCodeInjection(webView, code);
		} 
	}
}
