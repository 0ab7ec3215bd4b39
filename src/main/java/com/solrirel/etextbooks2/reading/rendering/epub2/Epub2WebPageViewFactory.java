/*
 * Builds and fills the WebView pages that show EPUB 2 spine items, each as one screen-sized column
 * of a CSS multi-column layout. The constructor computes the page size once, in device pixels and
 * in CSS pixels, always oriented as portrait. createPageView makes an empty, configured WebView
 * wrapped in a FrameLayout, and renderTo must later receive that same holder. renderTo reads the
 * spine item's HTML, adds a scaled viewport tag, body attributes, scripts and two wrapping divs,
 * then loads the result. After the body and its images have loaded, the injected script shifts the
 * column container so the column chosen by the resource's offset multiplier is the one in view.
 */
package com.solrirel.etextbooks2.reading.rendering.epub2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.parse.SpineReference;
import com.solrirel.etextbooks2.proxy.webserver.UrlProcessor;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.LinkHandler;
import com.solrirel.etextbooks2.reading.rendering.PageLayoutParams;
import com.solrirel.etextbooks2.reading.rendering.epub3.ScaleUtil;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageCallbackClient;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup.PopupManager;
import com.solrirel.etextbooks2.reading.rendering.multipage.ZoomView;
import com.solrirel.etextbooks2.reading.rendering.selection.Epub2SelectionWebView;
import com.solrirel.etextbooks2.util.DeviceUtil;
import com.solrirel.etextbooks2.util.Extensions;

public class Epub2WebPageViewFactory extends WebPageViewFactory
{

    /**
     * Page width in CSS pixels: the portrait screen width divided by density. It sets the viewport
     * width and the outer div width, and, through multiplier, the horizontal step between columns.
     */
    private int columnWidth;
    /**
     * Page height in CSS pixels. It sets the viewport height and the outer div height; 80 less
     * than it is the column container height.
     */
    private int heightHTML;
    /**
     * The constructor first uses this to hold the raw screen width during the landscape swap, then
     * sets it to columnWidth, which renderTo multiplies by a resource's offset multiplier.
     */
    private int multiplier;
    /**
     * Kept so renderTo can create its progress bar.
     */
    Activity context;

    /**
     * Device pixels per CSS pixel, used to turn the device-pixel screen size into the CSS sizes
     * written into the markup and the injected script.
     */
    private float density;

    public Epub2WebPageViewFactory(
        ReadingActivity context,
        EpubBook book,
        UrlProcessor urlWrapper,
        PopupManager glossaryManager,
        PopupManager footnoteManager,
        LinkHandler urlHandler,
        ZoomView zoomView)
    {
        super(context, book, urlWrapper, glossaryManager, footnoteManager, urlHandler, zoomView);

        this.context = context;

        screenWidth = DeviceUtil.getDeviceWidthInPixels();
        screenHeight = DeviceUtil.getDeviceHeightInPixels();

        density = DeviceUtil.getDeviceDensity();

        // Counted only when a navigation bar is present, and used only in the landscape swap
        // below.
        int barHeight = 0;
        if (DeviceUtil.isNavigationBarPresent())
        {
            barHeight = DeviceUtil.navigationBarHeight();
        }

        int topBarHeight = DeviceUtil.upperBarHeight();
        // From here on, screenHeight excludes the top bar.
        screenHeight = screenHeight - topBarHeight;
        multiplier = screenWidth;
        // In landscape the sizes are swapped to portrait. Example: 1920x1080 with a 24 top bar and
        // a 48 navigation bar gives screenHeight 1056 < 1920, so screenWidth = 1056 + 72 = 1128
        // and screenHeight = 1920 - 72 = 1848.
        if (screenHeight < screenWidth)
        {
            screenWidth = screenHeight + (topBarHeight + barHeight);
            screenHeight = multiplier - (topBarHeight + barHeight);
        }
        // With density 2 the example above gives columnWidth 564 and heightHTML 924.
        columnWidth = (int) (screenWidth / density);
        heightHTML = (int) (screenHeight / density);
        multiplier = columnWidth;
        // The superclass receives device pixels, while the two fields above hold CSS pixels.
        setHtmlHeight(screenHeight);
        setHtmlWidth(screenWidth);
    }

