/*
 * Answers a WebView's resource requests itself and blocks every navigation. URLs that carry the
 * asset marker are first tried against the app's "js/" assets. Any URL not answered that way is
 * looked up in the EPUB by its path. Returning null lets the WebView load the URL on its own.
 */
package com.solrirel.etextbooks2.reading.rendering.epub2;

import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.model.epub3.EpubBook;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class Epub2ReaderCallbackClient extends WebViewClient {

	private final static String APP_BUNDLE_RESOURCES_URL = "APP_BUNDLE_RESOURCES_URL";
	/**
	 * Either constructor sets it: the class name by default, or the caller's tag.
	 */
	private final String LOG_TAG;

    private final EpubBook book;
    
    public Epub2ReaderCallbackClient(EpubBook book) {
    	LOG_TAG = Epub2ReaderCallbackClient.class.getSimpleName();
		this.book = book;
	}

    public Epub2ReaderCallbackClient(EpubBook book, String logTag) {
        LOG_TAG = logTag;
        this.book = book;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // about:blank is left to the WebView.
        if(!url.equals("about:blank")) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            // The MIME type comes from the URL's extension and can be null for unknown extensions.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            //if url contains value from APP_BUNDLE_RESOURCES_URL, then resource should be retrieved from asset
            if (url.contains(APP_BUNDLE_RESOURCES_URL)) {
                // Skips the marker and one separator character:
                // ".../APP_BUNDLE_RESOURCES_URL/reader.js" gives "reader.js", opened as
                // "js/reader.js".
                String assetFileName = url.substring(url.indexOf(APP_BUNDLE_RESOURCES_URL) + 1 + APP_BUNDLE_RESOURCES_URL.length());
                try {
                    InputStream stream = ETextBooksApplication.getInstance().getAssets().open("js/"+assetFileName);
                    return new WebResourceResponse(mime, "UTF-8", stream);
                } catch (IOException e) {
                    // After a failed asset lookup the code falls through to the book lookup below.
                    Log.e(LOG_TAG, "Asset file not found: " + assetFileName);
                }
            }
            try {
                URI uri = new URI(url);
                if(uri.getPath() != null && !uri.getPath().isEmpty()) {
                    // Drops the leading slash, so "/OEBPS/ch1.xhtml" becomes the entry name
                    // "OEBPS/ch1.xhtml".
                    String path = uri.getPath().substring(1);
                    InputStream stream = book.getStream(path);
                    if (stream != null)
                        return new WebResourceResponse(mime, null, stream);
                }
            }
            catch (URISyntaxException e) {
                Log.e(LOG_TAG, "Invalid URI: " + url);
            }
            catch (IOException e) {
                Log.e(LOG_TAG, "File not found: " + url);
            }
        }
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True for every URL, so clicked links never load in this view.
        return true;
    }
}
