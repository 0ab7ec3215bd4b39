/*
 * Handles a tap on a highlight reported by the page script. parse reads the serialized highlight
 * location and its rectangle. executeCommand finds the matching highlight among the selection
 * methods' notes and passes it, with a screen rectangle, to onHighlightClick.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import android.graphics.Rect;

import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionMethods;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorClickOnHighlight extends JsCommandsExecutor {

	private static final String HIGHLIGHT = "highlight";
	private static final String COORDS = "coords";

	@Override
	public Map<String, Object> parse(JSONObject objJSON) throws JSONException {
		Map<String, Object> results = new HashMap<String, Object>(1);

		results.put(HIGHLIGHT, objJSON.getString(HIGHLIGHT));
		results.put(COORDS, parseRectCoordinates(objJSON.getJSONObject(COORDS)));

		return results;
	}

	@Override
	public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
		String highlightSerialized = (String) properties.get(HIGHLIGHT);
		HighlightObject selectedHighlight = null;
		SelectionMethods selectionMethods = selectionWebView.getSelectionMethods();
		for (HighlightObject note : selectionMethods.getNotesHighlights()) {
			// Only an exact location match that is a highlight, not a note, is taken; the first
			// match wins. If nothing matches, the tap is ignored.
			if (note.getLocation().equals(highlightSerialized) && note.isHighlight()) {
				selectedHighlight = note;
				break;
			}
		}
		if (selectedHighlight != null) {
			// The rect is copied so that converting to screen coordinates leaves the rect stored
			// in the parsed map unchanged.
			Rect rect = new Rect((Rect) properties.get(COORDS));
			selectionWebView.transformIntrinsicCoordsToScreen(rect);
			selectionMethods.onHighlightClick(selectedHighlight, rect);
		}
	}

}
