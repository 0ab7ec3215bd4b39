/*
 * Saves a note anchored by the page script: parse reads the note string, a point from the
 * top-level left and top fields, a rectangle from the nested coords object and the cfi_note
 * string. executeCommand builds a HighlightObject flagged as a note and persists it through
 * LibraryManager. It then adds the note to the view's list and selects it. Last, it places the
 * note button and popup at the right edge of the view, level with the point.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import android.graphics.Point;
import android.graphics.Rect;

import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionMethods;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorSaveNote extends JsCommandsExecutor {

    private static final String NOTE = "note";
    private static final String POINT = "point";
    private static final String COORDS = "coords";
    private static final String CFI_NOTE = "cfi_note";

    @Override
    public Map<String, Object> parse(JSONObject jsonObject) throws JSONException {
        Map<String, Object> results = new HashMap<String, Object>(2);
        results.put(NOTE, jsonObject.getString(NOTE));
        results.put(POINT, parsePointCoordinates(jsonObject));
        results.put(COORDS, parseRectCoordinates(jsonObject.getJSONObject(COORDS)));
        results.put(CFI_NOTE, jsonObject.getString(CFI_NOTE));
        return results;
    }

    @Override
    public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
        SelectionMethods selectionMethods = selectionWebView.getSelectionMethods();
        EpubBook epubBook = viewFactory.getBook();
        Point point = (Point) properties.get(POINT);
        // The decoded location is what newer books store; books at EPUB 2.0 or lower store
        // cfi_note instead.
        String location = SelectionMethods.decode((String) properties.get(NOTE), point);
        HighlightObject note;
        if (epubBook.getEpubVersion() <= 2.0) {
            if (!selectionWebView.useJavaScript()) {
                selectionWebView.removeSelection();
                selectionWebView.invalidate();
            }
            String noteData = (String) properties.get(NOTE);
            // Same timestamp format as highlights: the second '_' piece of the fourth '$' piece,
            // parsed as epoch milliseconds, e.g. "a$b$c$d_1000" gives Date(1000).
            String highlightTimestamp = noteData.split("\\$")[3].split("_")[1];
            String cfi_data = (String) properties.get(CFI_NOTE);
            // Notes are stored with empty text under the view's chapter number, and true as the
            // last argument where highlights pass false.
            note = new HighlightObject("", selectionWebView.getChapterNumber(), selectionWebView.getPageNumber(), cfi_data, new Date(Long.parseLong(highlightTimestamp)), true);
        } else {
            note = new HighlightObject("", selectionWebView.getChapterNumber(), selectionWebView.getPageNumber(),
                    location, new Date(), true);
        }
        // Transforming a copy keeps the parsed Rect in properties unchanged.
        Rect rect = new Rect((Rect) properties.get(COORDS));
        selectionWebView.transformIntrinsicCoordsToScreen(rect);
        LibraryManager.get().addHighlightObject(note, selectionWebView.getBookId(), selectionWebView.getUnitId());
        selectionMethods.getNotesHighlights().add(note);
        selectionMethods.setSelectedHighlight(note);
        // x is the view width less the button width and the right margin, e.g. width 1080 and
        // button 96 leave 984 before the margin is taken off; y converts the point's content y
        // with contentToDimension.
        selectionMethods.addNoteBtnAndShowPopup(selectionWebView.getMeasuredWidth() - selectionMethods.getNoteBtnWidth()
                - SelectionMethods.NOTE_BOOKMARK_BUTTON_RIGHT_MARGIN, selectionWebView.contentToDimension(point.y), rect);
    }
}
