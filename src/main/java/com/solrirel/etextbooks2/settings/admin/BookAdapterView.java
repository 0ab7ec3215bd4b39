/*
 * Lays out the views an adapter produces as a vertical stack of two-column rows. setAdapter stores
 * the adapter and rebuilds every child at once through fill, so later changes to the adapter's
 * data appear only after setAdapter is called again.
 */
package com.solrirel.etextbooks2.settings.admin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

@SuppressLint("Instantiatable")
class BookAdapterView extends LinearLayout {

    private BookListAdapter  adapter;


    public BookAdapterView(Context context) {
        super(context);
        init();
    }

    public BookAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BookAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
    }

    public BookListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BookListAdapter adapter) {
        this.adapter = adapter;
        fill();
    }

    /**
     * Item i goes into row i / 2: even indices start a new horizontal row and odd ones join the
     * row just added, so items 0 to 4 give rows [0,1], [2,3], [4]. Width 0 with weight 1 splits
     * each row into equal halves.
     */
    private void fill() {
        removeAllViews();

        if (adapter != null) {
            final int count = adapter.getCount();

            for (int i = 0; i < count; i++) {
                final View view = adapter.getView(i, null, null);
                LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                params.weight = 1;

                if (i % 2 == 0) {
                    LinearLayout row = new LinearLayout(getContext());
                    row.setOrientation(HORIZONTAL);
                    row.addView(view, params);

                    addView(row);
                } else {
                    ViewGroup row = (ViewGroup) getChildAt(i / 2);
                    row.addView(view, params);
                }
            }

            // If there is odd number of books add empty view to the right side
            if (count % 2 != 0) {
                // With count 5, row 5 / 2 = 2 holds only item 4; the blank weighted view keeps
                // item 4 at half width instead of stretching across the row.
                ViewGroup row = (ViewGroup) getChildAt(count / 2);
                LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                row.addView(new View(getContext()), params);
            }
        }
    }

}
