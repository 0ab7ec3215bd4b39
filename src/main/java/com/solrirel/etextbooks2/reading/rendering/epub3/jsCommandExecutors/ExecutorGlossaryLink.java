/*
 * Opens a glossary popup for a tapped term. parse keeps the term text and rectangle.
 * executeCommand converts the rectangle to screen coordinates and asks the factory's glossary
 * manager to show the popup anchored to the web view, with the tapped text as the lookup key.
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

public class ExecutorGlossaryLink extends JsCommandsExecutor {

	private static final String CONTENT = "content";
	private static final String COORDS = "coords";

	@Override
	public Map<String, Object> parse(JSONObject objJSON) throws JSONException {
		Map<String, Object> results = new HashMap<String, Object>(2);

		results.put(CONTENT, objJSON.getString(CONTENT));
		results.put(COORDS, parseRectCoordinates(objJSON.getJSONObject(COORDS)));

		return results;
	}

	@Override
	public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
		// calculate coordinates for popup
		PopupData popupData = new PopupData();
		popupData.setContent((String) properties.get(CONTENT));
		// The content rect is mapped to view pixels and then offset by the web view's position on
		// screen.
		Rect rect = selectionWebView.contentToDimension((Rect) properties.get(COORDS));
		int[] locationOnScreen = new int[2];
		selectionWebView.getLocationOnScreen(locationOnScreen);
		rect.offset(locationOnScreen[0], locationOnScreen[1]);
		ZoomView zoomView = viewFactory.getZoomView();
		int[] zoomViewLocationOnScreen = new int[2];
		zoomView.getLocationOnScreen(zoomViewLocationOnScreen);
		// The zoom shift works in the zoom view's local coordinates. So the rect is moved into
		// that space, shifted by the scale offset, and moved back to screen coordinates.
		rect.offset(-zoomViewLocationOnScreen[0], -zoomViewLocationOnScreen[1]);
		rect = zoomView.shiftByScaleOffset(rect);
		rect.offset(zoomViewLocationOnScreen[0], zoomViewLocationOnScreen[1]);
		popupData.setRect(rect);
		viewFactory.getGlossaryManager().show(selectionWebView, popupData);
	}

}
