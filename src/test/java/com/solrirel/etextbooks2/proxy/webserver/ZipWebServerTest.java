package com.solrirel.etextbooks2.proxy.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local server joined to a book as the EPUB delegates join it: entries the handler accepts
 * (a style sheet) and entries the server streams itself (audio) come back with their bytes, and a
 * missing entry is a 404.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipWebServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void servesBookEntriesAndAnswers404ForMissingOne() throws Exception {
        byte[] css = "p { color: red; }\n".getBytes("UTF-8");
        byte[] audio = new byte[3000];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        File book = folder.newFile("book.epub");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book));
        zip.putNextEntry(new ZipEntry("OEBPS/style.css"));
        zip.write(css);
        zip.putNextEntry(new ZipEntry("OEBPS/audio/page1.mp3"));
        zip.write(audio);
        zip.close();

        ZipStreamProvider provider = new ZipStreamProvider(book.getPath());
        ZipWebServer server = new ZipWebServer(provider, new ZipWebServerHandler(provider),
                folder.getRoot().getPath() + File.separator);
        server.start();
        try {
            UrlProcessor urls = server.getUrlProcessor();
            assertArrayEquals(css, get(urls.wrap("OEBPS/style.css"), 200));
            assertArrayEquals(audio, get(urls.wrap("OEBPS/audio/page1.mp3"), 200));
            get(urls.wrap("OEBPS/missing.css"), 404);
            get(urls.wrap("OEBPS/audio/missing.mp3"), 404);
        } finally {
            server.stop();
            provider.dispose();
        }
    }

    private static byte[] get(String url, int expectedCode) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, expectedCode, connection.getResponseCode());
        InputStream in = expectedCode < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        connection.disconnect();
        return out.toByteArray();
    }
}
