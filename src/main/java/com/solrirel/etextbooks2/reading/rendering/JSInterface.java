/*
 * Exposes a JavaScript-callable hook that passes a rendered page's JSON data to Epub2Reader.
 */
package com.solrirel.etextbooks2.reading.rendering;

import android.webkit.JavascriptInterface;

import com.solrirel.etextbooks2.model.epub2.readers.Epub2Reader;

public class JSInterface {
    @JavascriptInterface
    public void pageRendered(String jsonData) {
        Epub2Reader.loadPseudoHTMLPage(jsonData);
    }
}
