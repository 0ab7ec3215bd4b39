package com.solrirel.etextbooks2.model.pdf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.PDFTextPage;
import com.zaltero.gsdk.pdf.PDFTextSelection;
import com.zaltero.gsdk.pdf.Progress;
import com.zaltero.gsdk.pdf.annots.Annot;
import com.solrirel.etextbooks2.model.book.HighlightObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains utility methods for PDF text selection.
 */
public class PDFSelectionUtils {
    /**
     * Locations have the form "start~count". For example, "120~15" means 15 characters starting at
     * index 120.
     */
    private static final String SEPARATOR = "~";

    /**
     * Determines the index of one character based on touch position
     * <p>
     * The touch position is mapped through the view's inverse matrix and the index of the character
     * at that position is looked up.
     *
     * @param x X position of touch relative to view
     * @param y Y position of touch relative to view
     * @param pdfTextPage Text page container (non-null)
     * @param pdfView PDF view (non-null)
     * @return Index of character in PDF text page or -1 if character doesn't exist
     * @throws PDFException - exception handler
     */
    public static int getSingleChar(float x, float y, PDFTextPage pdfTextPage, PDFView pdfView) throws PDFException {
        // Touch points are in view pixels. The inverse matrix maps them into page space, where
        // character lookup works, using a tolerance of 10.
        float[] points = {x, y};
        Matrix inverseMatrix = pdfView.getInversedMatrix();
        inverseMatrix.mapPoints(points);
        return pdfTextPage.getCharIndexAtPos(points[0], points[1], 10);
    }

    /**
     * Finds the start index and length of a whole word
     * <p>
     * For a specified pdf text page and view, find the index of the character based on touch position, then walk
     * its neighbors until a space or line break is found on either side of the found character.
     *
     * @param x X position of touch relative to view
     * @param y Y position of touch relative to view
     * @param pdfTextPage Text page container (non-null)
     * @param pdfView PDF view (non-null)
     * @return the start index of the word and the count or null if a space was touched
     * @throws PDFException
     */
    public static Pair<Integer, Integer> getSingleWord(float x, float y, PDFTextPage pdfTextPage, PDFView pdfView) throws PDFException {
        float[] points = {x, y};
        Matrix inverseMatrix = pdfView.getInversedMatrix();
        inverseMatrix.mapPoints(points);
        int charIndex = pdfTextPage.getCharIndexAtPos(points[0], points[1], 10);
        if (charIndex == -1) return null;
        String ch = pdfTextPage.getChars(charIndex, 1);

        if (!ch.equals(" ")) { // A touched space can't be grabbed as a word.
            int leftNeighbor = charIndex;
            int rightNeighbor = charIndex;

            // Walks left until it meets a space, a line break, or a null from getChars, then steps
            // back one to the word's first character.
            do {
                leftNeighbor--;
                ch = pdfTextPage.getChars(leftNeighbor, 1);
            } while (!" ".equals(ch) && ch != null && !ch.matches("[\n\r]"));
            leftNeighbor++;

            // Walks right until it meets a space or a line break, then steps back one to the
            // word's last character.
            do {
                rightNeighbor++;
                ch = pdfTextPage.getChars(rightNeighbor, 1);
            } while (ch != null && !ch.equals(" ") && !ch.matches("[\n\r]"));
            rightNeighbor--;

            int start = Math.min(rightNeighbor, leftNeighbor);
            // Example: in "the cat sat", touching index 5 ('a') stops the walks at 3 and 7. That
            // gives start 4, count 3.
            int count = Math.abs(rightNeighbor - leftNeighbor) + 1;
            return new Pair<Integer, Integer>(start, count);
        }

        return null;
    }

    /**
     * Obtains a set of rectangle(s) for rendering the selected text range
     * <p>
     * The method finds the starting index of the selection start on the text page, and the number of characters
     * selected. A text selection set is taken from the page, and then a list of rectangles that correspond
     * to each line / chunk of the selection text is created. This is particularly useful if the highlighted
     * word is more than one line.
     * @param pdfTextRangeMgr Pdf text range manager
     * @param pdfTextPage Text page container (non-null)
     * @param pdfView PDF view (non-null)
     * @return a list of rectangle areas corresponding to each line
     * @throws PDFException
     */
    public static List<RectF> obtainRects(PDFTextRangeManager pdfTextRangeMgr, PDFTextPage pdfTextPage, PDFView pdfView) throws PDFException {
        // getMatrix maps page space to view pixels, the opposite direction to getInversedMatrix in
        // the touch lookups.
        Matrix matrix = pdfView.getMatrix();
        // The handles may be in either order; getStartingIndex and getCount make the range
        // order-independent.
        PDFTextSelection pdfTextSelection = pdfTextPage.selectByRange(pdfTextRangeMgr.getStartingIndex(), pdfTextRangeMgr.getCount());

        List<RectF> rectList = new ArrayList<RectF>();
        int rectCount = pdfTextSelection.countPieces();

        // One rectangle per selection piece, so a selection that wraps lines yields several
        // rectangles.
        for (int i = 0; i < rectCount; i++) {
            RectF rectF = pdfTextSelection.getPieceRect(i);
            RectF tmpRect = new RectF();
            matrix.mapRect(tmpRect, rectF);
            rectList.add(tmpRect);
        }

        // The returned rectangles are new objects in view space, so they outlive the released
        // selection.
        pdfTextSelection.release();
        return rectList;
    }

