package com.solrirel.etextbooks2.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrirel.etextbooks2.AppStarter;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.LoadingActivity;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.model.pdf.PDFView;
import com.solrirel.etextbooks2.model.pdf.PDFViewHolder;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;
import com.solrirel.etextbooks2.reading.search.view.SearchPanel;
import com.solrirel.etextbooks2.reading.search.view.SearchPanelMode;
import com.solrirel.etextbooks2.reading.search.view.SearchResultAdapter;
import com.solrirel.etextbooks2.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Set;

/** The PDF reading jobs, each from the app's start: LoadingActivity, library, book management, reading. */
@RunWith(RobolectricTestRunner.class)
public class PdfReadingJobsTest {

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static File imports() {
        File folder = new File(ETextBooksApplication.getInstance().getExternalAppFolder(), "imports");
        folder.mkdirs();
        return folder;
    }

    /** Imports the test PDF at start, then library -> book management -> "read". */
    private static ActivityController<ReadingActivity> read() throws Exception {
        File book = new File(ETextBooksApplication.getInstance().getCacheDir(), "plants.pdf");
        TestBooks.makePdf(book, false);
        return open(AppStarter.readFirstBook(AppStarter.start(book)));
    }

    private static ActivityController<ReadingActivity> open(Intent intent) throws Exception {
        ActivityController<ReadingActivity> reading = Robolectric.buildActivity(ReadingActivity.class, intent).setup();
        for (int i = 0; i < 250 && reading.get().getControlsController() == null; i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertNotNull("reading screen initialised", reading.get().getControlsController());
        idle(1500);
        return reading;
    }

    private static PDFView page(ReadingActivity reading, int index) {
        return ((PDFViewHolder) reading.getBookController().getControl().getView(index)).getPDFView();
    }

    private static String indicator(Activity reading) {
        return ((TextView) reading.findViewById(R.id.page_indicator)).getText().toString();
    }

    private static boolean hasText(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void importOfPasswordPdfReportsThePasswordError() throws Exception {
        TestBooks.makePdf(new File(imports(), "locked.pdf"), true);

        Activity front = AppStarter.start(null);

        assertEquals(LoadingActivity.class, front.getClass());
        assertEquals(0, LibraryManager.get().getAllBooks().size());
        DialogFragment dialog = (DialogFragment) front.getFragmentManager().findFragmentByTag("errorDialogTag");
        assertEquals(front.getString(R.string.error_couse_book_password),
                ((TextView) dialog.getDialog().findViewById(R.id.alert_dialog_message)).getText().toString());
    }

    @Test
    public void readShowsRenderedPagesThatMoveBySwipeAndSlider() throws Exception {
        ReadingActivity reading = read().get();
        MultiplePageControl control = reading.getBookController().getControl();
        assertEquals("Page 1 of 2", indicator(reading));
        ImageView bitmap = (ImageView) page(reading, 0).getChildAt(0);
        assertTrue(hasText(((BitmapDrawable) bitmap.getDrawable()).getBitmap()));

        long t = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, 300, 0));
        idle(1500);
        assertEquals(1, control.getCurrentIndex());
        assertEquals("Page 2 of 2", indicator(reading));
        SeekBar slider = (SeekBar) reading.findViewById(R.id.page_num_slider);
        assertEquals(1, slider.getMax());
        slider.setProgress(0);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle(1500);
        assertEquals("Page 1 of 2", indicator(reading));
    }

    @Test
    public void tableOfContentsShowsTheOutlineAndMovesToItsPage() throws Exception {
        ReadingActivity reading = read().get();
        reading.findViewById(R.id.contents_btn).performClick();
        idle(1000);
        ListView toc = (ListView) reading.findViewById(R.id.contents_tab_content);
        shadowOf(toc).populateItems();
        assertEquals(2, toc.getAdapter().getCount());
        toc.getChildAt(1).findViewById(R.id.expand_btn).performClick();
        shadowOf(toc).populateItems();
        assertEquals(3, toc.getAdapter().getCount());
        assertEquals("Section 2.1", ((TextView) toc.getChildAt(2).findViewById(R.id.item_title)).getText().toString());

        shadowOf(toc).performItemClick(2);
        idle(1500);
        assertEquals(1, reading.getBookController().getCurrentPage());
    }

