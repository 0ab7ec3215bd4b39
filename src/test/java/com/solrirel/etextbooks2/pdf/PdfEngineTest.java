package com.solrirel.etextbooks2.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.solrirel.etextbooks2.AppStarter;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.toc.TOCReference;
import com.solrirel.etextbooks2.model.pdf.PDFMetaInfoProvider;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.search.SearchResultListener;
import com.solrirel.etextbooks2.reading.search.beans.TextSearchResult;
import com.solrirel.etextbooks2.reading.search.engine.SearchEngine;
import com.solrirel.etextbooks2.testutil.TestBooks;
import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.PDFDocument;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.PDFTextPage;
import com.zaltero.gsdk.utils.FileHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The PDF engine stand-in under the app's PDF code, and the engine rules that code rests on. */
@RunWith(RobolectricTestRunner.class)
public class PdfEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pdf(boolean withPassword) throws Exception {
        File file = tmp.newFile(withPassword ? "locked.pdf" : "plants.pdf");
        TestBooks.makePdf(file, withPassword);
        return file;
    }

    @Test
    public void metaInfoProviderReadsBookCoverAndToc() throws Exception {
        PDFMetaInfoProvider provider = new PDFMetaInfoProvider(pdf(false), RuntimeEnvironment.getApplication(), Book.Format.Pdf);

        assertTrue(provider.isBookValid());
        assertEquals(TestBooks.PDF_TITLE, provider.getTitle());
        assertEquals(TestBooks.PDF_AUTHOR, provider.getAuthor());
        assertEquals(2, provider.getPageCount());
        assertTrue("the cover shows page 2's text", countDark(provider.getCover()) > 0);
        List<TOCReference> toc = provider.getTableOfContentProvider().getTableOfContents().getItems();
        assertEquals(3, toc.size());
        assertEquals("Chapter One", toc.get(0).getTitle());
        assertEquals("Section 2.1", toc.get(2).getTitle());
        assertEquals("1", toc.get(2).getPointer());
        assertEquals(1, toc.get(2).getDepth());
        provider.dispose();
    }

    @Test
    public void searchEngineOfTheOpenBookFindsAWordOnItsPage() throws Exception {
        AppStarter.start(pdf(false));
        Book book = LibraryManager.get().getBooks().get(0);
        ETextBooksApplication.getInstance().setCurrentBook(book);
        ETextBooksApplication.getInstance().setCurrentReadableUnit(book);
        ReadingActivity reading = Robolectric.buildActivity(ReadingActivity.class).setup().get();
        SearchEngine engine = null;
        for (int i = 0; i < 300 && engine == null; i++) {
            idle();
            engine = reading.getBookController().delegate.getSearchEngine();
        }
        final List<TextSearchResult> found = new ArrayList<TextSearchResult>();
        final CountDownLatch stopped = new CountDownLatch(1);
        engine.setSearchResultListener(new SearchResultListener() {
            public void searchResultFound(List<TextSearchResult> results) {
                found.addAll(results);
            }

            public void searchStopped() {
                stopped.countDown();
            }

            public void searchInterrupt() {
            }
        });
        engine.setSearchRequest(TestBooks.PDF_WORD);
        engine.startSearchText();

        assertTrue(stopped.await(30, TimeUnit.SECONDS));
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).getPage());
        assertTrue(found.get(0).getText().contains("Leaves use " + TestBooks.PDF_WORD));
    }

    @Test
    public void passwordBookNeedsItsPassword() throws Exception {
        File locked = pdf(true);
        assertOpenFails(locked, null, -6);
        assertOpenFails(locked, "wrong".getBytes(), -6);
        assertFalse(new PDFMetaInfoProvider(locked, RuntimeEnvironment.getApplication(), Book.Format.Pdf).isBookValid());

        PDFDocument doc = PDFDocument.open(FileHandler.create(locked.getPath(), 1), TestBooks.PDF_USER_PASSWORD.getBytes());
        assertEquals(2, doc.countPages());
        doc.close();
    }

    @Test
    public void pagePastEndThrowsAndEmptyPointHasNoCharacter() throws Exception {
        PDFDocument doc = PDFDocument.open(FileHandler.create(pdf(false).getPath(), 1), null);
        try {
            doc.getPage(2);
            fail("a page past the end must not come back as null");
        } catch (PDFException e) {
            assertTrue(e.getLastError() != -14);
        }
        PDFPage page = doc.getPage(0);
        page.startParse(0).release();
        PDFTextPage text = PDFTextPage.create(page);
        doc.closePage(page);

        assertEquals(-1, text.getCharIndexAtPos(300, 100, 10));
        String all = text.getChars(0, -1);
        assertTrue(all.startsWith("Chapter One"));
        assertNull(text.getChars(all.length(), 1));
        text.release();
        doc.close();
    }

    private static void assertOpenFails(File file, byte[] password, int error) {
        try {
            PDFDocument.open(FileHandler.create(file.getPath(), 1), password).close();
            fail("opened without its password");
        } catch (PDFException e) {
            assertEquals(error, e.getLastError());
        }
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int countDark(Bitmap bitmap) {
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    dark++;
                }
            }
        }
        return dark;
    }
}