    /**
     * Returns the holder, not the WebView. The page is the holder's first child, which renderTo
     * relies on when it calls getChildAt(0).
     */
    @Override
    public View createPageView(int pageNumber)
    {
        Context context = getContext();

        final Epub2SelectionWebView page = new Epub2SelectionWebView(context);
        
        FrameLayout holder = new FrameLayout(context)
        {

            // Lets a scrolling parent ask the inner WebView whether it can still scroll, instead
            // of asking the fixed-size holder.
            @Override
            public boolean canScrollVertically(int direction)
            {
                return page.canScrollVertically(direction);
            }
        };

        // Added before anything else, so it is child 0; renderTo adds its progress bar after it.
        holder.addView(page, screenWidth, screenHeight);
        holder.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
        page.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Sends page console output to the log, including the injected script's "consoleError"
        // lines for failed images and stylesheets.
        page.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                Log.d("WebConsole", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        disablePageCallback();

        page.setWebViewClient(new WebPageCallbackClient(this, page, urlProcessor, urlHandler, book));
        page.setHorizontalScrollBarEnabled(false);
        page.setVerticalScrollBarEnabled(true);

        WebSettings webSettings = page.getSettings();
        // The injected script, the body onload handler and the calls on app all need JavaScript.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        // Zoom stays supported while both the built-in and the on-screen zoom controls are turned
        // off.
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMinimumFontSize(1);

        return holder;
    }

    /**
     * view must be a holder from createPageView. Every call adds another centered spinner on top
     * of the page and hands it to the page.
     */
    @Override
    public void renderTo(View view, int pageNumber, PageLayoutParams pageLayoutParams)
    {
        int iLeftMargin = 0;
        int iRightMargin = 0;
        ViewGroup holder = (ViewGroup) view;
        Epub2SelectionWebView page = (Epub2SelectionWebView) holder.getChildAt(0);

        ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER;
        holder.addView(pb, frameParams);
        pb.setVisibility(View.VISIBLE);

        page.setProgressBarInstance(pb);
        page.setHtmlHeight(this.getHtmlHeight());
        page.setHtmlWidth(this.getHtmlWidth());
        // When the page is fit to the screen, scrolling is also locked.
        page.setLockedScroll(pageLayoutParams.getFitTheScreen());

        // pageNumber is used directly as the index into the spine.
        SpineReference reference = book.getSpine().getReferences().get(pageNumber);
        String path = book.getContentRoot() + reference.getResource().getHref();

        String htmlTextOfPage = readHtmlText(path);
        if (Extensions.isNotEmpty(htmlTextOfPage))
        {
            DisplayMetrics displayMetrics = ETextBooksApplication.getInstance().getResources().getDisplayMetrics();
            // The viewport is split among the pages shown side by side. Example: a display 1600
            // pixels wide with 2 pages gives 800 per page.
            int webViewWidth = displayMetrics.widthPixels / pageLayoutParams.getPageCount();
            int webViewHeight = displayMetrics.heightPixels - DeviceUtil.upperBarHeight();
            Rect port = new Rect(0, 0, webViewWidth, webViewHeight);

            String META_FOR_EPUB2;
            // The viewport tag goes before the first </head>, with a placeholder scale that is
            // filled in once the scale is known. Without </head>, no tag is added, but the
            // placeholder replacement below still runs.
            int headIndex1 = htmlTextOfPage.indexOf("</head>");
            if (headIndex1 != -1)
            {
                String nextHtml = htmlTextOfPage.substring(0, headIndex1);

                META_FOR_EPUB2 = "<meta name=\"viewport\" content=\"width=" + columnWidth + ", height=" + heightHTML + ", initial-scale=initialScaleValue\" />";

                nextHtml += META_FOR_EPUB2;
                nextHtml += htmlTextOfPage.substring(headIndex1);
                htmlTextOfPage = nextHtml;
            }

            // The placeholder has no regex metacharacters, so replaceAll matches it literally.
            // Every occurrence in the document is replaced, including any in the book's own text.
            String strRegex = "initialScaleValue";
            // Fit-the-screen pages are scaled to both width and height; other pages only to width.
            float scaleVal = ScaleUtil.getScaleValue(page,
                                                     port,
                                                     pageLayoutParams.getFitTheScreen() ? ScaleUtil.StretchMode.WIDTHANDHEIGHT : ScaleUtil.StretchMode.WIDTH,
                                                     htmlTextOfPage,
                                                     density);

            htmlTextOfPage = htmlTextOfPage.replaceAll(strRegex, "" + scaleVal);

            ScaleUtil.scaleReflowableContent(page,
                                             port,
                                             pageLayoutParams.getFitTheScreen() ? ScaleUtil.StretchMode.WIDTHANDHEIGHT : ScaleUtil.StretchMode.WIDTH,
                                             htmlTextOfPage);

            frameParams = (FrameLayout.LayoutParams) page.getLayoutParams();
            // NO_GRAVITY is 0, so the result is just the page gravity.
            frameParams.gravity = Gravity.NO_GRAVITY | pageLayoutParams.getPageGravity();

            // Example: offset multiplier 2 with columnWidth 564 gives -1128, which is two column
            // steps to the left.
            int offsetMultiplier = reference.getResource().getOffsetMultiplier() * (-multiplier);

            // Continuing the example: the left margin is -1088 and the right margin is 1168. Their
            // sum is always 80, so the container stays columnWidth - 80 wide, one column, while
            // the shifted column sits 40px in from the left edge.
            iLeftMargin = offsetMultiplier + 40;
            iRightMargin = Math.abs(offsetMultiplier) + 40;

            page.setLeftMarginValue(iLeftMargin);
        }
        else
        {
            // For empty text, both margins stay 0 and the markup edits below do nothing, since no
            // tags are found. Text that could not be read is not rendered.
            Log.v(LOG_TAG, path);
            if (htmlTextOfPage == null)
            {
                return;
            }
        }

        // The charset is parsed from the markup; if none is found, the WebView's default text
        // encoding is left unchanged.
        String charset = parseCharset(htmlTextOfPage);

        if (Extensions.isNotEmpty(charset))
        {
            page.getSettings().setDefaultTextEncodingName(charset);
        }

        page.setPageNumber(pageNumber);

        // The item's path is passed through the URL processor, and the result becomes the base
        // URL, so relative links and images in the item resolve through it.
        String url = urlProcessor.wrap(path);

        // 5 is the length of "<body". The onload hook and reset style go right after the tag name,
        // ahead of any existing attributes. The hook calls onBodyLoad, which is defined in the
        // script injected below.
        int bodyIndex = htmlTextOfPage.indexOf("<body");
        if (bodyIndex != -1)
        {
            String nextHtml = htmlTextOfPage.substring(0, bodyIndex + 5);
            nextHtml += " onload=\"onBodyLoad()\" style=\"overflow:auto !important; position:relative; margin:0px; -moz-margin:0px;-webkit-margin:0px;display:block;padding: 0px;\"";
            nextHtml += htmlTextOfPage.substring(bodyIndex + 5);
            htmlTextOfPage = nextHtml;
        }

        // This goes before the first </head>. The script injected later is also placed before
        // </head>, so it comes after this block and can use what the block defines.
        int headIndex = htmlTextOfPage.indexOf("</head>");
        if (headIndex != -1)
        {
            String nextHtml = htmlTextOfPage.substring(0, headIndex);
            nextHtml += jsIncludeString;
            nextHtml += htmlTextOfPage.substring(headIndex);
            htmlTextOfPage = nextHtml;
        }

        // 6 is the length of "<head>". Only a bare <head> tag is matched; a head tag with
        // attributes gets no style element.
        int headstart = htmlTextOfPage.indexOf("<head>");
        if (headstart != -1)
        {
            String nextHtml = htmlTextOfPage.substring(0, headstart + 6);
            nextHtml += "<style type=\"text/css\"> </style>";
            nextHtml += htmlTextOfPage.substring(headstart + 6);
            htmlTextOfPage = nextHtml;
        }

        // The test is > 0, so a <title/> at the very start of the text would be left in place.
        // Matches are replaced with a space.
        if (htmlTextOfPage.indexOf("<title/>") > 0)
        {
            htmlTextOfPage = htmlTextOfPage.replace("<title/>", " ");
        }

        // Searched again because the insertions above moved the closing head tag.
        headIndex = htmlTextOfPage.indexOf("</head>");
        if (headIndex != -1)
        {
            // For each image, the script saves the src, clears it, attaches load and error
            // handlers and a 10-second timeout, then restores the src so the handlers are attached
            // before the image can finish loading. Each outcome counts toward the total. With no
            // images, the flag is set at once. Margins are applied only after both body load and
            // images have been recorded; whichever finishes last triggers communicateToNative.
            String nextHtml = htmlTextOfPage.substring(0, headIndex);

            // Waits for body load and all images (with a timeout) before notifying the native side
            String toBeInjected =
                "<script> " +
                    "var currentLeftMargin = " + iLeftMargin + ";\n " +
                    "var currentRightMargin = " + iRightMargin + ";\n " +
                    "var nScreenWidth =" + (screenWidth / density) + "; \n " +
                    "var nScreenHeight=" + (screenHeight / density) + ";\n " +
                    "var nPageMargin =40;\n" +
                    " var bOnBodyLoadFired = false;\n" +
                    " var bAllImagesLoaded = false; \n " +
                    "$(function(){ \n" +
                    " var checkImageLoaded = function() \n" +
                    " { \n" +
                    " var images = $('img'); \n" +
                    " var imageObjs = []; \n" +
                    " var totalImages = images.length; \n" +
                    " var currentImgCount = 0; \n" +
                    " var onLoadComplete = function(val) \n" +
                    " { \n" +
                    " currentImgCount++; \n" +
                    " if(currentImgCount >= totalImages) \n" +
                    " { \n" +
                    " bAllImagesLoaded = true; \n" +
                    " communicateToNative(); \n" +
                    "} \n" +
                    " }\n" +
                    " if(totalImages <= 0) \n" +
                    " { \n" +
                    " bAllImagesLoaded = true; \n" +
                    " } \n" +
                    " var links = $('link'); \n" +
                    " var linkObjs = []; \n" +
                    " for(var ix = 0; ix < links.length; ix++) \n" +
                    " { \n" +
                    " var strLinkRel = links[ix].getAttribute('rel'); \n" +
                    " strLinkType = links[ix].getAttribute('type'); \n" +
                    " if(strLinkRel == 'stylesheet' && strLinkType == 'text/css') \n" +
                    " { \n" +
                    " linkObjs[ix] = {}; \n" +
                    " linkObjs[ix].errorHandler = function() \n" +
                    " { \n" +
                    " console.log(\"consoleError linkObj error: \"+this.getAttribute('href')); \n" +
                    " } \n" +
                    " linkObjs[ix].successHandler = function() \n" +
                    " { \n" +
                    " //console.log(\"linkObj success: \"+this.getAttribute('href')); \n" +
                    "} \n" +
                    " links[ix].onerror = linkObjs[ix].errorHandler; \n" +
                    " links[ix].onload = linkObjs[ix].successHandler; \n" +
                    " } \n" +
                    " } \n" +
                    " for(var i = 0; i < images.length; i++) \n" +
                    " { \n" +
                    " imageObjs[ i] = {}; \n" +
                    " imageObjs[i].imgIndex = i; \n" +
                    " imageObjs[i].src = images[i].getAttribute('src'); \n" +
                    " images[i].setAttribute('src', \"\"); \n" +
                    " images[i].setAttribute('imgindex', i); \n" +
                    " imageObjs[i].errorHandler = function() \n" +
                    " { \n" +
                    " console.log(\"consoleError PM imageObj error: \"+this.getAttribute('src')); \n" +
                    " var iIndex = parseInt(this.getAttribute(\"imgindex\")); \n" +
                    " this.setAttribute('originalWidth', this.width); \n" +
                    " this.setAttribute('originalHeight', this.height); \n" +
                    " clearTimeout(imageObjs[iIndex].tmOut); \n" +
                    " onLoadComplete(); \n" +
                    " } \n" +
                    "  " +
                    "imageObjs[i].successHandler = function() \n" +
                    " { \n" +
                    " //console.log(\"imageObj success: \"+this.getAttribute('src')); \n" +
                    " var iIndex = parseInt(this.getAttribute(\"imgindex\")); \n" +
                    " this.setAttribute('originalWidth', this.width); \n" +
                    " this.setAttribute('originalHeight', this.height); \n" +
                    " clearTimeout(imageObjs[iIndex].tmOut); \n" +
                    " onLoadComplete(); \n" +
                    "}\n" +
                    " imageObjs[i].tmOut = setTimeout(function() \n" +
                    " { \n" +
                    " onLoadComplete(); \n" +
                    " }, 10000); \n" +
                    " images[i].onload = imageObjs[i].successHandler; \n" +
                    " images[i].onerror = imageObjs[i].errorHandler; \n" +
                    " images[i].setAttribute('src',imageObjs[i].src); \n" +
                    " } \n" +
                    " } \n" +
                    " checkImageLoaded(); \n" +
                    " }) \n" +
                    " function onBodyLoad() \n" +
                    "{  \n" +
                    " bOnBodyLoadFired = true; \n" +
                    " app.injectIntoIframe(); \n" +
                    " communicateToNative(); \n" +
                    " }  \n" +
                    " function communicateToNative() \n" +
                    " { \n" +
                    " if(bAllImagesLoaded && bOnBodyLoadFired) \n" +
                    " { \n" +
                    " console.log(\"bodyLoadFired and all images loaded \"); \n" +
                    " app.adjustImageScattering(nScreenWidth,nScreenHeight,nPageMargin); \n " +
                    " \n" +
                    " var bodyElement = document.getElementById(\"mainContainerElement\"); \n" +
                    " bodyElement.style[\"margin-left\"] = currentLeftMargin +\"px\"; \n" +
                    " bodyElement.style[\"margin-right\"] = currentRightMargin +\"px\"; \n" +
                    " \n" +
                    "} \n" +
                    "} \n" +
                    "</script>" +
                    "";

            // The script receives the margins and the screen size in CSS pixels, which may be
            // fractional. Its page margin of 40 matches the 40px margin on the column container.
            nextHtml += toBeInjected;
            nextHtml += htmlTextOfPage.substring(headIndex);
            htmlTextOfPage = nextHtml;
        }

        // 80 leaves a 40px margin on each side. Example: 564 gives columns 484 wide. A column plus
        // the 80px gap equals columnWidth, so one column step is exactly multiplier.
        int calculatedColWidth = columnWidth - 80;
        int calculatedColHeight = heightHTML - 80;

        String newDiv = "<div style=\"overflow:hidden; width:" + columnWidth + "px; height:" + heightHTML + "px; padding: 0px;\">" +
                        "<div id=\"mainContainerElement\" style=\"-webkit-column-width:" + calculatedColWidth + "px; -moz-column-width:" + calculatedColWidth + "px; column-width:" + calculatedColWidth + "px; " +
                        "-webkit-column-gap: 80px; -moz-column-gap: 80px; column-gap: 80px; -webkit-column-rule: 0px solid #000;-moz-column-rule: 0px solid #000;column-rule: 0px solid #000; " +
                        "max-height:" + calculatedColHeight + "px ; min-height:" + calculatedColHeight + "px; margin:40px; padding: 0px;\">";

        // The lazy groups stop at the first '>' and the first </body>. [\s\S] also matches
        // newlines. If there is no body element, the text is left unchanged.
        String pattern = "<body([\\s\\S]*?)>([\\s\\S]*?)(</body>)";

        // $1 keeps the body attributes, including the injected onload. The outer div clips to one
        // page, and the inner div is the mainContainerElement that the script shifts. The
        // zero-size iframe follows the content inside the body.
        String updated = htmlTextOfPage.replaceAll(pattern, "<body $1>" + newDiv + "$2" + "</div>" + "</div>" +
                                                            "<iframe id= \"inputFrame\" width=\"0\" height=\"0\"" +
                                                            "style=\"position:absolute; border: 0px; right: 0px; top: 40px; background-color: white;\"" +
                                                            "></iframe>" +
                                                            "</body>");

        // The page stays hidden while the content loads; the progress bar added above is shown in
        // its place.
        page.setVisibility(View.INVISIBLE);
        // If no charset was parsed, UTF-8 is used.
        page.loadDataWithBaseURL(url, updated, "text/html", charset != null ? charset : "UTF-8", null);
    }
}
