package com.solrirel.etextbooks2.library.ui;

import com.solrirel.etextbooks2.R;

/**
 * How the library shows its books: the screen layout and the layout of one book in it.
 */
public enum LibraryViewType {
    Grid(R.layout.library_grid_view, R.layout.library_grid_item);

    private final int layoutId;
    private final int itemLayoutId;

    LibraryViewType(int layoutId, int itemLayoutId) {
        this.layoutId = layoutId;
        this.itemLayoutId = itemLayoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getItemLayoutId() {
        return itemLayoutId;
    }
}
