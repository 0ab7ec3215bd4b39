/*
 * Holds the state and callbacks shared by the format-specific text search engines: the query, the
 * mode that the background loop checks on every step, the batch of results waiting to go to the
 * listener, and the quote replacement table. Subclasses run the page loop. This class flushes
 * batches and handles stop, restart and finish. It also searches the glossary of the current
 * readable unit and the stored notes.
 */
package com.solrirel.etextbooks2.reading.search.engine;

import android.os.Bundle;
import android.util.Log;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.GlossaryItem;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.reading.search.SearchResultListener;
import com.solrirel.etextbooks2.reading.search.beans.GlossarySearchResult;
import com.solrirel.etextbooks2.reading.search.beans.NoteSearchResult;
import com.solrirel.etextbooks2.reading.search.beans.QueryContext;
import com.solrirel.etextbooks2.reading.search.beans.TextSearchResult;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class SearchEngine {

    private static final String LOG_TAG = SearchEngine.class.getSimpleName();

    protected static final int COUNT_RETURN_RESULTS_IN_ONE_SEARCH = 10;

    protected static final String QUERY = "QUERY";
    protected static final String IS_SEARCHING_INTERRUPTS = "IS_SEARCHING_INTERRUPTS";

    /**
     * Volatile because interrupt and onSaveInstanceState change it on the caller's thread while
     * the search loop reads it on the executor.
     */
    protected volatile SearchEngineMode searchEngineMode = SearchEngineMode.INIT;
    protected volatile List<TextSearchResult> currentResultsCache;
    protected volatile String request;

    private volatile SearchResultListener searchResultsListener;
    private ReadableUnit book;

    /**
     * The entry at index i of toBeReplaced is replaced by the entry at index i of replacement.
     */
    protected final String[] toBeReplaced = {"’", "“", "”", "\u00A0"};
    protected final String[] replacement = {"'", "\"", "\"", " "};
    protected final Map<String, String> charReplacementDictionary = new HashMap<>();

    public SearchEngine() {
        ETextBooksApplication eTextBooksApplication = ETextBooksApplication.getInstance();
        // The glossary searched by searchGlossary comes from the unit that is current when the
        // engine is built.
        book = eTextBooksApplication.getCurrentReadableUnit();
    }

    public abstract void startSearchText();
    protected abstract void startNewSearch();


    public void setSearchRequest(String searchRequest) {
        request = searchRequest;
    }

    public void setSearchResultListener(SearchResultListener searchResultsListener) {
        this.searchResultsListener = searchResultsListener;
    }

    public void interrupt() {
        searchEngineMode = SearchEngineMode.INTERRUPT;
    }

    public List<GlossarySearchResult> searchGlossary() {
        // Returns null when the unit has no glossary, and a possibly empty list otherwise. An
        // exact match goes to the front: for request "cell", the term Cell is placed first and
        // Cell wall is appended. The order of the other results follows map iteration.
        List<GlossarySearchResult> glossaryResults = null;
        Map<String, GlossaryItem> glossary = book.getGlossary();
        if(glossary != null) {
            glossaryResults = new ArrayList<>();
            for (Map.Entry<String, GlossaryItem> glossaryItemEntry:glossary.entrySet()) {
                GlossaryItem item = glossaryItemEntry.getValue();
                String termLowerCase = item.getTerm().toLowerCase(Locale.ENGLISH);
                if(termLowerCase.contains(request)) {
                    if(termLowerCase.equals(request)) {
                        glossaryResults.add(0, getGlossarySearchResultFromItem(item));
                    } else {
                        glossaryResults.add(getGlossarySearchResultFromItem(item));
                    }
                }
            }
        }
        return glossaryResults;
    }

    public List<NoteSearchResult> searchNotes() {
        return LibraryManager.get().findNotes(request);
    }

    protected SearchResultListener getSearchResultsListener() {
        return searchResultsListener;
    }

    /**
     * Hands the page text and the match to SearchResultFormatter, which returns the snippet shown
     * with the result together with the query's position and length in it.
     */
    protected QueryContext getContext(String pageText, int foundedWordPosition, int queryLength) {
        return SearchResultFormatter.getContextAroundWord(
                new QueryContext(
                        pageText,
                        foundedWordPosition,
                        queryLength)
        );
    }

    private GlossarySearchResult getGlossarySearchResultFromItem(GlossaryItem item) {
        String searchResultRAWTextBody = String.format("%s - %s",
                StringUtil.getWordCapitalized(item.getTerm()),
                StringUtil.addSentenceEndingDot(item.getDefinition()));
        return new GlossarySearchResult(searchResultRAWTextBody);
    }


    /**
     * Pushes pending results first; STOP then makes a running loop return without notifying the
     * listener again.
     */
    public void onSaveInstanceState(Bundle bundle) {
        pushSearchResults();
        searchEngineMode = SearchEngineMode.STOP;
    }

    public void onRestoreInstanceState(Bundle bundle) {
    }

    /**
     * Skips the call when the cache is empty as judged by Extensions.isEmpty.
     */
    protected void pushSearchResults() {
        if(!Extensions.isEmpty(currentResultsCache)) {
            getSearchResultsListener().searchResultFound(currentResultsCache);
        }
    }


    public void onRestart() {
        // Only a search stopped by onSaveInstanceState is resumed, continuing from the current
        // page and offset.
        if(searchEngineMode == SearchEngineMode.STOP) {
            searchEngineMode = SearchEngineMode.SEARCHING;
            startNewSearch();
        }
    }

    protected void searchFinishing() {
        Log.i(LOG_TAG, String.format("Search \"%s\" finishing", request));
        pushSearchResults();
        getSearchResultsListener().searchStopped();
        // INIT marks that no search is running, so onRestart will not resume it.
        searchEngineMode = SearchEngineMode.INIT;
    }
}
