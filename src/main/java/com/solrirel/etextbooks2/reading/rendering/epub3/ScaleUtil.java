package com.solrirel.etextbooks2.reading.rendering.epub3;

import android.graphics.Rect;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Computes a WebView's initial scale and layout size from the width and height in the page's
 * viewport meta tag.
 */
public class ScaleUtil {
	private static final String TAG = ScaleUtil.class.getSimpleName();

	public enum StretchMode {
		WIDTH, HEIGHT, WIDTHANDHEIGHT
	}

	/**
	 * Fit content into port considering page's inner width and height Original
	 * page size can be changed after using this method. Method is used to stretch page
	 *
     * @param webView          web view to be stretched
     * @param contentViewInfo      information about layout of  scaleable web view
     * @param stretchMode      {@link StretchMode}
	 * @param pageTextInHtml   html content of web page
	 */
	public static void scale(WebView webView, Rect contentViewInfo,
			StretchMode stretchMode, String pageTextInHtml) {
		Rect pageWidthHeight = parseWidthAndHeight(pageTextInHtml);
		scale(webView, contentViewInfo, stretchMode, pageWidthHeight);
	}

	/**
	 * Fit content into port Original page size can be changed after using this
	 * method.
	 * 
	 * @param webView
	 *            - view where content will be viewed
	 * @param viewPortWidthHeight
	 *            - port pixel size. In case you're creating WebView
	 *            dynamically, you should call this method after that view
	 *            creates with stub ViewPort size, and again call this method
	 *            when view is created!
	 * @param stretchMode
	 *            - you should define how content can be stretched: only width,
	 *            only height or width and height
	 * @param pageWidthHeight
	 *            - width and height of content
	 */
	public static void scale(WebView webView, Rect viewPortWidthHeight,
			StretchMode stretchMode, Rect pageWidthHeight) {

		// Skips work only when both port dimensions are zero, i.e. before layout. Call again once
		// the view has its real size.
		if (viewPortWidthHeight.width() != 0 || viewPortWidthHeight.height() != 0) {
			Pair<Integer, Rect> scaleAndPort = getScaleAndPort(
					viewPortWidthHeight, pageWidthHeight, stretchMode);
			if (scaleAndPort == null) {
				return;
			}

			Rect preferredWidthAndHeight = scaleAndPort.second;
			int scalePercents = scaleAndPort.first.intValue();
			// -1 means no usable scale. The page then uses its own wide viewport at 100%.
			if (scalePercents == -1) {
				webView.getSettings().setUseWideViewPort(true);
				webView.setInitialScale(100);
			} else {
				webView.getSettings().setUseWideViewPort(false);
				webView.setInitialScale(scalePercents);
				ViewGroup.LayoutParams lp = webView.getLayoutParams();
				if (stretchMode == StretchMode.WIDTHANDHEIGHT) {
					lp.width = preferredWidthAndHeight.width();
					lp.height = preferredWidthAndHeight.height();
				}
				// WIDTH clamps each layout dimension to the port. HEIGHT mode leaves the layout
				// params untouched.
				if (stretchMode == StretchMode.WIDTH) {
					lp.width = preferredWidthAndHeight.width() < viewPortWidthHeight.width() ? preferredWidthAndHeight.width()
							: viewPortWidthHeight.width();
					lp.height = preferredWidthAndHeight.height() < viewPortWidthHeight.height() ? preferredWidthAndHeight.height()
							: viewPortWidthHeight.height();
				}
			}
		}
	}

