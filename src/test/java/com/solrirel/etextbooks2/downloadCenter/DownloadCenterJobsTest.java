package com.solrirel.etextbooks2.downloadCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.AppStarter;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.ServiceHost;
import com.solrirel.etextbooks2.downloadCenter.network.Request;
import com.solrirel.etextbooks2.downloadCenter.network.RequestCallback;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.library.ui.BookManagementActivity;
import com.solrirel.etextbooks2.library.ui.LibraryActivity;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.testutil.TestBooks;
import com.solrirel.etextbooks2.testutil.TestEpubs;
import com.solrirel.etextbooks2.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

import standin.dc.DownloadCenterServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadCenterJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DownloadCenterServer server;
    private File data;

    @Before
    public void startStandIn() throws Exception {
        data = tmp.newFolder("dc");
        server = new DownloadCenterServer();
        // The reachability probe reads R.string.get_device_id_server_url itself: port 8765.
        server.start(8765, data);
        checkDeviceIdAtStart(false);
    }

    @After
    public void stopStandIn() throws Exception {
        server.stop();
        checkDeviceIdAtStart(true);
    }

    @Test
    public void getBooksAssignsADeviceIdThatTheAboutTabShows() throws Exception {
        final Activity library = AppStarter.start(null);

        library.findViewById(R.id.btn_library_access_bundle).performClick();
        AlertDialogFragment code = dialog(library, "getBundleDialogTag");
        ((EditText) code.getDialog().findViewById(R.id.alert_dialog_edit_text)).setText("SCIENCE7");
        click(code, R.id.alert_dialog_button_ok);
        AlertDialogFragment ask = dialog(library, "getIdDialog");
        assertEquals(library.getString(R.string.get_device_id_message2), message(ask));
        click(ask, R.id.alert_dialog_button_ok);

        String id = waitFor(new Callable<String>() {
            public String call() {
                return DownloadCenterManager.getDeviceId(library);
            }
        });
        assertTrue(id, id.matches("[0-9a-f]{32}"));

        library.findViewById(R.id.btn_settings).performClick();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        assertEquals(id, ((TextView) settings.findViewById(R.id.device_id_description)).getText().toString());
    }

    @Test
    public void redeemingABundleCodeShowsTheRefusalOfTheTokenRequest() throws Exception {
        Activity library = AppStarter.start(null);
        DownloadCenterManager.get().setDeviceId("0123456789abcdef0123456789abcdef");

        AlertDialogFragment error = redeem(library, "SCIENCE7", "errorDialog");
        assertEquals(DownloadCenterServer.REFUSAL_MESSAGE, message(error));
        click(error, R.id.alert_dialog_button_cancel);

        // A code of a bundle already Available in the library sends no request.
        addBundle(library, 4711, "Ocean Science", FUTURE, 1);
        AlertDialogFragment notice = redeem(library, "science7", AlertDialogFragment.DIALOG_TAG);
        assertEquals(library.getString(R.string.bundle_already_in_library), message(notice));
        click(notice, R.id.alert_dialog_button_ok);

        // Without the server the error offers a retry (OK opens the code dialog again).
        server.stop();
        error = redeem(library, "OTHER1", "errorDialog");
        assertEquals(library.getString(R.string.dc_network_error), message(error));
        click(error, R.id.alert_dialog_button_ok);
        assertNotNull(dialog(library, "getBundleDialogTag"));
    }

    @Test
    public void behindTheTokenTheBundleIsReadAndAddedToTheLibrary() throws Exception {
        Activity library = AppStarter.start(null);

        addBundle(library, 4711, "Ocean Science", FUTURE, 1);
        Book book = LibraryManager.get().getBookByIsbn(ISBN);
        assertEquals("Ocean Science", book.getTitle());
        assertEquals(2, book.getPackages().size());
        assertTrue(book.getImageUrl(), new File(book.getImageUrl()).isFile());
        BundleData bundle = LibraryManager.get().getBundle("SCIENCE7");
        assertEquals(BundleData.BundleState.Available, bundle.getState());
        GridView grid = (GridView) Robolectric.buildActivity(LibraryActivity.class).setup().get()
                .findViewById(R.id.booksViewId);
        assertEquals(1, grid.getAdapter().getCount());

        addBundle(library, 4711, "Ocean Science 2nd", FUTURE, 2);
        book = LibraryManager.get().getBookByIsbn(ISBN);
        assertEquals("Ocean Science 2nd", book.getTitle());
        assertEquals(2, book.getPackages().get(0).getVersion());

        // Past its expiry date the PDC task marks the bundle expired and its book unavailable.
        addBundle(library, 4711, "Ocean Science 2nd", PAST, 2);
        ServiceHost.get(ContentUpdateService.class).updatePDC();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LibraryManager.get().getBundle(4711).getState() == BundleData.BundleState.Expired ? true : null;
            }
        });
        assertTrue(Book.BookState.isUnavailable(LibraryManager.get().getBookByIsbn(ISBN).getState()));
    }

    @Test
    public void aUnitDownloadsBehindTheTokenAndCanThenBeRead() throws Exception {
        Activity library = AppStarter.start(null);
        DownloadCenterManager.get().setDeviceId("0123456789abcdef0123456789abcdef");
        addBundle(library, 4711, "Ocean Science", FUTURE, 1);
        Activity management = openBookManagement(library);
        DownloadService service = ServiceHost.get(DownloadService.class);
        final int[] progress = new int[2];
        service.addDownloadListener(new DownloadService.UnitDownloadListener.Default() {
            public void onProgress(Book book, PackageType unit, int done, int total) {
                progress[0] = done;
                progress[1] = total;
            }
        });

        // The download button's token request is refused: the unit is New again and the result shows.
        unitRow(management, 0).findViewById(R.id.download_unit_btn).performClick();
        AlertDialogFragment result = dialog(management, AlertDialogFragment.DIALOG_TAG);
        assertEquals(management.getString(R.string.unit_download_error), message(result));
        click(result, R.id.alert_dialog_button_ok);
        final PackageType unit = unit(0);
        assertEquals(PackageType.State.New, unit.getState());

        // Behind it: the token reply's callback continues with getContentUrl.
        downloadBehindToken(service, unit, null);
        result = dialog(management, AlertDialogFragment.DIALOG_TAG);
        assertEquals(management.getString(R.string.unit_download_success_message), message(result));
        File file = new File(ETextBooksApplication.getInstance().getInternalAppFolder(), ISBN + "_unit1.epub");
        assertEquals(file.getAbsolutePath(), unit(0).getUrl());
        assertEquals(file.length(), progress[0]);
        assertEquals(file.length(), progress[1]);
        assertEquals(PackageType.State.Downloaded, unit(0).getState());
        assertTrue(unit(0).getPageCount() > 0);
        assertEquals("Chapter 1", unit(0).getTableOfContents().getItems().get(0).getTitle());

        unitRow(management, 0).findViewById(R.id.read_unit_btn).performClick();
        assertEquals(ReadingActivity.class.getName(),
                shadowOf(management).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers ----

    private static PackageType unit(int index) {
        return LibraryManager.get().getBookByIsbn(ISBN).getPackages().get(index);
    }

    private static Activity openBookManagement(Activity library) throws Exception {
        library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        GridView grid = (GridView) library.findViewById(R.id.booksViewId);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity management = Robolectric.buildActivity(BookManagementActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        idle();
        return management;
    }

    private static View unitRow(Activity management, int index) {
        ListView units = (ListView) management.findViewById(R.id.units_list);
        return units.getAdapter().getView(index, null, units);
    }

    /**
     * Puts the service in the state loadUnit leaves it in and continues as the token reply's
     * callback does: getContentUrl, then the download task (downloadUrl, when given, stands for
     * the URL the resource reply names).
     */
    private static void downloadBehindToken(final DownloadService service, final PackageType unit,
            final String downloadUrl) throws Exception {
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

    private static final String ISBN = "9780000000017";
    private static final String FUTURE = "2100-01-01T00:00:00.000+0000";
    private static final String PAST = "2001-01-01T00:00:00.000+0000";

    private AlertDialogFragment redeem(Activity library, String code, String resultTag) throws Exception {
        library.findViewById(R.id.btn_library_access_bundle).performClick();
        AlertDialogFragment codeDialog = dialog(library, "getBundleDialogTag");
        ((EditText) codeDialog.getDialog().findViewById(R.id.alert_dialog_edit_text)).setText(code);
        click(codeDialog, R.id.alert_dialog_button_ok);
        return dialog(library, resultTag);
    }

    /**
     * Writes the bundle into the stand-in's folder and goes behind the token request: the token
     * reply's callback continues with getBundle, and its result with ContentUpdater (as
     * BundleDownloadProcessor.onSuccess does).
     */
    private void addBundle(Activity activity, long id, String title, String expiry, int unitVersion) throws Exception {
        writeBundle(id, title, expiry, unitVersion);
        final BundleData[] result = new BundleData[1];
        final String[] error = new String[1];
        DownloadCenterManager.get().getBundle(token(id), new RequestCallback<BundleData, String>() {
            public void onRequestDidFinished(Request request, BundleData bundle) {
                result[0] = bundle;
            }

            public void onErrorReceived(String message) {
                error[0] = message;
            }
        });
        BundleData bundle = waitFor(new Callable<BundleData>() {
            public BundleData call() {
                return result[0];
            }
        });
        assertNotNull(error[0], bundle);
        bundle.setBundleCode("SCIENCE7");
        LibraryManager libraryManager = LibraryManager.get();
        if (libraryManager.containsBundle(id)) {
            new ContentUpdater().updateBunlde(bundle, libraryManager.getBundle(id));
        } else {
            new ContentUpdater().addBundle(bundle, false);
        }
    }

    /** The token as the token reply gives it: Base64 of JSON parts, the second naming the bundle. */
    private static DownloadCenterManager.BundleTokenInfo token(long bundleId) {
        String parts = "{\"alg\":\"none\"}{\"bundleID\":" + bundleId + "}";
        return DownloadCenterManager.BundleTokenInfo.getInstanceFromJson("{\"entity\":\""
                + Base64.encodeToString(parts.getBytes(), Base64.NO_WRAP) + "\"}");
    }

    private void writeBundle(long id, String title, String expiry, int unitVersion) throws IOException {
        File files = new File(data, "bundles/" + id + "/files");
        files.mkdirs();
        TestEpubs.makeEpub3(new File(files, "unit1.epub"), title + " 1", "Mia Brooks");
        TestBooks.makePdf(new File(files, "unit2.pdf"), false);
        BufferedImage cover = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(cover, "png", new File(files, "cover17.png"));
        String xml = "<bundleData><bundleID>" + id + "</bundleID><title>Science 7</title>"
                + "<startDate>2020-01-01T00:00:00.000+0000</startDate><expiryDate>" + expiry + "</expiryDate>"
                + "<lastupdatedDate>2020-01-02T00:00:00.000+0000</lastupdatedDate><bookCollectionDetails><book>"
                + "<productTitle>" + title + "</productTitle><category>Textbook</category><ISBN>" + ISBN + "</ISBN>"
                + "<type>Student</type><keyword>ocean</keyword><subjectArea>Science</subjectArea><grade>7</grade>"
                + unit("unit1", "Epub3", unitVersion) + unit("unit2", "Pdf", 1)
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

    private static void checkDeviceIdAtStart(boolean value) throws Exception {
        Field field = LibraryActivity.class.getDeclaredField("sCheckDeviceID");
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (idling the main looper) until the value is there and non-null. */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        T result = null;
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
            result = value.call();
        }
        return result;
    }

    private static AlertDialogFragment dialog(final Activity activity, final String tag) throws Exception {
        return waitFor(new Callable<AlertDialogFragment>() {
            public AlertDialogFragment call() {
                Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
                return fragment != null && fragment.isAdded() ? (AlertDialogFragment) fragment : null;
            }
        });
    }

    private static String message(AlertDialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(R.id.alert_dialog_message)).getText().toString();
    }

    private static void click(AlertDialogFragment dialog, int button) {
        dialog.getDialog().findViewById(button).performClick();
        idle();
    }
}
