/*
 * Exposes the page views of a MultiplePageControl through the PageViewProvider interface by
 * passing each page index unchanged to the control's getView.
 */
package com.solrirel.etextbooks2.reading.rendering.multipage;

import android.view.View;

import com.solrirel.etextbooks2.reading.rendering.PageViewProvider;

public class MultiPageControlPageViewProvider implements PageViewProvider {
    private final MultiplePageControl control;

    public MultiPageControlPageViewProvider(MultiplePageControl control) {
        this.control = control;
    }

    @Override
    public View getPageView(int index) {
        return control.getView(index);
    }
}