    @Test
    public void linkTapsOpenTheWebAddressAndMoveToTheLinkedPage() throws Exception {
        ReadingActivity reading = read().get();
        touch(page(reading, 0), 150, 626, 50);
        Intent web = shadowOf(reading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(TestBooks.PDF_URL, web.getDataString());
        assertEquals(0, reading.getBookController().getCurrentPage());

        touch(page(reading, 0), 100, 586, 50);
        idle(1500);
        assertEquals(1, reading.getBookController().getCurrentPage());
    }

    @Test
    public void searchPanelResultMovesToItsPage() throws Exception {
        ReadingActivity reading = read().get();
        reading.findViewById(R.id.search_btn).performClick();
        SearchPanel panel = (SearchPanel) reading.findViewById(R.id.search_panel);
        EditText input = (EditText) panel.findViewById(R.id.search_input);
        input.setText("Photosynthesis");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < 250 && panel.getMode() != SearchPanelMode.RESULTS_ARE_FOUND; i++) {
            Thread.sleep(20);
            idle(20);
        }
        SearchResultAdapter results = panel.getSearchResultAdapter();
        assertEquals(1, results.getTextEntries().size());
        results.getView(1, null, null).performClick();
        idle(1500);
        assertEquals(1, reading.getBookController().getCurrentPage());
    }

    @Test
    public void selectedWordIsHighlightedExportedOnLeaveAndDrawnAgainOnReopen() throws Exception {
        ActivityController<ReadingActivity> controller = read();
        ReadingActivity reading = controller.get();
        PDFView page = page(reading, 0);
        // A long press on "Green" (line 2) selects the word.
        float[] at = touch(page, 85, 664, 1000);
        assertEquals("Green", page.getSelectedText());
        Rect rect = page.getTopLeftSelectionRect();
        assertTrue(rect.toShortString(), rect.contains((int) at[0], (int) at[1]));

        page.findViewById(R.id.left_button).performClick();
        idle(0);
        int bookId = reading.getBookController().getBook().getId();
        int unitId = ETextBooksApplication.getInstance().getCurrentUnitId();
        HighlightObject saved = LibraryManager.get().getHighlightObjectsForPage(bookId, unitId, 0).iterator().next();
        assertEquals("Green", saved.getText());

        reading.finish();
        controller.pause().stop().destroy();
        assertTrue(LibraryManager.get().getHighlightObjectsForPage(bookId, unitId, 0).isEmpty());
        assertTrue(LibraryManager.get().getFDFForPDF(bookId, unitId).length() > 0);

        reading = open(reading.getIntent()).get();
        Set<HighlightObject> back = LibraryManager.get().getHighlightObjectsForPage(bookId, unitId, 0);
        assertEquals(1, back.size());
        assertEquals(saved.getLocation(), back.iterator().next().getLocation());
        page = page(reading, 0);
        Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        ((ImageView) page.getChildAt(0)).getDrawable().draw(new Canvas(drawn));
        int pixel = drawn.getPixel(rect.centerX(), rect.bottom - 2);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) != Color.blue(pixel));
    }

    @Test
    public void unlockIsRefusedWithAToastAndReadingStillWorks() throws Exception {
        assertTrue(ShadowToast.showedToast("Fail to unlock PDF library"));
        read();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** A touch at a point of the page given in PDF points (y up), held for the given time. */
    private static float[] touch(PDFView page, float x, float y, long hold) {
        float[] at = {x, y};
        page.getMatrix().mapPoints(at);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        idle(hold);
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, at[0], at[1], 0));
        idle(0);
        return at;
    }
}
