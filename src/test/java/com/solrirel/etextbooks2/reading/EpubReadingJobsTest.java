package com.solrirel.etextbooks2.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrirel.etextbooks2.AppStarter;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.library.ui.LibraryActivity;
import com.solrirel.etextbooks2.model.epub2.readers.Epub2Reader;
import com.solrirel.etextbooks2.reading.rendering.JSInterface;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;
import com.solrirel.etextbooks2.testutil.TestEpubs;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

/**
 * Reading EPUB3 and EPUB2 from the library. Robolectric's WebView runs no script, so the tests hand
 * the app what the page script would send: hmhetb:// commands and the indexing page's pageRendered.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubReadingJobsTest {

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Activity start(boolean epub3) throws Exception {
        File book = new File(ETextBooksApplication.getInstance().getCacheDir(), "book.epub");
        if (epub3) {
            TestEpubs.makeEpub3(book, "Ocean Tides", "Mia Brooks");
        } else {
            TestEpubs.makeEpub2(book, "River Maps", "Leo Stone");
        }
        // The EPUB2 page cache folder stays at the first test's files dir: drop former tests' pages.
        FileUtils.deleteQuietly(Epub2Reader.PAGE_INDEX_FOLDER);
        Epub2Reader.PAGE_INDEX_FOLDER.mkdirs();
        return AppStarter.start(book);
    }

    /** Library -> book management -> "read"; answers the EPUB2 indexing page as its script would. */
    private static ActivityController<ReadingActivity> read(Activity library) throws Exception {
        ActivityController<ReadingActivity> reading = Robolectric.buildActivity(ReadingActivity.class,
                AppStarter.readFirstBook(library)).setup();
        String indexed = null;
        for (int i = 0; i < 250 && reading.get().getControlsController() == null; i++) {
            Thread.sleep(20);
            idle(50);
            WebView pseudo = Epub2Reader.pseudoView;
            ShadowWebView.LoadDataWithBaseURL load = pseudo == null || pseudo.getContext() != reading.get() ? null
                    : shadowOf(pseudo).getLastLoadDataWithBaseURL();
            if (load != null && !load.baseUrl.equals(indexed)) {
                // Chapter 1 fills two columns, the second holding the element with id "sec".
                indexed = load.baseUrl;
                String json = indexed.endsWith("chapter1.xhtml") ? "[" + column("") + "," + column("\"sec\"") + "]"
                        : "[" + column("") + "]";
                ((JSInterface) shadowOf(pseudo).getJavascriptInterface("CommunicationInterface")).pageRendered(json);
            }
        }
        return reading;
    }

    private static String column(String ids) {
        return "{\"name\":\"c\",\"characterOffset\":\"0\",\"cfi\":\"chars(0,9)\",\"bookmarks\":[" + ids + "]}";
    }

    private static SelectionWebView page(ReadingActivity reading, int index) {
        return (SelectionWebView) ((ViewGroup) reading.getBookController().getControl().getView(index)).getChildAt(0);
    }

    private static void send(SelectionWebView page, String command, String json) throws Exception {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "hmhetb://" + command + "/" + URLEncoder.encode(json, "UTF-8"));
        idle(0);
    }

    private static String indicator(Activity reading) {
        return ((TextView) reading.findViewById(R.id.page_indicator)).getText().toString();
    }

    private static void fling(View control, int dx) {
        long t = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
        idle(1500);
    }

    /** Shows a side panel and lets its slide-in end. */
    private static void panel(Activity reading, int button) {
        reading.findViewById(button).performClick();
        idle(1000);
    }

    @Test
    public void epub3PagesWithTheSettingsTransitionAndReopensWhereLeft() throws Exception {
        Activity library = start(true);
        PreferenceManager.getDefaultSharedPreferences(library).edit().putString("transition", "Fade").commit();
        ReadingActivity reading = read(library).get();
        MultiplePageControl control = reading.getBookController().getControl();
        assertEquals("Page 1 of 3", indicator(reading));
        SeekBar slider = (SeekBar) reading.findViewById(R.id.page_num_slider);
        assertEquals(2, slider.getMax());
        View bars = reading.findViewById(R.id.book_control_panel);
        int shown = bars.getVisibility();
        send(page(reading, 0), "tapOnScreen", "{}");
        assertTrue(shown != bars.getVisibility());

        fling(control, -400);
        assertEquals("Page 2 of 3", indicator(reading));
        slider.setProgress(2);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // Fade: the incoming page starts transparent.
        assertEquals(0f, control.getView(2).getAlpha(), 0.01f);
        idle(1500);
        assertEquals("Page 3 of 3", indicator(reading));
        fling(control, 400);
        assertEquals(1, control.getCurrentIndex());

        reading.finish();
        reading = read(AppStarter.start(null)).get();
        assertEquals("Page 2 of 3", indicator(reading));
    }

    @Test
    public void epub2PagesComeFromTheIndexingWebViewAndItsCacheOnReopening() throws Exception {
        ActivityController<ReadingActivity> opened = read(start(false));
        ReadingActivity reading = opened.get();
        assertEquals("Page 1 of 3", indicator(reading));
        SelectionWebView first = page(reading, 0);
        // A page stays hidden behind its progress bar until its script reports the CSS applied.
        send(first, "finishInit", "{}");
        assertEquals("javascript:app.checkCssApplied(\"40\");", shadowOf(first).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, first.getVisibility());
        send(first, "cssApplied", "{}");
        assertEquals(View.VISIBLE, first.getVisibility());

        // The anchor's element is on the second column of chapter 1.
        String base = shadowOf(first).getLastLoadDataWithBaseURL().baseUrl;
        send(first, "clickAnchorLink", "{\"oldLink\":\"" + base + "#sec\"}");
        idle(1500);
        assertEquals(1, reading.getBookController().getCurrentPage());

        reading.finish();
        opened.pause().stop().destroy();
        reading = read(AppStarter.start(null)).get();
        assertEquals("Page 2 of 3", indicator(reading));
        assertNull(shadowOf(Epub2Reader.pseudoView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void localServerServesThePageItsResourcesAndTheScripts() throws Exception {
        ReadingActivity reading = read(start(true)).get();
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(page(reading, 0)).getLastLoadDataWithBaseURL();
        assertTrue(load.baseUrl, load.baseUrl.matches("http://127\\.0\\.0\\.1:\\d+/OEBPS/chapter1\\.xhtml"));
        assertTrue(load.data.contains("<script type=\"text/javascript\" src=\"/APP_BUNDLE_RESOURCES_URL/app.js\">"));

        URL base = new URL(load.baseUrl);
        assertTrue(get(new URL(base, "styles/style.css"), 200).contains("h1 { color: #204080; }"));
        assertTrue(get(new URL(base, "images/figure.png"), 200).startsWith("\u0089PNG"));
        assertEquals("p { color: #602040; }", get(new URL(base, "styles/secret.css"), 200));
        assertTrue(get(new URL(base, "chapter2.xhtml"), 200).contains("/APP_BUNDLE_RESOURCES_URL/jquery.min.js"));
        assertTrue(get(new URL(base, "/APP_BUNDLE_RESOURCES_URL/app.js"), 200).contains("var app = {"));
        assertTrue(get(new URL(base, "/APP_BUNDLE_RESOURCES_URL/jquery.min.js"), 200).contains("jQuery"));
        get(new URL(base, "images/missing.png"), 404);
        get(new URL(base, "/APP_BUNDLE_RESOURCES_URL/missing.js"), 404);
    }

    private static String get(URL url, int code) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        assertEquals(url.toString(), code, connection.getResponseCode());
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = new String(IOUtils.toByteArray(in), "ISO-8859-1");
        in.close();
        return body;
    }

    @Test
    public void tableOfContentsAndAnchorLinkOpenTheirPages() throws Exception {
        ReadingActivity reading = read(start(true)).get();
        panel(reading, R.id.contents_btn);
        ListView toc = (ListView) reading.findViewById(R.id.contents_tab_content);
        shadowOf(toc).populateItems();
        assertEquals(5, toc.getAdapter().getCount());
        assertEquals("Chapter 3", ((TextView) toc.getChildAt(2).findViewById(R.id.item_title)).getText().toString());
        // Headings without a link of their own: a span over a nested list, and a lone span.
        assertEquals("Back matter", ((TextView) toc.getChildAt(3).findViewById(R.id.item_title)).getText().toString());
        assertEquals("Notes", ((TextView) toc.getChildAt(4).findViewById(R.id.item_title)).getText().toString());
        shadowOf(toc).performItemClick(2);
        idle(1500);
        assertEquals(2, reading.getBookController().getCurrentPage());

        SelectionWebView page = page(reading, 2);
        String base = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
        send(page, "clickAnchorLink", "{\"oldLink\":\"" + base.replace("chapter3", "chapter2") + "#sec21\"}");
        idle(1500);
        assertEquals(1, reading.getBookController().getCurrentPage());

        // Malformed commands and unknown targets are dropped.
        page = page(reading, 1);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "hmhetb://clickAnchorLink"));
        send(page, "clickAnchorLink", "not json");
        send(page, "clickAnchorLink", "{\"link\":\"chapter3.xhtml\"}");
        send(page, "noSuchCommand", "{}");
        send(page, "clickAnchorLink", "{\"oldLink\":\"missing.xhtml\"}");
        idle(1500);
        assertEquals(1, reading.getBookController().getCurrentPage());
    }

    /** What SelectionWebView.invalidate adds once the WebView has laid its content out. */
    private static ToggleButton bookmarkToggle(ReadingActivity reading, int index) {
        SelectionWebView page = page(reading, index);
        page.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        page.getSelectionMethods().addBookmarkBtn(1);
        page.getSelectionMethods().addPageNumberInMarginIfNeed();
        return (ToggleButton) page.getChildAt(0);
    }

    private static String rows(View bookmarks) {
        ListView list = (ListView) ((ViewGroup) bookmarks).getChildAt(1);
        shadowOf(list).populateItems();
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            pages.append(((TextView) list.getChildAt(i).findViewById(R.id.bookmark_item_page)).getText());
        }
        return pages.toString();
    }

    @Test
    public void bookmarkToggleAndBookmarksPanel() throws Exception {
        ReadingActivity reading = read(start(true)).get();
        MultiplePageControl control = reading.getBookController().getControl();
        control.moveTo(2, true);
        idle(1500);
        bookmarkToggle(reading, 2).performClick();
        Thread.sleep(5);
        control.moveTo(0, true);
        idle(1500);
        ToggleButton toggle = bookmarkToggle(reading, 0);
        toggle.performClick();

        panel(reading, R.id.bookmark_btn);
        View bookmarks = reading.findViewById(R.id.bookmarks_tab_content);
        assertEquals("13", rows(bookmarks));
        bookmarks.findViewById(R.id.date_layout).performClick();
        assertEquals("31", rows(bookmarks));

        toggle.performClick();
        assertEquals("3", rows(bookmarks));
        shadowOf((ListView) ((ViewGroup) bookmarks).getChildAt(1)).performItemClick(0);
        idle(1500);
        assertEquals(2, control.getCurrentIndex());
    }

    @Test
    public void pageViewPanelSwitchesToDoublePageInLandscapeAndMarginShowsNumbers() throws Exception {
        Activity library = start(true);
        PreferenceManager.getDefaultSharedPreferences(library).edit().putBoolean("page_numbers", true).commit();
        ActivityController<ReadingActivity> opened = read(library);
        ReadingActivity reading = opened.get();
        MultiplePageControl control = reading.getBookController().getControl();
        assertEquals("1", ((TextView) ((ViewGroup) bookmarkToggle(reading, 0).getParent()).getChildAt(1)).getText());

        panel(reading, R.id.page_view_btn);
        reading.findViewById(R.id.two_page_view_btn).performClick();
        idle(1000);
        assertEquals(MultiplePageControl.PageMode.Double, control.getPageMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, reading.getRequestedOrientation());
        control.moveNext();
        idle(1500);
        assertEquals("Page 2 of 3", indicator(reading));

        // The turn to landscape recreates the screen: it comes back in double page mode, same page.
        RuntimeEnvironment.setQualifiers("+land");
        opened.recreate();
        for (int i = 0; i < 100 && opened.get().getControlsController() == null; i++) {
            Thread.sleep(20);
            idle(50);
        }
        reading = opened.get();
        control = reading.getBookController().getControl();
        assertEquals(MultiplePageControl.PageMode.Double, control.getPageMode());
        assertEquals(1, control.getCurrentIndex());

        panel(reading, R.id.page_view_btn);
        reading.findViewById(R.id.one_page_view_btn).performClick();
        idle(1000);
        assertEquals(MultiplePageControl.PageMode.Single, control.getPageMode());
    }

    @Test
    public void libraryButtonReturnsToLibraryAndBrokenBookClosesWithADialog() throws Exception {
        Activity library = start(true);
        ActivityController<ReadingActivity> reading = read(library);
        reading.get().findViewById(R.id.library_btn).performClick();
        Intent back = shadowOf(reading.get()).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        reading.pause().stop().destroy();

        FileWriter broken = new FileWriter(ETextBooksApplication.getInstance().getCurrentBook().getUrl());
        broken.write("not a zip");
        broken.close();
        ReadingActivity failed = read(library).get();
        DialogFragment dialog = (DialogFragment) failed.getFragmentManager().findFragmentByTag("closeBookDialogTag");
        assertEquals(failed.getString(R.string.book_file_is_broken),
                ((TextView) dialog.getDialog().findViewById(R.id.alert_dialog_message)).getText().toString());
        dialog.getDialog().findViewById(R.id.alert_dialog_button_ok).performClick();
        assertTrue(failed.isFinishing());
    }
}
