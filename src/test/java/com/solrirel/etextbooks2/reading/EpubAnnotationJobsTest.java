package com.solrirel.etextbooks2.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.webkit.WebView;
import com.solrirel.etextbooks2.model.epub2.readers.Epub2Reader;
import com.solrirel.etextbooks2.reading.rendering.JSInterface;
import org.robolectric.shadows.ShadowWebView;
import android.view.ViewGroup;
import android.app.Dialog;
import android.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;
import com.solrirel.etextbooks2.ETextBooksApplication;
import java.util.Set;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import android.widget.ListView;
import android.widget.TextView;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.reading.rendering.selection.popups.HighlightDialogFragment;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionUtils;
import java.util.ArrayList;
import java.util.List;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;
import java.net.URLEncoder;

import com.solrirel.etextbooks2.AppStarter;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.testutil.TestRichEpubs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EpubAnnotationJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static ReadingActivity read(File book) throws Exception {
        // The EPUB2 page index is cached per book id in a folder fixed for the whole run.
        new File(Epub2Reader.PAGE_INDEX_FOLDER, "1_epub2CustomPageIndexingFile").delete();
        Epub2Reader.PAGE_INDEX_FOLDER.mkdirs();
        Activity library = AppStarter.start(book);
        AbsListView grid = (AbsListView) library.findViewById(R.id.booksViewId);
        shadowOf(Looper.getMainLooper()).idle();
        View cell = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(cell, 0, 0);
        Intent next = shadowOf(library).getNextStartedActivity();
        Activity management = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        management.findViewById(R.id.read_button).performClick();
        return open(shadowOf(management).getNextStartedActivity());
    }

    /**
     * Builds ReadingActivity for the current book and waits until its pages are set up; an EPUB2
     * chapter loaded into the hidden indexing page is answered as one column, as its script would.
     */
    static ReadingActivity open(Intent intent) throws Exception {
        ReadingActivity reading = Robolectric.buildActivity(ReadingActivity.class, intent).setup().get();
        String indexed = null;
        for (int i = 0; i < 200 && reading.getControlsController() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            WebView indexing = Epub2Reader.pseudoView;
            ShadowWebView.LoadDataWithBaseURL load = indexing == null || indexing.getContext() != reading ? null
                    : shadowOf(indexing).getLastLoadDataWithBaseURL();
            if (load != null && !load.baseUrl.equals(indexed)) {
                indexed = load.baseUrl;
                ((JSInterface) shadowOf(indexing).getJavascriptInterface("CommunicationInterface")).pageRendered(
                        "[{\"name\":\"c\",\"characterOffset\":\"0\",\"cfi\":\"chars(0,90)\",\"bookmarks\":[]}]");
            }
        }
        assertNotNull("reading screen initialised", reading.getControlsController());
        return reading;
    }

    static SelectionWebView page(ReadingActivity reading, int index) {
        return (SelectionWebView) ((ViewGroup) reading.getBookController().getControl().getView(index)).getChildAt(0);
    }

    /** What the page script does: a hidden frame navigates to hmhetb://command/encodeURIComponent(json). */
    static void send(SelectionWebView page, String command, String json) throws Exception {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "hmhetb://" + command + "/" + URLEncoder.encode(json, "UTF-8").replace("+", "%20"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DialogFragment popup(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("POPUP_TAG");
    }

    static ListView notesPanel(ReadingActivity reading) {
        reading.findViewById(R.id.note_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ((ViewGroup) reading.findViewById(R.id.notes_tab_content)).getChildAt(1);
        shadowOf(list).populateItems();
        return list;
    }

    static String row(ListView list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.note_item_text)).getText().toString();
    }

    @Test
    public void highlightIsSavedRedrawnRecolouredListedAndDeleted() throws Exception {
        File book = TestRichEpubs.makeEpub3(tmp.newFile("rich.epub"), false);
        ReadingActivity reading = read(book);
        SelectionWebView page = page(reading, 0);

        send(page, "selectionCoords", "{\"left\":10,\"top\":60,\"width\":80,\"height\":16}");
        page.findViewById(R.id.left_button).performClick();
        assertEquals("javascript:(function(){app.saveHighlight()})()", shadowOf(page).getLastLoadedUrl());
        String bookmark = "hmh$5$16$highlight_" + System.currentTimeMillis();
        send(page, "saveHighlight", "{\"bookmark\":\"" + bookmark + "\",\"text\":\"hold chlorophyll\","
                + "\"coords\":{\"left\":10,\"top\":60,\"width\":80,\"height\":16},\"cfi_data\":\"chars(5,16)\"}");
        Dialog colours = popup(reading).getDialog();
        ((ViewGroup) colours.findViewById(R.id.colors_container)).findViewById(2).performClick();
        colours.findViewById(R.id.left_button).performClick();
        assertEquals("javascript:app.saveHighlight(\"" + bookmark + "\");", shadowOf(page).getLastLoadedUrl());
        List<HighlightObject> rows = new ArrayList<HighlightObject>(LibraryManager.get().getHighlightObjectsForPage(
                page.getBookId(), page.getUnitId(), 0));
        assertEquals(1, rows.size());
        assertEquals(HighlightDialogFragment.getColor(2), rows.get(0).getColor());

        ListView list = notesPanel(reading);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("hold chlorophyll", row(list, 0));

        // The page is loaded again: it reports finishInit and gets the stored highlight back.
        reading.finish();
        reading = open(reading.getIntent());
        page = page(reading, 0);
        send(page, "finishInit", "{}");
        assertEquals("javascript:app.saveHighlight(\"" + bookmark + "\");", shadowOf(page).getLastLoadedUrl());

        // A tap on it opens the popup in change mode; its right button deletes it.
        send(page, "clickOnHighlight", "{\"highlight\":\"" + bookmark + "\",\"coords\":{\"left\":10,\"top\":60,\"width\":80,\"height\":16}}");
        colours = popup(reading).getDialog();
        assertEquals(reading.getString(R.string.delete), ((Button) colours.findViewById(R.id.right_button)).getText());
        colours.findViewById(R.id.right_button).performClick();
        assertEquals("javascript:app.removeHighlight(\"" + bookmark + "\");", shadowOf(page).getLastLoadedUrl());
        assertTrue(LibraryManager.get().getHighlightObjectsForPage(page.getBookId(), page.getUnitId(), 0).isEmpty());
    }

    @Test
    public void epub2HighlightIsPlottedWhenThePageLoadsAndRemovedByItsTime() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub2(tmp.newFile("rich2.epub")));
        SelectionWebView page = page(reading, 0);
        send(page, "selectionCoords", "{\"left\":10,\"top\":60,\"width\":80,\"height\":16}");
        page.findViewById(R.id.left_button).performClick();
        assertEquals("javascript:(function(){app.saveHighlight()})()", shadowOf(page).getLastLoadedUrl());
        send(page, "saveHighlight", "{\"bookmark\":\"hmh$5$16$highlight_1500000000000\",\"text\":\"hold chlorophyll\","
                + "\"coords\":{\"left\":10,\"top\":60,\"width\":80,\"height\":16},\"cfi_data\":\"chars(5,16)\"}");
        popup(reading).getDialog().findViewById(R.id.left_button).performClick();

        reading.finish();
        reading = open(reading.getIntent());
        page = page(reading, 0);
        send(page, "finishInit", "{}");
        String color = SelectionUtils.stringColor(HighlightDialogFragment.getColor(0));
        assertEquals("javascript:app.plotAllAnnotations(\"||chars(5,16)##1500000000000##" + color + "##false\");",
                shadowOf(page).getLastLoadedUrl());
        send(page, "annotationsPlotted", "{}");
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:app.checkCssApplied("));

        send(page, "clickOnHighlight", "{\"highlight\":\"chars(5,16)\",\"coords\":{\"left\":10,\"top\":60,\"width\":80,\"height\":16}}");
        popup(reading).getDialog().findViewById(R.id.right_button).performClick();
        assertEquals("javascript:app.removeHighlight(\"1500000000000\");", shadowOf(page).getLastLoadedUrl());
        assertTrue(LibraryManager.get().getHighlightObjectsForPage(page.getBookId(), page.getUnitId(), 0).isEmpty());
    }

    @Test
    public void aSelectionOfNothingClosesTheHighlightPopup() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub"), false));
        SelectionWebView page = page(reading, 0);
        send(page, "selectionCoords", "{\"left\":10,\"top\":60,\"width\":80,\"height\":16}");
        assertTrue(page.getSelectionMethods().highlightNotePopupIsVisible());

        send(page, "selectionCoords", "{}");
        assertNull(page.findViewById(R.id.left_button));
        assertFalse(page.getSelectionMethods().highlightNotePopupIsVisible());
        assertFalse(page.isSelectionInProgress());
    }

    static String note(ReadingActivity reading, int page) {
        Set<HighlightObject> rows = LibraryManager.get().getHighlightObjectsForPage(
                reading.getBookController().getBook().getId(), ETextBooksApplication.getInstance().getCurrentUnitId(), page);
        return rows.isEmpty() ? null : rows.iterator().next().getText();
    }

    static void texts(ListView list, String... expected) {
        shadowOf(list).populateItems();
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], row(list, i));
        }
    }

    @Test
    public void noteIsAddedEditedDeletedAndSortedInThePanel() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub"), false));
        String coords = "\"coords\":{\"left\":10,\"top\":40,\"width\":60,\"height\":16}";
        String key = "hmh$0$6$note_" + System.currentTimeMillis();
        send(page(reading, 0), "selectionCoords", "{\"left\":10,\"top\":40,\"width\":60,\"height\":16}");
        page(reading, 0).findViewById(R.id.right_button).performClick();
        assertEquals("javascript:(function(){app.setNote()})()", shadowOf(page(reading, 0)).getLastLoadedUrl());
        send(page(reading, 0), "saveNote", "{\"note\":\"" + key + "\",\"left\":10,\"top\":40," + coords
                + ",\"cfi_note\":\"chars(0,6)\"}");
        Dialog dialog = popup(reading).getDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Check the leaf");
        dialog.findViewById(R.id.left_button).performClick();
        assertEquals("Check the leaf", note(reading, 0));

        // A highlight on the next page, later: the panel sorts by page, date and type.
        send(page(reading, 1), "saveHighlight", "{\"bookmark\":\"hmh$0$8$highlight_1\",\"text\":\"Sunlight\","
                + coords + ",\"cfi_data\":\"chars(0,8)\"}");
        popup(reading).getDialog().findViewById(R.id.left_button).performClick();
        ListView list = notesPanel(reading);
        texts(list, "Note: Check the leaf", "Sunlight");
        View notes = reading.findViewById(R.id.notes_tab_content);
        notes.findViewById(R.id.page_layout).performClick();
        texts(list, "Sunlight", "Note: Check the leaf");
        notes.findViewById(R.id.date_layout).performClick();
        texts(list, "Note: Check the leaf", "Sunlight");
        notes.findViewById(R.id.highlight_and_notes_layout).performClick();
        notes.findViewById(R.id.highlight_and_notes_layout).performClick();
        texts(list, "Sunlight", "Note: Check the leaf");

        // A tap on the note: edit, then delete after the confirmation.
        send(page(reading, 0), "noteAction", "{\"note\":\"" + key + "\"," + coords + "}");
        popup(reading).getDialog().findViewById(R.id.left_button).performClick();
        dialog = popup(reading).getDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Check the stem");
        dialog.findViewById(R.id.left_button).performClick();
        assertEquals("Check the stem", note(reading, 0));
        send(page(reading, 0), "noteAction", "{\"note\":\"" + key + "\"," + coords + "}");
        popup(reading).getDialog().findViewById(R.id.right_button).performClick();
        dialog = popup(reading).getDialog();
        assertEquals(reading.getString(R.string.delete_note_accept),
                ((TextView) dialog.findViewById(R.id.simple_text)).getText().toString());
        dialog.findViewById(R.id.left_button).performClick();
        assertNull(note(reading, 0));
        assertEquals("javascript:app.unsetNote(\"10;40;" + key + "\", \"true\");", shadowOf(page(reading, 0)).getLastLoadedUrl());
    }
}
