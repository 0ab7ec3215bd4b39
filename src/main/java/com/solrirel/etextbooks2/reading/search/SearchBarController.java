/*
 * Connects the reading screen's search panel to the book's search engine. When the panel reports a
 * new query, the listener lower-cases it and runs the glossary and note searches on the calling
 * thread. It then starts the engine's background text search, which reports back through the
 * SearchResultListener built here. Every panel change is posted through one Handler. The volatile
 * isResultsFound flag, written from both sides, decides whether the panel ends in a results mode
 * or a no-results mode. The lifecycle methods pass interrupts, restarts and saved state on to the
 * engine and the panel.
 */
package com.solrirel.etextbooks2.reading.search;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.BookController;
import com.solrirel.etextbooks2.reading.search.beans.GlossarySearchResult;
import com.solrirel.etextbooks2.reading.search.beans.NoteSearchResult;
import com.solrirel.etextbooks2.reading.search.beans.TextSearchResult;
import com.solrirel.etextbooks2.reading.search.engine.SearchEngine;
import com.solrirel.etextbooks2.reading.search.view.SearchPanel;
import com.solrirel.etextbooks2.reading.search.view.SearchPanelMode;
import com.solrirel.etextbooks2.reading.slidingPanel.SlidingPanel;
import com.solrirel.etextbooks2.reading.slidingPanel.SlidingPanelView;

import java.util.List;
import java.util.Locale;

public class SearchBarController {
    private static final String IS_SLIDING_PANEL_VISIBLE = "IS_SLIDING_PANEL_VISIBLE";

    private final SearchPanel searchPanel;
    private final SlidingPanel searchSlidingPanel;
    private final SearchEngine searchEngine;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds this
     * controller; every panel update below goes through it.
     */
    private final Handler handler;
    private final BookController bookController;

    /**
     * Set by glossary or note hits in onSearchStarted and by text hits from the engine callbacks;
     * volatile because those writes and the reads in posted runnables and searchStopped can happen
     * on different threads.
     */
    private volatile boolean isResultsFound = false;

    public SearchBarController(View ui, BookController bookController, SlidingPanelView.ListItemClickListener listener) {
        this.bookController = bookController;
        handler = new Handler();
        searchEngine = this.bookController.getSearchEngine();
        searchPanel = (SearchPanel) ui.findViewById(
                R.id.search_panel);
        RelativeLayout.LayoutParams searchPanelLayoutParams = (RelativeLayout.LayoutParams) searchPanel
                .getLayoutParams();
        searchPanel.setLayoutParams(searchPanelLayoutParams);
        searchSlidingPanel = new SlidingPanel(searchPanel);

        searchPanel.setListItemClickListener(listener);

        searchPanel.setSearchListener(new SearchListener() {
            @Override
            public void onSearchStarted(final String query) {
                // Cleared first so hits from a previous query cannot keep the panel in a results
                // mode.
                isResultsFound = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        searchPanel.setMode(SearchPanelMode.SEARCHING_IN_PROGRESS);
                    }
                });
                // Lower-cased with a fixed locale so it matches the engine's lower-cased page text
                // whatever the device language is.
                searchEngine.setSearchRequest(query.toLowerCase(Locale.ENGLISH));
                final List<GlossarySearchResult> glossaryResults = searchEngine.searchGlossary();
                final List<NoteSearchResult> noteResults = searchEngine.searchNotes();
                // Either a non-empty glossary list or a non-empty note list counts as a hit; a
                // null list is treated like an empty one for the flag.
                if (glossaryResults != null)
                    if (!glossaryResults.isEmpty()) {
                        isResultsFound = true;
                    }
                if (noteResults != null)
                    if (!noteResults.isEmpty()) {
                        isResultsFound = true;
                    }
                // The text search goes on in the background after this returns, and its hits
                // arrive through the listener from createSearchResultListener.
                searchEngine.startSearchText();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        searchPanel.getSearchResultAdapter().setGlossaryEntries(glossaryResults);
                        searchPanel.getSearchResultAdapter().setNoteEntries(noteResults);
                        // The flag is read when the runnable runs, so text hits that arrived in
                        // the meantime also switch the panel to results.
                        if (isResultsFound)
                            searchPanel.setMode(SearchPanelMode.RESULTS_ARE_FOUND);
                    }
                });
            }

            @Override
            public void onSearchStop() {
                searchEngine.interrupt();
            }
        });

        if (searchEngine != null) {
            searchEngine.setSearchResultListener(createSearchResultListener());
        }
    }

    /**
     * Each callback touches the panel only through the handler, because the engine calls them from
     * its executor task.
     */
    private SearchResultListener createSearchResultListener() {
        return new SearchResultListener() {
            @Override
            public void searchResultFound(final List<TextSearchResult> result) {
                if (searchPanel != null) {
                    isResultsFound = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each batch switches to results mode and is appended to the adapter,
                            // so text hits build up across batches.
                            searchPanel.setMode(SearchPanelMode.RESULTS_ARE_FOUND);
                            searchPanel.getSearchResultAdapter().addTextEntries(result);
                        }
                    });
                }
            }

            @Override
            public void searchStopped() {
                // NO_RESULTS is shown only when no glossary, note or text hit set the flag; a
                // query with two glossary hits and no text hits stays in results mode.
                if (!isResultsFound) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            searchPanel.setMode(SearchPanelMode.NO_RESULTS);
                        }
                    });
                }
            }

            @Override
            public void searchInterrupt() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        searchPanel.setMode(SearchPanelMode.SEARCH_INTERRUPTED);
                    }
                });
            }
        };
    }

    public SlidingPanel getPanel() {
        return searchSlidingPanel;
    }

    public SearchPanel getSearchPanel() {
        return searchPanel;
    }

    /**
     * Asks the engine to interrupt any text search still running once the activity finishes.
     */
    public void onFinishActivity() {
        if (searchEngine != null)
            searchEngine.interrupt();
    }

    public void onStopActivity() {

    }

    public void onSaveInstanceState(Bundle outState) {
        if (searchEngine != null)
            searchEngine.onSaveInstanceState(outState);
        if (searchPanel != null)
            searchPanel.onSaveInstanceState(outState);
        outState.putBoolean(IS_SLIDING_PANEL_VISIBLE, searchSlidingPanel.isVisible());
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Defaults to false, so a bundle without the key leaves the panel hidden.
        boolean isSlidingPanelVisible = savedInstanceState.getBoolean(IS_SLIDING_PANEL_VISIBLE, false);
        if (isSlidingPanelVisible) {
            searchSlidingPanel.show();
        }
        if (searchPanel != null)
            searchPanel.onRestoreInstanceState(savedInstanceState);
        // Engine state is restored last, after the panel is visible and restored; the Epub2
        // engine's restore calls onRestart to continue an interrupted search.
        if (searchEngine != null)
            searchEngine.onRestoreInstanceState(savedInstanceState);
    }

    public void onRestart() {
        if (searchEngine != null)
            searchEngine.onRestart();
    }


}
