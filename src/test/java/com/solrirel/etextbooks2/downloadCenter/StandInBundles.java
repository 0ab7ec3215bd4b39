package com.solrirel.etextbooks2.downloadCenter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.solrirel.etextbooks2.ETextBooksApplication;

import com.solrirel.etextbooks2.downloadCenter.network.Request;
import com.solrirel.etextbooks2.downloadCenter.network.RequestCallback;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.testutil.TestBooks;
import com.solrirel.etextbooks2.testutil.TestEpubs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import standin.dc.DownloadCenterServer;

/**
 * Bundles in the download-center stand-in's data folder (one book, ISBN 978000000 + bundle id, an
 * EPUB3 unit "unit1", a PDF unit "unit2", cover "cover17"), and the app's continuation behind the
 * token request: the token reply's callback goes on with getBundle, and BundleDownloadProcessor
 * with ContentUpdater; DownloadService's with getContentUrl and its download task.
 */
final class StandInBundles {

    static final String FUTURE = "2100-01-01T00:00:00.000+0000";
    static final String PAST = "2001-01-01T00:00:00.000+0000";

    private StandInBundles() {
    }

    /** The stand-in on port 8765 (the probe's URL) over a new data folder, for the length of a test. */
    static final class Server extends ExternalResource {
        private final TemporaryFolder tmp = new TemporaryFolder();
        DownloadCenterServer server;
        File data;

        protected void before() throws Throwable {
            tmp.create();
            data = tmp.newFolder("dc");
            server = new DownloadCenterServer();
            server.start(8765, data);
        }

        protected void after() {
            server.stop();
            tmp.delete();
        }
    }

    static String isbn(long bundleId) {
        return "978000000" + bundleId;
    }

    static void write(File data, long id, String title, String expiry, int unitVersion) throws IOException {
        File files = new File(data, "bundles/" + id + "/files");
        files.mkdirs();
        TestEpubs.makeEpub3(new File(files, "unit1.epub"), title, "Mia Brooks");
        TestBooks.makePdf(new File(files, "unit2.pdf"), false);
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", new File(files, "cover17.png"));
        String xml = "<bundleData><bundleID>" + id + "</bundleID><title>Science 7</title>"
                + "<startDate>2020-01-01T00:00:00.000+0000</startDate><expiryDate>" + expiry + "</expiryDate>"
                + "<lastupdatedDate>2020-01-02T00:00:00.000+0000</lastupdatedDate><bookCollectionDetails><book>"
                + "<productTitle>" + title + "</productTitle><category>Textbook</category><ISBN>" + isbn(id)
                + "</ISBN><type>Student</type><keyword>ocean</keyword><subjectArea>Science</subjectArea>"
                + "<grade>7</grade>" + unit("unit1", "Epub3", unitVersion) + unit("unit2", "Pdf", 1)
                + "<program>Discover</program><language>en</language><description>Tides</description>"
                + "<publisherAndAuthor>Mia Brooks</publisherAndAuthor><totalFileSize>2</totalFileSize>"
                + "<thumbnailURL>urn:uuid:cover17</thumbnailURL></book></bookCollectionDetails></bundleData>";
        FileUtils.writeStringToFile(new File(files.getParentFile(), "bundle.xml"), xml, "UTF-8");
    }

    private static String unit(String id, String format, int version) {
        return "<package><URL>urn:uuid:" + id + "</URL><resourceID>urn:uuid:" + id + "</resourceID><version>"
                + version + "</version><size>1</size><packageTitle>Unit " + id + "</packageTitle>"
                + "<thumbnailURL>urn:uuid:cover17</thumbnailURL><format>" + format + "</format></package>";
    }

    /** The token as the token reply gives it: Base64 of JSON parts, the second naming the bundle. */
    static DownloadCenterManager.BundleTokenInfo token(long bundleId) {
        String parts = "{\"alg\":\"none\"}{\"bundleID\":" + bundleId + "}";
        return DownloadCenterManager.BundleTokenInfo.getInstanceFromJson("{\"entity\":\""
                + Base64.encodeToString(parts.getBytes(), Base64.NO_WRAP) + "\"}");
    }

    /** getBundle behind the token; returns the bundle it reads, or throws with the error given. */
    static BundleData fetch(long bundleId) throws InterruptedException {
        final BundleData[] result = new BundleData[1];
        final String[] error = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        DownloadCenterManager.get().getBundle(token(bundleId), new RequestCallback<BundleData, String>() {
            public void onRequestDidFinished(Request request, BundleData bundle) {
                result[0] = bundle;
                done.countDown();
            }

            public void onErrorReceived(String message) {
                error[0] = message;
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS) || error[0] != null) {
            throw new AssertionError("no bundle: " + error[0]);
        }
        return result[0];
    }

    /** Writes the bundle, reads it behind the token and adds or updates it as a redeemed code does. */
    static void redeem(File data, String code, long id, String title, String expiry, int unitVersion)
            throws Exception {
        write(data, id, title, expiry, unitVersion);
        BundleData bundle = fetch(id);
        bundle.setBundleCode(code);
        LibraryManager libraryManager = LibraryManager.get();
        if (libraryManager.containsBundle(id)) {
            new ContentUpdater().updateBunlde(bundle, libraryManager.getBundle(id));
        } else {
            new ContentUpdater().addBundle(bundle, false);
        }
    }

    /**
     * Puts the service in the state loadUnit leaves it in and continues as the token reply's
     * callback does: getContentUrl, then the download task (downloadUrl, when given, replaces the
     * URL the resource reply names).
     */
    static void downloadBehindToken(final DownloadService service, final PackageType unit, final String downloadUrl)
            throws Exception {
        final Book book = ETextBooksApplication.getInstance().getCurrentBook();
        setField(service, "currentDownloadBook", book);
        setField(service, "currentDownloadUnit", unit);
        unit.setState(PackageType.State.Progress);
        DownloadCenterManager.get().getContentUrl(book, token(4711), unit.getResourceID(),
                new RequestCallback<String, DownloadCenterManager.HMHServerError>() {
                    public void onRequestDidFinished(Request request, String url) {
                        unit.setDownloadUrl(downloadUrl != null ? downloadUrl : url);
                        try {
                            Method next = DownloadService.class.getDeclaredMethod("onTokenRequested", Book.class,
                                    PackageType.class);
                            next.setAccessible(true);
                            next.invoke(service, book, unit);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }

                    public void onErrorReceived(DownloadCenterManager.HMHServerError error) {
                        throw new AssertionError(error.getMessage());
                    }
                });
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (idling the main looper) until the value is there; fails after 60 s. */
    static <T> T waitFor(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
            T result = value.call();
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("timed out");
    }
}
