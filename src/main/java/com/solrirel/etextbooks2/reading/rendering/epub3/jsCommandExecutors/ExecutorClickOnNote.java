/*
 * Handles a tap on a note marker. parse reads the note's serialized location and its rectangle.
 * executeCommand picks the matching note, converts a copy of the rectangle to screen coordinates,
 * and opens the note's delete/edit popup there.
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

public class ExecutorClickOnNote extends JsCommandsExecutor {

	private static final String NOTE = "note";
	private static final String COORDS = "coords";

	@Override
	public Map<String, Object> parse(JSONObject objJSON) throws JSONException {
		Map<String, Object> results = new HashMap<String, Object>(1);

		results.put(NOTE, objJSON.getString(NOTE));
		results.put(COORDS, parseRectCoordinates(objJSON.getJSONObject(COORDS)));

		return results;
	}

	@Override
	public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
		String highlightSerialized = (String) properties.get(NOTE);
		HighlightObject selectedHighlight = null;
		SelectionMethods selectionMethods = selectionWebView.getSelectionMethods();
		for (HighlightObject note : selectionMethods.getNotesHighlights()) {
			// A note matches when its location equals or contains the sent string and it is not a
			// highlight, so a stored location that extends the sent string still matches. The
			// first match is used.
			if ((note.getLocation().equals(highlightSerialized) || note.getLocation().contains(highlightSerialized)) && !note.isHighlight()) {
				selectedHighlight = note;
				break;
			}
		}
		// This runs even when no note matched, so the popup call can receive a null note.
		Rect rect = new Rect((Rect) properties.get(COORDS));
		selectionWebView.transformIntrinsicCoordsToScreen(rect);
		selectionWebView.getSelectionMethods().showNoteDeleteEditPopup(selectedHighlight, rect);
	}

}
