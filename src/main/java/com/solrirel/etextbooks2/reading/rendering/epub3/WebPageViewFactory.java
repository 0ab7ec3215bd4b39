/*
 * Creates and fills the WebView pages of the multipage EPUB reader. createPageView wraps a
 * SelectionWebView in a FrameLayout and attaches a WebPageCallbackClient that holds this factory,
 * so executed commands can reach the book, link handler, popup managers and zoom view through the
 * getters. renderTo then loads one spine item into such a view. It reads the HTML from the book,
 * sizes and scales the page from the dimensions parsed out of the HTML, and injects the JavaScript
 * include before the closing head tag. It wraps the body content in a fixed-size div and loads the
 * result with a base URL from UrlProcessor.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.OrientationLockerActivity;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.parse.SpineReference;
import com.solrirel.etextbooks2.proxy.webserver.UrlProcessor;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.LinkHandler;
import com.solrirel.etextbooks2.reading.rendering.PageLayoutParams;
import com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup.PopupManager;
import com.solrirel.etextbooks2.reading.rendering.multipage.PageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.multipage.ZoomView;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;
import com.solrirel.etextbooks2.util.DeviceUtil;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;

public class WebPageViewFactory extends PageViewFactory {

    protected static final String LOG_TAG = WebPageViewFactory.class.getSimpleName();
    protected static final String LOG_TAG_JS = "WebConsole";
    protected static final String HEAD_TAG = "</head>";
    /**
     * Static, so constructing any factory replaces the include for all instances; it is empty when
     * the asset cannot be read, and injection then adds nothing.
     */
    protected static String jsIncludeString;
    protected final UrlProcessor urlProcessor;
    protected final EpubBook book;
    protected final PopupManager glossaryManager;
    protected final PopupManager footnoteManager;
    protected final LinkHandler urlHandler;
    protected final ZoomView zoomView;
    protected String BODY_TAG = "<body>";
    /**
     * Reset to false whenever a new page view is created.
     */
    protected boolean enabledPageCallback = false;
    /**
     * Despite the names, these hold the HTML page width and height parsed by setHtmlDimension, not
     * the device screen size.
     */
    protected int screenHeight;
    protected int screenWidth;

    public WebPageViewFactory(ReadingActivity context, EpubBook book, UrlProcessor urlWrapper,
            PopupManager glossaryManager, PopupManager footnoteManager,
            LinkHandler urlHandler, ZoomView zoomView) {

        super(context);

        this.book = book;
        urlProcessor = urlWrapper;
        this.glossaryManager = glossaryManager;
        this.footnoteManager = footnoteManager;
        this.urlHandler = urlHandler;
        this.zoomView = zoomView;

        try {
            // Versions above 2 get the EPUB3 include; all others get the EPUB2 include.
            if(book.getEpubVersion() > 2) {
                jsIncludeString = IOUtil.readStream(ETextBooksApplication.getInstance().getAssets().open("js/ePubJSInclude.html"));
            } else {
                jsIncludeString = IOUtil.readStream(ETextBooksApplication.getInstance().getAssets().open("js/ePub2JSInclude.html"));
            }
        } catch (Exception e) {
            jsIncludeString = "";
            e.printStackTrace();
        }
    }

    @Override
    public View createPageView(int index) {
        Context context = getContext();
        final SelectionWebView page = new SelectionWebView(context);

        // The holder reports the web view's vertical scrollability rather than its own, so
        // containers that ask the holder whether it can scroll get the page's answer.
        FrameLayout holder = new FrameLayout(context) {
            @Override
			public boolean canScrollVertically(int direction) {
                return page.canScrollVertically(direction);
            }
        };

        holder.addView(page, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        page.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        page.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output is logged under its own tag and then handled as usual.
                Log.d(LOG_TAG_JS, consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        disablePageCallback();

        // The client receives this factory so that JavaScript commands can reach its
        // collaborators.
        page.setWebViewClient(new WebPageCallbackClient(this, page, urlProcessor, urlHandler, book));
        page.setHorizontalScrollBarEnabled(false);
        page.setVerticalScrollBarEnabled(false);

        WebSettings webSettings = page.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMinimumFontSize(1);

        return holder;
    }

    @Override
    public void renderTo(View view, int position, final PageLayoutParams layoutParams) {

        // The view must be a holder built by createPageView, whose first child is the web view.
        SelectionWebView page = (SelectionWebView) ((ViewGroup) view).getChildAt(0);
        // Fit-to-screen mode locks scrolling on the page.
        page.setLockedScroll(layoutParams.getFitTheScreen());

        SpineReference reference = book.getSpine().getReferences().get(position);
        String path = book.getContentRoot() + reference.getResource().getHref();
        // Null means the stream was missing or reading failed.
        String htmlTextOfPage = readHtmlText(path);

        if (Extensions.isNotEmpty(htmlTextOfPage)) {

            DisplayMetrics displayMetrics = ETextBooksApplication.getInstance().getResources().getDisplayMetrics();

            // Each page gets an equal share of the screen width; for example, 1600 pixels with two
            // pages gives 800 each, and the height excludes the upper bar.
            int webviewWidth = displayMetrics.widthPixels / layoutParams.getPageCount();
            int webviewHeight = displayMetrics.heightPixels - DeviceUtil.upperBarHeight();

            Rect port = new Rect(0, 0, webviewWidth, webviewHeight);

            // Must run before the two getters below, which read the size it stores.
            setHtmlDimension(htmlTextOfPage);
            page.setHtmlHeight(getHtmlHeight());
            page.setHtmlWidth(getHtmlWidth());

            // Fit-to-screen stretches to both width and height; otherwise only the width is
            // matched.
            ScaleUtil.scale(page, port, layoutParams.getFitTheScreen() ?
                    ScaleUtil.StretchMode.WIDTHANDHEIGHT :
                    ScaleUtil.StretchMode.WIDTH, htmlTextOfPage);

            FrameLayout.LayoutParams pageLayoutParams = (FrameLayout.LayoutParams) page.getLayoutParams();

            pageLayoutParams.gravity = layoutParams.getPageGravity();

        } else {
            Log.v(LOG_TAG, path);
            // An empty document is still loaded below, but a null one stops rendering without
            // loading anything.
            if (htmlTextOfPage == null) {
                return;
            }
        }

        // The detected charset becomes the WebView's default text encoding and is also passed to
        // the load call, which falls back to UTF-8.
        String charset = parseCharset(htmlTextOfPage);

        if (Extensions.isNotEmpty(charset)) {
            page.getSettings().setDefaultTextEncodingName(charset);
        }

        page.setPageNumber(position);
        String url = urlProcessor.wrap(path);

        // inject the JS include right before the closing head tag
        int headIndex = htmlTextOfPage.indexOf(HEAD_TAG);

        // Without a closing head tag, no JavaScript is injected.
        if(headIndex!=-1) {
            String resultHtml = htmlTextOfPage.substring(0, headIndex);
            resultHtml += jsIncludeString;
            resultHtml += htmlTextOfPage.substring(headIndex);
            htmlTextOfPage = resultHtml;
        }
        // The dimensions are parsed again from the modified HTML to size the wrapper div.
        Rect rect = ScaleUtil.parseWidthAndHeight(htmlTextOfPage);
        String newDiv = "<div style=\"overflow:hidden; width:" + rect.right + "px; height:" + rect.bottom + "px; padding: 0px;  margin: 0px;\">";
        // The non-greedy groups capture the body tag's attributes and its content up to the next
        // closing body tag; for example, "<body class="a">text</body>" becomes "<body
        // class="a"><div ...>text</div></body>".
        String pattern = "<body([\\s\\S]*?)>([\\s\\S]*?)(</body>)";
        String updated = htmlTextOfPage.replaceAll(pattern, "<body $1>" + newDiv + "$2" + "</div></body>");

        Log.d(LOG_TAG, "loadDataWithBaseUrl: " + url);
        // The base URL wraps the book path, so relative resources in the page resolve through the
        // URL processor.
        page.loadDataWithBaseURL(url, updated, "text/html", charset != null ? charset : "UTF-8", null);

    }

    private void setHtmlDimension(String htmlTextOfPage) {
        Rect pageSize = ScaleUtil.parseWidthAndHeight(htmlTextOfPage);
        int pageWidth = pageSize.width();
        int pageHeight = pageSize.height();
        setHtmlHeight(pageHeight);
        setHtmlWidth(pageWidth);
    }

    /**
     * Returns null when the book has no stream for the path or reading fails; the stream is closed
     * in every case.
     */
    protected String readHtmlText(String path) {
        InputStream is = null;
        String htmlTextOfPage;
        try {
            is = book.getStream(path);
            if (is != null) {
                htmlTextOfPage = IOUtil.readStream(is);
            } else {
                htmlTextOfPage = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            htmlTextOfPage = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return htmlTextOfPage;
    }

    public EpubBook getBook() {
        return book;
    }

    public UrlProcessor getUrlProcessor() {
        return urlProcessor;
    }

    public PopupManager getGlossaryManager() {
        return glossaryManager;
    }

    public PopupManager getFootnoteManager() {
        return footnoteManager;
    }

    public LinkHandler getUrlHandler() {
        return urlHandler;
    }

    public ZoomView getZoomView() {
        return zoomView;
    }

    public OrientationLockerActivity getViewFactoryContext() {
        return getContext();
    }

    /**
     * Takes the value after the first "charset=" in the text; for example, "<meta
     * charset="utf-8">" gives start = index + 8, skips the quote, and reads up to the closing
     * quote, returning "utf-8".
     */
    protected static String parseCharset(String htmlText) {
        int index = htmlText.indexOf("charset=");
        String charset;

        if (index == -1) {
            charset = null;
        } else {

            // skip an opening quote if the value is quoted
            int startIndex = index + 8;
            if (startIndex < htmlText.length() && htmlText.charAt(startIndex) == '"') {
                startIndex++;
            }
            int endIndex = startIndex;
            while (endIndex < htmlText.length()) {
                char c = htmlText.charAt(endIndex);
                // Letters, digits and the characters - _ . : + are kept; any other character ends
                // the name.
                if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c != '.' && c != ':' && c != '+') {
                    break;
                }
                endIndex++;
            }
            // An empty value yields null, the same as when no charset is declared.
            charset = endIndex > startIndex ? htmlText.substring(startIndex, endIndex) : null;
        }
        return charset;
    }

    @Override
    public void dispose() {
        // Nothing to dispose
    }

    /**
     * Sets the page-callback flag that createPageView clears for each new view.
     */
    public void enablePageCallback(){
        enabledPageCallback = true;
    }

    public void disablePageCallback(){
        enabledPageCallback = false;
    }

    public boolean isEnabledPageCallback(){
        return enabledPageCallback;
    }

    /**
     * Stores the parsed HTML height that renderTo passes on to the page.
     */
    public void setHtmlHeight(int value) {
        screenHeight = value;
    }

    public int getHtmlHeight() {
        return screenHeight;
    }

    public void setHtmlWidth(int value) {
        screenWidth = value;
    }

    public int getHtmlWidth() {
        return screenWidth;
    }
}
