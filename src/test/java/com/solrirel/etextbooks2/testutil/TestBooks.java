package com.solrirel.etextbooks2.testutil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.File;
import java.io.IOException;

/**
 * Test books made on the fly. makePdf writes a 2-page PDF: page 1 holds the web address
 * {@link #PDF_URL} (with a link annotation over it) and an internal link to page 2; page 2 holds
 * {@link #PDF_WORD}. Its outline is "Chapter One" (page 1) and "Chapter Two" (page 2) with the
 * child "Section 2.1".
 */
public final class TestBooks {
    public static final String PDF_TITLE = "Plant Biology";
    public static final String PDF_AUTHOR = "Ada Green";
    /** The user password of the protected PDF (not the app's PDF_PASSWORD). */
    public static final String PDF_USER_PASSWORD = "reader-secret";
    public static final String PDF_WORD = "photosynthesis";
    public static final String PDF_URL = "http://localhost/plants";
    /** Where page 1's internal link sits, in PDF points (y up). */
    public static final PDRectangle PDF_INTERNAL_LINK = new PDRectangle(72, 576, 200, 20);

    private TestBooks() {
    }

    public static void makePdf(File file, boolean withPassword) throws IOException {
        PDDocument doc = new PDDocument();
        try {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDPage first = new PDPage(PDRectangle.LETTER);
            PDPage second = new PDPage(PDRectangle.LETTER);
            doc.addPage(first);
            doc.addPage(second);
            writeLines(doc, first, font, "Chapter One", "Green plants grow toward light.", "More at " + PDF_URL,
                    "Go to chapter two");
            writeLines(doc, second, font, "Chapter Two", "Leaves use " + PDF_WORD + " to make sugar.");

            PDAnnotationLink web = new PDAnnotationLink();
            web.setRectangle(new PDRectangle(72, 616, 250, 20));
            PDActionURI uri = new PDActionURI();
            uri.setURI(PDF_URL);
            web.setAction(uri);
            PDAnnotationLink internal = new PDAnnotationLink();
            internal.setRectangle(PDF_INTERNAL_LINK);
            internal.setAction(goTo(second));
            first.getAnnotations().add(web);
            first.getAnnotations().add(internal);

            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineItem one = item("Chapter One", first);
            PDOutlineItem two = item("Chapter Two", second);
            two.addLast(item("Section 2.1", second));
            outline.addLast(one);
            outline.addLast(two);
            doc.getDocumentCatalog().setDocumentOutline(outline);

            PDDocumentInformation info = doc.getDocumentInformation();
            info.setTitle(PDF_TITLE);
            info.setAuthor(PDF_AUTHOR);
            info.setProducer("TestBooks");
            if (withPassword) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-secret", PDF_USER_PASSWORD,
                        new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            doc.save(file);
        } finally {
            doc.close();
        }
    }

    /** Lines from the top, 40 points apart. */
    private static void writeLines(PDDocument doc, PDPage page, PDType1Font font, String... lines) throws IOException {
        PDPageContentStream out = new PDPageContentStream(doc, page);
        try {
            out.beginText();
            out.setFont(font, 14);
            out.newLineAtOffset(72, 700);
            for (String line : lines) {
                out.showText(line);
                out.newLineAtOffset(0, -40);
            }
            out.endText();
        } finally {
            out.close();
        }
    }

    private static PDActionGoTo goTo(PDPage page) {
        PDPageFitDestination dest = new PDPageFitDestination();
        dest.setPage(page);
        PDActionGoTo action = new PDActionGoTo();
        action.setDestination(dest);
        return action;
    }

    private static PDOutlineItem item(String title, PDPage page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setAction(goTo(page));
        return item;
    }
}
