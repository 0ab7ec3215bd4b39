package com.solrirel.etextbooks2.reading;

import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.page;
import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.popup;
import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.read;
import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.solrirel.etextbooks2.R;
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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EpubSearchAndMediaJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Types the query into the search panel, submits it and waits until the text search ends. */
    static SearchResultAdapter search(ReadingActivity reading, String query) throws Exception {
        SearchPanel panel = (SearchPanel) reading.findViewById(R.id.search_panel);
        EditText input = (EditText) panel.findViewById(R.id.search_input);
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < 250 && panel.getMode() == SearchPanelMode.SEARCHING_IN_PROGRESS
                || panel.getSearchResultAdapter().getTextEntries().isEmpty() && i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return panel.getSearchResultAdapter();
    }

    @Test
    public void searchFindsTextGlossaryAndNotesAndMovesToTheHitAndToAPrintPage() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub"), false));
        send(page(reading, 0), "saveNote", "{\"note\":\"hmh$0$6$note_1\",\"left\":10,\"top\":40,"
                + "\"coords\":{\"left\":10,\"top\":40,\"width\":60,\"height\":16},\"cfi_note\":\"chars(0,6)\"}");
        Dialog note = popup(reading).getDialog();
        ((EditText) note.findViewById(R.id.edit_text)).setText("More light energy here");
        note.findViewById(R.id.left_button).performClick();
        reading.findViewById(R.id.search_btn).performClick();

        SearchResultAdapter results = search(reading, "Light Energy");
        assertEquals(2, results.getTextEntries().size());
        TextSearchResult first = results.getTextEntries().get(0);
        assertEquals(1, first.getPage());
        assertEquals("light energy", first.getText().substring(first.getSearchQueryPosition(),
                first.getSearchQueryPosition() + first.getSearchQueryLength()));
        assertTrue(first.getText(), first.getText().contains(" brings light energy to the leaf. The "));
        assertEquals(1, results.getNoteEntries().size());
        // Rows: the text title, its hits, the notes title and the note.
        results.getView(1, null, null).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reading.getBookController().getCurrentPage());

        results = search(reading, "chloro");
        assertEquals(1, results.getGlossaryEntries().size());
        String shown = ((TextView) results.getView(1, null, null).findViewById(R.id.glossary_term_definition)).getText().toString();
        assertTrue(shown, shown.startsWith("Chlorophyll - " + TestRichEpubs.DEFINITION));

        ((EditText) reading.findViewById(R.id.et_print_page)).setText("12");
        reading.findViewById(R.id.iv_find_print_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reading.getBookController().getCurrentPage());
    }

    @Test
    public void aSearchWithNoHitOrAnUnknownPrintPageSaysSo() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub"), false));
        reading.findViewById(R.id.search_btn).performClick();
        TextView hint = (TextView) reading.findViewById(R.id.search_results_hint);

        SearchResultAdapter results = search(reading, "zebra");
        assertEquals(0, results.getCount());
        assertEquals(reading.getString(R.string.search_no_results_found), hint.getText().toString());

        ((EditText) reading.findViewById(R.id.et_print_page)).setText("99");
        reading.findViewById(R.id.iv_find_print_next).performClick();
        assertEquals(0, reading.getBookController().getCurrentPage());
        assertEquals(reading.getString(R.string.search_no_results_found), hint.getText().toString());
    }
}
