package com.solrirel.etextbooks2.model.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.PDFBookmarkIterator;
import com.zaltero.gsdk.pdf.PDFDocument;
import com.zaltero.gsdk.pdf.PDFMetadata;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.Progress;
import com.zaltero.gsdk.pdf.RenderContext;
import com.zaltero.gsdk.pdf.Renderer;
import com.zaltero.gsdk.utils.FileHandler;
import com.zaltero.gsdk.utils.SizeF;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.GlossaryItem;
import com.solrirel.etextbooks2.model.book.MetaInfoProvider;
import com.solrirel.etextbooks2.model.book.toc.DefaultTableOfContents;
import com.solrirel.etextbooks2.model.book.toc.TOCReference;
import com.solrirel.etextbooks2.model.book.toc.TableOfContentProvider;
import com.solrirel.etextbooks2.model.book.toc.TableOfContents;
import com.solrirel.etextbooks2.pdf.toc.TOCUtil;
import com.solrirel.etextbooks2.util.Extensions;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Provides the meta information for a particular PDF book
 * <p>
 * This class provides a mechanism to access meta information for a PDF book. Meta information refers to those
 * items that exist separate from the book itself. Things like the author, the book format, and the book cover
 * are all considered meta information. Once these items are read, they are stored in a container.
 * <p>
 * Before the meta data can be read, the document is opened, falling back to the application's PDF password if
 * the document requires one. Once this succeeds, the meta data is read and stored in a container.
 */
public class PDFMetaInfoProvider implements MetaInfoProvider {

    private static final String LOG_TAG = PDFMetaInfoProvider.class.getSimpleName();
    private final File file;
    private PDFDocument pdfDoc;
    private final Book.Format format;
    private Context context;
    private boolean bookValid;
    private Metadata metadata = new Metadata();

