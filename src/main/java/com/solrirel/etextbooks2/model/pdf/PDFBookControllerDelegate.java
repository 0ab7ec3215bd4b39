/*
 * Opens a PDF through the PDF SDK and moves highlights and notes between the document's Highlight
 * annotations and rows in the library database. initAsync runs on the shared executor and works in
 * order: it merges the FDF stored for the current book and unit into the document, turns each
 * Highlight annotation into a HighlightObject row, fills an empty table of contents, creates the
 * page view factory and search engine, and then posts the callback to the calling thread.
 * exportAnnotation goes the other way: it writes the stored rows back as annotations, saves them
 * as FDF text in the database and clears the rows. Both directions pass the FDF through temp.fdf
 * in the app files directory, and pdfContext.document is the document opened in the constructor.
 */
package com.solrirel.etextbooks2.model.pdf;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Base64;
import android.widget.ArrayAdapter;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.PDFDocument;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.Progress;
import com.zaltero.gsdk.pdf.annots.Highlight;
import com.zaltero.gsdk.utils.FileHandler;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;
import com.solrirel.etextbooks2.executors.GlobalExecutor;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.model.book.MetaInfoProvider;
import com.solrirel.etextbooks2.model.book.toc.TOCReference;
import com.solrirel.etextbooks2.model.book.toc.TableOfContentProvider;
import com.solrirel.etextbooks2.model.book.toc.TableOfContents;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.BookControllerDelegate;
import com.solrirel.etextbooks2.reading.rendering.LinkHandler;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.reading.rendering.multipage.PageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.multipage.ZoomView;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionView;
import com.solrirel.etextbooks2.reading.search.engine.PDFSearchEngine;
import com.solrirel.etextbooks2.reading.search.engine.SearchEngine;
import com.solrirel.etextbooks2.reading.toc.TOCList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * PDF delegate built on the Zaltero SDK. Highlights persist between sessions as FDF text in the
 * library database. They are merged into the document on init and written back by
 * exportAnnotation.
 */
public class PDFBookControllerDelegate extends BookControllerDelegate {
    /**
     * Used both as the annotation type when counting, fetching and adding annotations and as the
     * subject given to plain highlights.
     */
    static final private String SUBJECT_HIGHLIGHT_ANNOTATION = "Highlight";
    /**
     * Subject that marks an annotation as a note; import compares it ignoring case.
     */
    static final private String SUBJECT_NOTE_ANNOTATION = "comment on text";
    private PDFContext pdfContext;
    private Context context;
    /**
     * Null until initAsync succeeds; createPageViewFactory returns whatever is here at call time.
     */
    private PDFPageViewFactory cachedFactory;
    private PDFDocument pdfDoc;
    /**
     * Set in initAsync after the factory exists; stays null if the search engine cannot be built.
     */
    SearchEngine engine;
    /**
     * Scratch file in the app files directory through which FDF text passes between the database
     * and the SDK.
     */
    private static final String FDF_NAME = "temp.fdf";
    /**
     * The document is opened before the PDFContext is made so that the context receives it; if
     * opening fails, the context holds null.
     */
    public PDFBookControllerDelegate(ReadingActivity context, ReadableUnit book, LinkHandler linkHandler, ZoomView zoomView) {
        super(context, book, linkHandler, zoomView);
        this.context = context;
        openPDFDocument(book.getUrl());
        pdfContext = new PDFContext(context);
        pdfContext.document = pdfDoc;
    }

