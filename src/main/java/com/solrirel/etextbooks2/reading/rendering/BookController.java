/*
 * Drives the reading of one ReadableUnit. It builds a MultiplePageControl and picks a
 * format-specific BookControllerDelegate for Epub2, Epub3 or PDF. Once the delegate finishes its
 * asynchronous setup, it installs a page adapter sized by the delegate's screen page count.
 * Navigation and links go to the control, with hrefs turned into page indices by the delegate. A
 * page-change listener writes each new page into the unit and saves it through LibraryManager, and
 * dispose detaches that listener and releases the control and the delegate.
 */
package com.solrirel.etextbooks2.reading.rendering;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zaltero.gsdk.PDFException;
import com.solrirel.etextbooks2.Disposable;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.pdf.PDFBookControllerDelegate;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.audiohighlight.HighlightController;
import com.solrirel.etextbooks2.reading.rendering.epub2.Epub2BookControllerDelegate;
import com.solrirel.etextbooks2.reading.rendering.epub3.Epub3BookControllerDelegate;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiPageControlPageViewProvider;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;
import com.solrirel.etextbooks2.reading.rendering.multipage.PageViewAdapter;
import com.solrirel.etextbooks2.reading.search.engine.SearchEngine;

import java.io.IOException;
import java.util.Map;

/**
 * General book controller, handles all book properties, chapters and page
 *
 */
public class BookController implements Disposable, LinkHandler {


    /**
     * Bundle key under which the current page index survives activity recreation.
     */
    private static final String PAGE_INDEX_KEY = "pageIndexKey";
    private final Context context;
    private final ReadableUnit book;
    private final MultiplePageControl control;
    private boolean disposed;
    /**
     * Format-specific worker, chosen once in the constructor and also returned by getDelegate.
     */
    public final BookControllerDelegate delegate;

    public BookController(ReadingActivity context, ReadableUnit book) {
        this.context = context;
        this.book = book;
        control = new MultiplePageControl(context);
        // The control must exist before this call, because every delegate is built around
        // control.getZoomView().
        delegate = createDelegate(context, book);
        // Registered last, so from here on every page change updates the unit's saved position.
        control.addPageChangedListener(onPageChangedListener);
    }

    public void saveState(Map<String, Object> retainObject) {
        delegate.saveState(retainObject);
    }

    public void restoreState(Map<String, Object> retainObject) {
        delegate.restoreState(retainObject);
    }

    public void setPageMode(MultiplePageControl.PageMode newMode, Bundle savedInsatnce) {
        control.setPageMode(newMode, savedInsatnce);
    }

    public int getScreenPageCount() {
        return delegate.getScreenPageCount();
    }

    /**
     * The adapter is created only inside the delegate's completion callback, because the page
     * count it receives is set during the delegate's initialisation and reads -1 before then.
     * initCB runs after the adapter is in place.
     */
    public void initAsync(final Runnable initCB, BookControllerDelegate.ErrorCalback errorCB) {
        delegate.initAsync(new Runnable() {
            public void run() {
                control.setAdapter(new PageViewAdapter(delegate.getPageViewFactory(), delegate.getScreenPageCount()));
                initCB.run();
            }
        }, errorCB);
    }

    /**
     * Maps the unit's format to a delegate and turns construction failures into
     * IllegalArgumentException, so the BookController constructor fails with an unchecked
     * exception. Epub2 converts any exception, Epub3 only IOException, and PDF none; any other
     * format is rejected.
     */
    private BookControllerDelegate createDelegate(ReadingActivity context, ReadableUnit book) {
        BookControllerDelegate bookControllerDelegate;
        switch (book.getFormat()) {
            case Epub2:
                try {
                    bookControllerDelegate = new Epub2BookControllerDelegate(context, book, this, control.getZoomView());
                } catch (Exception e) {
                    throw new IllegalArgumentException("Can not instatiate delegate for this book");
                }
                break;
            case Epub3:
                try {
                    bookControllerDelegate = new Epub3BookControllerDelegate(context, book, this, control.getZoomView());
                } catch (IOException e) {
                    throw new IllegalArgumentException("Can not instatiate delegate for this book");
                }
                break;
            case Pdf:
                bookControllerDelegate = new PDFBookControllerDelegate(context, book, this, control.getZoomView());
                break;
            default:
                throw new IllegalArgumentException("Can not instatiate delegate for this book");
        }
        return bookControllerDelegate;
    }

