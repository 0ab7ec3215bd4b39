/*
 * Handles the script's report of a computed annotation top offset. parse keeps the "top" string.
 * executeCommand stores it on the web view and redraws the note controls, then signals that the
 * note icons are plotted.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.Epub2SelectionMethods;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorAnnotationTopValueCalculated extends JsCommandsExecutor {
	private static final String TOP = "top";

	@Override
	public Map<String, Object> parse(JSONObject objJSON) throws JSONException {
		Map<String, Object> results = new HashMap<String, Object>(1);

		results.put(TOP, objJSON.getString(TOP));

		return results;
	}

	@Override
	public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
        String annotationTopOffset = (String) properties.get(TOP);
        // An empty offset skips the store and the redraw but still sends the notification. The
        // cast below requires Epub2SelectionMethods and throws ClassCastException otherwise.
        if(!annotationTopOffset.isEmpty() && annotationTopOffset != null){
            selectionWebView.setNotesTopOffset(annotationTopOffset);
            selectionWebView.redrawNotesControls();
        }
        ((Epub2SelectionMethods) selectionWebView.getSelectionMethods()).noteIconsPlotted();

	}
}
