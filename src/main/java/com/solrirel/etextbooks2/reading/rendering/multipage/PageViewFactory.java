package com.solrirel.etextbooks2.reading.rendering.multipage;

import android.view.View;

import com.solrirel.etextbooks2.Disposable;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.PageLayoutParams;

/**
 * Base class for building page views for the reading activity it holds. Creating a view and
 * filling it with page content are separate steps: createPageView makes an empty view, then
 * renderTo renders a page into it.
 */
public abstract class PageViewFactory implements Disposable {
    private final ReadingActivity context;

    public PageViewFactory(ReadingActivity context) {
        this.context = context;
    }

    public ReadingActivity getContext() {
        return context;
    }

    /**
     * Create a view that will be filled with a page content
     *
     * @param pageNumber page number
     * @return View
     */
    public abstract View createPageView(int pageNumber);

    /**
     * Render a page into View
     *
     * @param view       View
     * @param pageNumber page number
     */
    public abstract void renderTo(View view, int pageNumber, PageLayoutParams pageLayoutParams);

}