    /**
     * Composes a set of rectangles for a given pdfView specific for rendering highlight(s) locations
     * <p>
     * Useful for rendering highlights on a visible PDF page. A single highlight can span multiple rectangles.
     *
     * @param pdfView the pdfView for which the highlights on this page should be retrieved for
     * @param highlightObj a single highlight object
     * @return a list of rectangles (corresponding to each highlighted piece) for a single highlight
     */
    public static List<RectF> createRectanglesFromHighlight(PDFView pdfView, HighlightObject highlightObj) {
        List<RectF> rectangleList = new ArrayList<RectF>();

        // Only PDFException is caught below. A location that fails to parse as "start~count"
        // throws out of this method.
        String[] range = highlightObj.getLocation().split(SEPARATOR);
        PDFTextPage pdfTextPage = pdfView.getPdfTextPage();
        Matrix matrix = pdfView.getMatrix();

        if (range != null) {
            int fromIndex = Integer.parseInt(range[0]);

            //Zaltero requires the second argument to be the count; the location string is index ~ count
            int toIndex = Integer.parseInt(range[1]);

            try {
                PDFTextSelection pdfTextSelection = pdfTextPage.selectByRange(fromIndex, toIndex);
                int rectCount = pdfTextSelection.countPieces();

                for (int i = 0; i < rectCount; i++) {
                    RectF rectF = pdfTextSelection.getPieceRect(i);
                    RectF tmpRect = new RectF();
                    matrix.mapRect(tmpRect, rectF);//applies the rect matrix to the pdf rect
                    rectangleList.add(tmpRect);
                }

                pdfTextSelection.release();
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }

        return rectangleList;
    }

    /**
     * Composes the location of the first piece of a single highlight
     * <p>
     * The range of the selection is determined and found within the text page object, retrieved from the pdf view.
     * Only the first rectangle of the highlight is used, not the entire span.
     *
     * @param pdfView the pdfView object corresponding to specific page containing the highlights
     * @param highlightObj a single highlight object
     * @return the first rectangle of the highlight in view coordinates
     */
    public static Rect getTopLeftRect(PDFView pdfView, HighlightObject highlightObj) {
        String[] range = highlightObj.getLocation().split(SEPARATOR);
        PDFTextPage pdfTextPage = pdfView.getPdfTextPage();
        Matrix matrix = pdfView.getMatrix();

        // Stays (0,0,0,0) when no selection is made. Callers get an empty rectangle, never null.
        RectF tmpRect = new RectF();
        Rect rect = new Rect();
        if (range != null) {
            int fromIndex = Integer.parseInt(range[0]);

            //Zaltero requires the second argument to be the count; the location string is index ~ count
            int toIndex = Integer.parseInt(range[1]);

            try {
                PDFTextSelection pdfTextSelection = null;
                pdfTextSelection = pdfTextPage.selectByRange(fromIndex, toIndex);
                if (pdfTextSelection != null) {
                    // Only the first piece is used: the start of the highlight, even when it spans
                    // several lines.
                    RectF rectF = pdfTextSelection.getPieceRect(0);

                    matrix.mapRect(tmpRect, rectF); //applies the rect matrix to the pdf rect

                    //Copies the float rect into an integer rect
                    rect.left = (int) tmpRect.left;
                    // The casts truncate toward zero, so 10.7 becomes 10.
                    rect.top = (int) tmpRect.top;
                    rect.right = (int) tmpRect.right;
                    rect.bottom = (int) tmpRect.bottom;
                    pdfTextSelection.release();
                }
            } catch (PDFException e) {
                e.printStackTrace();
            }

        }

        return rect;
    }

    /**
     * Retrieves the QuadPoints (shape) for a given selection of a PDF page
     * <p>
     * Given a PDF page, the string that determines a selection range is used to create a set of
     * quad points, one per rectangle of the selection, that are used to render the outline of the selection.
     * <p>
     * The string is in the format "selectedStartIndex~selectedStringLength".
     *
     * @param selectionLocationString The string that determines what the selection range looks like
     * @param page The page containing the selection
     * @return a set of quad points of the specified selection range to render the outline
     * @throws PDFException
     */
    public static Annot.QuadpointsF[] getQuadPoint(String selectionLocationString, PDFPage page) throws PDFException{
        String [] strings = selectionLocationString.split(SEPARATOR); //the index separator

        // At least two parts are required; any extra parts are ignored.
        int[] ranges = new int[strings.length];
        ranges[0] = Integer.valueOf(strings[0]);
        ranges[1] = Integer.valueOf(strings[1]);

        // A dedicated text page for this lookup, released at the end together with the selection.
        PDFTextPage pageForQuad = PDFTextPage.create(page);
        PDFTextSelection selectionForQuad = pageForQuad.selectByRange(ranges[0], ranges[1]);

        //One quadpoint array must correspond to ONE selected shape. In this case, each rectangle within the selection is a shape
        Annot.QuadpointsF[] quadPointsToReturn =  new Annot.QuadpointsF[selectionForQuad.countPieces()];

        for (int i = 0; i < quadPointsToReturn.length; i++) {
            RectF bound = selectionForQuad.getPieceRect(i); //this is the bound of the "shape"

            // Corners go top-left, top-right, bottom-left, bottom-right.
            // convertRectToLocationString reads x1/y1 of the first quad and x2/y2 of the last, so
            // both methods rely on this order.
            Annot.QuadpointsF quadPoint = new Annot.QuadpointsF();
            quadPoint.x1 = bound.left;
            quadPoint.y1 = bound.top;

            quadPoint.x2 = bound.right;
            quadPoint.y2 = bound.top;

            quadPoint.x3 = bound.left;
            quadPoint.y3 = bound.bottom;

            quadPoint.x4 = bound.right;
            quadPoint.y4 = bound.bottom;

            quadPointsToReturn[i] = quadPoint;
        }

        selectionForQuad.release();
        pageForQuad.release();

        return quadPointsToReturn;
    }

    /**
     * Converts an array of rectangles into a location string
     * <p>
     * The character indices at the top left of the first quad point and the top right of the last quad point
     * are looked up. The start and end index yield the range of the selection.
     * <p>
     * The format of the location string is in the form startingIndex~stringLength.
     *
     * @param encodedPoints an array of quad points that represent where the highlight is
     * @param page the page corresponding to the highlight
     * @return location string based on text selection as described above
     */
    public static String convertRectToLocationString(Annot.QuadpointsF[] encodedPoints, PDFPage page) throws PDFException{
        StringBuilder stringBuilder = new StringBuilder();
        // Needs at least one quad. Only the first and last quads are used.
        Annot.QuadpointsF quadpointStart = encodedPoints[0];
        Annot.QuadpointsF quadpointEnd = encodedPoints[encodedPoints.length - 1];

        // Text lookup needs a parsed page, so the page is parsed here only if it has not been
        // already.
        if(!page.isParsed()){
            Progress progress = page.startParse(0);
            if(progress != null) {
                progress.continueProgress(0);
                progress.release();

            }
        }

        PDFTextPage pageForQuad = PDFTextPage.create(page);

        int charIndexStart = -1;
        int charIndexEnd = -1;

        //Retries with a growing tolerance until a character is found
        int tolerance = 10;
        // The tolerance grows by 5 on each try: 10, 15, 20, and so on.
        while(charIndexStart == -1){
            charIndexStart = pageForQuad.getCharIndexAtPos(quadpointStart.x1,quadpointStart.y1, tolerance);
            tolerance += 5;
        }

        //Here we want to grab the top right of the string to effectively capture everything
        tolerance = 10;
        while(charIndexEnd == -1){
            charIndexEnd = pageForQuad.getCharIndexAtPos(quadpointEnd.x2,quadpointEnd.y2, tolerance);
            tolerance += 5;
        }

        // Example: start 120 and end 134 give "120~15".
        stringBuilder.append(Math.min(charIndexStart,charIndexEnd));
        stringBuilder.append(SEPARATOR);
        stringBuilder.append(Math.abs((charIndexEnd+1)-charIndexStart)); //the end index is inclusive so we add one to it

        pageForQuad.release();
        return stringBuilder.toString();
    }
}
