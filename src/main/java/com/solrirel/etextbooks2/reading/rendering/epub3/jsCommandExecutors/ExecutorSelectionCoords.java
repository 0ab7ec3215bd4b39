/*
 * Forwards the current selection rectangle to the view: parse reads left, top, width and height
 * from the top level of the JSON, and executeCommand passes the result to onSelectionChanged.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import android.graphics.Rect;

import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorSelectionCoords extends JsCommandsExecutor {
    private static final String COORDS = "coords";

    @Override
    public Map<String, Object> parse(JSONObject jsonObject) throws JSONException {
        Map<String, Object> results = new HashMap<String, Object>(1);
        results.put(COORDS, parseRectCoordinates(jsonObject));
        return results;
    }

    /**
     * Swallows JSONException, so a message with missing or non-numeric fields yields a null
     * rectangle instead of failing the parse; onSelectionChanged then receives null.
     */
    @Override
    protected Rect parseRectCoordinates(JSONObject jsonObject) throws JSONException {
        //do not parse null coordinates
        Rect rect = null;
        try {
            rect = super.parseRectCoordinates(jsonObject);
        } catch (JSONException e) {

        }
        return rect;
    }

    @Override
    public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
        Rect rect = (Rect) properties.get(COORDS);
        selectionWebView.onSelectionChanged(rect);
    }
}
