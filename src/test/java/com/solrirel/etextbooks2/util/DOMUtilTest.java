package com.solrirel.etextbooks2.util;

import static org.junit.Assert.assertEquals;

import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.reading.search.engine.VocabularyCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An XHTML page with a DOCTYPE parses offline, as the search vocabulary reads it: the DTD is
 * never loaded (its entity would show up in the text), and the namespace-aware document still
 * yields the body's text.
 */
public class DOMUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void xhtmlPageWithDoctypeParsesWithoutLoadingTheDtd() throws Exception {
        File dtd = folder.newFile("xhtml11.dtd");
        FileOutputStream dtdOut = new FileOutputStream(dtd);
        dtdOut.write("<!ENTITY loaded \"DTD WAS LOADED\">".getBytes("UTF-8"));
        dtdOut.close();
        String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"" + dtd.toURI() + "\">\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>T</title></head>\n"
                + "<body><p>Cells   divide\nand grow.</p><p>&loaded;</p><style>p {}</style></body></html>";
        File zip = folder.newFile("book.epub");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("OEBPS/page.xhtml"));
        out.write(page.getBytes("UTF-8"));
        out.close();
        EpubBook book = new EpubBook();
        book.setZipPath(zip.getPath());

        assertEquals("Cells divide and grow.\n", VocabularyCreator.createVocabularyFor(book, "OEBPS/page.xhtml"));
    }
}
