package com.solrirel.etextbooks2.model.pdf;

import android.content.Context;

import com.zaltero.gsdk.pdf.PDFDocument;
import com.zaltero.gsdk.pdf.PDFPage;

/**
 * The open PDF of a reading screen, shared by the controller delegate, the page view factory and
 * the page views. page is the page last opened for measuring, and the parent view height is the
 * height two-page mode fits pages to.
 */
public class PDFContext {

    public PDFDocument document;
    public PDFPage page;

    private int parentViewHeight;

    /**
     * Takes the reading activity the context serves; no reference to it is kept.
     */
    public PDFContext(Context context) {
    }

    public int getParentViewHeight() {
        return parentViewHeight;
    }

    public void setParentViewHeight(int parentViewHeight) {
        this.parentViewHeight = parentViewHeight;
    }
}
