/*
 * Forwards the script's annotations-plotted event. parse carries no data and returns null.
 * executeCommand calls annotationsPlotted on the web view's selection methods, which must be
 * Epub2SelectionMethods or the cast throws ClassCastException.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.Epub2SelectionMethods;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorAnnotationsPlotted extends JsCommandsExecutor {
	@Override
	public Map<String, Object> parse(JSONObject objJSON) throws JSONException {
		return null;
	}

	@Override
	public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
		((Epub2SelectionMethods) selectionWebView.getSelectionMethods()).annotationsPlotted();
	}
}