    public MultiplePageControl getControl() {
        return control;
    }

    /**
     * userChange is passed to the control and reaches the page-change listener unchanged.
     */
    public void showPage(int index, boolean userChange) {
        control.moveTo(index, userChange);
    }

    public void nextPage() {
        control.moveNext();
    }

    public void prevPage() {
        control.movePrev();
    }

    public int getCurrentPage() {
        return control.getCurrentIndex();
    }

    public void onSaveInstanceState(Bundle out) {
        out.putInt(PAGE_INDEX_KEY, getCurrentPage());
    }

    /**
     * A null bundle means there is no earlier state, so the page stays put. If the key is missing,
     * getInt yields 0 and the first page is shown. The move is reported as not user-initiated.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int pageIndex = savedInstanceState.getInt(PAGE_INDEX_KEY);
            control.moveTo(pageIndex, false);
        }
    }

    /**
     * Sets the flag first, then removes the listener before disposing the control, so teardown
     * cannot write a page position to the library; the delegate is released last.
     */
    public void dispose() {
        disposed = true;
        if (control != null) {
            control.removePageChangedListener(onPageChangedListener);
            control.dispose();
        }

        if (delegate != null) {
            delegate.dispose();
        }

    }

    public boolean isDisposed() {
        return disposed;
    }

    public SearchEngine getSearchEngine() {
        return delegate.getSearchEngine();
    }

    /**
     * Builds a highlight controller over the delegate's SMIL provider, with page views read from
     * the control. With the base delegate's provider, no page has a media overlay.
     */
    public HighlightController initHighlightController(ReadableUnit book, View bottomControlPanel, View sideToolPanel) {
        MultiPageControlPageViewProvider pageViewProvider = new MultiPageControlPageViewProvider(control);
        return new HighlightController(delegate.smilProvider(pageViewProvider), control, book, bottomControlPanel, sideToolPanel);
    }

    public interface OnBookmarkChangeListener {
        void onBookmarkChange(int page);
    }


    /**
     * Resolves an href to a page index through the delegate, which throws HrefNotFoundException
     * when nothing matches. The move counts as a user change, unlike in handleInternalLink.
     */
    public void showPage(String page) throws HrefNotFoundException {
        control.moveTo(delegate.pageNumber(page), true);
    }

    public String getCurrentUnitTitle() {
        return book.getTitle();
    }

    /**
     * Reads the title of the application's current book, which can differ from this unit's own
     * title returned by getCurrentUnitTitle.
     */
    public String getCurrentBookTitle() {
        return ETextBooksApplication.getInstance().getCurrentBook().getTitle();
    }

    @Override
    public void handleExternalLink(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Internal links move without marking the change as the user's.
     */
    public void handleInternalLink(String url) throws HrefNotFoundException {
        int pageNumber = delegate.pageNumber(url);
        control.moveTo(pageNumber, false);
    }

    private final MultiplePageControl.OnPageChangedListener onPageChangedListener = new MultiplePageControl.OnPageChangedListener() {
        @Override
        public void onPageChanged(int newPage, boolean userChange) {
            // Every page change, whether from the user or not, is stored on the unit and persisted
            // at once.
            book.setCurrentPage(newPage);
            LibraryManager.get().updateReadableUnit(book);
        }

    };

    /**
     * Stops the control before the delegate.
     */
    public void onActivityStop() {
        control.onActivityStop();
        delegate.onDelegateStop();
    }

    public ReadableUnit getBook() {
        return book;
    }

    public boolean usePageCallback() {
        return delegate.usePageCallback();
    }

    /**
     * Closes the PDF delegate's document; a PDFException is printed and not rethrown.
     */
    public void closePDF() {
        try {
            ((PDFBookControllerDelegate) delegate).closePDFDocument();
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCurrentPageNumber(int pageNumber) {
        // Forwarded only for Epub2 units; for other formats the call has no effect.
        if (book.getFormat().equals(Book.Format.Epub2)) {
            ((Epub2BookControllerDelegate) delegate).setCurrentPageNumber(pageNumber);
        }
    }

    public BookControllerDelegate getDelegate() {
        return delegate;
    }
}
