/*
 * Base for the page-script commands: parse turns a command's JSON into a property map, and
 * executeCommand acts on that map with the view factory and web view, so the keys parse writes
 * must match the ones executeCommand reads.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import android.graphics.Point;
import android.graphics.Rect;

import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsCommandsExecutor {

    public abstract Map<String, Object> parse(JSONObject jsonObject) throws JSONException;

    public abstract void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties);

    protected Point parsePointCoordinates(JSONObject jsonObject) throws JSONException {
        int x = jsonObject.getInt("left");
        int y = jsonObject.getInt("top");
        return new Point(x, y);
    }

    protected Rect parseRectCoordinates(JSONObject jsonObject) throws JSONException {
        int left = jsonObject.getInt("left");
        int top = jsonObject.getInt("top");
        int width = jsonObject.getInt("width");
        int height = jsonObject.getInt("height");
        // Width and height become right and bottom edges; e.g. left 10, top 20, width 30, height
        // 40 gives Rect(10, 20, 40, 60).
        return new Rect(left, top, left + width, top + height);
    }
}
