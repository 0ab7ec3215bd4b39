package com.solrirel.etextbooks2.testutil;

import static com.solrirel.etextbooks2.testutil.TestEpubs.put;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * EPUBs with what the reading popups and media need, made on the fly. Contents live under OPS/
 * (the read-along audio copies its file by the "/OPS" part of its path).
 * Chapter 1: glossary link "chlorophyll" (data/glossary/pageglossary.xhtml), footnote link "fn1"
 * (data/footnote/pagefootnote.xhtml), an audio hotspot and video/clip.mp4, page break "12"; its
 * media overlay smil/chapter1.smil has two pars on audio/chapter1.mp3 (0-2 s, 2-4 s), its
 * dual-speed one (chapter1_alt.smil) the same on audio/chapter1_fast.mp3. Chapter 2 holds the
 * words "light energy" twice and page break "13", and its overlay smil/chapter2.smil one par on
 * it, with no dual-speed one. makeEpub2: the same chapters and data files,
 * an NCX and no overlay.
 */
public final class TestRichEpubs {
    public static final String TERM = "chlorophyll";
    public static final String DEFINITION = "A green pigment of plants";
    public static final String FOOTNOTE = "Plants make sugar.";
    public static final String AUDIO = "OPS/audio/chapter1.mp3";
    public static final String FAST_AUDIO = "OPS/audio/chapter1_fast.mp3";
    public static final String VIDEO = "OPS/video/clip.mp4";

    private TestRichEpubs() {
    }

    public static File makeEpub3(File file) throws IOException {
        String smil = "<smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body><seq>"
                + "<par id=\"par1\"><text src=\"../chapter1.xhtml#s1\"/><audio src=\"../audio/chapter1.mp3\" "
                + "clipBegin=\"0:00:00.000\" clipEnd=\"2.0\"/></par><par id=\"par2\"><text src=\"../chapter1.xhtml#s2\"/>"
                + "<audio src=\"../audio/chapter1.mp3\" clipBegin=\"2s\" clipEnd=\"4000ms\"/></par></seq></body></smil>";
        String nav = page("Contents", "<nav epub:type=\"toc\"><ol><li><a href=\"chapter1.xhtml\">Leaves</a></li>"
                + "<li><a href=\"chapter2.xhtml\">Light</a></li></ol></nav>");
        ZipOutputStream zip = open(file, "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
                + metadata("Rich Leaves", "<meta property=\"media:active-class\">active</meta>")
                + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                + "<item id=\"ch1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"mo1\"/>"
                + "<item id=\"ch2\" href=\"chapter2.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"mo2\"/>"
                + "<item id=\"mo1\" href=\"smil/chapter1.smil\" media-type=\"application/smil+xml\"/>"
                + "<item id=\"mo1_alt\" href=\"smil/chapter1_alt.smil\" media-type=\"application/smil+xml\"/>"
                + "<item id=\"mo2\" href=\"smil/chapter2.smil\" media-type=\"application/smil+xml\"/>"
                + "<item id=\"a1\" href=\"audio/chapter1.mp3\" media-type=\"audio/mpeg\"/>"
                + "<item id=\"v1\" href=\"video/clip.mp4\" media-type=\"video/mp4\"/></manifest>"
                + "<spine><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>");
        try {
            put(zip, "OPS/nav.xhtml", nav);
            putCommon(zip);
            put(zip, "OPS/smil/chapter1.smil", smil);
            put(zip, "OPS/smil/chapter1_alt.smil", smil.replace("chapter1.mp3", "chapter1_fast.mp3"));
            put(zip, "OPS/smil/chapter2.smil", smil.substring(0, smil.indexOf("<par id=\"par2\"")).replace("chapter1.xhtml#s1",
                    "chapter2.xhtml#p13") + "</seq></body></smil>");
            put(zip, FAST_AUDIO, new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 1});
        } finally {
            zip.close();
        }
        return file;
    }

    public static File makeEpub2(File file) throws IOException {
        ZipOutputStream zip = open(file, "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
                + metadata("Rich Leaves Two", "")
                + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"ch1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"ch2\" href=\"chapter2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine toc=\"ncx\"><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>");
        try {
            put(zip, "OPS/toc.ncx", "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                    + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Leaves</text></navLabel><content src=\"chapter1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Light</text></navLabel><content src=\"chapter2.xhtml\"/></navPoint>"
                    + "</navMap></ncx>");
            putCommon(zip);
        } finally {
            zip.close();
        }
        return file;
    }

    private static void putCommon(ZipOutputStream zip) throws IOException {
        put(zip, "OPS/chapter1.xhtml", page("Leaves", "<span epub:type=\"pagebreak\" id=\"p12\" title=\"12\"/>"
                + "<p><span id=\"s1\">Leaves hold <a epub:type=\"glossref\" href=\"data/glossary/pageglossary.xhtml#g1\">"
                + TERM + "</a>.</span> <span id=\"s2\">They feed the tree<a epub:type=\"noteref\" "
                + "href=\"data/footnote/pagefootnote.xhtml#fn1\">1</a>.</span></p>"
                + "<p data-audio-src=\"audio/chapter1.mp3\">Listen</p><video src=\"video/clip.mp4\"/>"));
        put(zip, "OPS/chapter2.xhtml", page("Light", "<span epub:type=\"pagebreak\" id=\"p13\" title=\"13\"/>"
                + "<p>Sunlight brings light energy to the leaf.</p><p>The leaf stores light energy as sugar.</p>"));
        put(zip, "OPS/data/glossary/pageglossary.xhtml", page("Glossary", "<dl><dt title=\"" + TERM + "\">" + TERM
                + "</dt><dd><p>" + DEFINITION + "</p></dd></dl>"));
        put(zip, "OPS/data/footnote/pagefootnote.xhtml", page("Notes", "<div id=\"fn1\"><p>" + FOOTNOTE + "</p></div>"));
        put(zip, AUDIO, new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        put(zip, VIDEO, new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'});
    }

    private static String metadata(String title, String extra) {
        return "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:rich:"
                + Math.abs(title.hashCode()) + "</dc:identifier><dc:title>" + title
                + "</dc:title><dc:creator>Test Author</dc:creator><dc:language>en</dc:language>" + extra + "</metadata>";
    }

    private static String page(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" "
                + "xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }

    private static ZipOutputStream open(File file, String opf) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        put(zip, "mimetype", "application/epub+zip");
        put(zip, "META-INF/container.xml", "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "</rootfiles></container>");
        put(zip, "OPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + opf);
        return zip;
    }
}