    /**
     * The SDK is unlocked before each open. Any failure other than the password case is ignored,
     * and a failed retry is only logged; either way pdfDoc keeps its previous value.
     */
    public void openPDFDocument(String fileName) {
        ETextBooksApplication.getInstance().unlockZalteroPDFSdk();
        try {
            pdfDoc = PDFDocument.open(FileHandler.create(fileName, 1), null);
        } catch (PDFException e) {
            // -6: the document is password protected
            if (e.getLastError() == -6) {
                try {
                    pdfDoc = PDFDocument.open(FileHandler.create(fileName, 1), context.getString(R.string.PDF_PASSWORD).getBytes());
                } catch (PDFException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the FDF text stored for the current book and unit into temp.fdf, replacing any
     * existing file. When nothing is stored, the file is not touched. The text is encoded with the
     * platform default charset.
     */
    private void copyFDFToFile() {
        String fdf = LibraryManager.get().getFDFForPDF(ETextBooksApplication.getInstance().getCurrentBookId(),
                ETextBooksApplication.getInstance().getCurrentUnitId());
        if (fdf != null) {
            File file = new File(context.getFilesDir(), FDF_NAME);
            FileOutputStream fos = null;
            try {
                if (file.exists()) {
                    file.delete();
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                fos.write(fdf.getBytes());
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The database rows are deleted right after the FDF is merged and before the pages are read.
     * The rows rebuilt from the document therefore replace the old ones instead of adding to them.
     * Each page's annotations are reloaded so the merged ones are visible.
     */
    public void importAnnotation() throws PDFException {
        copyFDFToFile();

        if (pdfDoc != null) {
            pdfDoc.importAnnotsFromFDF(FileHandler.create(context.getFilesDir() + "/" + FDF_NAME,
                    1));
            LibraryManager.get().deleteAnnotationsForPDF(ETextBooksApplication.getInstance().getCurrentBookId(),
                    ETextBooksApplication.getInstance().getCurrentUnitId());

            int count = pdfDoc.countPages();
            for (int i = 0; i < count; i++) {
                PDFPage page = pdfDoc.getPage(i);
                page.unloadAnnots();
                page.loadAnnots();
                int countAnnots = page.countAnnots(SUBJECT_HIGHLIGHT_ANNOTATION);
                // Pages with no highlights are released at once and skipped.
                if(countAnnots == 0){
                    page.unloadAnnots();
                    pdfDoc.closePage(page);
                    continue;
                }
                List<String> listAnnotIndex = new ArrayList<String>();
                ArrayList<HighlightObject> highlightObjects = new ArrayList<HighlightObject>();
                String text = null;
                for (int j = countAnnots - 1; j >= 0; j--) {
                    Highlight highlight = (Highlight) page.getAnnot(SUBJECT_HIGHLIGHT_ANNOTATION, j);
                    if (highlight != null) {
                        Date date = PDFUtils.convertDateTimeToDate(highlight.getCreationDateTime());
                        try {
                            // Contents hold Base64 of UTF-8 text, the form that addAnnotToPDFPage
                            // writes.
                            text = new String(Base64.decode(highlight.getContents(), Base64.DEFAULT), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Page index i and a location string built from the quad points place the
                        // highlight. It counts as a note when its subject matches the note
                        // subject, ignoring case.
                        HighlightObject ho = new HighlightObject(text, 0, i, PDFSelectionUtils.convertRectToLocationString(highlight.getQuadPoints(),page), date, highlight.getSubject().equalsIgnoreCase(SUBJECT_NOTE_ANNOTATION));

                        // annotations with the same creation date are imported only once
                        if (!listAnnotIndex.contains(date.toString())) {
                            listAnnotIndex.add(date.toString());

                            // One specific stored border color is mapped to the default note
                            // color; every other color is converted as it is.
                            if(highlight.getBorderColor()==4294111816L){
                                ho.setColor(PDFUtils.getColorInt(PDFUtils.getColorHexLong(SelectionView.DEFAULT_NOTE_COLOR)));
                            }else{
                                ho.setColor(PDFUtils.getColorInt(highlight.getBorderColor()));
                            }

                            highlightObjects.add(ho);
                            try {
                                // Once kept as a row, the annotation is taken off the page; a
                                // failed removal is ignored.
                                page.removeAnnot(highlight);
                            } catch (PDFException e) {
                            }
                        }
                    }

                }


                // Rows are inserted oldest first, so a highlight with an earlier creation date is
                // added before a later one whatever their order on the page.
                Collections.sort(highlightObjects, new Comparator<HighlightObject>() {
                    @Override
                    public int compare(HighlightObject lhs, HighlightObject rhs) {
                        return lhs.getCreationDate().compareTo(rhs.getCreationDate());
                    }
                });


                for (int indexCount = 0; indexCount < highlightObjects.size(); indexCount++) {
                    LibraryManager.get().addHighlightObject(highlightObjects.get(indexCount), ETextBooksApplication.getInstance().getCurrentBookId(),
                            ETextBooksApplication.getInstance().getCurrentUnitId());

                }
                // Each processed page is unloaded and closed before the next one is read.
                page.unloadAnnots();
                pdfDoc.closePage(page);
            }
        }
    }

    /**
     * Reopens the file at pdfPath as pdfDoc, adds every page's stored rows as annotations, exports
     * them into temp.fdf and stores that text under bookId_unitId, so book 12, unit 3 gives
     * "12_3". Pages are released only after the export. The rows are then deleted because the FDF
     * now holds them, and the document is closed, leaving pdfDoc null.
     */
    public void exportAnnotation(String pdfPath) throws PDFException, IOException {
        openPDFDocument(pdfPath);

        int[] pageNumbers = LibraryManager.get().getPageNumbers();
        for (int i = 0; i < pageNumbers.length; i++) {
            addAnnotToPDFPage(pageNumbers[i], LibraryManager.get().getPageAnnotations(pageNumbers[i]));
        }

        File file = new File(context.getFilesDir(), FDF_NAME);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();

        pdfDoc.exportAnnotsToFDF(pdfPath, FileHandler.create(file.getAbsolutePath(), 0));

        StringBuilder sb = new StringBuilder();
        sb.append(ETextBooksApplication.getInstance().getCurrentBookId()).append("_").append(ETextBooksApplication.getInstance().getCurrentUnitId());

        copyFDFToDB(file, sb.toString());

        for (int i = 0; i < pageNumbers.length; i++) {
            PDFPage pdfPage = pdfDoc.getPage(pageNumbers[i]);
            pdfPage.unloadAnnots();
            pdfDoc.closePage(pdfPage);
        }
        LibraryManager.get().deleteAnnotationsForPDF(ETextBooksApplication.getInstance().getCurrentBookId(),
                ETextBooksApplication.getInstance().getCurrentUnitId());
        closePDFDocument();
    }


    /**
     * The page is parsed and its existing annotations loaded before anything is added. Each row
     * becomes a Highlight created with an empty rectangle at index i, and its real position comes
     * from quad points rebuilt from the stored location. Text is stored as Base64 of its UTF-8
     * bytes, and the creation date is carried over so that import can sort and deduplicate by it.
     */
    public void addAnnotToPDFPage(int pageIndex, HighlightObject[] highlightObjects) throws PDFException {
        PDFPage pdfPage = pdfDoc.getPage(pageIndex);
        Progress progress = pdfPage.startParse(0);
        if (null != progress) {
            progress.continueProgress(0);
            progress.release();
        }
        pdfPage.loadAnnots();

        for (int i = 0; i < highlightObjects.length; i++) {
            HighlightObject highlightObj = highlightObjects[i];
            Highlight annot = (Highlight) pdfPage.addAnnot(new RectF(0, 0, 0, 0), SUBJECT_HIGHLIGHT_ANNOTATION, SUBJECT_HIGHLIGHT_ANNOTATION, i);
            String text = Base64.encodeToString(highlightObj.getText().getBytes(Charset.forName("UTF-8")),Base64.DEFAULT);
            annot.setContents(text);
            annot.setSubject(highlightObj.isNote() ? SUBJECT_NOTE_ANNOTATION : SUBJECT_HIGHLIGHT_ANNOTATION);
            annot.setBorderColor(PDFUtils.getColorHexLong(highlightObj.getColor()));
            annot.setQuadPoints(PDFSelectionUtils.getQuadPoint(highlightObj.getLocation(), pdfPage));
            annot.setCreationDateTime(PDFUtils.convertDateToDateTime(highlightObj.getCreationDate()));
        }
    }

    /**
     * Reads the file in 1024-byte chunks, each turned into a String with the platform default
     * charset. It stores the text through getDBOptimizedString under bundleID and then deletes the
     * file.
     */
    private void copyFDFToDB(File file, String bundleID) throws FileNotFoundException {
        int length;
        byte[] data = new byte[1024];
        StringBuilder sb = new StringBuilder();
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            while (((length = in.read(data)) > 0)) {
                sb.append(new String(data, 0, length));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }


        LibraryManager.get().inserFDFData(LibraryManager.getDBOptimizedString(sb.toString()), bundleID);

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Setting pdfDoc to null makes a second call do nothing.
     */
    public void closePDFDocument() throws PDFException {
        if (null != pdfDoc) {
            pdfDoc.close();
            pdfDoc = null;
        }
    }

    public PDFContext getPdfContext() {
        return pdfContext;
    }

    public void setPdfContext(PDFContext pdfContext) {
        this.pdfContext = pdfContext;
    }

    @Override
    public void saveState(Map<String, Object> retainObject) {

    }

    @Override
    public void restoreState(Map<String, Object> retainObject) {

    }

    @Override
    public PageViewFactory createPageViewFactory() {
        return cachedFactory;
    }

    @Override
    public SearchEngine getSearchEngine() {
        return engine;
    }

    @Override
    public void initAsync(final Runnable initCB, final ErrorCalback errorCallback) {
        // The Handler is bound to the calling thread's Looper, so initCB and errorCallback run on
        // that thread, not on the executor.
        final Handler handler = new Handler();
        GlobalExecutor.getInstance().execute(new Runnable() {
            public void run() {
                try {
                    // Highlights are imported only for PDF units; a PDFException there is logged
                    // and initialisation continues.
                    if (ETextBooksApplication.getInstance().getCurrentReadableUnit().getFormat() == Book.Format.Pdf) {
                        try {
                            importAnnotation();
                        } catch (PDFException e) {
                            e.printStackTrace();
                        }
                    }

                    final ReadingActivity context = getContext();

                    makeTocIfEmpty();
                    cachedFactory = new PDFPageViewFactory(context, PDFBookControllerDelegate.this);

                } catch (Exception e) {
                    // Any other failure before the factory exists reports the broken-file message
                    // and stops, so initCB is never posted.
                    e.printStackTrace();
                    errorCallback.setMessage(PDFBookControllerDelegate.this.context.getString(R.string.book_file_is_broken));
                    handler.post(errorCallback);
                    return;
                }
                try {
                    // A failing search engine does not fail initialisation; engine just stays
                    // null.
                    engine = new PDFSearchEngine(pdfContext.document, cachedFactory);
                } catch (PDFException e) {
                    e.printStackTrace();
                }

                setScreenPageCount(getBook().getPageCount());
                handler.post(initCB);
            }

            // Runs only when the unit's table of contents has no items. It then builds one from
            // the PDF's own metadata and sets the new adapter on the UI thread, since views may
            // only be changed there.
            private void makeTocIfEmpty() {
                final ETextBooksApplication instance = ETextBooksApplication.getInstance();
                final ReadableUnit readableUnit = instance.getCurrentReadableUnit();
                final TOCList tocListInstance = instance.getTocListInstance();
                final boolean tocIsEmpty = readableUnit.getTableOfContents().getItems().isEmpty();
                if (tocIsEmpty) {
                    final MetaInfoProvider provider = new PDFMetaInfoProvider(new File(readableUnit.getUrl()), context, Book.Format.Pdf);
                    final TableOfContentProvider contentsProvider = provider.getTableOfContentProvider();
                    if (provider != null) {
                        readableUnit.setContent(contentsProvider.getTableOfContents());
                        final TableOfContents toc = readableUnit.getTableOfContents();
                        // A null table of contents is shown as an empty list.
                        final List<TOCReference> tocItems = toc != null ? toc.getItems() : Collections.<TOCReference>emptyList();
                        getContext().runOnUiThread(new Runnable() {
                            public void run() {
                                ArrayAdapter<TOCReference> contentsListAdapter = tocListInstance.new TableOfContentsAdapter(getContext(), tocItems);
                                tocListInstance.setAdapter(contentsListAdapter);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public int pageNumber(String page) throws HrefNotFoundException {
        // Page references are plain numbers, so "12" gives 12; non-numeric text throws
        // NumberFormatException rather than HrefNotFoundException.
        return Integer.parseInt(page);
    }

    @Override
    public boolean usePageCallback() {
        return false;
    }

    @Override
    public void onDelegateStop() {

    }
}