	/**
	 * Fit reflowable content (like epub) into port Original page size can be
	 * changed after using this method.
	 * 
	 * @param webView
	 *            - view where content will be viewed
	 * @param viewPortWidthHeight
	 *            - port pixel size. In case you're creating WebView
	 *            dynamically, you should call this method after that view
	 *            creates with stub ViewPort size, and again call this method
	 *            when view is created!
	 * @param stretchMode
	 *            - you should define how content can be stretched: only width,
	 *            only height or width and height
	 * @param pageTextInHtml
	 *            - html content of web page
	 */
	public static void scaleReflowableContent(WebView webView,
			Rect viewPortWidthHeight, StretchMode stretchMode,
			String pageTextInHtml) {
		// Unlike scale(), WIDTH mode keeps the current initial scale and hides the horizontal
		// scrollbar. The scale is applied only for WIDTHANDHEIGHT.
		Rect pageWidthHeight = parseWidthAndHeight(pageTextInHtml);
		if (viewPortWidthHeight.width() != 0 || viewPortWidthHeight.height() != 0) {
			Pair<Integer, Rect> scaleAndPort = getScaleAndPort(
					viewPortWidthHeight, pageWidthHeight, stretchMode);
			if (scaleAndPort == null) {
				return;
			}

			Rect preferredWidthAndHeight = scaleAndPort.second;
			int scalePercents = scaleAndPort.first.intValue();
			if (scalePercents == -1) {
				webView.getSettings().setUseWideViewPort(true);
				webView.setInitialScale(100);
			} else {
				webView.getSettings().setUseWideViewPort(false);
				ViewGroup.LayoutParams lp = webView.getLayoutParams();
				if (stretchMode == StretchMode.WIDTHANDHEIGHT) {
					lp.width = preferredWidthAndHeight.width();
					lp.height = preferredWidthAndHeight.height();
					webView.setInitialScale(scalePercents);
				}
				if (stretchMode == StretchMode.WIDTH) {
					webView.setHorizontalScrollBarEnabled(false);
					lp.width = preferredWidthAndHeight.width() < viewPortWidthHeight.width() ? preferredWidthAndHeight.width()
							: viewPortWidthHeight.width();
					lp.height = preferredWidthAndHeight.height() < viewPortWidthHeight.height() ? preferredWidthAndHeight.height()
							: viewPortWidthHeight.height();
				}
			}
		}
	}

	/**
	 * Get scale value for webview
	 * 
	 * @param webView
	 *            - view where content will be viewed
	 * @param viewPortWidthHeight
	 *            - port pixel size. In case you're creating WebView
	 *            dynamically, you should call this method after that view
	 *            creates with stub ViewPort size, and again call this method
	 *            when view is created!
	 * @param stretchMode
	 *            - you should define how content can be stretched: only width,
	 *            only height or width and height
	 * @param pageTextInHtml
	 *            - html content of web page
	 * @param density
	 *            density of screen
	 */
	public static float getScaleValue(WebView webView,
			Rect viewPortWidthHeight, StretchMode stretchMode,
			String pageTextInHtml, float density) {
		// Returns a factor, not a percent. It is 1 when there is no viewport size, when there is
		// no usable scale, or in WIDTHANDHEIGHT mode. In WIDTH mode it is divided by density: 150%
		// at density 2.0 gives 0.75.
		Rect pageWidthHeight = parseWidthAndHeight(pageTextInHtml);
		Pair<Integer, Rect> scaleAndPort = getScaleAndPort(viewPortWidthHeight,
				pageWidthHeight, stretchMode);
		if (scaleAndPort == null) {
			return 1;
		}

		int scalePercents = scaleAndPort.first.intValue();
		float scaleValue = (float) scalePercents / 100;
		if (scalePercents == -1) {
			scaleValue = 1;
		} else {
			if (stretchMode == StretchMode.WIDTHANDHEIGHT) {
				scaleValue = 1;
			}
			if (stretchMode == StretchMode.WIDTH) {
				scaleValue = scaleValue / density;
			}
		}
		return scaleValue;
	}

