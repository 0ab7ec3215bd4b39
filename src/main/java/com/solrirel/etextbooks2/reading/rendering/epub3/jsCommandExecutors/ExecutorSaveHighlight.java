/*
 * Saves a highlight reported by the page script: parse collects the bookmark string, the
 * highlighted text, a rectangle from the nested coords object and the CFI string. executeCommand
 * builds a HighlightObject from them and persists it through LibraryManager. It then adds the
 * object to the view's in-memory list, selects it and hands it to saveHighlight with its on-screen
 * rectangle. Books at EPUB version 2.0 or lower take a legacy path with a different location and
 * timestamp.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import android.graphics.Rect;

import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionMethods;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionView;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorSaveHighlight extends JsCommandsExecutor {

    private static final String BOOKMARK = "bookmark";
    private static final String TEXT = "text";
    private static final String COORDS = "coords";
    private static final String CFI = "cfi_data";

    @Override
    public Map<String, Object> parse(JSONObject jsonObject) throws JSONException {
        Map<String, Object> results = new HashMap<String, Object>(2);
        results.put(BOOKMARK, jsonObject.getString(BOOKMARK));
        results.put(TEXT, jsonObject.getString(TEXT));
        results.put(COORDS, parseRectCoordinates(jsonObject.getJSONObject(COORDS)));
        results.put(CFI, jsonObject.getString(CFI));
        return results;
    }

    @Override
    public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
        EpubBook epubbook = viewFactory.getBook();
        SelectionMethods selectionMethods = selectionWebView.getSelectionMethods();
        HighlightObject note;
        // Legacy books store the CFI string as the location and take the creation time from the
        // bookmark; newer books store the bookmark itself as the location and use the current
        // time.
        if (epubbook.getEpubVersion() <= 2.0) {
            if (!selectionWebView.useJavaScript()) {
                selectionWebView.removeSelection();
                selectionWebView.invalidate();
            }
            // Takes the fourth '$'-separated piece, then its second '_'-separated piece, as epoch
            // milliseconds; e.g. "a$b$c$d_1000" gives "1000" and Date(1000). Fewer pieces throw
            // ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
            String highlightTimestamp = ((String) properties.get(BOOKMARK)).split("\\$")[3].split("_")[1];
            note = new HighlightObject((String) properties.get(TEXT), selectionWebView.getChapterNumber(),
                    selectionWebView.getPageNumber(), (String) properties.get(CFI), new Date(Long.parseLong(highlightTimestamp)), false);
            note.setColor(SelectionView.DEFAULT_HIGHLIGHT_COLOR);
        } else {
            note = new HighlightObject((String) properties.get(TEXT), selectionWebView.getChapterNumber(),
                    selectionWebView.getPageNumber(), (String) properties.get(BOOKMARK), new Date(), false);
            note.setColor(SelectionView.DEFAULT_HIGHLIGHT_COLOR);
        }
        // A copy is transformed so the Rect kept in properties stays in the page's intrinsic
        // coordinates.
        Rect rect = new Rect((Rect) properties.get(COORDS));
        selectionWebView.transformIntrinsicCoordsToScreen(rect);
        LibraryManager.get().addHighlightObject(note, selectionWebView.getBookId(), selectionWebView.getUnitId());
        selectionMethods.getNotesHighlights().add(note);
        selectionMethods.setSelectedHighlight(note);
        selectionMethods.saveHighlight(note, rect);
    }
}
