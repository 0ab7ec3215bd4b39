package com.solrirel.etextbooks2.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrirel.etextbooks2.AppStarter;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.model.epub2.readers.Epub2Reader;
import com.solrirel.etextbooks2.reading.rendering.JSInterface;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionUtils;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;
import com.solrirel.etextbooks2.reading.rendering.selection.popups.HighlightDialogFragment;
import com.solrirel.etextbooks2.testutil.TestRichEpubs;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Set;

/**
 * Highlights and notes, from the app's start to ReadingActivity; the page's side is what its script
 * sends (hmhetb:// commands), and the script calls the app makes are read from the page.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubAnnotationJobsTest {
    static final String RECT = "{\"left\":10,\"top\":60,\"width\":80,\"height\":16}";
    static final String COORDS = "\"coords\":" + RECT;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Library -> tap the book -> BookManagementActivity -> "read". */
    static ReadingActivity read(File book) throws Exception {
        // The EPUB2 page index is cached per unit id in a folder fixed for the whole run.
        FileUtils.deleteQuietly(Epub2Reader.PAGE_INDEX_FOLDER);
        Epub2Reader.PAGE_INDEX_FOLDER.mkdirs();
        return open(AppStarter.readFirstBook(AppStarter.start(book)));
    }

    /**
     * Builds ReadingActivity and waits until its pages are set up; each EPUB2 chapter loaded into
     * the hidden indexing page is answered as one column, as its script would.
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
                String text = load.data.substring(load.data.indexOf("<body")).replaceAll("<[^>]*>", "");
                ((JSInterface) shadowOf(indexing).getJavascriptInterface("CommunicationInterface")).pageRendered(
                        new JSONArray().put(new JSONObject().put("name", "c").put("characterOffset", "0")
                                .put("cfi", "chars(0,90)").put("bookmarks", new JSONArray()).put("text", text)).toString());
            }
        }
        assertNotNull("reading screen set up", reading.getControlsController());
        return reading;
    }

    static SelectionWebView page(ReadingActivity reading, int index) {
        return (SelectionWebView) ((ViewGroup) reading.getBookController().getControl().getView(index)).getChildAt(0);
    }

    /** As the page script: a hidden frame navigates to hmhetb://command/encodeURIComponent(json). */
    static void send(SelectionWebView page, String command, String json) throws Exception {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "hmhetb://" + command + "/" + URLEncoder.encode(json, "UTF-8").replace("+", "%20"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog popup(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("POPUP_TAG")).getDialog();
    }

    static String script(WebView page) {
        return shadowOf(page).getLastLoadedUrl();
    }

    static Set<HighlightObject> rows(SelectionWebView page, int index) {
        return LibraryManager.get().getHighlightObjectsForPage(page.getBookId(), page.getUnitId(), index);
    }

    /** Opens the notes panel and checks its rows' texts. */
    static void listed(ReadingActivity reading, String... texts) {
        if (!ETextBooksApplication.getInstance().getActionBarController().getSlidingPanelController()
                .getAnnotationsBarController().getPanel().isVisible()) {
            reading.findViewById(R.id.note_btn).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ((ViewGroup) reading.findViewById(R.id.notes_tab_content)).getChildAt(1);
        shadowOf(list).populateItems();
        assertEquals(texts.length, list.getAdapter().getCount());
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], ((TextView) list.getChildAt(i).findViewById(R.id.note_item_text)).getText().toString());
        }
    }

    @Test
    public void highlightIsSavedRedrawnRecolouredListedAndDeleted() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub")));
        SelectionWebView page = page(reading, 0);
        send(page, "selectionCoords", RECT);
        page.findViewById(R.id.left_button).performClick();
        assertEquals("javascript:(function(){app.saveHighlight()})()", script(page));
        String bookmark = "hmh$5$16$highlight_" + System.currentTimeMillis();
        send(page, "saveHighlight", "{\"bookmark\":\"" + bookmark + "\",\"text\":\"hold chlorophyll\"," + COORDS
                + ",\"cfi_data\":\"chars(5,16)\"}");
        Dialog colours = popup(reading);
        ((ViewGroup) colours.findViewById(R.id.colors_container)).findViewById(2).performClick();
        colours.findViewById(R.id.left_button).performClick();
        assertEquals("javascript:app.saveHighlight(\"" + bookmark + "\");", script(page));
        assertEquals(HighlightDialogFragment.getColor(2), rows(page, 0).iterator().next().getColor());
        listed(reading, "hold chlorophyll");

        // The page loads again: on finishInit it is given the stored highlight.
        reading.finish();
        reading = open(reading.getIntent());
        page = page(reading, 0);
        send(page, "finishInit", "{}");
        assertEquals("javascript:app.saveHighlight(\"" + bookmark + "\");", script(page));

        // A tap on it opens the popup in change mode, whose right button deletes it.
        send(page, "clickOnHighlight", "{\"highlight\":\"" + bookmark + "\"," + COORDS + "}");
        colours = popup(reading);
        assertEquals(reading.getString(R.string.delete), ((TextView) colours.findViewById(R.id.right_button)).getText());
        colours.findViewById(R.id.right_button).performClick();
        assertEquals("javascript:app.removeHighlight(\"" + bookmark + "\");", script(page));
        assertTrue(rows(page, 0).isEmpty());
    }

    @Test
    public void epub2HighlightIsPlottedWhenThePageLoadsAndRemovedByItsTime() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub2(tmp.newFile("rich2.epub")));
        SelectionWebView page = page(reading, 0);
        send(page, "selectionCoords", RECT);
        page.findViewById(R.id.left_button).performClick();
        assertEquals("javascript:(function(){app.saveHighlight()})()", script(page));
        send(page, "saveHighlight", "{\"bookmark\":\"hmh$5$16$highlight_1500000000000\",\"text\":\"hold chlorophyll\","
                + COORDS + ",\"cfi_data\":\"chars(5,16)\"}");
        popup(reading).findViewById(R.id.left_button).performClick();

        reading.finish();
        reading = open(reading.getIntent());
        page = page(reading, 0);
        send(page, "finishInit", "{}");
        String color = SelectionUtils.stringColor(HighlightDialogFragment.getColor(0));
        assertEquals("javascript:app.plotAllAnnotations(\"||chars(5,16)##1500000000000##" + color + "##false\");",
                script(page));
        send(page, "annotationsPlotted", "{}");
        assertTrue(script(page).startsWith("javascript:app.checkCssApplied("));

        send(page, "clickOnHighlight", "{\"highlight\":\"chars(5,16)\"," + COORDS + "}");
        popup(reading).findViewById(R.id.right_button).performClick();
        assertEquals("javascript:app.removeHighlight(\"1500000000000\");", script(page));
        assertTrue(rows(page, 0).isEmpty());
    }

    @Test
    public void noteIsAddedEditedDeletedAndSortedInThePanel() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub")));
        SelectionWebView page = page(reading, 0);
        String key = "hmh$0$6$note_" + System.currentTimeMillis();
        send(page, "selectionCoords", RECT);
        page.findViewById(R.id.right_button).performClick();
        assertEquals("javascript:(function(){app.setNote()})()", script(page));
        send(page, "saveNote", "{\"note\":\"" + key + "\",\"left\":10,\"top\":60," + COORDS + ",\"cfi_note\":\"chars(0,6)\"}");
        Dialog dialog = popup(reading);
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Check the leaf");
        dialog.findViewById(R.id.left_button).performClick();
        assertEquals("Check the leaf", rows(page, 0).iterator().next().getText());
        assertEquals(ETextBooksApplication.getInstance().getChapterNumber(), rows(page, 0).iterator().next().getChapter());

        // A highlight on the next page, made later: the panel sorts by page, date and type.
        send(page(reading, 1), "saveHighlight", "{\"bookmark\":\"hmh$0$8$highlight_1\",\"text\":\"Sunlight\","
                + COORDS + ",\"cfi_data\":\"chars(0,8)\"}");
        popup(reading).findViewById(R.id.left_button).performClick();
        listed(reading, "Note: Check the leaf", "Sunlight");
        View notes = reading.findViewById(R.id.notes_tab_content);
        notes.findViewById(R.id.page_layout).performClick();
        listed(reading, "Sunlight", "Note: Check the leaf");
        notes.findViewById(R.id.date_layout).performClick();
        listed(reading, "Note: Check the leaf", "Sunlight");
        notes.findViewById(R.id.highlight_and_notes_layout).performClick();
        notes.findViewById(R.id.highlight_and_notes_layout).performClick();
        listed(reading, "Sunlight", "Note: Check the leaf");

        // A tap on the note: edit it, then delete it after the confirmation.
        send(page, "noteAction", "{\"note\":\"" + key + "\"," + COORDS + "}");
        popup(reading).findViewById(R.id.left_button).performClick();
        dialog = popup(reading);
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Check the stem");
        dialog.findViewById(R.id.left_button).performClick();
        assertEquals("Check the stem", rows(page, 0).iterator().next().getText());
        send(page, "noteAction", "{\"note\":\"" + key + "\"," + COORDS + "}");
        popup(reading).findViewById(R.id.right_button).performClick();
        dialog = popup(reading);
        assertEquals(reading.getString(R.string.delete_note_accept),
                ((TextView) dialog.findViewById(R.id.simple_text)).getText().toString());
        dialog.findViewById(R.id.left_button).performClick();
        assertTrue(rows(page, 0).isEmpty());
        assertEquals("javascript:app.unsetNote(\"10;60;" + key + "\", \"true\");", script(page));
    }
}