	/**
	 * Get optimal size for content and screen scale method
	 * 
	 * @param viewPortWidthHeight
	 *            - port pixel size. In case you're creating WebView
	 *            dynamically, you should call this method after that view
	 *            creates with stub ViewPort size, and again call this method
	 *            when view is created!
	 * @param pageWidthHeight
	 *            - width and height of content
	 * @param stretchMode
	 *            - you should define how content can be stretched: only width,
	 *            only height or width and height
	 * @return - width and height of finel view and scale
	 */
	private static Pair<Integer, Rect> getScaleAndPort(
			Rect viewPortWidthHeight, Rect pageWidthHeight, StretchMode stretchMode) {
		// Returns null only when both page dimensions are zero. If just one is zero, the float
		// division yields Infinity or NaN rather than throwing.
		float originalWidth = pageWidthHeight.width();
		float originalHeight = pageWidthHeight.height();
		if (originalHeight == 0 && originalWidth == 0) {
			return null;
		}
		float viewWidth = viewPortWidthHeight.width();
		float viewHeight = viewPortWidthHeight.height();
		float scaleValue = -1;
		float preferredWidth;
		float preferredHeight;
		Rect preferredWidthAndHeight = null;
		switch (stretchMode) {
		case WIDTH:
			scaleValue = viewWidth / originalWidth;
			break;
		case HEIGHT:
			scaleValue = viewHeight / originalHeight;
			break;
		case WIDTHANDHEIGHT:
			// Fits the whole page. With port 1024x768 and page 800x1000, the ratios are 1.28 and
			// 0.768, so 0.768 wins, giving 76% and 614x768.
			float maxWidth = viewWidth / originalWidth;
			float maxHeight = viewHeight / originalHeight;
			scaleValue = Math.min(maxWidth, maxHeight);
			break;
		}

		// Truncates, so 0.768 becomes 76. Anything below 0.01, or NaN, becomes 0 and is mapped to
		// -1.
		int scalePercents = (int) (scaleValue * 100);
		if (scalePercents <= 0) {
			scalePercents = -1;
		}
		preferredWidth = scaleValue * originalWidth;
		preferredHeight = scaleValue * originalHeight;

		preferredWidthAndHeight = new Rect(0, 0, (int) preferredWidth,
				(int) preferredHeight);
		return new Pair<Integer, Rect>(scalePercents, preferredWidthAndHeight);
	}

	/**
	 * Parse dimansions from tag "viewport" <meta name="viewport"
	 * content="width=320,height=240,inital-scale=1.0">
	 *
	 * @param htmlText
	 *            text with tag "viewport"
	 * @return
	 */
	public static Rect parseWidthAndHeight(String htmlText) {
		// Keeps the attributes before name="viewport". If no width appears there, it takes those
		// after it instead, so the content attribute may sit on either side.
		String dimensionsTags = htmlText.replaceAll(
				"([\\s\\S]*)?<meta([\\s\\S]*?)name=[\"']viewport[\"']([\\s\\S]*?)>([\\s\\S]*)", "$2");
		if (dimensionsTags.indexOf("width") == -1) {
			dimensionsTags = htmlText
					.replaceAll(
							"([\\s\\S]*)?<meta([\\s\\S]*?)name=[\"']viewport[\"']([\\s\\S]*?)>([\\s\\S]*)",
							"$3");
		}

		dimensionsTags = dimensionsTags.replaceAll(
				"([\\s\\S]*?)content=[\"']([\\s\\S]*?)[\"']([\\s\\S]*)", "$2");
		// Whitespace is stripped, so content="width=320, height=240" yields a 320x240 rect.
		// Missing keys stay 0, as does a non-integer value such as "device-width".
		dimensionsTags = dimensionsTags.replaceAll("[\\s]", "");
		String[] dimensionsTagsArray = dimensionsTags.split(",");
		int pageWidth = 0;
		int pageHeight = 0;
		for (int i = 0; i < dimensionsTagsArray.length; i++) {
			String[] keyValue = dimensionsTagsArray[i].split("=");
			if (keyValue[0].equals("width")) {
				try {
					pageWidth = Integer.parseInt(keyValue[1]);
				} catch (NumberFormatException e) {
					// Non-numeric width leaves the value at 0.
				}
				continue;
			}
			if (keyValue[0].equals("height")) {
				try {
					pageHeight = Integer.parseInt(keyValue[1]);
				} catch (NumberFormatException e) {
					// Non-numeric height leaves the value at 0.
				}
			}
		}
		return new Rect(0, 0, pageWidth, pageHeight);
	}

}
