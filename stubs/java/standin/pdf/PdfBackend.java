// Stand-in for the PDF SDK's native engine (libfsdk_android, which is not available): the one
// backend that both the C JNI layer (stubs/native/fsdk_android.c) and the stand-in SDK classes
// (stubs/java/com/zaltero/gsdk/**) call. It does the work with PDFBox: opening (with a user
// password), pages and sizes, metadata, text with character boxes, selections, text links,
// outlines, link annotations, highlight annotations kept per document with an FDF-like text
// export/import, and rendering. Objects are kept in a handle registry; results follow the SDK's
// codes (0 ok, -6 password, -9 bad parameter, -14 nothing there, 9999 unknown handle).
package standin.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PdfBackend {

    public static final int OK = 0;
    /** A file can't be read or written. */
    public static final int ERR_FILE = -1;
    /** The file is not a readable PDF. */
    public static final int ERR_FORMAT = -3;
    /** A password is needed, or the one given is wrong. */
    public static final int ERR_PASSWORD = -6;
    public static final int ERR_PARAM = -9;
    /** Nothing there: no such key, character, link or range. */
    public static final int ERR_NOT_FOUND = -14;
    /** The handle names no live object. */
    public static final int ERR_HANDLE = 9999;

    /** Action types as PDFAction.getType reports them. */
    public static final int ACTION_UNKNOWN = 0;
    public static final int ACTION_GOTO = 1;
    public static final int ACTION_URI = 6;

    public static final String TYPE_HIGHLIGHT = "Highlight";
    public static final String TYPE_LINK = "Link";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String FDF_HEADER = "%FDF-standin-1";
    private static final Pattern URL_PATTERN = Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s]+");

    private static final AtomicLong sNextHandle = new AtomicLong(0x10000L);
    private static final Map<Long, Object> sHandles = new ConcurrentHashMap<Long, Object>();

    private PdfBackend() {
    }

    // ---------------------------------------------------------------- records

    private static final class FileRec {
        final String path;

        FileRec(String path) {
            this.path = path;
        }
    }

    /** One open document. Every use of pdf and of the maps is synchronized on the Doc. */
    private static final class Doc {
        final PDDocument pdf;
        final Map<Integer, PageText> texts = new HashMap<Integer, PageText>();
        final Map<Integer, List<Long>> links = new HashMap<Integer, List<Long>>();
        final Map<Integer, List<Long>> highlights = new HashMap<Integer, List<Long>>();
        /** Handles that live only as long as the document (pages, iterators, annotations, actions). */
        final List<Long> owned = new ArrayList<Long>();
        PDFRenderer renderer;
        boolean closed;

        Doc(PDDocument pdf) {
            this.pdf = pdf;
        }
    }

    private static final class PageRec {
        final Doc doc;
        final int index;
        final float width;
        final float height;
        /** Annotations loaded by loadAnnots, in page order; null while not loaded. */
        List<Long> loaded;

        PageRec(Doc doc, int index, float width, float height) {
            this.doc = doc;
            this.index = index;
            this.width = width;
            this.height = height;
        }
    }

    /** A page's characters, generated spaces and line breaks included, with boxes in page space. */
    private static final class PageText {
        final String text;
        /** left, bottom, right, top for each character (PDF space, y up, crop box origin). */
        final float[] box;
        final int[] line;
        final boolean[] lineBreak;

        PageText(String text, float[] box, int[] line, boolean[] lineBreak) {
            this.text = text;
            this.box = box;
            this.line = line;
            this.lineBreak = lineBreak;
        }
    }

    private static final class TextPageRec {
        final PageText chars;

        TextPageRec(PageText chars) {
            this.chars = chars;
        }
    }

    private static final class SelectionRec {
        /** left, top, right, bottom for each piece (PDF space, top above bottom). */
        final float[] pieces;

        SelectionRec(float[] pieces) {
            this.pieces = pieces;
        }
    }

    private static final class TextLinksRec {
        final PageText chars;
        final List<int[]> ranges = new ArrayList<int[]>();
        final List<String> urls = new ArrayList<String>();

        TextLinksRec(PageText chars) {
            this.chars = chars;
        }
    }

    private static final class OutlineNode {
        final String title;
        final int pageIndex;
        final OutlineNode parent;
        final List<OutlineNode> children = new ArrayList<OutlineNode>();
        long action;

        OutlineNode(String title, int pageIndex, OutlineNode parent) {
            this.title = title;
            this.pageIndex = pageIndex;
            this.parent = parent;
        }
    }

    private static final class IteratorRec {
        final Doc doc;
        final OutlineNode root;
        OutlineNode current;

        IteratorRec(Doc doc, OutlineNode root) {
            this.doc = doc;
            this.root = root;
            this.current = root;
        }
    }

    private static final class ActionRec {
        final int type;
        final int pageIndex;
        final String uri;

        ActionRec(int type, int pageIndex, String uri) {
            this.type = type;
            this.pageIndex = pageIndex;
            this.uri = uri;
        }
    }

    /**
     * An annotation: a link read from the file, or a highlight kept in the document's store. The
     * stand-in SDK annotation classes read and write its fields under its lock.
     */
    public static final class AnnotRecord {
        public final String type;
        public final int pageIndex;
        /** left, bottom, right, top in page space. */
        public float[] rect = new float[4];
        public String subject;
        public String contents;
        public long color;
        /** year, month, day, hour, minute, second; null when unset. */
        public int[] creation;
        /** x1, y1 ... x4, y4 for each quad. */
        public float[] quads = new float[0];
        long action;
        /** Set when removed from its page; it keeps its place in a loaded list until the next load. */
        boolean removed;

        AnnotRecord(String type, int pageIndex) {
            this.type = type;
            this.pageIndex = pageIndex;
        }

        /** The rectangle becomes the bounds of the quads. */
        public synchronized void setQuads(float[] values) {
            quads = values;
            if (values.length >= 8) {
                float l = Float.MAX_VALUE, b = Float.MAX_VALUE, r = -Float.MAX_VALUE, t = -Float.MAX_VALUE;
                for (int i = 0; i + 1 < values.length; i += 2) {
                    l = Math.min(l, values[i]);
                    r = Math.max(r, values[i]);
                    b = Math.min(b, values[i + 1]);
                    t = Math.max(t, values[i + 1]);
                }
                rect = new float[] {l, b, r, t};
            }
        }
    }

    // --------------------------------------------------------------- registry

    private static long put(Object o) {
        long handle = sNextHandle.getAndIncrement();
        sHandles.put(handle, o);
        return handle;
    }

    private static long putOwned(Doc doc, Object o) {
        long handle = put(o);
        doc.owned.add(handle);
        return handle;
    }

    private static <T> T get(long handle, Class<T> type) {
        Object o = sHandles.get(handle);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    /** Drops a handle of that type; an unknown one: 9999. */
    private static int release(long handle, Class<?> type) {
        if (get(handle, type) == null)
            return ERR_HANDLE;
        sHandles.remove(handle);
        return OK;
    }

    /** Registers an object of the SDK side (a renderer, a render context) and returns its handle. */
    public static long register(Object o) {
        return put(o);
    }

    public static void unregister(long handle) {
        sHandles.remove(handle);
    }

    /** The access mode stays with the SDK's FileHandler, which checks it. */
    public static long registerFile(String path) {
        return put(new FileRec(path));
    }

    // --------------------------------------------------------------- document

    public static int open(long fileHandle, byte[] password, long[] docOut) {
        FileRec file = get(fileHandle, FileRec.class);
        if (file == null)
            return ERR_PARAM;
        String pw = password == null ? "" : new String(password, UTF8);
        PDDocument pdf;
        try {
            pdf = Loader.loadPDF(new File(file.path), pw);
        } catch (InvalidPasswordException e) {
            return ERR_PASSWORD;
        } catch (IOException e) {
            return new File(file.path).canRead() ? ERR_FORMAT : ERR_FILE;
        }
        docOut[0] = put(new Doc(pdf));
        return OK;
    }

    public static int close(long docHandle) {
        Doc doc = get(docHandle, Doc.class);
        if (doc == null)
            return ERR_HANDLE;
        sHandles.remove(docHandle);
        synchronized (doc) {
            doc.closed = true;
            for (Long h : doc.owned)
                sHandles.remove(h);
            doc.owned.clear();
            try {
                doc.pdf.close();
            } catch (IOException e) {
                return ERR_FILE;
            }
        }
        return OK;
    }

    public static int countPages(long docHandle, int[] countOut) {
        Doc doc = get(docHandle, Doc.class);
        if (doc == null)
            return ERR_HANDLE;
        synchronized (doc) {
            countOut[0] = doc.pdf.getNumberOfPages();
        }
        return OK;
    }

    /** Each call gives a fresh page handle. An index past the last page is a bad parameter. */
    public static int getPage(long docHandle, int index, long[] pageOut) {
        Doc doc = get(docHandle, Doc.class);
        if (doc == null)
            return ERR_HANDLE;
        synchronized (doc) {
            if (index < 0 || index >= doc.pdf.getNumberOfPages())
                return ERR_PARAM;
            PDRectangle crop = doc.pdf.getPage(index).getCropBox();
            pageOut[0] = putOwned(doc, new PageRec(doc, index, crop.getWidth(), crop.getHeight()));
        }
        return OK;
    }

    /** Text pages made from the page stay valid. */
    public static int closePage(long pageHandle) {
        PageRec page = get(pageHandle, PageRec.class);
        if (page == null)
            return ERR_PARAM;
        sHandles.remove(pageHandle);
        synchronized (page.doc) {
            page.doc.owned.remove(Long.valueOf(pageHandle));
        }
        return OK;
    }

    public static String getMetadataString(long docHandle, String key, int[] ret) {
        Doc doc = get(docHandle, Doc.class);
        if (doc == null) {
            ret[0] = ERR_HANDLE;
            return null;
        }
        String value;
        synchronized (doc) {
            PDDocumentInformation info = doc.pdf.getDocumentInformation();
            value = info == null ? null : info.getCOSObject().getString(key);
        }
        if (value == null || value.length() == 0) {
            ret[0] = ERR_NOT_FOUND;
            return null;
        }
        ret[0] = OK;
        return value;
    }

    // ------------------------------------------------------------------ pages

    public static int pageSize(long pageHandle, float[] sizeOut) {
        PageRec page = get(pageHandle, PageRec.class);
        if (page == null)
            return ERR_HANDLE;
        sizeOut[0] = page.width;
        sizeOut[1] = page.height;
        return OK;
    }

    /** Reads the page's text and character boxes once per document page. */
    public static int parsePage(long pageHandle) {
        PageRec page = get(pageHandle, PageRec.class);
        if (page == null)
            return ERR_HANDLE;
        try {
            pageText(page);
        } catch (IOException e) {
            return ERR_FORMAT;
        }
        return OK;
    }

    /**
     * Draws the page over argb (w x h pixels, 0xAARRGGBB) through matrix, the 9 values of an
     * android.graphics.Matrix mapping page space to the pixels.
     */
    public static int renderPage(long pageHandle, int[] argb, int w, int h, float[] matrix) {
        PageRec page = get(pageHandle, PageRec.class);
        if (page == null)
            return ERR_HANDLE;
        if (argb == null || w <= 0 || h <= 0 || argb.length < w * h || matrix == null || matrix.length < 6)
            return ERR_PARAM;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, argb, 0, w);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setBackground(Color.WHITE);
            // PDFBox draws with y down from the crop box's top; compose that with the matrix.
            float a = matrix[0], b = matrix[1], c = matrix[2], d = matrix[3], e = matrix[4], f = matrix[5];
            float ph = page.height;
            g.setTransform(new AffineTransform(a, d, -b, -e, b * ph + c, e * ph + f));
            synchronized (page.doc) {
                if (page.doc.closed)
                    return ERR_HANDLE;
                if (page.doc.renderer == null)
                    page.doc.renderer = new PDFRenderer(page.doc.pdf);
                page.doc.renderer.renderPageToGraphics(page.index, g, 1f);
            }
        } catch (IOException ex) {
            return ERR_FORMAT;
        } catch (RuntimeException ex) {
            return ERR_FORMAT;
        } finally {
            g.dispose();
        }
        image.getRGB(0, 0, w, h, argb, 0, w);
        return OK;
    }

    private static PageText pageText(PageRec page) throws IOException {
        Doc doc = page.doc;
        synchronized (doc) {
            PageText text = doc.texts.get(page.index);
            if (text == null) {
                try {
                    text = extractText(doc.pdf, page.index, page.height);
                } catch (RuntimeException e) {
                    throw new IOException(e);
                }
                doc.texts.put(page.index, text);
            }
            return text;
        }
    }

    private static PageText extractText(PDDocument pdf, int pageIndex, float pageHeight) throws IOException {
        CharCollector collector = new CharCollector(pageHeight);
        collector.setSortByPosition(true);
        collector.setStartPage(pageIndex + 1);
        collector.setEndPage(pageIndex + 1);
        collector.writeText(pdf, new StringWriter());
        return collector.finish();
    }

    /** Collects each character the text stripper writes, with its box; spaces and line ends it adds are kept too. */
    private static final class CharCollector extends PDFTextStripper {
        private final float pageHeight;
        private final StringBuilder text = new StringBuilder();
        private final List<float[]> boxes = new ArrayList<float[]>();
        private final List<Integer> lines = new ArrayList<Integer>();
        private final List<Boolean> breaks = new ArrayList<Boolean>();
        private int line = 0;

        CharCollector(float pageHeight) {
            this.pageHeight = pageHeight;
        }

        private void add(char ch, float[] box, boolean lineBreak) {
            text.append(ch);
            boxes.add(box);
            lines.add(line);
            breaks.add(lineBreak);
        }

        @Override
        protected void writeString(String string, List<TextPosition> positions) throws IOException {
            for (TextPosition tp : positions) {
                String unicode = tp.getUnicode();
                if (unicode == null)
                    continue;
                float left = tp.getXDirAdj(), right = left + tp.getWidthDirAdj();
                // A glyph's box spans its ink, as an engine's glyph boxes do, so the boxes of
                // neighbours don't share an edge; a blank glyph keeps its advance.
                if (tp.getFont() instanceof PDVectorFont && tp.getCharacterCodes().length == 1) {
                    Rectangle2D ink = ((PDVectorFont) tp.getFont()).getNormalizedPath(tp.getCharacterCodes()[0]).getBounds2D();
                    float scale = tp.getFont().getFontMatrix().getScaleX() * tp.getFontSizeInPt();
                    if (!ink.isEmpty()) {
                        right = left + (float) ink.getMaxX() * scale;
                        left += (float) ink.getMinX() * scale;
                    }
                }
                float baseline = pageHeight - tp.getYDirAdj();
                // From the descent to the ascent of the font where it says them.
                float ascent = tp.getHeightDir(), descent = 0;
                PDFontDescriptor fd = tp.getFont() == null ? null : tp.getFont().getFontDescriptor();
                if (fd != null) {
                    ascent = Math.max(ascent, fd.getAscent() * tp.getFontSizeInPt() / 1000);
                    descent = Math.min(0, fd.getDescent() * tp.getFontSizeInPt() / 1000);
                }
                float[] box = new float[] {left, baseline + descent, right, baseline + ascent};
                for (int i = 0; i < unicode.length(); i++)
                    add(unicode.charAt(i), box, false);
            }
        }

        @Override
        protected void writeWordSeparator() {
            // The box is filled in by finish(), between its neighbours.
            add(' ', null, false);
        }

        @Override
        protected void writeLineSeparator() {
            add('\r', null, true);
            add('\n', null, true);
            line++;
        }

        PageText finish() {
            if (text.length() > 0 && !breaks.get(breaks.size() - 1))
                writeLineSeparator();
            int n = text.length();
            float[] box = new float[n * 4];
            int[] lineOf = new int[n];
            boolean[] lineBreak = new boolean[n];
            float[] prev = null;
            for (int i = 0; i < n; i++) {
                float[] b = boxes.get(i);
                lineOf[i] = lines.get(i);
                lineBreak[i] = breaks.get(i);
                if (b == null) {
                    float[] next = null;
                    for (int j = i + 1; j < n && next == null && lines.get(j) == lineOf[i]; j++)
                        next = boxes.get(j);
                    if (prev == null && next == null)
                        b = new float[] {0, 0, 0, 0};
                    else if (lineBreak[i] || prev == null || next == null || next[0] <= prev[2])
                        b = prev != null ? new float[] {prev[2], prev[1], prev[2] + (lineBreak[i] ? 0 : (prev[3] - prev[1]) / 4), prev[3]}
                                : new float[] {next[0], next[1], next[0], next[3]};
                    else
                        b = new float[] {prev[2], prev[1], next[0], prev[3]};
                }
                if (!lineBreak[i])
                    prev = b;
                System.arraycopy(b, 0, box, i * 4, 4);
            }
            return new PageText(text.toString(), box, lineOf, lineBreak);
        }
    }

    // ------------------------------------------------------------- text pages

    public static int createTextPage(long pageHandle, long[] textPageOut) {
        PageRec page = get(pageHandle, PageRec.class);
        if (page == null)
            return ERR_HANDLE;
        try {
            textPageOut[0] = put(new TextPageRec(pageText(page)));
        } catch (IOException e) {
            return ERR_FORMAT;
        }
        return OK;
    }

    public static int releaseTextPage(long textPageHandle) {
        return release(textPageHandle, TextPageRec.class);
    }

    /** Past the last character: null with -14. A count of -1, or one reaching past the end, stops at the end. */
    public static String getChars(long textPageHandle, int start, int count, int[] ret) {
        TextPageRec tp = get(textPageHandle, TextPageRec.class);
        if (tp == null) {
            ret[0] = ERR_HANDLE;
            return null;
        }
        String text = tp.chars.text;
        if (start < 0 || start >= text.length() || count < -1) {
            ret[0] = ERR_NOT_FOUND;
            return null;
        }
        int end = count == -1 ? text.length() : (int) Math.min((long) start + count, text.length());
        ret[0] = OK;
        return text.substring(start, end);
    }

    /**
     * The character whose box, grown by the tolerance, holds the point, the nearest one when
     * several do (a letter before a space at equal distance). None: -14 and the index untouched.
     */
    public static int getCharIndexAtPos(long textPageHandle, float x, float y, float tolerance, int[] indexOut) {
        TextPageRec tp = get(textPageHandle, TextPageRec.class);
        if (tp == null)
            return ERR_HANDLE;
        PageText chars = tp.chars;
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        boolean bestBlank = true;
        for (int i = 0; i < chars.text.length(); i++) {
            if (chars.lineBreak[i])
                continue;
            float l = chars.box[i * 4], b = chars.box[i * 4 + 1], r = chars.box[i * 4 + 2], t = chars.box[i * 4 + 3];
            float dx = Math.max(0, Math.max(l - x, x - r));
            float dy = Math.max(0, Math.max(b - y, y - t));
            if (dx > tolerance || dy > tolerance)
                continue;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            boolean blank = Character.isWhitespace(chars.text.charAt(i));
            if (distance < bestDistance || (distance == bestDistance && bestBlank && !blank)) {
                best = i;
                bestDistance = distance;
                bestBlank = blank;
            }
        }
        if (best == -1)
            return ERR_NOT_FOUND;
        indexOut[0] = best;
        return OK;
    }

    public static int selectByRange(long textPageHandle, int start, int count, long[] selectionOut) {
        TextPageRec tp = get(textPageHandle, TextPageRec.class);
        if (tp == null)
            return ERR_HANDLE;
        int length = tp.chars.text.length();
        if (start < 0 || start >= length || count < -1 || count == 0)
            return ERR_NOT_FOUND;
        int end = count == -1 ? length : (int) Math.min((long) start + count, length);
        selectionOut[0] = put(new SelectionRec(pieces(tp.chars, start, end)));
        return OK;
    }

    /** One rectangle for each run of selected characters on one line; line breaks add none. */
    private static float[] pieces(PageText chars, int start, int end) {
        List<float[]> rects = new ArrayList<float[]>();
        float[] current = null;
        int currentLine = -1;
        for (int i = start; i < end; i++) {
            if (chars.lineBreak[i])
                continue;
            float l = chars.box[i * 4], b = chars.box[i * 4 + 1], r = chars.box[i * 4 + 2], t = chars.box[i * 4 + 3];
            if (current == null || chars.line[i] != currentLine) {
                current = new float[] {l, t, r, b};
                currentLine = chars.line[i];
                rects.add(current);
            } else {
                current[0] = Math.min(current[0], l);
                current[1] = Math.max(current[1], t);
                current[2] = Math.max(current[2], r);
                current[3] = Math.min(current[3], b);
            }
        }
        float[] out = new float[rects.size() * 4];
        for (int i = 0; i < rects.size(); i++)
            System.arraycopy(rects.get(i), 0, out, i * 4, 4);
        return out;
    }

    public static int selectionCount(long selectionHandle, int[] countOut) {
        SelectionRec sel = get(selectionHandle, SelectionRec.class);
        if (sel == null)
            return ERR_HANDLE;
        countOut[0] = sel.pieces.length / 4;
        return OK;
    }

    public static int selectionRect(long selectionHandle, int index, float[] rectOut) {
        SelectionRec sel = get(selectionHandle, SelectionRec.class);
        if (sel == null)
            return ERR_HANDLE;
        if (index < 0 || index >= sel.pieces.length / 4)
            return ERR_PARAM;
        System.arraycopy(sel.pieces, index * 4, rectOut, 0, 4);
        return OK;
    }

    public static int releaseSelection(long selectionHandle) {
        return release(selectionHandle, SelectionRec.class);
    }

    /** Web addresses written in the page text. None: -14. */
    public static int extractLinks(long textPageHandle, long[] linksOut) {
        TextPageRec tp = get(textPageHandle, TextPageRec.class);
        if (tp == null)
            return ERR_HANDLE;
        TextLinksRec links = new TextLinksRec(tp.chars);
        Matcher m = URL_PATTERN.matcher(tp.chars.text);
        while (m.find()) {
            String url = m.group().replaceAll("[.,;:!?)\\]}>'\"]+$", "");
            if (url.length() == 0)
                continue;
            links.ranges.add(new int[] {m.start(), url.length()});
            links.urls.add(url.regionMatches(true, 0, "www.", 0, 4) ? "http://" + url : url);
        }
        if (links.urls.isEmpty())
            return ERR_NOT_FOUND;
        linksOut[0] = put(links);
        return OK;
    }

    public static int linkCount(long linksHandle, int[] countOut) {
        TextLinksRec links = get(linksHandle, TextLinksRec.class);
        if (links == null)
            return ERR_HANDLE;
        countOut[0] = links.urls.size();
        return OK;
    }

    public static String linkUrl(long linksHandle, int index, int[] ret) {
        TextLinksRec links = get(linksHandle, TextLinksRec.class);
        if (links == null) {
            ret[0] = ERR_HANDLE;
            return null;
        }
        if (index < 0 || index >= links.urls.size()) {
            ret[0] = ERR_PARAM;
            return null;
        }
        ret[0] = OK;
        return links.urls.get(index);
    }

    public static int linkSelection(long linksHandle, int index, long[] selectionOut) {
        TextLinksRec links = get(linksHandle, TextLinksRec.class);
        if (links == null)
            return ERR_HANDLE;
        if (index < 0 || index >= links.ranges.size())
            return ERR_PARAM;
        int[] range = links.ranges.get(index);
        selectionOut[0] = put(new SelectionRec(pieces(links.chars, range[0], range[0] + range[1])));
        return OK;
    }

    public static int releaseLinks(long linksHandle) {
        return release(linksHandle, TextLinksRec.class);
    }

    // --------------------------------------------------------------- outlines

    public static int createBookmarkIterator(long docHandle, long[] iteratorOut) {
        Doc doc = get(docHandle, Doc.class);
        if (doc == null)
            return ERR_HANDLE;
        synchronized (doc) {
            OutlineNode root = new OutlineNode(null, -1, null);
            PDDocumentOutline outline = doc.pdf.getDocumentCatalog().getDocumentOutline();
            if (outline != null)
                addOutlineChildren(doc.pdf, outline, root, new IdentityHashMap<COSDictionary, Boolean>());
            iteratorOut[0] = putOwned(doc, new IteratorRec(doc, root));
        }
        return OK;
    }

    private static void addOutlineChildren(PDDocument pdf, PDOutlineNode from, OutlineNode to, Map<COSDictionary, Boolean> seen) {
        for (PDOutlineItem item : from.children()) {
            if (seen.put(item.getCOSObject(), Boolean.TRUE) != null)
                break;
            int pageIndex = -1;
            try {
                PDPage target = item.findDestinationPage(pdf);
                if (target != null)
                    pageIndex = pdf.getPages().indexOf(target);
            } catch (IOException e) {
                pageIndex = -1;
            }
            OutlineNode node = new OutlineNode(item.getTitle(), pageIndex, to);
            to.children.add(node);
            addOutlineChildren(pdf, item, node, seen);
        }
    }

    public static final int MOVE_ROOT = 0;
    public static final int MOVE_FIRST_CHILD = 1;
    public static final int MOVE_NEXT_SIBLING = 2;
    public static final int MOVE_PARENT = 3;

    /** Moves the iterator; false (staying put) when there is nowhere to go. */
    public static boolean iteratorMove(long iteratorHandle, int move) {
        IteratorRec it = get(iteratorHandle, IteratorRec.class);
        if (it == null)
            return false;
        synchronized (it) {
            OutlineNode cur = it.current;
            OutlineNode to = null;
            if (move == MOVE_ROOT) {
                to = it.root;
            } else if (move == MOVE_FIRST_CHILD) {
                to = cur.children.isEmpty() ? null : cur.children.get(0);
            } else if (move == MOVE_NEXT_SIBLING) {
                if (cur.parent != null) {
                    int i = cur.parent.children.indexOf(cur);
                    to = i + 1 < cur.parent.children.size() ? cur.parent.children.get(i + 1) : null;
                }
            } else if (move == MOVE_PARENT) {
                to = cur.parent;
            }
            if (to == null)
                return false;
            it.current = to;
            return true;
        }
    }

    public static boolean iteratorHasChild(long iteratorHandle) {
        IteratorRec it = get(iteratorHandle, IteratorRec.class);
        if (it == null)
            return false;
        synchronized (it) {
            return !it.current.children.isEmpty();
        }
    }

    public static boolean iteratorIsLastChild(long iteratorHandle) {
        IteratorRec it = get(iteratorHandle, IteratorRec.class);
        if (it == null)
            return false;
        synchronized (it) {
            OutlineNode cur = it.current;
            return cur.parent == null || cur.parent.children.get(cur.parent.children.size() - 1) == cur;
        }
    }

    public static String iteratorTitle(long iteratorHandle) {
        IteratorRec it = get(iteratorHandle, IteratorRec.class);
        if (it == null)
            return null;
        synchronized (it) {
            return it.current.title;
        }
    }

    /** The goto action of the current bookmark (index 0), or 0 when it goes to no page. */
    public static long iteratorAction(long iteratorHandle, int index) {
        IteratorRec it = get(iteratorHandle, IteratorRec.class);
        if (it == null || index != 0)
            return 0;
        synchronized (it.doc) {
            OutlineNode cur = it.current;
            if (cur.pageIndex < 0 || it.doc.closed)
                return 0;
            if (cur.action == 0)
                cur.action = putOwned(it.doc, new ActionRec(ACTION_GOTO, cur.pageIndex, null));
            return cur.action;
        }
    }

    public static int actionType(long actionHandle) {
        ActionRec action = get(actionHandle, ActionRec.class);
        return action == null ? -1 : action.type;
    }

    public static int actionPageIndex(long actionHandle) {
        ActionRec action = get(actionHandle, ActionRec.class);
        return action == null ? -1 : action.pageIndex;
    }

    // ------------------------------------------------------------ annotations

    public static AnnotRecord annot(long annotHandle) {
        return get(annotHandle, AnnotRecord.class);
    }

    /** Loads the page's annotations: its links from the file, then the highlights kept for it. */
    public static int loadAnnots(long pageHandle) {
        PageRec page = get(pageHandle, PageRec.class);
        if (page == null)
            return ERR_HANDLE;
        synchronized (page.doc) {
            if (page.doc.closed)
                return ERR_HANDLE;
            load(page);
        }
        return OK;
    }

    private static void load(PageRec page) {
        List<Long> loaded = new ArrayList<Long>(links(page.doc, page.index));
        List<Long> kept = page.doc.highlights.get(page.index);
        if (kept != null)
            loaded.addAll(kept);
        page.loaded = loaded;
    }

    public static int unloadAnnots(long pageHandle) {
        PageRec page = get(pageHandle, PageRec.class);
        if (page == null)
            return ERR_HANDLE;
        synchronized (page.doc) {
            page.loaded = null;
        }
        return OK;
    }

    private static List<Long> loadedAnnots(PageRec page) {
        if (page.loaded == null)
            load(page);
        return page.loaded;
    }

    private static List<Long> links(Doc doc, int pageIndex) {
        List<Long> list = doc.links.get(pageIndex);
        if (list != null)
            return list;
        list = new ArrayList<Long>();
        doc.links.put(pageIndex, list);
        PDPage pdPage = doc.pdf.getPage(pageIndex);
        PDRectangle crop = pdPage.getCropBox();
        List<PDAnnotation> annotations;
        try {
            annotations = pdPage.getAnnotations();
        } catch (IOException e) {
            return list;
        } catch (RuntimeException e) {
            return list;
        }
        for (PDAnnotation a : annotations) {
            if (!(a instanceof PDAnnotationLink) || a.getRectangle() == null)
                continue;
            PDAnnotationLink link = (PDAnnotationLink) a;
            PDRectangle r = link.getRectangle();
            AnnotRecord rec = new AnnotRecord(TYPE_LINK, pageIndex);
            rec.rect = new float[] {r.getLowerLeftX() - crop.getLowerLeftX(), r.getLowerLeftY() - crop.getLowerLeftY(),
                    r.getUpperRightX() - crop.getLowerLeftX(), r.getUpperRightY() - crop.getLowerLeftY()};
            ActionRec action = linkAction(doc.pdf, link);
            if (action != null)
                rec.action = putOwned(doc, action);
            list.add(putOwned(doc, rec));
        }
        return list;
    }

    private static ActionRec linkAction(PDDocument pdf, PDAnnotationLink link) {
        try {
            PDAction action = link.getAction();
            PDDestination dest = link.getDestination();
            if (action instanceof PDActionURI)
                return new ActionRec(ACTION_URI, -1, ((PDActionURI) action).getURI());
            if (action instanceof PDActionGoTo)
                dest = ((PDActionGoTo) action).getDestination();
            else if (action != null)
                return new ActionRec(ACTION_UNKNOWN, -1, null);
            int pageIndex = destinationPage(pdf, dest);
            return pageIndex < 0 ? null : new ActionRec(ACTION_GOTO, pageIndex, null);
        } catch (IOException e) {
            return null;
        }
    }

    private static int destinationPage(PDDocument pdf, PDDestination dest) throws IOException {
        if (dest instanceof PDNamedDestination)
            dest = pdf.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
        if (!(dest instanceof PDPageDestination))
            return -1;
        PDPageDestination pageDest = (PDPageDestination) dest;
        if (pageDest.getPage() != null)
            return pdf.getPages().indexOf(pageDest.getPage());
        int number = pageDest.getPageNumber();
        return number >= 0 && number < pdf.getNumberOfPages() ? number : -1;
    }

    private static boolean matches(AnnotRecord rec, String filter) {
        return rec != null && (filter == null || filter.length() == 0 || filter.equals(rec.type));
    }

    private static boolean present(AnnotRecord rec, String filter) {
        return matches(rec, filter) && !rec.removed;
    }

    public static int countAnnots(long pageHandle, String filter, int[] countOut) {
        PageRec page = get(pageHandle, PageRec.class);
        if (page == null)
            return ERR_HANDLE;
        synchronized (page.doc) {
            int n = 0;
            for (Long h : loadedAnnots(page)) {
                // A removed annotation keeps its place until the next load.
                if (matches(annot(h), filter))
                    n++;
            }
            countOut[0] = n;
        }
        return OK;
    }

    /** The index-th loaded annotation of that type; 0 when it was removed. */
    public static int getAnnot(long pageHandle, String filter, int index, long[] annotOut) {
        PageRec page = get(pageHandle, PageRec.class);
        if (page == null)
            return ERR_HANDLE;
        synchronized (page.doc) {
            int n = 0;
            for (Long h : loadedAnnots(page)) {
                AnnotRecord rec = annot(h);
                if (matches(rec, filter)) {
                    if (n == index) {
                        annotOut[0] = rec.removed ? 0 : h;
                        return OK;
                    }
                    n++;
                }
            }
        }
        return ERR_PARAM;
    }

    /** Adds a highlight to the document's store for the page, at index among its kept ones. */
    public static int addAnnot(long pageHandle, float[] rect, String type, String filter, int index, long[] annotOut) {
        PageRec page = get(pageHandle, PageRec.class);
        if (page == null)
            return ERR_HANDLE;
        if (!TYPE_HIGHLIGHT.equals(type) || rect == null || index < 0)
            return ERR_PARAM;
        synchronized (page.doc) {
            if (page.doc.closed)
                return ERR_HANDLE;
            AnnotRecord rec = new AnnotRecord(type, page.index);
            rec.rect = new float[] {Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]), Math.max(rect[0], rect[2]), Math.max(rect[1], rect[3])};
            rec.subject = filter;
            rec.creation = now();
            long handle = putOwned(page.doc, rec);
            List<Long> kept = page.doc.highlights.get(page.index);
            if (kept == null) {
                kept = new ArrayList<Long>();
                page.doc.highlights.put(page.index, kept);
            }
            kept.add(Math.min(index, kept.size()), handle);
            List<Long> loaded = loadedAnnots(page);
            if (!loaded.contains(handle))
                loaded.add(handle);
            annotOut[0] = handle;
        }
        return OK;
    }

    private static int[] now() {
        Calendar c = Calendar.getInstance();
        return new int[] {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
    }

    /** Removes a kept highlight (links from the file stay). */
    public static int removeAnnot(long pageHandle, long annotHandle) {
        PageRec page = get(pageHandle, PageRec.class);
        if (page == null)
            return ERR_HANDLE;
        synchronized (page.doc) {
            List<Long> kept = page.doc.highlights.get(page.index);
            AnnotRecord rec = annot(annotHandle);
            if (rec == null || kept == null || !kept.remove(Long.valueOf(annotHandle)))
                return ERR_PARAM;
            rec.removed = true;
        }
        return OK;
    }

    /**
     * The top annotation whose rectangle, mapped to device pixels by matrix and grown by the
     * tolerance, holds the device point; 0 when there is none.
     */
    public static int getAnnotAtDevicePos(long pageHandle, String filter, float[] matrix, float x, float y, float tolerance, long[] annotOut) {
        PageRec page = get(pageHandle, PageRec.class);
        if (page == null)
            return ERR_HANDLE;
        if (matrix == null || matrix.length < 6)
            return ERR_PARAM;
        synchronized (page.doc) {
            List<Long> loaded = loadedAnnots(page);
            for (int i = loaded.size() - 1; i >= 0; i--) {
                AnnotRecord rec = annot(loaded.get(i));
                if (!present(rec, filter))
                    continue;
                float[] r;
                synchronized (rec) {
                    r = rec.rect;
                }
                float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                for (int c = 0; c < 4; c++) {
                    float px = r[c < 2 ? 0 : 2], py = r[c % 2 == 0 ? 1 : 3];
                    float dx = matrix[0] * px + matrix[1] * py + matrix[2];
                    float dy = matrix[3] * px + matrix[4] * py + matrix[5];
                    minX = Math.min(minX, dx);
                    maxX = Math.max(maxX, dx);
                    minY = Math.min(minY, dy);
                    maxY = Math.max(maxY, dy);
                }
                if (x >= minX - tolerance && x <= maxX + tolerance && y >= minY - tolerance && y <= maxY + tolerance) {
                    annotOut[0] = loaded.get(i);
                    return OK;
                }
            }
        }
        annotOut[0] = 0;
        return OK;
    }

    /** The link's action for index 0; 0 when it has none. */
    public static long linkAction(long annotHandle, int index) {
        AnnotRecord rec = annot(annotHandle);
        if (rec == null || index != 0)
            return 0;
        return rec.action;
    }

    // ---------------------------------------------------------------- FDF text

    /** Writes every highlight kept for the document as lines of FDF-like text. */
    public static int exportAnnotsToFDF(long docHandle, String pdfPath, long fdfHandle) {
        Doc doc = get(docHandle, Doc.class);
        FileRec fdf = get(fdfHandle, FileRec.class);
        if (doc == null)
            return ERR_HANDLE;
        if (fdf == null || pdfPath == null)
            return ERR_PARAM;
        StringBuilder out = new StringBuilder();
        out.append(FDF_HEADER).append('\n');
        out.append("pdf ").append(enc(pdfPath)).append('\n');
        synchronized (doc) {
            for (int page = 0; page < doc.pdf.getNumberOfPages(); page++) {
                List<Long> kept = doc.highlights.get(page);
                if (kept == null)
                    continue;
                for (Long h : kept) {
                    AnnotRecord rec = annot(h);
                    if (rec == null)
                        continue;
                    synchronized (rec) {
                        out.append("annot page=").append(rec.pageIndex);
                        out.append(" type=").append(enc(rec.type));
                        out.append(" subject=").append(enc(rec.subject));
                        out.append(" contents=").append(enc(rec.contents));
                        out.append(" color=").append(rec.color);
                        out.append(" date=").append(rec.creation == null ? "" : join(rec.creation));
                        out.append(" rect=").append(join(rec.rect));
                        out.append(" quads=").append(join(rec.quads));
                        out.append('\n');
                    }
                }
            }
        }
        out.append("%%EOF\n");
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(fdf.path), UTF8);
            writer.write(out.toString());
        } catch (IOException e) {
            return ERR_FILE;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    return ERR_FILE;
                }
            }
        }
        return OK;
    }

    /** Reads highlights written by exportAnnotsToFDF into the document's store; -14 when the text is not that. */
    public static int importAnnotsFromFDF(long docHandle, long fdfHandle) {
        Doc doc = get(docHandle, Doc.class);
        FileRec fdf = get(fdfHandle, FileRec.class);
        if (doc == null)
            return ERR_HANDLE;
        if (fdf == null)
            return ERR_PARAM;
        List<AnnotRecord> read = new ArrayList<AnnotRecord>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fdf.path), UTF8));
            String line = reader.readLine();
            if (line == null || !line.trim().equals(FDF_HEADER))
                return ERR_NOT_FOUND;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("annot "))
                    continue;
                Map<String, String> fields = new HashMap<String, String>();
                for (String part : line.substring(6).split(" ")) {
                    int eq = part.indexOf('=');
                    if (eq > 0)
                        fields.put(part.substring(0, eq), part.substring(eq + 1));
                }
                AnnotRecord rec = new AnnotRecord(dec(fields.get("type")), Integer.parseInt(fields.get("page")));
                rec.subject = dec(fields.get("subject"));
                rec.contents = dec(fields.get("contents"));
                rec.color = Long.parseLong(fields.get("color"));
                String date = fields.get("date");
                if (date != null && date.length() > 0) {
                    float[] d = floats(date);
                    rec.creation = new int[6];
                    for (int i = 0; i < 6 && i < d.length; i++)
                        rec.creation[i] = (int) d[i];
                }
                rec.rect = floats(fields.get("rect"));
                rec.quads = floats(fields.get("quads"));
                read.add(rec);
            }
        } catch (IOException e) {
            return ERR_FILE;
        } catch (RuntimeException e) {
            return ERR_NOT_FOUND;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // the file was read
                }
            }
        }
        synchronized (doc) {
            if (doc.closed)
                return ERR_HANDLE;
            for (AnnotRecord rec : read) {
                if (!TYPE_HIGHLIGHT.equals(rec.type) || rec.pageIndex < 0 || rec.pageIndex >= doc.pdf.getNumberOfPages())
                    continue;
                List<Long> kept = doc.highlights.get(rec.pageIndex);
                if (kept == null) {
                    kept = new ArrayList<Long>();
                    doc.highlights.put(rec.pageIndex, kept);
                }
                kept.add(putOwned(doc, rec));
            }
        }
        return OK;
    }

    private static String enc(String s) {
        if (s == null)
            return "-";
        try {
            return "~" + URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        if (s == null || !s.startsWith("~"))
            return null;
        try {
            return URLDecoder.decode(s.substring(1), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String join(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            sb.append(i == 0 ? "" : ",").append(values[i]);
        return sb.toString();
    }

    private static String join(float[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            sb.append(i == 0 ? "" : ",").append(values[i]);
        return sb.toString();
    }

    private static float[] floats(String s) {
        if (s == null || s.length() == 0)
            return new float[0];
        String[] parts = s.split(",");
        float[] out = new float[parts.length];
        for (int i = 0; i < parts.length; i++)
            out[i] = Float.parseFloat(parts[i]);
        return out;
    }
}
