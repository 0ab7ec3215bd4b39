/*
 * Drives the in-book search panel: a search field, a results list backed by SearchResultAdapter,
 * and, for Epub3 books, a print-page lookup box. The SearchPanelMode held in mode decides the hint
 * text, divider and keyboard, and setMode runs the matching switchModeTo method only when the mode
 * really changes. The inner QueryListener lowercases a submitted query, moves the panel to
 * SEARCHING_IN_PROGRESS and hands the query to the registered SearchListener. init must run first,
 * since every mode switch uses the views and adapter it creates, and the save and restore methods
 * carry the query, mode and result lists through a Bundle.
 */
package com.solrirel.etextbooks2.reading.search.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;
import com.solrirel.etextbooks2.reading.search.SearchListener;
import com.solrirel.etextbooks2.reading.search.beans.GlossarySearchResult;
import com.solrirel.etextbooks2.reading.search.beans.NoteSearchResult;
import com.solrirel.etextbooks2.reading.search.beans.TextSearchResult;
import com.solrirel.etextbooks2.reading.slidingPanel.SlidingPanelView;
import com.solrirel.etextbooks2.util.CustomTypeFace;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.StringUtil;

import java.util.ArrayList;

public class SearchPanel extends SlidingPanelView {
    private static final String LOG_TAG = SlidingPanelView.class.getSimpleName();
    /**
     * Bundle keys under which the panel saves its mode, query and the three result lists.
     */
    private static final String SEARCH_PANEL_STATE = "SEARCH_PANEL_STATE";
    public static final String IS_KEYBOARD_SHOWING_TAG = "KEYBOARD_SHOWING_TAG";
    private static final String SEARCH_QUERY_TAG = "SEARCH_QUERY_TAG";
    private static final String NOTE_ENTRIES_TAG = "NOTE_ENTRIES_TAG";
    private static final String GLOSSARY_ENTRIES_TAG = "GLOSSARY_ENTRIES_TAG";
    private static final String TEXT_ENTRIES_TAG = "TEXT_ENTRIES_TAG";
    private CustomTypeFace customTypeface;
    private LayoutInflater inflater;
    private CustomSearchView searchView;
    private QueryListener queryListener;
    /**
     * Last submitted (lowercased) or restored query; the RESULTS_ARE_FOUND hint is formatted with
     * it.
     */
    private String query;
    /**
     * Null until init calls setMode, which is why that first call always triggers a switch.
     */
    private SearchPanelMode mode;
    private SearchResultAdapter searchResultAdapter;
    private View searchResultsHint;
    private View searchResultDivider;
    private ListView searchResultsView;
    private SearchListener searchListener;
    /**
     * Assigned only in the Epub3 branch of initUI, so for other formats it stays null.
     */
    private EditText findPrintPageInput;
    private EditText searchInput;

    public SearchPanel(Context context) {
        super(context);
    }

