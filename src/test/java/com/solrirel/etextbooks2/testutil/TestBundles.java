package com.solrirel.etextbooks2.testutil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Enterprise bundle zips made on the fly: enterprisepackage.xml (the bundleData XML) with one book
 * (ISBN 978000 + bundle id, title "Book " + bundle id) holding one EPUB3 unit, res/thumb&lt;id&gt; (a
 * PNG) and res/unit&lt;id&gt; (the EPUB). The XML names them as urn:uuid ids, which the app cuts after
 * the last ':'.
 */
public final class TestBundles {

    private TestBundles() {
    }

    public static String bookTitle(long bundleId) {
        return "Book " + bundleId;
    }

    public static String xml(long bundleId, String title, boolean expired) {
        String date = expired ? "2001-01-01T00:00:00.000+0000" : "2099-01-01T00:00:00.000+0000";
        return "<bundleData><bundleID>" + bundleId + "</bundleID><title>" + title + "</title>"
                + "<startDate>2000-01-01T00:00:00.000+0000</startDate><expiryDate>" + date + "</expiryDate>"
                + "<lastupdatedDate>2000-01-01T00:00:00.000+0000</lastupdatedDate><bookCollectionDetails>"
                + "<book><productTitle>" + bookTitle(bundleId) + "</productTitle><category>Science</category>"
                + "<ISBN>978000" + bundleId + "</ISBN><type>Student</type><keyword>plants</keyword>"
                + "<grade>5</grade><subjectArea>Science</subjectArea><package><URL>u</URL>"
                + "<resourceID>urn:uuid:unit" + bundleId + "</resourceID><version>1</version><size>1</size>"
                + "<packageTitle>Unit 1</packageTitle><thumbnailURL>t</thumbnailURL><format>Epub3</format>"
                + "</package><program>P</program><language>en</language><description>D</description>"
                + "<publisherAndAuthor>Ada Green</publisherAndAuthor><totalFileSize>1</totalFileSize>"
                + "<thumbnailURL>urn:uuid:thumb" + bundleId + "</thumbnailURL></book>"
                + "</bookCollectionDetails></bundleData>";
    }

    /** Writes the bundle zip; withThumbnail false leaves out res/thumb&lt;id&gt;. */
    public static File make(File zipFile, long bundleId, String title, boolean expired, boolean withThumbnail)
            throws IOException {
        File epub = File.createTempFile("unit", ".epub");
        TestEpubs.makeEpub3(epub, bookTitle(bundleId), "Ada Green");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            put(zip, "enterprisepackage.xml", xml(bundleId, title, expired).getBytes(StandardCharsets.UTF_8));
            if (withThumbnail) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", png);
                put(zip, "res/thumb" + bundleId, png.toByteArray());
            }
            put(zip, "res/unit" + bundleId, Files.readAllBytes(epub.toPath()));
        } finally {
            zip.close();
            epub.delete();
        }
        return zipFile;
    }

    /** Makes res/unit&lt;id&gt; unreadable from its first compressed byte: a deflate block of the reserved type. */
    public static void damageUnit(File zipFile, long bundleId) throws IOException {
        byte[] bytes = Files.readAllBytes(zipFile.toPath());
        int name = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("res/unit" + bundleId);
        int extra = (bytes[name - 2] & 0xff) | (bytes[name - 1] & 0xff) << 8;
        bytes[name + ("res/unit" + bundleId).length() + extra] = 7;
        Files.write(zipFile.toPath(), bytes);
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}
