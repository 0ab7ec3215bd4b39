package com.solrirel.etextbooks2.model.pdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.PDFPage;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.PageLayoutParams;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;
import com.solrirel.etextbooks2.reading.rendering.multipage.PageViewFactory;
import com.solrirel.etextbooks2.util.DeviceUtil;

/**
 * This class creates and returns a view to represent the specified page contents.
 * <p>
 * This class uses a PDFViewHolder to embed the PDFView.
 */
public class PDFPageViewFactory extends PageViewFactory {
    protected boolean enabledPageCallback = false;
    public PDFView currentPdfView;
    private ReadingActivity activity;
    private int pageWidth, pageHeight, pdfWidth;
    PDFPage pdfPage;

    /**
     * Page size is computed once here, from page 0 and the page mode at construction. Sizes stay 0
     * if a PDFException is caught.
     */
    public PDFPageViewFactory(ReadingActivity activity, PDFBookControllerDelegate pdfController) {
        super(activity);
        this.activity = activity;
        try {
            calculateRenderSize(pdfController.getPdfContext(), MultiplePageControl.PageMode.Double.equals(this.activity.getBookController().getControl().getPageMode()));
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calculates the page size for PDF content in both single and double page modes
     *
     * @param pdfContext - PDF context
     * @param isTwopageMode - flag for what page mode to calculate
     * @throws PDFException - exception handler
     */
    public void calculateRenderSize(PDFContext pdfContext, boolean isTwopageMode) throws PDFException {
        // Every page view is sized from page 0's proportions. The context's page field is
        // overwritten with this page.
        PDFPage page = pdfContext.document.getPage(0);
        pdfContext.page = page;
        if(!isTwopageMode) {
            pageWidth = DeviceUtil.getDeviceWidthInPixels();
            // Single-page mode: the width fills the device and the height keeps the page's aspect.
            // Example: 1200px and a 612x792 page give a height of 1552.
            pageHeight = (int) ((pageWidth / pdfContext.page.getSize().getWidth()) * pdfContext.page.getSize().getHeight());
        }else {
            try {
                pageHeight = pdfContext.getParentViewHeight();
                // Double-page mode: the height fills the parent view and the width scales to
                // match. Example: 1600px and 612x792 give a width of 1236.
                pageWidth = (int) ((pageHeight / pdfContext.page.getSize().getHeight()) * pdfContext.page.getSize().getWidth());
            } catch (PDFException e) {
                e.printStackTrace();
                // Rethrown unchecked, so the constructor's PDFException catch does not stop it and
                // construction fails.
                throw new IllegalArgumentException("Can't able to find initial page width and height");
            }
        }
        pdfContext.document.closePage(pdfContext.page);
    }

    /**
     * Returns the currently loaded PDF content for a particular page
     *
     * @return the currently visible PDF page
     */
    public PDFView getCurrentPdfView(){

        return currentPdfView;
    }

    /**
     * Returns the reading activity
     *
     * @return the reading activity
     */
    public ReadingActivity getCurrentInstance(){

        return activity;
    }

    @Override
    public void dispose() {

    }

    /**
     * Creates the view to host a page
     * <p>
     * The width of the requested PDF page is read, and a new view holder is created that is ready to be rendered to.
     *
     * @param page the index of the page
     * @return View - created view
     */
    @Override
    public View createPageView(int page) {
        // Starts at the pixel layout width. A missing context or a failed page lookup still passes
        // a usable value.
        pdfWidth = pageWidth;

        PDFContext pdfContext = ((PDFBookControllerDelegate) activity.getBookController().delegate).getPdfContext();
        if(pdfContext != null) {
            try {
                pdfPage = pdfContext.document.getPage(page);
                // The page's own width from getSize, not its pixel width on screen.
                pdfWidth = (int) pdfPage.getSize().getWidth();
                pdfContext.document.closePage(pdfPage);
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }

        Context context = getContext();
        PDFViewHolder view = new PDFViewHolder(context, activity.getBookController().getBook(), pageWidth, pageHeight, page, pdfWidth);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each new view clears the callback flag. enablePageCallback must be called again after
        // views are created.
        disablePageCallback();
        return view;
    }

    @Override
    public void renderTo(View pageView, int pageIndex, PageLayoutParams params) {
        PDFViewHolder view = (PDFViewHolder) pageView;
        view.setPageLayoutParams(params);
        try {
            // Tracks the most recently rendered view, not necessarily the one on screen.
            currentPdfView = view.getPDFView();
            // The params go to both the holder and the view before render() and commit() run.
            currentPdfView.setPlp(params);
            view.getPDFView().render();
            view.commit();
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the page callback flag
     */
    public void enablePageCallback() {
        enabledPageCallback = true;
    }

    /**
     * Disables the page callback flag
     */
    public void disablePageCallback() {
        enabledPageCallback = false;
    }

    /**
     * Checks if the callback is enabled
     *
     * @return true if callback is enabled, else false
     */
    public boolean isEnabledPageCallback() {
        return enabledPageCallback;
    }

}
