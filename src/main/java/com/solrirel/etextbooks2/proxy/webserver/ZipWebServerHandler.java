/*
 * Serves book resources from a StreamProvider to an output stream. HTML is copied line by line,
 * with a JavaScript include snippet from the app's assets inserted after the first line containing
 * "<head>". A .js URL that contains the APP_BUNDLE_RESOURCES_URL marker is read from the app's js/
 * asset folder; every other accepted URL is copied byte for byte. A missing resource is logged and
 * nothing is written.
 */
package com.solrirel.etextbooks2.proxy.webserver;

import android.util.Log;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.StreamProvider;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.util.IOUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class ZipWebServerHandler implements WebServerHandler {
	private final StreamProvider streamProvider;
	private static final String JS_LIB_PATH = "js/";
	private static final String APP_BUNDLE_RESOURCES_URL = "APP_BUNDLE_RESOURCES_URL";
	   
	private static final String APP_PAGE_NUM = "APP_PAGE_NUM";
	private static final String APP_PLATFORM = "APP_PLATFORM";
	
	public ZipWebServerHandler(StreamProvider streamProvider) {
		this.streamProvider = streamProvider;
	}
	/**
	 * Most suffixes have no dot, so "html" also matches ".xhtml" and "png" matches any name ending
	 * in png; only ".js" requires the dot.
	 */
	public boolean accept(final String urlToCall) {
		return urlToCall.endsWith("html") ||
				urlToCall.endsWith(".js") || 
				urlToCall.endsWith("gif") ||
				urlToCall.endsWith("png") ||
				urlToCall.endsWith("otf") ||
				urlToCall.endsWith("css") ||
				urlToCall.endsWith("jpg"); 
	}
	private InputStream getEntryStream(final String entryName) throws IOException {
		return streamProvider.getStream(entryName);
	}
	protected InputStream getStream(final String urlToCall) throws IOException {
		InputStream stream = null;
		// Drops the first character, the leading slash, e.g. "/OEBPS/a.html" gives "OEBPS/a.html";
		// an empty URL throws StringIndexOutOfBoundsException.
		stream = getEntryStream(urlToCall.substring(1));
		return stream;
	}
	/**
	 * An IOException is logged and swallowed, so the caller gets no signal and the output may be
	 * partly written; runtime exceptions still propagate.
	 */
	public void handle(final String urlToCall, final OutputStream outputStream) {
		try {
			handleUrlRequest(urlToCall, outputStream);
		} catch (IOException e) {
			Log.e("AES", "Reading failed: " + urlToCall);
			e.printStackTrace();
		}
		
	}
	private void handleUrlRequest(final String urlToCall, final OutputStream outputStream) throws IOException {		
		// HTML is checked first, so both .html and .xhtml pages get the script insertion.
		if (urlToCall.endsWith("html")) {
			handleHtml(urlToCall, outputStream);
		} else if (urlToCall.endsWith(".js")) {
			handleJs(urlToCall, outputStream);
		} else {
			handleOther(urlToCall, outputStream);
		}
	}
	private void handleHtml(final String urlToCall, final OutputStream outputStream) throws IOException {	
		InputStream stream = getStream(urlToCall);
		if (null == stream) {
			Log.v("AES", "Cann't find stream for html " + urlToCall);
		} 
		else {		
			try {
				copyHtmlWithInsertJS(stream, outputStream);
			} finally {
				stream.close();
			}
		}
	}
	private void handleJs(final String urlToCall, final OutputStream outputStream) throws IOException {	
		if (urlToCall.contains(APP_BUNDLE_RESOURCES_URL)) {		
			// Takes everything after the marker and one more character, the separator:
			// "/APP_BUNDLE_RESOURCES_URL/lib/x.js" gives "lib/x.js", which is opened as asset
			// "js/lib/x.js".
			String assetFilePath = urlToCall.substring(urlToCall.indexOf(APP_BUNDLE_RESOURCES_URL) + 1 + APP_BUNDLE_RESOURCES_URL.length());			
			handleAssetJS(assetFilePath, outputStream);
		} else {
			handleOther(urlToCall, outputStream);
		}
	}
	private void handleAssetJS(final String assetFilePath, final OutputStream outputStream) throws IOException {		
		// AssetManager.open throws an IOException for a missing asset, which ends up in handle's
		// catch.
		InputStream stream = ETextBooksApplication.getInstance().getAssets().open(JS_LIB_PATH + assetFilePath);
		if (null == stream) {
			Log.v("AES", "Cann't find stream for assets " + assetFilePath);
		} 
		else {
			try {
				IOUtil.copy(stream, outputStream);
			} finally {
				stream.close();
			}
		}
	}
	private void handleOther(String urlToCall, OutputStream outputStream) throws IOException {		
		InputStream stream = getStream(urlToCall);
		if (null == stream) {
			Log.v("AES", "Cann't find stream for " + urlToCall);
		} 
		else {
			try {
				IOUtil.copy(stream, outputStream);
			} finally {
				stream.close();
			}
		}
	}
	/**
	 * Both reader and writer use the platform default charset, and every line ending becomes "\n".
	 * The writer is flushed but not closed, so the caller's stream stays open.
	 */
	private void copyHtmlWithInsertJS(InputStream inputStream, OutputStream outputStream) throws IOException {
		String line;		
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
	    boolean isHeaderCopiedAndJSInserted = false;
		while ((line = reader.readLine()) != null) {
			// Only the exact lowercase "<head>" matches, so a tag such as "<head lang=...>" gets
			// no scripts. Only the first match inserts them.
			int headerTagStartIndex = line.indexOf("<head>");
			if (!isHeaderCopiedAndJSInserted && headerTagStartIndex > -1) {
				writer.write(line + "\n");
				insertJSImports(writer); 
				isHeaderCopiedAndJSInserted = true;
			} else {
				writer.write(line + "\n");
			}
			writer.flush();				
		}	
		writer.flush();
	}
	private void insertJSImports(BufferedWriter writer) throws IOException {
		BufferedReader JSReader;
		
		// EPUB 2 books get ePub2JSInclude.html, and every other format gets ePubJSInclude.html;
		// the snippet is copied line by line, each ending in "\n".
		if (ETextBooksApplication.getInstance().getCurrentReadableUnit().getFormat().equals(Book.Format.Epub2)){
			JSReader = new BufferedReader(new InputStreamReader(ETextBooksApplication.getInstance().getAssets().open(JS_LIB_PATH + "ePub2JSInclude.html")));

		} else {
			JSReader = new BufferedReader(new InputStreamReader(ETextBooksApplication.getInstance().getAssets().open(JS_LIB_PATH + "ePubJSInclude.html")));

		}
		
		
		String jsString;

		try {
			while ((jsString = JSReader.readLine()) != null) {
				writer.write(jsString);
				writer.write("\n");
			}
		} finally {
			JSReader.close();
		}
	}
	
}
