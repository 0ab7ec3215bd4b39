/*
 * Searches the text of an EPUB book's linear spine documents one document at a time on a
 * background executor, and reports matches to a listener in batches. startSearchText resets the
 * position to the first spine item. startNewSearch then loops: searchNext looks for the next
 * occurrence on the loaded page, and when none remains initNextSearchPage loads and normalizes the
 * following document. The page index, the offset within the page and both copies of the page text
 * are shared between these steps. They are saved to and restored from a Bundle so a stopped search
 * can resume.
 */
package com.solrirel.etextbooks2.reading.search.engine;

import android.os.Bundle;
import android.util.Log;

import com.solrirel.etextbooks2.exceptions.Epub3VocabularyException;
import com.solrirel.etextbooks2.executors.GlobalExecutor;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.parse.SpineReference;
import com.solrirel.etextbooks2.reading.search.beans.QueryContext;
import com.solrirel.etextbooks2.reading.search.beans.TextSearchResult;
import com.solrirel.etextbooks2.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Epub3SearchEngine extends SearchEngine {

    private static final String LOG_TAG = Epub3SearchEngine.class.getSimpleName();

    private static final String CURRENT_POSITION_ON_PAGE = "CURRENT_POSITION_ON_PAGE";
    private static final String CURRENT_TEXT_PAGE = "CURRENT_TEXT_PAGE";
    private static final String CURRENT_PAGE = "CURRENT_PAGE";

    /**
     * A found result is flushed once at least this many pages have been loaded since the last
     * flush, even if fewer than COUNT_RETURN_RESULTS_IN_ONE_SEARCH results have built up.
     */
    private static final int RETURN_RESULTS_EVERY_N_PAGES = 10;

    private EpubBook book;

    private List<SpineReference> references;

    private String bookVocabularyPath;
    private String contentPath;

    /**
     * Index into references. It is -1 before the first page is loaded and equals
     * totalPageCountInBook once every page has been read, which ends the search loop.
     */
    private int currentPage;
    private int currentPositionOnPage;
    private String currentPageText;
    /**
     * The same text lower-cased with Locale.ENGLISH and passed through the same replacements as
     * currentPageText, so an offset found here is used to cut the snippet from currentPageText.
     */
    private String currentPageTextInLowerCase;

    private int pagesInResultsBuffer;

    private int totalPageCountInBook;


    public Epub3SearchEngine(EpubBook book) {
        this.book = book;
        bookVocabularyPath = VocabularyCreator.getBookVocabularyPath(book);
        contentPath = book.getContentRoot();
        // Only linear spine items are searched, and a result's page number is the item's index in
        // this list.
        references = book.getSpine().getLinearReferences();
        totalPageCountInBook = references.size();
        buildCharReplacementDictionaryForSearch(toBeReplaced, replacement);
    }

    /**
     * Pairs the two arrays by index and stops at the shorter one, so a typographic apostrophe or
     * quote in the book text becomes its plain form; searching don't then also matches don’t.
     */
    private void buildCharReplacementDictionaryForSearch(String[] toBeReplaced, String[] replacement) {
        for (int i = 0; i < toBeReplaced.length && i < replacement.length; i++) {
            charReplacementDictionary.put(toBeReplaced[i], replacement[i]);
        }
    }


    @Override
    public void startSearchText() {
        // The reset runs as one task and the search loop as a second task submitted right after
        // it; the loop expects currentPage and the page text to have been set by the reset.
        GlobalExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                searchEngineMode = SearchEngineMode.SEARCHING;
                currentPage = -1;
                initNextSearchPage();
                // Reset after page 0 is loaded, so the first page does not count toward the
                // RETURN_RESULTS_EVERY_N_PAGES limit.
                pagesInResultsBuffer = 0;
            }
        });
        startNewSearch();
    }


    @Override
    protected void startNewSearch() {
        GlobalExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Each batch is a new list rather than a cleared one, so a list already handed to
                // the listener is not changed afterwards.
                currentResultsCache = new ArrayList<>(COUNT_RETURN_RESULTS_IN_ONE_SEARCH);
                while(isPagePresent()) {
                    TextSearchResult nextResult = searchNext();
                    switch (searchEngineMode) {
                        case SEARCHING:
                            if (nextResult != null) {
                                currentResultsCache.add(nextResult);
                                // Flushes after 10 results, or at the first result found once 10
                                // or more pages have been loaded since the last flush. For
                                // example, 3 results on page 0 and the next one on page 12 are
                                // pushed together as 4.
                                if (currentResultsCache.size() > 0 &&
                                        (currentResultsCache.size() >= COUNT_RETURN_RESULTS_IN_ONE_SEARCH ||
                                                pagesInResultsBuffer >= RETURN_RESULTS_EVERY_N_PAGES)) {
                                    pushSearchResults();
                                    pagesInResultsBuffer = 0;
                                    currentResultsCache = new ArrayList<>(COUNT_RETURN_RESULTS_IN_ONE_SEARCH);
                                }
                            } else {
                                // No further match on this page, so the next page is loaded; once
                                // that passes the last page, the loop condition fails and
                                // searchFinishing pushes what is left.
                                initNextSearchPage();
                            }
                            break;
                        // Set by interrupt(); returns without pushing the cached results.
                        case INTERRUPT:
                            Log.i(LOG_TAG, String.format("Searching \"%s\" interrupts", request));
                            getSearchResultsListener().searchInterrupt();
                            return;
                        // Set by onSaveInstanceState, which has already pushed the cached results.
                        case STOP:
                            return;
                    }
                }
                searchFinishing();
            }
        });
    }

    public TextSearchResult searchNext() {
        // Matches only when request is already lower-case, since it is compared as is with the
        // lower-case copy. Each search resumes from the end of the previous match: on "the cat
        // the" with request "the", calls return offsets 0 and 8, then null.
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


    protected void initNextSearchPage() {
        currentPage++;
        if(hasNextSearchPage()) {
            pagesInResultsBuffer++;
            currentPositionOnPage = 0;
            // The spine href is resolved against the book's content root to find both the document
            // and its cached vocabulary file.
            String pageHtmlPath = String.format("%s%s", contentPath, references.get(currentPage).getResource().getHref());
            String pageVocabularyPath = VocabularyCreator.getPageVocabularyPath(bookVocabularyPath, pageHtmlPath);
            try {
                File pageVocabularyFile = new File(pageVocabularyPath);
                // Uses the cached text file when it exists; otherwise VocabularyCreator builds the
                // text from the document.
                if (pageVocabularyFile.exists()) {
                    currentPageText = IOUtil.getHtmlTextFromFile(pageVocabularyPath);
                } else {
                    currentPageText  = VocabularyCreator.createVocabularyFor(book, pageHtmlPath);
                }
                currentPageTextInLowerCase = currentPageText.toLowerCase(Locale.ENGLISH);
                for (Map.Entry<String, String> cd:charReplacementDictionary.entrySet()) {
                    currentPageTextInLowerCase = currentPageTextInLowerCase.replaceAll(cd.getKey(), cd.getValue());
                    currentPageText = currentPageText.replaceAll(cd.getKey(), cd.getValue());
                }
                // A line break with a space before or after it, or a lone line break, becomes one
                // space, so "a\n b" becomes "a b".
                currentPageTextInLowerCase = currentPageTextInLowerCase.replaceAll("[\\n\\r] | [\\n\\r]|[\\n\\r]", " ");
                currentPageText = currentPageText.replaceAll("[\\n\\r] | [\\n\\r]|[\\n\\r]", " ");
                currentPageTextInLowerCase = currentPageTextInLowerCase.replaceAll("  ", " ");
                currentPageText = currentPageText.replaceAll("  ", " ");
            } catch (IOException exc) {
                Log.e(LOG_TAG, exc.getMessage());
                // A page whose text cannot be read is searched as empty, so the loop moves on to
                // the next page instead of stopping.
                currentPageText = "";
                currentPageTextInLowerCase = "";
            } catch (Epub3VocabularyException exc) {
                Log.e(LOG_TAG, exc.getMessage());
                currentPageText = "";
                currentPageTextInLowerCase = "";
            }
        }
    }

    private boolean hasNextSearchPage() {
        return currentPage < totalPageCountInBook;
    }


    private boolean isPagePresent() {
        return currentPage < totalPageCountInBook;
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only a running search is saved; the base call pushes pending results and sets STOP,
        // which makes the search loop return at its next check.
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
            currentPageText = bundle.getString(CURRENT_TEXT_PAGE);
            // The saved text has already been through the replacements, so lower-casing it
            // rebuilds the search copy. onRestart resumes the loop only if the mode is STOP.
            currentPageTextInLowerCase = currentPageText.toLowerCase(Locale.ENGLISH);
            onRestart();
        }
    }
}
