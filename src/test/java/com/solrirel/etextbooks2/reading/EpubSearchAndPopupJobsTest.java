package com.solrirel.etextbooks2.reading;

import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.COORDS;
import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.RECT;
import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.page;
import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.popup;
import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.read;
import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;
import com.solrirel.etextbooks2.reading.search.beans.TextSearchResult;
import com.solrirel.etextbooks2.reading.search.view.SearchPanel;
import com.solrirel.etextbooks2.reading.search.view.SearchPanelMode;
import com.solrirel.etextbooks2.reading.search.view.SearchResultAdapter;
import com.solrirel.etextbooks2.testutil.TestRichEpubs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Search, print-page lookup, glossary and footnote popups, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EpubSearchAndPopupJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Types the query into the open search panel, submits it and waits for the text search. */
    static SearchResultAdapter search(ReadingActivity reading, String query) throws Exception {
        SearchPanel panel = (SearchPanel) reading.findViewById(R.id.search_panel);
        EditText input = (EditText) panel.findViewById(R.id.search_input);
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < 250 && panel.getMode() == SearchPanelMode.SEARCHING_IN_PROGRESS; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return panel.getSearchResultAdapter();
    }

    static void printPage(ReadingActivity reading, String page) {
        ((EditText) reading.findViewById(R.id.et_print_page)).setText(page);
        reading.findViewById(R.id.iv_find_print_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String popupText(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return ((TextView) window.getContentView().findViewById(id)).getText().toString();
    }

    @Test
    public void searchFindsTextGlossaryAndNotesAndMovesToTheHitAndToAPrintPage() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub")));
        send(page(reading, 0), "saveNote", "{\"note\":\"hmh$0$6$note_1\",\"left\":10,\"top\":60," + COORDS
                + ",\"cfi_note\":\"chars(0,6)\"}");
        Dialog note = popup(reading);
        ((EditText) note.findViewById(R.id.edit_text)).setText("More light energy here");
        note.findViewById(R.id.left_button).performClick();
        reading.findViewById(R.id.search_btn).performClick();

        SearchResultAdapter results = search(reading, "Light Energy");
        assertEquals(2, results.getTextEntries().size());
        TextSearchResult first = results.getTextEntries().get(0);
        assertEquals(1, first.getPage());
        assertTrue(first.getText(), first.getText().contains(" brings light energy to the leaf. The "));
        assertEquals("light energy", first.getText().substring(first.getSearchQueryPosition(),
                first.getSearchQueryPosition() + first.getSearchQueryLength()));
        assertEquals(1, results.getNoteEntries().size());
        results.getView(1, null, null).performClick(); // rows: text title, hits, notes title, note
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reading.getBookController().getCurrentPage());

        results = search(reading, "chloro");
        String shown = ((TextView) results.getView(1, null, null).findViewById(R.id.glossary_term_definition)).getText().toString();
        // The definition is a paragraph: the dot ends its sentence, inside the paragraph.
        assertEquals("Chlorophyll - \n\n" + TestRichEpubs.DEFINITION + ".\n\n", shown);

        printPage(reading, "12");
        assertEquals(0, reading.getBookController().getCurrentPage());
    }

    @Test
    public void epub2SearchFindsTheTextOfTheIndexedColumns() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub2(tmp.newFile("rich2.epub")));
        reading.findViewById(R.id.search_btn).performClick();
        SearchResultAdapter results = search(reading, "light energy");
        assertEquals(2, results.getTextEntries().size());
        assertEquals(1, results.getTextEntries().get(0).getPage());
    }

    @Test
    public void glossaryAndFootnoteLinksOpenTheirEntriesUntilThePageTurns() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub")));
        send(page(reading, 0), "glossaryLink", "{\"content\":\"" + TestRichEpubs.TERM + "\"," + COORDS + "}");
        assertEquals(TestRichEpubs.TERM, popupText(R.id.glossary_term_view_id));
        assertEquals(TestRichEpubs.DEFINITION + ".\n\n", popupText(R.id.glossary_definition_view_id));
        PopupWindow glossary = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();

        // The footnote already ends its sentence, so no dot is added.
        send(page(reading, 0), "footnoteLink", "{\"src\":\"fn1\"," + COORDS + "}");
        assertEquals(TestRichEpubs.FOOTNOTE + "\n\n", popupText(R.id.glossary_definition_view_id));
        PopupWindow footnote = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();

        assertTrue(glossary.isShowing());
        reading.getBookController().getControl().moveTo(1, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(glossary.isShowing());
        assertFalse(footnote.isShowing());
    }

    @Test
    public void rulesNothingSelectedNoSearchHitUnknownPrintPageAndUnknownTerm() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub")));
        SelectionWebView page = page(reading, 0);
        // A selection of nothing (the script sends no rect) closes the popup a selection opened.
        send(page, "selectionCoords", RECT);
        assertTrue(page.getSelectionMethods().highlightNotePopupIsVisible());
        send(page, "selectionCoords", "{}");
        assertNull(page.findViewById(R.id.left_button));
        assertFalse(page.isSelectionInProgress());

        reading.findViewById(R.id.search_btn).performClick();
        TextView hint = (TextView) reading.findViewById(R.id.search_results_hint);
        assertEquals(0, search(reading, "zebra").getCount());
        assertEquals(reading.getString(R.string.search_no_results_found), hint.getText().toString());
        printPage(reading, "13");
        printPage(reading, "99");
        assertEquals(1, reading.getBookController().getCurrentPage());
        assertEquals(reading.getString(R.string.search_no_results_found), hint.getText().toString());

        send(page, "glossaryLink", "{\"content\":\"xylem\"," + COORDS + "}");
        assertEquals("xylem", popupText(R.id.glossary_term_view_id));
        assertEquals(reading.getString(R.string.glossary_term_no_found), popupText(R.id.glossary_definition_view_id));

        // Emptying the box in place, as deleting the typed text does, resets the panel.
        SearchPanel panel = (SearchPanel) reading.findViewById(R.id.search_panel);
        search(reading, "zebra");
        ((EditText) panel.findViewById(R.id.search_input)).getText().clear();
        assertEquals(SearchPanelMode.PREPARE_TO_SEARCH, panel.getMode());
    }
}
