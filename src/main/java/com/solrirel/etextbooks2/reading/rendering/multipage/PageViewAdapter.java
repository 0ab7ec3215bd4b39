package com.solrirel.etextbooks2.reading.rendering.multipage;

import android.view.ViewGroup;

/**
 * Supplies the page views of a book to MultiplePageControl: pageCount pages, each view made by
 * the factory. The control adds the views to its layout itself.
 */
public class PageViewAdapter {

    private final PageViewFactory viewFactory;
    private final int pageCount;

    public PageViewAdapter(PageViewFactory viewFactory, int pageCount) {
        this.viewFactory = viewFactory;
        this.pageCount = pageCount;
    }

    public int getCount() {
        return pageCount;
    }

    public PageViewFactory getViewFactory() {
        return viewFactory;
    }

    /**
     * Creates the empty view for the page; it is not added to container, which may be null.
     * Content is rendered into it later through the factory's renderTo.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        return viewFactory.createPageView(position);
    }
}
