package com.solrirel.etextbooks2.downloadCenter;

import static com.solrirel.etextbooks2.downloadCenter.StandInBundles.FUTURE;
import static com.solrirel.etextbooks2.downloadCenter.StandInBundles.isbn;
import static com.solrirel.etextbooks2.downloadCenter.StandInBundles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.ServiceHost;
import com.solrirel.etextbooks2.downloadCenter.network.Request;
import com.solrirel.etextbooks2.downloadCenter.network.RequestCallback;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.model.book.BundleData.BundleState;
import com.solrirel.etextbooks2.model.book.PackageType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/** Rules the download-center jobs rest on: refusal codes, malformed details, a short download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCenterRulesTest {

    @Rule
    public StandInBundles.Server standIn = new StandInBundles.Server();

    @Test
    public void eachRefusalOfTheTokenGivesItsBundleState() throws Exception {
        String[] codes = {"depleted", "expired", "deactivated", "recalled", "invalid", null};
        BundleState[] states = {BundleState.UnavailableDepleted, BundleState.UnavailableExpired,
            BundleState.UnavailableExpired, BundleState.UnavailableRecalled, BundleState.UnavailableCorrupted,
            BundleState.Available};
        for (int i = 0; i < codes.length; i++) {
            StandInBundles.redeem(standIn.data, "CODE" + i, 4800 + i, "Book " + i, FUTURE, 1);
            if (codes[i] != null) {
                FileUtils.writeStringToFile(new File(standIn.data, "codes/CODE" + i), codes[i], "UTF-8");
            }
        }

        new ContentUpdater().updateContent();

        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], states[i], LibraryManager.get().getBundle(4800 + i).getState());
            assertEquals(codes[i], BundleState.toBookState(states[i]),
                    LibraryManager.get().getBookByIsbn(isbn(4800 + i)).getState());
        }
    }

    @Test
    public void malformedBundleDetailsGiveNoBundle() throws Exception {
        // Strict parsing: an element the <bundleData> schema lacks fails the whole reply.
        FileUtils.writeStringToFile(new File(standIn.data, "bundles/4900/bundle.xml"),
                "<bundleData><bundleID>4900</bundleID><price>3</price></bundleData>", "UTF-8");
        final BundleData[] result = {new BundleData()};
        final CountDownLatch done = new CountDownLatch(1);
        DownloadCenterManager.get().getBundle(StandInBundles.token(4900), new RequestCallback<BundleData, String>() {
            public void onRequestDidFinished(Request request, BundleData bundle) {
                result[0] = bundle;
                done.countDown();
            }

            public void onErrorReceived(String error) {
                done.countDown();
            }
        });

        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertNull(result[0]);
        DownloadCenterManager.Result<BundleData, DownloadCenterManager.HMHServerError> sync =
                DownloadCenterManager.get().getBundleSync(StandInBundles.token(4900));
        assertNull(sync.getResult());
        assertNull(sync.getError());
    }

    @Test
    public void aShortDownloadFailsAndResetsTheUnit() throws Exception {
        StandInBundles.redeem(standIn.data, "SCIENCE7", 4711, "Ocean Science", FUTURE, 1);
        Book book = LibraryManager.get().getBookByIsbn(isbn(4711));
        ETextBooksApplication.getInstance().setCurrentBook(book);
        // A connection that promises 1000 bytes and closes after 10.
        final ServerSocket dropping = new ServerSocket(0);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Socket socket = dropping.accept();
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes("US-ASCII"));
                    out.flush();
                    socket.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }).start();
        DownloadService service = ServiceHost.get(DownloadService.class);
        final String[] finished = new String[1];
        service.addDownloadListener(new DownloadService.UnitDownloadListener.Default() {
            public void onFinish(PackageType unit, boolean result, String message) {
                finished[0] = result + " " + message;
            }
        });

        StandInBundles.downloadBehindToken(service, book.getPackages().get(0),
                "http://127.0.0.1:" + dropping.getLocalPort() + "/unit1.epub");
        waitFor(new Callable<String>() {
            public String call() {
                return finished[0];
            }
        });
        dropping.close();

        assertEquals("false " + service.getString(R.string.error_failed_connection), finished[0]);
        assertEquals(PackageType.State.New, LibraryManager.get().getBookByIsbn(isbn(4711)).getPackages().get(0).getState());
    }
}
