/*
 * Searches the text of a PDF document page by page on a background executor and hands matches to a
 * listener in batches. startSearchText moves to page 0. startNewSearch then loops over searchNext,
 * which finds the next match on the loaded page, and initNextSearchPage, which extracts and
 * normalizes the next page's text. While reading, pages far from the page shown when the search
 * began are closed in the document. The page index, offset and page text are shared across these
 * steps and saved to a Bundle so a stopped search can resume.
 */
package com.solrirel.etextbooks2.reading.search.engine;

import android.os.Bundle;
import android.util.Log;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.PDFDocument;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.PDFTextPage;
import com.zaltero.gsdk.pdf.Progress;
import com.solrirel.etextbooks2.executors.GlobalExecutor;
import com.solrirel.etextbooks2.model.pdf.PDFPageViewFactory;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;
import com.solrirel.etextbooks2.reading.search.beans.QueryContext;
import com.solrirel.etextbooks2.reading.search.beans.TextSearchResult;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class PDFSearchEngine extends SearchEngine {

    private static final String LOG_TAG = PDFSearchEngine.class.getSimpleName();

    private static final String CURRENT_POSITION_ON_PAGE = "CURRENT_POSITION_ON_PAGE";
    private static final String CURRENT_TEXT_PAGE = "CURRENT_TEXT_PAGE";
    private static final String CURRENT_PAGE = "CURRENT_PAGE";

    private static final int RETURN_RESULTS_EVERY_N_PAGES = 10;

    private volatile PDFDocument pdfBook;
    private PDFPageViewFactory factory;

    private int currentPage;
    private int currentPositionOnPage;
    private String currentPageText;
    private String currentPageTextInLowerCase;

    private int pagesInResultsBuffer;

    private int totalPageCountInBook;
    /**
     * Index of the page shown in the viewer when the search began, captured when the first page is
     * loaded; pages outside a window around it are closed.
     */
    int currentIndex;

    /**
     * Set again by each startSearchText call so that currentIndex is read afresh from the viewer
     * for the new search.
     */
    boolean isNewSearch = true;

    public PDFSearchEngine(PDFDocument pdfBook, PDFPageViewFactory cachedFactory) throws PDFException {
        this.pdfBook = pdfBook;
        totalPageCountInBook = pdfBook.countPages();
        factory = cachedFactory;
        buildCharReplacementDictionaryForSearch(toBeReplaced, replacement);
    }

    /**
     * Pairs the arrays by index up to the shorter one, so typographic quotes and non-breaking
     * spaces in page text match their plain forms in the query.
     */
    private void buildCharReplacementDictionaryForSearch(String[] toBeReplaced, String[] replacement) {
        for (int i = 0; i < toBeReplaced.length && i < replacement.length; i++) {
            charReplacementDictionary.put(toBeReplaced[i], replacement[i]);
        }
    }

    @Override
    public void startSearchText() {
        isNewSearch = true;
        // The reset task is submitted before the loop task started by startNewSearch, and that
        // loop expects page 0 to be loaded already.
        GlobalExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, String.format("Start search of word \"%s\"", request));
                searchEngineMode = SearchEngineMode.SEARCHING;
                currentPage = -1;
                initNextSearchPage();
                // Reset after page 0 is loaded so that page does not count toward the page limit
                // for flushing.
                pagesInResultsBuffer = 0;
            }
        });
        startNewSearch();
    }

    protected void initNextSearchPage() {
        currentPage++;
        if(hasNextSearchPage()) {
            pagesInResultsBuffer++;
            currentPositionOnPage = 0;
            PDFPage page = null;
            PDFTextPage pageTextPage = null;
            try {
                // Cleared before reading, so a failure below leaves this page empty and the loop
                // moves on to the next page.
                currentPageText = "";
                currentPageTextInLowerCase = "";
                // The page is parsed before a PDFTextPage is created from it, and the returned
                // progress object is continued and then released.
                page = pdfBook.getPage(currentPage);
                Progress progress = page.startParse(1);
                if (progress != null) {
                    progress.continueProgress(0);
                    progress.release();
                }

                pageTextPage = PDFTextPage.create(page);
                currentPageText = pageTextPage.getChars(0, -1);

                // Pages without extractable text get empty text, so searchNext finds nothing
                if (currentPageText == null) {
                    currentPageText = "";
                }
                if (currentPageText != null) {
                    currentPageTextInLowerCase = currentPageText.toLowerCase(Locale.ENGLISH);
                    // The same replacements run in the same order on both copies to keep them in
                    // step, since the offset found in the lower-case copy is used to cut the
                    // snippet from currentPageText.
                    for (Map.Entry<String, String> cd:charReplacementDictionary.entrySet()) {
                        currentPageTextInLowerCase = currentPageTextInLowerCase.replaceAll(cd.getKey(), cd.getValue());
                        currentPageText = currentPageText.replaceAll(cd.getKey(), cd.getValue());
                    }
                    // A line break next to a space, or a lone line break, becomes a single space.
                    currentPageTextInLowerCase = currentPageTextInLowerCase.replaceAll("[\\n\\r] | [\\n\\r]|[\\n\\r]", " ");
                    currentPageText = currentPageText.replaceAll("[\\n\\r] | [\\n\\r]|[\\n\\r]", " ");
                    currentPageTextInLowerCase = currentPageTextInLowerCase.replaceAll("  ", " ");
                    currentPageText = currentPageText.replaceAll("  ", " ");
                    pageTextPage.release();
                    pageTextPage = null;

                    if (isNewSearch) {
                        currentIndex = factory.getCurrentPdfView().getPdfPage().getIndex();
                        isNewSearch = false;
                    }

                    // Close pages that are outside the range kept open around the current page
                    ReadingActivity activity = factory.getCurrentInstance();
                    if (MultiplePageControl.PageMode.Single.equals(activity.getBookController().getControl().getPageMode())) {
                        // Single-page mode keeps pages currentIndex-1 to currentIndex+2 open: with
                        // the viewer on page 10, searched pages 9 to 12 stay open and page 13 is
                        // closed.
                        if (page.getIndex() < currentIndex -1 || page.getIndex() > currentIndex + 2) {
                            pdfBook.closePage(page);
                        }
                    } else {
                        // Other modes keep the wider window of currentIndex-2 to currentIndex+5.
                        if (page.getIndex() < currentIndex -2 || page.getIndex() > currentIndex + 5) {
                            pdfBook.closePage(page);
                        }
                    }
                }

            } catch (PDFException e) {
                e.printStackTrace();
                // Releases a text page still held when the failure happened, ignoring any error
                // from the release.
                if (pageTextPage != null) {
                    try {
                        pageTextPage.release();
                    } catch (Exception ignored) {
                    }
                }
                // Uses the wider window in either mode, and closes nothing before currentIndex has
                // been captured.
                if (page != null && !isNewSearch
                        && (currentPage < currentIndex - 2 || currentPage > currentIndex + 5)) {
                    try {
                        pdfBook.closePage(page);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    private boolean hasNextSearchPage() {
        return currentPage < totalPageCountInBook;
    }


    @Override
    protected void startNewSearch() {
        GlobalExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                currentResultsCache = new ArrayList<>(COUNT_RETURN_RESULTS_IN_ONE_SEARCH);
                while(isPagePresent()) {
                    TextSearchResult nextResult = searchNext();
                    switch (searchEngineMode) {
                        case SEARCHING:
                            if (nextResult != null) {
                                currentResultsCache.add(nextResult);
                                // Flushes after 10 results, or at the first result found once 10
                                // or more pages have been loaded since the last flush.
                                if (currentResultsCache.size() > 0 &&
                                        (currentResultsCache.size() >= RETURN_RESULTS_EVERY_N_PAGES ||
                                                pagesInResultsBuffer >= RETURN_RESULTS_EVERY_N_PAGES)) {
                                    pushSearchResults();
                                    pagesInResultsBuffer = 0;
                                    // A new list is used so the one passed to the listener is not
                                    // changed.
                                    currentResultsCache = new ArrayList<>(RETURN_RESULTS_EVERY_N_PAGES);
                                }
                            } else {
                                // No more matches here; loading past the last page ends the loop,
                                // and searchFinishing pushes the rest.
                                initNextSearchPage();
                            }
                            break;
                        // An interrupted search returns without pushing its cached results.
                        case INTERRUPT:
                            Log.i(LOG_TAG, String.format("Searching \"%s\" interrupts", request));
                            getSearchResultsListener().searchInterrupt();
                            return;
                        // STOP comes from onSaveInstanceState, which pushed the cache before
                        // setting it.
                        case STOP:
                            return;
                    }
                }
                searchFinishing();
            }
        });
    }



    private boolean isPagePresent() {
        return currentPage < totalPageCountInBook;
    }

    private TextSearchResult searchNext() {
        // request must already be lower-case to match. Each match moves the offset past itself, so
        // on "a b a" with "a", calls return offsets 0 and 4, then null.
        int foundedWordPosition = currentPageTextInLowerCase.indexOf(request, currentPositionOnPage);
        TextSearchResult searchResult = null;

        if(foundedWordPosition > -1) {
            QueryContext finalizedContext = getContext(currentPageText,
                    foundedWordPosition,
                    request.length());
            currentPositionOnPage = foundedWordPosition + request.length();
            searchResult = new TextSearchResult(
                    currentPage,
                    finalizedContext.getContext(),
                    finalizedContext.getQueryPosition(),
                    finalizedContext.getQueryLength());
        }

        return searchResult;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves only a running search; the base call pushes pending results and sets STOP so the
        // loop exits.
        if(searchEngineMode == SearchEngineMode.SEARCHING) {
            super.onSaveInstanceState(bundle);
            bundle.putBoolean(IS_SEARCHING_INTERRUPTS, true);
            bundle.putString(QUERY, request);
            bundle.putInt(CURRENT_PAGE, currentPage);
            bundle.putInt(CURRENT_POSITION_ON_PAGE, currentPositionOnPage);
            bundle.putString(CURRENT_TEXT_PAGE, currentPageText);
        }
    }


    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        if(bundle.getBoolean(IS_SEARCHING_INTERRUPTS, false)) {
            super.onRestoreInstanceState(bundle);
            request = bundle.getString(QUERY);
            currentPage = bundle.getInt(CURRENT_PAGE);
            currentPositionOnPage = bundle.getInt(CURRENT_POSITION_ON_PAGE);
            // Missing text falls back to empty, which searchNext treats as a page with no matches;
            // onRestart resumes only when the mode is STOP.
            currentPageText = bundle.getString(CURRENT_TEXT_PAGE, "");
            currentPageTextInLowerCase = currentPageText.toLowerCase(Locale.ENGLISH);
            onRestart();
        }
    }


}
