/*
 * Searches the text of an EPUB 2 book page by page on a background executor. The constructor loads
 * each page's text from a page-index file of JSON arrays into columnText, numbered consecutively,
 * and takes the page count from the spine's linear references. startSearchText moves the cursor to
 * the first page. The loop in startNewSearch then alternates searchNext, which finds the next
 * match on the current page, with initNextSearchPage, which loads and normalizes the next page.
 * Hits are buffered and pushed in batches. The cursor and page text can be saved to a Bundle and
 * restored to resume the search.
 */
package com.solrirel.etextbooks2.reading.search.engine;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.executors.GlobalExecutor;
import com.solrirel.etextbooks2.model.epub2.readers.Epub2Reader;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.parse.SpineReference;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.reading.search.beans.QueryContext;
import com.solrirel.etextbooks2.reading.search.beans.TextSearchResult;
import com.solrirel.etextbooks2.util.Extensions;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Epub2SearchEngine extends SearchEngine {

    private final static String LOG_TAG = Epub3SearchEngine.class.getSimpleName();

    /**
     * A batch is pushed once it holds this many hits or once this many pages have been loaded
     * since the last push.
     */
    private final static int RETURN_RESULTS_EVERY_N_PAGES = 10;

    private static final String CURRENT_PAGE = "CURRENT_PAGE";
    private static final String CURRENT_POSITION_ON_PAGE = "CURRENT_POSITION_ON_PAGE";
    private static final String CURRENT_TEXT_PAGE = "CURRENT_TEXT_PAGE";

    /**
     * Search cursor into columnText: -1 before the first page is loaded, and equal to
     * totalPageCountInBook once every page is done.
     */
    private int currentPage;
    private int currentPositionOnPage;
    private String currentPageText;
    /**
     * Lower-cased copy of currentPageText with the same replacements; it is searched for the
     * lower-cased request, while currentPageText supplies the context.
     */
    private String currentPageTextInLowerCase;

    /**
     * Pages loaded since the last pushed batch; initNextSearchPage increments it and each push
     * resets it to zero.
     */
    private int pagesInResultsBuffer;

    /**
     * Count of linear spine references, used as the page count even when columnText holds fewer
     * entries.
     */
    private int totalPageCountInBook;
    private List<SpineReference> references;
    /**
     * Page text by page index; it stays empty if the index file cannot be read, and a page with no
     * entry then reads as null.
     */
    SparseArray<String> columnText = new SparseArray<>();
    private File pageIndexingFile;

    public Epub2SearchEngine(EpubBook book) {
        references = book.getSpine().getLinearReferences();
        totalPageCountInBook = references.size();
        ReadableUnit rUnit = ETextBooksApplication.getInstance().getCurrentReadableUnit();
        // The file name is built from the current readable unit's id, so each unit has its own
        // page index.
        pageIndexingFile = new File(Epub2Reader.PAGE_INDEX_FOLDER, String.valueOf(rUnit.getId()) + "_epub2CustomPageIndexingFile");
        try {
            FileInputStream fileInputStream = new FileInputStream(pageIndexingFile);
            String jsonDataFromFile;
            try {
                jsonDataFromFile = Extensions.toString(fileInputStream);
            } finally {
                fileInputStream.close();
            }


            if (Extensions.isNotEmpty(jsonDataFromFile)) {
                // The file holds several JSON arrays separated by a literal marker string, and
                // each piece is parsed on its own.
                columnText = getColumnText(jsonDataFromFile.split("~hmhepub2~"));
            }
        } catch (Exception e) {
            // Any failure here, such as a missing file, leaves columnText empty; every page then
            // comes back null, and initNextSearchPage's catch treats it as empty text.
            e.printStackTrace();
        }

        // Runs after the try, so the replacement pairs are installed even when loading the index
        // failed.
        buildCharReplacementDictionaryForSearch(toBeReplaced, replacement);
    }

    /**
     * Pairs the two arrays by index and stops at the shorter one; a repeated key keeps the last
     * replacement, because put overwrites.
     */
    private void buildCharReplacementDictionaryForSearch(String[] toBeReplaced, String[] replacement) {
        for (int i = 0; i < toBeReplaced.length && i < replacement.length; i++) {
            charReplacementDictionary.put(toBeReplaced[i], replacement[i]);
        }
    }

    /**
     * Numbers the text entries of all segments consecutively, so segments of 3 and 2 objects give
     * pages 0 to 4. A segment that fails to parse adds nothing, and later pages shift down. If an
     * object lacks "text", the entries before it in that array are kept.
     */
    private SparseArray<String> getColumnText(String[] jsonObjects) {

        SparseArray<String> tempColumnText = new SparseArray<>();
        int totalCount = 0;
        for (int i = 0; i < jsonObjects.length; i++) {

            try {
                JSONArray jArray = new JSONArray(jsonObjects[i]);
                for (int count = 0; count < jArray.length(); count++) {
                    tempColumnText.put(totalCount, jArray.getJSONObject(count).getString("text"));
                    totalCount++;
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        return tempColumnText;
    }


    @Override
    public void startSearchText() {
        GlobalExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                searchEngineMode = SearchEngineMode.SEARCHING;

                // Starting at -1 lets initNextSearchPage step to page 0 and load it.
                currentPage = -1;
                initNextSearchPage();

                // Reset after page 0 is loaded, so the first page does not count toward a
                // page-based flush.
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
                currentResultsCache = new ArrayList<>(RETURN_RESULTS_EVERY_N_PAGES);
                //search every page
                while (isPagePresent()) {

                    // The mode switch is checked after this call, so a hit found just as the
                    // search is stopped or interrupted is not added.
                    TextSearchResult result = searchNext();

                    switch (searchEngineMode) {
                        case SEARCHING:

                            //Each result save into buffer
                            if (result != null) {

                                currentResultsCache.add(result);
                                if (currentResultsCache.size() > 0) {
                                    //Send cache of searched results once it holds RETURN_RESULTS_EVERY_N_PAGES results
                                    //or RETURN_RESULTS_EVERY_N_PAGES pages have been searched
                                    if (currentResultsCache.size() >= RETURN_RESULTS_EVERY_N_PAGES ||
                                            pagesInResultsBuffer >= RETURN_RESULTS_EVERY_N_PAGES) {

                                        // For example, 10 hits on one page flush at the tenth hit.
                                        // The page-based condition is checked only when a hit is
                                        // added, so 15 pages without a hit push nothing until the
                                        // next hit.
                                        pushSearchResults();
                                        pagesInResultsBuffer = 0;
                                        //Create new buffer
                                        currentResultsCache = new ArrayList<>(RETURN_RESULTS_EVERY_N_PAGES);
                                    }
                                }
                                //Next page
                            } else {
                                // The page has no more hits, so the loop moves to the next page;
                                // after the last page this ends the while loop.
                                initNextSearchPage();
                            }
                            break;
                        case STOP:
                            // STOP returns without calling searchFinishing or any listener.
                            return;
                        case INTERRUPT:
                            Log.i(LOG_TAG, String.format("Searching \"%s\" interrupts", request));
                            // SearchBarController turns this callback into SEARCH_INTERRUPTED.
                            getSearchResultsListener().searchInterrupt();
                            return;
                    }
                }
                searchFinishing();
            }
        });
    }

    /**
     * Searches from currentPositionOnPage and moves it past each match, so hits do not overlap:
     * for request "ab" on "abab" the calls return offsets 0 and 2, then null.
     */
    public TextSearchResult searchNext() {
        int searchStringPosition;

        searchStringPosition = currentPageTextInLowerCase.indexOf(request, currentPositionOnPage);

        TextSearchResult result = null;
        //Query found on the page
        if (searchStringPosition > -1) {
            // The index found in the lower-case copy is used on currentPageText, which had the
            // same replacements applied.
            QueryContext context = getContext(currentPageText, searchStringPosition, request.length());
            currentPositionOnPage = searchStringPosition + request.length();
            result = new TextSearchResult(currentPage, context.getContext(), context.getQueryPosition(), context.getQueryLength());
        }
        return result;
    }

    /**
     * Advances the cursor even past the end, but only a page inside the book is loaded, normalized
     * and counted in pagesInResultsBuffer.
     */
    protected void initNextSearchPage() {
        currentPage = currentPage + 1;
        if (hasNextSearchPage()) {
            pagesInResultsBuffer++;
            currentPositionOnPage = 0;
            try {
                currentPageText = getTextOfCurrentDevicePage();
                currentPageTextInLowerCase = currentPageText.toLowerCase(Locale.ENGLISH);
                // Each key goes through replaceAll, so it is read as a regular expression, and it
                // is applied to both copies so they keep the same changes.
                for (Map.Entry<String, String> entry : charReplacementDictionary
                        .entrySet()) {
                    //Correct char replacement for search
                    currentPageTextInLowerCase = currentPageTextInLowerCase.replaceAll(entry.getKey(), entry.getValue());
                    currentPageText = currentPageText.replaceAll(entry.getKey(), entry.getValue());
                }
                // A line break with one space on either side becomes a single space, so "a\n b"
                // becomes "a b".
                currentPageTextInLowerCase = currentPageTextInLowerCase.replaceAll(
                        "[\\n\\r] | [\\n\\r]|[\\n\\r]", " ");
                currentPageText = currentPageText.replaceAll("[\\n\\r] | [\\n\\r]|[\\n\\r]",
                        " ");
                //Correct follow spaces for search
                currentPageTextInLowerCase = currentPageTextInLowerCase.replaceAll("  ",
                        " ");
                // One non-overlapping pass halves each run of spaces instead of collapsing it:
                // four spaces become two, and three become two.
                currentPageText = currentPageText.replaceAll("  ", " ");
            } catch (Exception exc) {
                // The page still counts as scanned, and it is searched as empty text.
                currentPageText = "";
                currentPageTextInLowerCase = "";
                Log.e(LOG_TAG, exc.getMessage());
            }
        }
    }

    private String getTextOfCurrentDevicePage() {
        // SparseArray.get returns null for a page with no entry, and the caller then falls into
        // its empty-page branch.
        return columnText.get(currentPage);
    }

    private boolean hasNextSearchPage() {
        return (currentPage < totalPageCountInBook);
    }

    private boolean isPagePresent() {
        return currentPage < totalPageCountInBook;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is written only while a search is running; otherwise no flag goes into the bundle
        // and restore does nothing.
        if (searchEngineMode == SearchEngineMode.SEARCHING) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("IS_SEARCHING_INTERRUPTS", true);
            outState.putString("QUERY", request);
            outState.putInt(CURRENT_PAGE, currentPage);
            outState.putInt(CURRENT_POSITION_ON_PAGE, currentPositionOnPage);
            // The saved text is the already normalized page, so restore lower-cases it again
            // instead of reloading the page.
            outState.putString(CURRENT_TEXT_PAGE, currentPageText);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // With the flag set, onRestart is called after the cursor is set to the saved page and
        // offset.
        if (savedInstanceState.getBoolean("IS_SEARCHING_INTERRUPTS", false)) {
            super.onRestoreInstanceState(savedInstanceState);
            request = savedInstanceState.getString("QUERY");
            currentPage = savedInstanceState.getInt(CURRENT_PAGE);
            currentPositionOnPage = savedInstanceState.getInt(CURRENT_POSITION_ON_PAGE);
            currentPageText = savedInstanceState.getString(CURRENT_TEXT_PAGE);
            currentPageTextInLowerCase = currentPageText
                    .toLowerCase(Locale.ENGLISH);
            onRestart();
        }
    }
}
