/*
 * Toggles the application's action bar on each tap reported by the page.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorTapOnScreen extends JsCommandsExecutor {
    @Override
    public Map<String, Object> parse(JSONObject jsonObject) throws JSONException {
        // No payload is read; executeCommand ignores properties, so this class never touches the
        // null map returned here.
        return null;
    }

    @Override
    public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
        ETextBooksApplication.getInstance().getActionBarController().toggle();
    }
}