    /**
     * Opens the document and reads all metadata in the constructor. If opening fails, nothing is
     * read: getters fall back to their defaults and getPageCount returns 0.
     */
    public PDFMetaInfoProvider(File file, Context context, Book.Format format){
        this.file = file;
        this.context = context;
        this.pdfDoc = this.createPDFDoc();
        // format must be assigned before readMetaInfo runs, because readMetaInfo calls
        // format.toString().
        this.format = format;

        // A PDFException inside readMetaInfo leaves the later fields unset. The cover may already
        // be stored by then.
        if (this.pdfDoc != null) {
            try {
                this.readMetaInfo();
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attempts to open the PDF document
     * <p>
     * This method first attempts to open the document without a password. If it detects a password is required,
     * the application's PDF password is used. If that fails, the document is considered invalid.
     *
     * @return The PDFDocument or null if it failed
     */
    private PDFDocument createPDFDoc() {
        PDFDocument doc = null;
        // bookValid is cleared only if the first open fails with a code other than -6, or if the
        // password retry also fails.
        this.bookValid = true;
        try {
            ETextBooksApplication.getInstance().unlockZalteroPDFSdk();
            // The first attempt passes no password.
            doc = PDFDocument.open(FileHandler.create(this.file.getAbsolutePath(), 1), null);
        } catch (PDFException e) {
            e.printStackTrace();
            // -6: the document requires a password
            if(e.getLastError() == -6) {
                try {
                    // The retry uses a new file handler. The password is taken as the string's
                    // bytes in the platform default charset.
                    doc = PDFDocument.open(FileHandler.create(this.file.getAbsolutePath(), 1), this.context.getString(R.string.PDF_PASSWORD).getBytes());
                } catch (PDFException e1) {
                    e1.printStackTrace();
                    this.bookValid = false;
                }
            }else{
                this.bookValid = false;
            }
        }

        return doc;
    }

    /**
     * Reads and saves the meta data of the book
     *
     * @throws PDFException If the meta info is not parsed
     */
    private void readMetaInfo() throws PDFException {
        // The cover is rendered before the text fields are read. A failure in getMetadata or
        // countPages therefore still leaves the cover set.
        this.metadata.setCover(this.createCoverImage());

        PDFMetadata pdfMetadata = this.pdfDoc.getMetadata();
        this.metadata.setTitle(pdfMetadata.getString("Title"));
        this.metadata.setAuthor(pdfMetadata.getString("Author"));
        this.metadata.setSource(pdfMetadata.getString("Producer"));
        this.metadata.setFormat(this.format.toString());
        this.metadata.setPageCount(this.pdfDoc.countPages());
    }

    @Override
    public boolean isBookValid() {
        return bookValid;
    }

    /**
     * Retrieves the stored cover image
     * @return cover image or null if missing
     */
    @Override
    public Bitmap getCover() {
        return this.metadata.getCover();
    }

    /**
     * Generates a cover picture from the PDF document
     * <p>
     * The page at index 1 is rendered, fitted to the display's aspect ratio, into a bitmap used as the cover.
     *
     * @return the bitmap to be used as a cover, null if the cover could not be generated
     */
    private Bitmap createCoverImage() {
        Bitmap cover = null;

        try {
            PDFPage pdfPage = this.pdfDoc.getPage(1);

            // The page is parsed before its size is read and before it is rendered. The progress
            // handle is released straight after.
            Progress parseProgress = pdfPage.startParse(0);
            parseProgress.continueProgress(0);
            parseProgress.release();

            DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
            SizeF naturalSize = pdfPage.getSize();

            // Example: a 612x792 page gives renderRatio 0.773. On a 1080x1920 display,
            // displayRatio is 0.5625, so the height shrinks to 1080/0.773 and the bitmap is
            // 1080x1397.
            double renderRatio = naturalSize.getWidth() / naturalSize.getHeight();
            // Taking min and max makes the target box portrait whatever the current screen
            // orientation.
            int renderDataWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
            int renderDataHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
            double displayRatio = (double) renderDataWidth / renderDataHeight;
            // Shrinks one side so the bitmap keeps the page's aspect ratio inside the box. When
            // the ratios are equal, the full box is used.
            if (displayRatio > renderRatio) {
                renderDataWidth = (int) (renderRatio * renderDataHeight);
            } else if (displayRatio < renderRatio) {
                renderDataHeight = (int) (renderDataWidth / renderRatio);
            }

            cover = Bitmap.createBitmap(renderDataWidth, renderDataHeight, Bitmap.Config.ARGB_8888);
            // A new bitmap is transparent. Filling it white makes areas the page leaves unpainted
            // show as white.
            cover.eraseColor(Color.WHITE);

            Renderer pdfRenderer = Renderer.create(cover);
            RenderContext renderContext = null;
            Progress renderProgress = null;
            try {
                renderContext = RenderContext.create();

                // Maps the whole page onto the whole bitmap, with no offset and no rotation.
                renderContext.setMatrix(pdfPage.getDisplayMatrix(0, 0, renderDataWidth, renderDataHeight, 0));

                renderProgress = pdfPage.startRender(renderContext, pdfRenderer, 0);
                renderProgress.continueProgress(0);
            } finally {
                if (renderProgress != null) {
                    renderProgress.release();
                }
                if (renderContext != null) {
                    renderContext.release();
                }
                pdfRenderer.release();
            }
        } catch (PDFException e) {
            // The bitmap exists from createBitmap onward. A failure after that returns a blank or
            // partly drawn cover, not null.
            e.printStackTrace();
        }

        return cover;
    }

    @Override
    public String getTitle() {
        // Falls back to the file name when the PDF has no title.
        return this.getNonEmptyString(this.metadata.getTitle(), this.file.getName());
    }

    @Override
    public String getAuthor() {
        return this.getNonEmptyString(this.metadata.getAuthor());
    }

    @Override
    public String getSource() {
        return this.getNonEmptyString(this.metadata.getSource());
    }

    @Override
    public Book.Format getFormat() {
        // valueOf needs the constant's name, so this depends on format.toString() returning it.
        // Falls back to Pdf when no metadata was read.
        return Book.Format.valueOf(this.getNonEmptyString(this.metadata.getFormat(), Book.Format.Pdf.toString()));
    }

    @Override
    public int getPageCount() {
        return this.metadata.getPageCount();
    }

    @Override
    public TableOfContentProvider getTableOfContentProvider() {
        // Each call builds a new table from the bookmarks of whatever pdfDoc holds at that moment.
        return new TableOfContentProvider() {
            @Override
            public TableOfContents getTableOfContents() {
                PDFBookmarkIterator iterator = null;
                try {
                    if (pdfDoc != null) {
                        iterator = pdfDoc.createBookmarkIterator();
                    }
                } catch (PDFException e) {
                    e.printStackTrace();
                }

                List<TOCReference> pdfTOC = null;
                try {
                    pdfTOC = TOCUtil.getPDFTOC(iterator);
                } catch (PDFException e) {
                    e.printStackTrace();
                }

                DefaultTableOfContents tableOfContents = new DefaultTableOfContents();
                if (pdfTOC != null) {
                    for(TOCReference reference : pdfTOC) {
                        tableOfContents.addItem(reference);
                    }
                }

                return tableOfContents;
            }
        };
    }

    @Override
    public HashMap<String, GlossaryItem> getGlossary() {
        // Returns null rather than an empty map, so callers must check for null.
        return null;
    }

    /**
     * Method convenience function. See {@link #getNonEmptyString(String, String)}
     */
    private String getNonEmptyString(String str) {
        return this.getNonEmptyString(str, "");
    }

    /**
     * Method returns nonEmptyStr if str is null or empty, else returns str
     * @param str Source String
     * @param nonEmptyStr String to return if source string is null or empty
     * @return str, or nonEmptyStr if str is null or empty
     */
    private String getNonEmptyString(String str, String nonEmptyStr) {
        // Any value Extensions.isNotEmpty rejects is replaced by the fallback.
        if(!Extensions.isNotEmpty(str)) {
            return nonEmptyStr;
        }

        return str;
    }

    @Override
    public void dispose() {
        // pdfDoc is nulled only after a successful close. A later dispose is a no-op after
        // success, and retries after a failed close.
        if (this.pdfDoc != null){
            try {
                this.pdfDoc.close();
                this.pdfDoc = null;
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the values read once by readMetaInfo. Only that method calls the setters.
     */
    private class Metadata {
        private Bitmap cover;
        private String title;
        private String source;
        private String author;
        private String format;
        private int pageCount;

        public Metadata() {}

        public void setCover(Bitmap cover) {
            this.cover = cover;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        public Bitmap getCover() {
            return cover;
        }

        public String getTitle() {
            return title;
        }

        public String getSource() {
            return source;
        }

        public String getAuthor() {
            return author;
        }

        public String getFormat() {
            return format;
        }

        public int getPageCount() {
            return pageCount;
        }
    }
}
