/*
 * Opens a footnote popup for a tapped footnote link. parse keeps the link's src and rectangle.
 * executeCommand turns the rectangle from web content coordinates into screen coordinates that
 * allow for scrolling and zoom, then asks the factory's footnote manager to show the popup
 * anchored to the web view.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import android.graphics.Rect;

import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup.PopupData;
import com.solrirel.etextbooks2.reading.rendering.multipage.ZoomView;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorFootnoteLink extends JsCommandsExecutor {
	private static final String SRC = "src";
	private static final String COORDS = "coords";

	@Override
	public Map<String, Object> parse(JSONObject objJSON) throws JSONException {
		Map<String, Object> results = new HashMap<String, Object>(2);

		results.put(SRC, objJSON.getString(SRC));
		results.put(COORDS, parseRectCoordinates(objJSON.getJSONObject(COORDS)));

		return results;
	}

	@Override
	public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
		// calculate coordinates for popup
		PopupData popupData = new PopupData();
		popupData.setContent((String) properties.get(SRC));
		// contentToDimension maps the content rect into view pixels. Subtracting scrollY and
		// adding the web view's screen position then gives screen coordinates.
		Rect rect = selectionWebView.contentToDimension((Rect) properties.get(COORDS));
		rect.top -= selectionWebView.getScrollY();
		rect.bottom -= selectionWebView.getScrollY();
		int[] locationOnScreen = new int[2];
		selectionWebView.getLocationOnScreen(locationOnScreen);
		rect.offset(locationOnScreen[0], locationOnScreen[1]);
		ZoomView zoomView = viewFactory.getZoomView();
		int[] zoomViewLocationOnScreen = new int[2];
		zoomView.getLocationOnScreen(zoomViewLocationOnScreen);
		// The zoom shift works in the zoom view's local coordinates. So the rect is moved into
		// that space, shifted by the zoom's scale offset, and moved back to screen coordinates.
		rect.offset(-zoomViewLocationOnScreen[0], -zoomViewLocationOnScreen[1]);
		rect = zoomView.shiftByScaleOffset(rect);
		rect.offset(zoomViewLocationOnScreen[0], zoomViewLocationOnScreen[1]);
		popupData.setRect(rect);
		viewFactory.getFootnoteManager().show(selectionWebView, popupData);
	}

}
