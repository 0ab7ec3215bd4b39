/*
 * Reacts to the page script finishing its setup. It first enables the view factory's page
 * callback, then, depending on the book's EPUB version, asks the selection methods to send their
 * loading request and redraws the note controls.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorFinishInit extends JsCommandsExecutor {
	@Override
	public Map<String, Object> parse(JSONObject objJSON) throws JSONException {
		return null;
	}

	@Override
	public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
		viewFactory.enablePageCallback();

		EpubBook epubbook = viewFactory.getBook();
		// Versions of 3.0 or above and 2.0 or below take the same steps; a version strictly
		// between them, such as 2.5, only gets the page callback enabled.
		if (epubbook.getEpubVersion() >= 3.0) {
			selectionWebView.getSelectionMethods().sendJavaScriptRequestOnLoading();
			selectionWebView.redrawNotesControls();
		} else if (epubbook.getEpubVersion() <= 2.0) {
			selectionWebView.getSelectionMethods().sendJavaScriptRequestOnLoading();
			selectionWebView.redrawNotesControls();
		}
	}
}