    public SearchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onShow() {
        // Focuses the search field; only in the two modes where a new query is expected is the
        // soft keyboard toggled, so after results arrive the keyboard is left alone.
        searchView.requestFocus();

        if (getMode() == SearchPanelMode.PREPARE_TO_SEARCH || getMode() == SearchPanelMode.NO_RESULTS) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public SearchPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMode(SearchPanelMode mode) {
        // A call with the current mode is ignored, so the switch logic runs once per real change;
        // setting NO_RESULTS twice does not rewrite the hint a second time.
        if (this.mode != mode) {
            Log.v(LOG_TAG, String.format("Search panel change mode to %s", mode));
            this.mode = mode;
            changeMode();
        }
    }

    public SearchPanelMode getMode() {
        return this.mode;
    }

    private void changeMode() {
        // Dispatches to the one switch method for the new mode; each sets the divider and hint and
        // shows or hides the keyboard.
        switch (getMode()) {
        case PREPARE_TO_SEARCH:
            switchModeToPrepareToSearch();
            break;
        case SEARCHING_IN_PROGRESS:
            switchModeToSearchingInProgress();
            break;
        case SEARCH_INTERRUPTED:
            switchModeToSearchInterrupted();
            break;
        case RESULTS_ARE_FOUND:
            switchModeToResultsAreFound();
            break;
        case NO_RESULTS:
            switchModeToNoResults();
            break;
        default:
            break;
        }
    }

    private void switchModeToPrepareToSearch() {
        // Resets to an empty panel: no divider, blank hint, all three result lists emptied, and
        // the keyboard brought up for typing.
        searchResultDivider.setVisibility(View.GONE);
        ((TextView) searchResultsHint).setText("");
        searchResultAdapter.clear();
        showKeyboard();
    }

    private void switchModeToSearchingInProgress() {
        // Clears the print-page box only under the same Epub3 check that created it in initUI; for
        // other formats findPrintPageInput is never assigned.
        if (ETextBooksApplication.getInstance().getCurrentReadableUnit().getFormat().toString() == "Epub3") {
            findPrintPageInput.setText("");
        }
        searchResultDivider.setVisibility(View.GONE);
        ((TextView) searchResultsHint).setText(R.string.search_in_progress);
        hideKeyboard();
        // Old results are dropped before the new search starts adding entries.
        searchResultAdapter.clear();
    }

    private void switchModeToSearchInterrupted() {
        // An interrupted search keeps whatever results arrived; only when none did is the hint
        // blanked and the divider hidden.
        if (searchResultAdapter.isEmpty()) {
            searchResultDivider.setVisibility(View.GONE);
            ((TextView) searchResultsHint).setText("");
        }
        showKeyboard();
    }

    private void switchModeToResultsAreFound() {
        // The localized "results for" text is filled with query, so query must already hold the
        // submitted or restored string when this mode is entered.
        Resources resources = getContext().getResources();
        searchResultDivider.setVisibility(View.VISIBLE);
        ((TextView) searchResultsHint).setText(String.format(resources.getString(R.string.search_results_for), query));

        hideKeyboard();
    }

    private void switchModeToNoResults() {
        searchResultDivider.setVisibility(View.GONE);
        ((TextView) searchResultsHint).setText(R.string.search_no_results_found);
        hideKeyboard();
    }

    @Override
    protected void init(Context context) {
        // Order matters here: initUI needs inflater and customTypeface, and the adapter must exist
        // before setMode because the PREPARE_TO_SEARCH switch calls searchResultAdapter.clear().
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        customTypeface = ETextBooksApplication.getInstance().getCustomTypeface();
        initUI();
        queryListener = new QueryListener();
        searchView.setOnQueryTextListener(queryListener);

        searchResultAdapter = new SearchResultAdapter(context);
        searchResultsView.setAdapter(searchResultAdapter);

        // mode is still null at this point, so this always runs switchModeToPrepareToSearch and
        // shows the keyboard.
        setMode(SearchPanelMode.PREPARE_TO_SEARCH);
    }

    private void initUI() {
        // Inflating with attachToRoot true adds the layout to this panel and returns the panel
        // itself, so the lookups below search its children.
        View contentView = inflater.inflate(R.layout.search_panel, this, true);
        searchView = (CustomSearchView) contentView.findViewById(R.id.book_search_view);
        searchResultsHint = contentView.findViewById(R.id.search_results_hint);
        searchResultDivider = contentView.findViewById(R.id.divider_search_results_hint);
        ((TextView) this.searchResultsHint).setTypeface(customTypeface.MARIAD_PRO_REGULAR);
        // set the default search message
        ((TextView) this.searchResultsHint).setText("");
        searchResultsView = (ListView) contentView.findViewById(R.id.search_results);
        // the print page lookup is only shown for Epub3 books
        if (ETextBooksApplication.getInstance().getCurrentReadableUnit().getFormat().toString() == "Epub3") {
            contentView.findViewById(R.id.ll_find_print_page).setVisibility(View.VISIBLE);
            findPrintPageInput = (EditText) contentView.findViewById(R.id.et_print_page);
            // The keyboard's search action runs the lookup only when something was typed, but is
            // reported as handled either way, so an empty box does not fall through to the default
            // editor action.
            findPrintPageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (findPrintPageInput.getText().length() > 0) {
                            findPrintPage();
                        }

                        handled = true;
                    }
                    return handled;
                }
            });
            ImageView img = (ImageView) contentView.findViewById(R.id.iv_find_print_next);
            // The icon next to the box triggers the same lookup, with the same empty-input check.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (findPrintPageInput.getText().length() > 0) {
                        findPrintPage();
                    }
                }
            });
        } else {
            contentView.findViewById(R.id.ll_find_print_page).setVisibility(View.GONE);
        }
    }

    /**
     * Jumps to the printed page typed in the print-page box: the text search field and result list
     * are emptied first, then the typed text goes to the inherited listItemClickListener. On
     * success the box and hint are blanked; when the page cannot be resolved the listener throws
     * HrefNotFoundException and the panel shows the no-results message.
     */
    private void findPrintPage() {
        searchInput = (EditText) searchView.findViewById(R.id.search_input);
        searchInput.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
        searchInput.setText("");
        searchResultAdapter.clear();
        hideKeyboard();
        try {
            this.listItemClickListener.onListItemClick(findPrintPageInput.getText().toString());

            // no errors so clear the "no results found" hint
            ((TextView) searchResultsHint).setText("");
            findPrintPageInput.setText("");
        } catch (HrefNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
            // setMode changes the hint only when the mode differs, so the explicit visibility and
            // text below also cover a second failed lookup while already in NO_RESULTS.
            setMode(SearchPanelMode.NO_RESULTS);
            ((TextView) searchResultsHint).setVisibility(View.VISIBLE);
            ((TextView) searchResultsHint).setText(R.string.search_no_results_found);
        }
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    private void showKeyboard() {
        searchView.showKeyboard();
    }

    private void hideKeyboard() {
        searchView.hideKeyboard();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The mode is stored as its int code and turned back into an enum with
        // SearchPanelMode.getMode on restore.
        savedInstanceState.putInt(SEARCH_PANEL_STATE, this.mode.getInt());
        savedInstanceState.putString(SEARCH_QUERY_TAG, searchView.getQuery().toString());
        // The casts need each adapter list to be an ArrayList or null; a list never set is saved
        // as null, which onRestoreInstanceState then skips.
        savedInstanceState.putParcelableArrayList(NOTE_ENTRIES_TAG,
                (ArrayList<NoteSearchResult>) searchResultAdapter.getNoteEntries());
        savedInstanceState.putParcelableArrayList(GLOSSARY_ENTRIES_TAG,
                (ArrayList<GlossarySearchResult>) searchResultAdapter.getGlossaryEntries());
        savedInstanceState.putParcelableArrayList(TEXT_ENTRIES_TAG,
                (ArrayList<TextSearchResult>) searchResultAdapter.getTextEntries());
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The query is restored first because entering RESULTS_ARE_FOUND at the end formats the
        // hint with it.
        query = savedInstanceState.getString(SEARCH_QUERY_TAG);
        searchView.setQuery(query);
        searchResultAdapter.setQuery(query);

        // The Bundle hands the lists back as Parcelable, so each is copied element by element into
        // a list of the concrete result type; a missing key gives null and leaves that adapter
        // list untouched.
        ArrayList<Parcelable> tempArrayList = savedInstanceState.getParcelableArrayList(NOTE_ENTRIES_TAG);
        if (tempArrayList != null) {
            ArrayList<NoteSearchResult> noteSearchResults = new ArrayList<NoteSearchResult>(tempArrayList.size());
            for (Parcelable parcelable : tempArrayList) {
                noteSearchResults.add((NoteSearchResult) parcelable);
            }
            searchResultAdapter.setNoteEntries(noteSearchResults);
        }
        tempArrayList = savedInstanceState.getParcelableArrayList(GLOSSARY_ENTRIES_TAG);
        if (tempArrayList != null) {
            ArrayList<GlossarySearchResult> glossarySearchResults = new ArrayList<GlossarySearchResult>(
                    tempArrayList.size());
            for (Parcelable parcelable : tempArrayList) {
                glossarySearchResults.add((GlossarySearchResult) parcelable);
            }
            searchResultAdapter.setGlossaryEntries(glossarySearchResults);
        }

        tempArrayList = savedInstanceState.getParcelableArrayList(TEXT_ENTRIES_TAG);
        if (tempArrayList != null) {
            ArrayList<TextSearchResult> textSearchResults = new ArrayList<TextSearchResult>(tempArrayList.size());
            for (Parcelable parcelable : tempArrayList) {
                textSearchResults.add((TextSearchResult) parcelable);
            }
            searchResultAdapter.setTextEntries(textSearchResults);
        }

        // The mode is applied last, after query and entries are in place; its switch runs only if
        // it differs from the current mode, e.g. restoring RESULTS_ARE_FOUND shows the divider and
        // the "results for" hint.
        setMode(SearchPanelMode.getMode(savedInstanceState.getInt(SEARCH_PANEL_STATE)));
    }

    public QueryListener getQueryListener() {
        return queryListener;
    }

    public void hideSearchSoftInputFromWindow() {
        // Same as the private hideKeyboard, for callers outside the panel.
        searchView.hideKeyboard();
    }

    public SearchResultAdapter getSearchResultAdapter() {
        return searchResultAdapter;
    }

    @Override
    public void setListItemClickListener(ListItemClickListener listItemClickListener) {
        // The panel keeps the listener for the print-page lookup and also passes it to the current
        // adapter for taps on result rows.
        this.listItemClickListener = listItemClickListener;
        this.searchResultAdapter.setListItemClickListener(listItemClickListener);
    }

    public void setSearchResultAdapter(SearchResultAdapter searchResultAdapter) {
        // The replacement adapter is given the listener already held by the panel before it is
        // stored.
        searchResultAdapter.setListItemClickListener(this.listItemClickListener);
        this.searchResultAdapter = searchResultAdapter;
    }

    /**
     * Receives the search field's text events and keeps the latest typed text in currentQuery,
     * separate from the panel's submitted query.
     */
    public class QueryListener implements SearchView.OnQueryTextListener {
        private String currentQuery;

        @Override
        public boolean onQueryTextSubmit(String query) {
            // When StringUtil.isNotBlank rejects the query nothing happens, yet true is still
            // returned, telling SearchView the submit was handled.
            if (StringUtil.isNotBlank(query)) {
                // search with the lowercase query
                query = query.toLowerCase();
                // Entering SEARCHING_IN_PROGRESS clears old results and hides the keyboard; the
                // adapter then gets the lowercased query for highlighting glossary and note rows.
                setMode(SearchPanelMode.SEARCHING_IN_PROGRESS);
                searchResultAdapter.setQuery(query);
                SearchPanel.this.query = query;
                if (searchListener != null) {
                    searchListener.onSearchStop();
                    searchListener.onSearchStarted(query);
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            setQuery(newText);

            // Emptying the field stops the search and returns to PREPARE_TO_SEARCH only when a
            // SearchListener is registered; without one the mode is left as it is.
            if (Extensions.isEmpty(newText)) {
                if (searchListener != null) {
                    searchListener.onSearchStop();
                    setMode(SearchPanelMode.PREPARE_TO_SEARCH);
                }
            }

            // Returning false lets SearchView carry out its default handling of the text change.
            return false;
        }

        public String getQuery() {
            return currentQuery;
        }

        public void setQuery(String currentQuery) {
            this.currentQuery = currentQuery;
        }
    }
}
