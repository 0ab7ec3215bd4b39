/*
 * Search box built from an inflated layout holding a text input and one icon button that is both
 * the search icon and the clear button. Typing is passed to a SearchView.OnQueryTextListener
 * through a TextWatcher, and editor actions submit the query. queryText keeps the last reported
 * text, so change callbacks fire only when the content really differs. The soft keyboard is shown
 * through a posted runnable and hidden directly. Any pending show is cancelled before hiding.
 */
package com.solrirel.etextbooks2.reading.search.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.util.CustomTypeFace;

public class CustomSearchView extends LinearLayout {

    private CharSequence queryText;
    private boolean clearingFocus;
    private EditText searchInput;
    private ImageView closeButton;
    private SearchView.OnQueryTextListener onQueryChangeListener;
    private CustomTypeFace customTypeface;

    /**
     * Every editor action submits, whatever its id, and returning true consumes the event.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            onSubmitQuery();
            return true;
        }
    };

    /**
     * Run by posting so showSoftInput happens on a later pass of the UI thread, after the input
     * has taken focus.
     */
    private Runnable showImeRunnable = new Runnable() {
        @Override
        public void run() {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(searchInput, 0);
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int after) {
            CustomSearchView.this.onTextChanged(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.custom_search_view, this, true);

        // The typeface comes from the application singleton, so the application instance must
        // exist before this view is built.
        customTypeface = ETextBooksApplication.getInstance().getCustomTypeface();
        searchInput = (EditText) findViewById(R.id.search_input);
        searchInput.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
        searchInput.addTextChangedListener(textWatcher);
        searchInput.setOnEditorActionListener(mOnEditorActionListener);
        closeButton = (ImageView) findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
        // Sets the initial icon from whatever text the inflated input already holds.
        updateCloseButton();
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // While clearFocus is running, focus requests are refused, so focus moved by
        // super.clearFocus() cannot land back on the input.
        return clearingFocus ? false : searchInput.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void clearFocus() {
        // The flag must be set before and reset after both clears, or requestFocus would hand
        // focus straight back to the input.
        clearingFocus = true;
        setImeVisibility(false);
        super.clearFocus();
        searchInput.clearFocus();
        clearingFocus = false;
    }

    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        onQueryChangeListener = listener;
    }

    public CharSequence getQuery() {
        return searchInput.getText();
    }

    public void setQuery(CharSequence query) {
        // queryText is updated before setText, so the change callback sees equal content and the
        // listener is not notified of the programmatic change.
        queryText = query;
        searchInput.setText(query);
        // Puts the cursor after the last character, or at 0 when the query is null or empty.
        searchInput.setSelection(TextUtils.isEmpty(query) ? 0 : query.length());
    }

    private void onSubmitQuery() {
        CharSequence query = searchInput.getText();
        // Whitespace-only input is ignored entirely.
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            // The keyboard is hidden when there is no listener or the listener returns false; a
            // listener that returns true handles it itself.
            if (onQueryChangeListener == null
                    || !onQueryChangeListener.onQueryTextSubmit(query.toString())) {
                setImeVisibility(false);
            }
        }
    }

    private void onCloseClicked() {
        // Clearing the text fires the TextWatcher, which swaps the icon and reports an empty query
        // to the listener.
        searchInput.setText("");
        searchInput.requestFocus();
        setImeVisibility(true);
    }


    private void setImeVisibility(boolean visible) {
        if (visible) {
            post(showImeRunnable);
        } else {
            // A show still waiting in the queue is removed first, so it cannot reopen the keyboard
            // right after it is hidden.
            removeCallbacks(showImeRunnable);
            InputMethodManager imm = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        }
    }

    private void updateCloseButton() {
        boolean hasText = !TextUtils.isEmpty(searchInput.getText());
        // With text the button shows the close image, and with none the search image, though a
        // click clears and refocuses in both cases.
        closeButton.setImageResource(hasText ? R.drawable.xclose : R.drawable.searchiconsmall);
    }

    private void onTextChanged(CharSequence newText) {
        updateCloseButton();
        // TextUtils.equals compares character content, so an Editable and a String with the same
        // text count as equal.
        if (onQueryChangeListener != null && !TextUtils.equals(newText, queryText)) {
            onQueryChangeListener.onQueryTextChange(newText.toString());
        }
        // Stored as a String snapshot because the Editable passed in keeps changing as the user
        // types.
        queryText = newText.toString();
    }

    public void showKeyboard() {
        setImeVisibility(true);
    }

    public void hideKeyboard() {
        setImeVisibility(false);
    }
}
