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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.VideoView;
import com.solrirel.etextbooks2.reading.rendering.epub3.video.VideoActivityDialog;
import com.solrirel.etextbooks2.reading.rendering.epub3.video.VideoMediaController;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import static org.junit.Assert.assertNull;
import android.widget.SeekBar;
import java.io.File;
import java.io.FileDescriptor;
import java.net.HttpURLConnection;
import java.net.URL;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import android.media.MediaPlayer;
import android.view.View;
import com.solrirel.etextbooks2.proxy.webserver.UrlProcessor;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import java.util.ArrayList;
import java.util.List;
import android.widget.PopupWindow;
import org.robolectric.RuntimeEnvironment;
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
        assertTrue(shown, shown.startsWith("Chlorophyll - ") && shown.contains(TestRichEpubs.DEFINITION));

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

    static String popupText(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return ((TextView) window.getContentView().findViewById(id)).getText().toString();
    }

    @Test
    public void glossaryAndFootnoteLinksOpenTheirEntriesAndAnUnknownTermSaysSo() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub"), false));
        String coords = "\"coords\":{\"left\":40,\"top\":30,\"width\":70,\"height\":16}";

        send(page(reading, 0), "glossaryLink", "{\"content\":\"" + TestRichEpubs.TERM + "\"," + coords + "}");
        assertEquals(TestRichEpubs.TERM, popupText(R.id.glossary_term_view_id));
        assertTrue(popupText(R.id.glossary_definition_view_id).contains(TestRichEpubs.DEFINITION));

        send(page(reading, 0), "footnoteLink", "{\"src\":\"fn1\"," + coords + "}");
        assertTrue(popupText(R.id.glossary_definition_view_id).contains(TestRichEpubs.FOOTNOTE));

        send(page(reading, 0), "glossaryLink", "{\"content\":\"xylem\"," + coords + "}");
        assertEquals("xylem", popupText(R.id.glossary_term_view_id));
        assertEquals(reading.getString(R.string.glossary_term_no_found), popupText(R.id.glossary_definition_view_id));
    }

    static final List<MediaPlayer> PLAYERS = new ArrayList<MediaPlayer>();

    /** Declares the app's media (4 s each; "fd" for a file descriptor) and records its players. */
    static void declareMedia(String... sources) {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "fd";
            }
        });
        for (String source : sources) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(4000, 0));
        }
        PLAYERS.clear();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                PLAYERS.add(player);
            }
        });
    }

    @After
    public void forgetMedia() {
        DataSource.reset();
    }

    /** The player that last took the source, or null when none did. */
    static MediaPlayer player(String source) {
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer found = null;
        for (MediaPlayer player : PLAYERS) {
            if (DataSource.toDataSource(source).equals(shadowOf(player).getDataSource())) {
                found = player;
            }
        }
        return found;
    }

    static ShadowMediaPlayer.State state(String source) {
        return shadowOf(player(source)).getState();
    }

    /** Runs the main looper until the page was last told to run code containing the text. */
    static void awaitScript(SelectionWebView page, String text) throws Exception {
        for (int i = 0; i < 150 && !String.valueOf(shadowOf(page).getLastLoadedUrl()).contains(text); i++) {
            System.out.println("DBG " + i + " " + shadowOf(page).getLastLoadedUrl());
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains(text));
    }

    @Test
    public void readAlongAudioPlaysTheOverlayThroughTheServerAndHighlightsTheText() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub"), false));
        UrlProcessor server = ((WebPageViewFactory) reading.getBookController().getDelegate().getPageViewFactory()).getUrlProcessor();
        String audio = server.wrap(TestRichEpubs.AUDIO);
        String fast = server.wrap(TestRichEpubs.FAST_AUDIO);
        declareMedia(audio, fast, "fd");
        SelectionWebView page = page(reading, 0);
        HttpURLConnection served = (HttpURLConnection) new URL(audio).openConnection();
        assertEquals(200, served.getResponseCode());
        assertEquals("audio/mpeg", served.getContentType());
        assertEquals(10, IOUtils.toByteArray(served.getInputStream()).length);

        reading.findViewById(R.id.toggleAudioMode).performClick();
        awaitScript(page, "document.getElementById(\"s1\").className +=\" -epub-media-overlay-active\"");
        assertEquals(ShadowMediaPlayer.State.STARTED, state(audio));
        assertEquals(View.VISIBLE, reading.findViewById(R.id.audioScrubberControls).getVisibility());

        reading.findViewById(R.id.audioPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(audio));
        reading.findViewById(R.id.audioPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, state(audio));

        // The slider holds one step a par; letting go on the second moves the highlight there.
        SeekBar slider = (SeekBar) reading.findViewById(R.id.audio_position_slider);
        assertEquals(2, slider.getMax());
        SeekBar.OnSeekBarChangeListener sliding = shadowOf(slider).getOnSeekBarChangeListener();
        sliding.onStartTrackingTouch(slider);
        sliding.onProgressChanged(slider, 1, true);
        sliding.onStopTrackingTouch(slider);
        awaitScript(page, "document.getElementById(\"s2\").className +=");

        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("DBG dual click");
        reading.findViewById(R.id.toggle_dual_speed).performClick();
        awaitScript(page, "document.getElementById(\"s1\").className +=");
        assertEquals(ShadowMediaPlayer.State.STARTED, state(fast));

        // An audio hotspot on the page plays its file from a copy in the app's files.
        send(page, "playAudioHotSpot", "{\"src\":\"audio/chapter1.mp3\"}");
        assertEquals(ShadowMediaPlayer.State.STARTED, state("fd"));
        assertEquals(10, new File(reading.getFilesDir(), "tempaudio").length());
        slider = (SeekBar) reading.findViewById(R.id.audio_progress_slider);
        assertEquals(4000, slider.getMax());
        sliding = shadowOf(slider).getOnSeekBarChangeListener();
        sliding.onStartTrackingTouch(slider);
        sliding.onProgressChanged(slider, 2500, true);
        sliding.onStopTrackingTouch(slider);
        assertEquals(2500, player("fd").getCurrentPosition());
    }

    @Test
    public void videoOpensAsADialogGoesFullscreenAndClosesAtItsEnd() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub"), false));
        String clip = ((WebPageViewFactory) reading.getBookController().getDelegate().getPageViewFactory())
                .getUrlProcessor().wrap(TestRichEpubs.VIDEO);
        HttpURLConnection served = (HttpURLConnection) new URL(clip).openConnection();
        assertEquals("video/mp4", served.getContentType());
        assertEquals(8, IOUtils.toByteArray(served.getInputStream()).length);

        send(page(reading, 0), "openVideo", "{\"src\":\"" + clip + "\"}");
        Intent intent = shadowOf(reading).getNextStartedActivity();
        ActivityController<VideoActivityDialog> controller = Robolectric.buildActivity(VideoActivityDialog.class, intent).setup();
        VideoView view = (VideoView) controller.get().findViewById(R.id.video_view);
        assertEquals(clip, shadowOf(view).getVideoPath());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, controller.get().getWindow().getAttributes().width);

        VideoMediaController buttons = ReflectionHelpers.getField(controller.get(), "mediaController");
        buttons.getChildAt(buttons.getChildCount() - 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view = (VideoView) controller.get().findViewById(R.id.video_view);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, controller.get().getWindow().getAttributes().width);
        assertEquals(clip, shadowOf(view).getVideoURIString());

        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void anExternalVideoWithoutNetworkShowsTheToast() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub"), false));
        ConnectivityManager connectivity = (ConnectivityManager) reading.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        send(page(reading, 0), "openVideo", "{\"src\":\"http://video.invalid/clip.mp4\"}");
        assertEquals(reading.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reading).getNextStartedActivity());
    }
}
