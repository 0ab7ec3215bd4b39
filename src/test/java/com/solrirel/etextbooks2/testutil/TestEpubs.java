package com.solrirel.etextbooks2.testutil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Small valid EPUBs made on the fly. Contents live under OEBPS/.
 * makeEpub3: OPF 3.0 (dc:title, dc:creator, meta cover and a cover-image item images/cover.png),
 * nav.xhtml TOC "Chapter 1", "Chapter 2" (child "Section 2.1" = chapter2.xhtml#sec21), "Chapter 3",
 * span headings "Back matter" (child "Review" = chapter3.xhtml) and "Notes";
 * chapter1.xhtml..chapter3.xhtml use styles/style.css; styles/secret.css ("p { color: #602040; }") is
 * encrypted as META-INF/encryption.xml lists it; chapter 1 shows images/figure.png and links
 * to chapter2.xhtml#sec21; chapter N holds the word "chapterNword".
 * makeEpub2: OPF 2.0 with toc.ncx (navPoints "Chapter 1", "Chapter 2"), meta cover, two chapters.
 * makePng: a plain one-colour picture (e.g. a cover for a book row).
 */
public final class TestEpubs {
    public static final String ANCHOR = "sec21";

    private TestEpubs() {
    }

    public static void makeEpub3(File file, String title, String author) throws IOException {
        StringBuilder chapters = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            chapters.append("<item id=\"ch").append(i).append("\" href=\"chapter").append(i)
                    .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"ch").append(i).append("\"/>");
        }
        String opf = opf("3.0", title, author,
                "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                        + "<item id=\"cover\" href=\"images/cover.png\" media-type=\"image/png\" properties=\"cover-image\"/>"
                        + "<item id=\"css\" href=\"styles/style.css\" media-type=\"text/css\"/>"
                        + "<item id=\"fig\" href=\"images/figure.png\" media-type=\"image/png\"/>" + chapters,
                "<spine>" + spine + "</spine>");
        String nav = xhtml("Contents", "<nav xmlns:epub=\"http://www.idpf.org/2007/ops\" epub:type=\"toc\"><ol>"
                + "<li><a href=\"chapter1.xhtml\">Chapter 1</a></li>"
                + "<li><a href=\"chapter2.xhtml\">Chapter 2</a><ol><li><a href=\"chapter2.xhtml#" + ANCHOR
                + "\">Section 2.1</a></li></ol></li>"
                + "<li><a href=\"chapter3.xhtml\"><span>Chapter 3</span></a></li>"
                + "<li><span>Back matter</span><ol><li><a href=\"chapter3.xhtml\">Review</a></li></ol></li>"
                + "<li><span>Notes</span></li></ol></nav>");
        ZipOutputStream zip = open(file);
        try {
            put(zip, "OEBPS/content.opf", opf);
            put(zip, "OEBPS/nav.xhtml", nav);
            put(zip, "OEBPS/styles/style.css", "body { margin: 1em; } h1 { color: #204080; }");
            put(zip, "META-INF/encryption.xml", "<encryption><EncryptedData><EncryptionMethod Algorithm=\"aes\"/>"
                    + "<CipherData><CipherReference URI=\"OEBPS/styles/secret.css\"/></CipherData></EncryptedData></encryption>");
            put(zip, "OEBPS/styles/secret.css", encrypt("p { color: #602040; }"));
            put(zip, "OEBPS/images/cover.png", png(new Color(title.hashCode() & 0xffffff)));
            put(zip, "OEBPS/images/figure.png", png(Color.GREEN));
            put(zip, "OEBPS/chapter1.xhtml", chapter(1, "<img src=\"images/figure.png\" alt=\"figure\"/>"
                    + "<p><a href=\"chapter2.xhtml#" + ANCHOR + "\">Go to section 2.1</a></p>"));
            put(zip, "OEBPS/chapter2.xhtml", chapter(2, "<h2 id=\"" + ANCHOR + "\">Section 2.1</h2><p>Anchor target.</p>"));
            put(zip, "OEBPS/chapter3.xhtml", chapter(3, ""));
        } finally {
            zip.close();
        }
    }

    public static void makeEpub2(File file, String title, String author) throws IOException {
        String opf = opf("2.0", title, author,
                "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "<item id=\"cover\" href=\"images/cover.png\" media-type=\"image/png\"/>"
                        + "<item id=\"ch1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"ch2\" href=\"chapter2.xhtml\" media-type=\"application/xhtml+xml\"/>",
                "<spine toc=\"ncx\"><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine>");
        String ncx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/>"
                + "<docTitle><text>" + title + "</text></docTitle><navMap>" + navPoint(1) + navPoint(2)
                + "</navMap></ncx>";
        ZipOutputStream zip = open(file);
        try {
            put(zip, "OEBPS/content.opf", opf);
            put(zip, "OEBPS/toc.ncx", ncx);
            put(zip, "OEBPS/images/cover.png", png(new Color(title.hashCode() & 0xffffff)));
            put(zip, "OEBPS/chapter1.xhtml", chapter(1, ""));
            put(zip, "OEBPS/chapter2.xhtml", chapter(2, ""));
        } finally {
            zip.close();
        }
    }

    private static String opf(String version, String title, String author, String manifest, String spine) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + version + "\" unique-identifier=\"uid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:identifier id=\"uid\">urn:test:" + Math.abs(title.hashCode()) + "</dc:identifier>"
                + "<dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator>"
                + "<dc:language>en</dc:language><meta name=\"cover\" content=\"cover\"/></metadata>"
                + "<manifest>" + manifest + "</manifest>" + spine + "</package>";
    }

    private static String chapter(int n, String extra) {
        return xhtml("Chapter " + n, "<h1>Chapter " + n + "</h1><p>Text of chapter " + n + " with chapter" + n
                + "word.</p>" + extra);
    }

    private static String xhtml(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"styles/style.css\"/></head>"
                + "<body>" + body + "</body></html>";
    }

    private static String navPoint(int n) {
        return "<navPoint id=\"np" + n + "\" playOrder=\"" + n + "\"><navLabel><text>Chapter " + n
                + "</text></navLabel><content src=\"chapter" + n + ".xhtml\"/></navPoint>";
    }

    /** The mimetype entry comes first and stored, as the EPUB container asks. */
    private static ZipOutputStream open(File file) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
        ZipEntry entry = new ZipEntry("mimetype");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(mimetype.length);
        CRC32 crc = new CRC32();
        crc.update(mimetype);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(mimetype);
        zip.closeEntry();
        put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "</rootfiles></container>");
        return zip;
    }

    static void put(ZipOutputStream zip, String name, String text) throws IOException {
        put(zip, name, text.getBytes(StandardCharsets.UTF_8));
    }

    static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /** As the app's Encryption reads an entry: a 16-byte IV, then AES/CBC of the raw deflated text. */
    private static byte[] encrypt(String text) throws IOException {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        byte[] iv = new byte[16];
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_16_BYTE_KEY".getBytes(StandardCharsets.US_ASCII),
                    "AES"), new IvParameterSpec(iv));
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            result.write(iv);
            result.write(cipher.doFinal(deflated.toByteArray()));
            return result.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Writes a 60x80 PNG of one colour. */
    public static void makePng(File file, Color color) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(png(color));
        } finally {
            out.close();
        }
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
