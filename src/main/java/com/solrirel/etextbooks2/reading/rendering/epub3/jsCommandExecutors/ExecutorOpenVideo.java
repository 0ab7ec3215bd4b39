/*
 * Handles a command that opens a video: parse keeps the src string from the JSON, and
 * executeCommand shows the video dialog for that URI.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.epub3.video.VideoActivityDialog;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorOpenVideo extends JsCommandsExecutor {

    private static final String SRC = "src";

    @Override
    public Map<String, Object> parse(JSONObject jsonObject) throws JSONException {
        Map<String, Object> results = new HashMap<String, Object>(1);
        // getString throws JSONException when src is absent, so parse fails rather than storing
        // null.
        results.put(SRC, jsonObject.getString(SRC));
        return results;
    }

    @Override
    public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
        String uri = (String) properties.get(SRC);
        // The dialog gets the URI plus the URL processor's verdict on whether that URI is an
        // external link.
        VideoActivityDialog.openDialog(viewFactory.getViewFactoryContext(), uri, viewFactory.getUrlProcessor().isExternalLink(uri));
    }
}
