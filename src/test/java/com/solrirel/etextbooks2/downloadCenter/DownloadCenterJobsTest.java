package com.solrirel.etextbooks2.downloadCenter;

import static com.solrirel.etextbooks2.downloadCenter.StandInBundles.FUTURE;
import static com.solrirel.etextbooks2.downloadCenter.StandInBundles.PAST;
import static com.solrirel.etextbooks2.downloadCenter.StandInBundles.idle;
import static com.solrirel.etextbooks2.downloadCenter.StandInBundles.isbn;
import static com.solrirel.etextbooks2.downloadCenter.StandInBundles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.AppStarter;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.ServiceHost;
import com.solrirel.etextbooks2.downloadCenter.network.NetworkReachability;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.library.ui.BookManagementActivity;
import com.solrirel.etextbooks2.library.ui.LibraryActivity;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.BundleData.BundleState;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

import standin.dc.DownloadCenterServer;

/** The download-center jobs from the app's start, against the stand-in (port 8765, as the probe's URL). */
@RunWith(RobolectricTestRunner.class)
public class DownloadCenterJobsTest {

    private static final String ID = "0123456789abcdef0123456789abcdef";

    @Rule
    public StandInBundles.Server standIn = new StandInBundles.Server();

    @Before
    public void noDeviceIdCheckAtStart() throws Exception {
        checkDeviceIdAtStart(false);
    }

    @After
    public void deviceIdCheckAtStartAgain() throws Exception {
        checkDeviceIdAtStart(true);
    }

    @Test
    public void getBooksAssignsADeviceIdThatTheAboutTabShows() throws Exception {
        final Activity library = AppStarter.start(null);

        AlertDialogFragment ask = redeem(library, "SCIENCE7", "getIdDialog");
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
    public void redeemingABundleCodeShowsTheReplyToTheTokenRequest() throws Exception {
        Activity library = AppStarter.start(null);
        DownloadCenterManager.get().setDeviceId(ID);

        AlertDialogFragment error = redeem(library, "SCIENCE7", "errorDialog");
        assertEquals(DownloadCenterServer.REFUSAL_MESSAGE, message(error));
        click(error, R.id.alert_dialog_button_cancel);
        FileUtils.writeStringToFile(new File(standIn.data, "codes/WRONG1"), "invalid", "UTF-8");
        error = redeem(library, "WRONG1", "errorDialog");
        assertEquals(library.getString(R.string.dc_invalid_bundle_code), message(error));
        click(error, R.id.alert_dialog_button_cancel);

        // A code of a bundle already Available in the library sends no request.
        StandInBundles.redeem(standIn.data, "SCIENCE7", 4711, "Ocean Science", FUTURE, 1);
        AlertDialogFragment notice = redeem(library, "science7", AlertDialogFragment.DIALOG_TAG);
        assertEquals(library.getString(R.string.bundle_already_in_library), message(notice));
        click(notice, R.id.alert_dialog_button_ok);
        assertFalse(standIn.server.requests().contains("POST /dc/token science7"));

        // Without the server the error offers a retry: OK opens the code dialog again.
        standIn.server.stop();
        error = redeem(library, "OTHER1", "errorDialog");
        assertEquals(library.getString(R.string.dc_network_error), message(error));
        click(error, R.id.alert_dialog_button_ok);
        EditText code = (EditText) dialog(library, "getBundleDialogTag").getDialog().findViewById(R.id.alert_dialog_edit_text);
        assertEquals(InputType.TYPE_CLASS_TEXT, code.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void behindTheTokenTheBundleIsReadAndAddedToTheLibrary() throws Exception {
        AppStarter.start(null);
        waitForUpdates();

        StandInBundles.redeem(standIn.data, "SCIENCE7", 4711, "Ocean Science", FUTURE, 1);
        Book book = LibraryManager.get().getBookByIsbn(isbn(4711));
        assertEquals("Ocean Science", book.getTitle());
        assertEquals(2, book.getPackages().size());
        assertTrue(book.getImageUrl(), new File(book.getImageUrl()).isFile());
        assertEquals(BundleState.Available, LibraryManager.get().getBundle("SCIENCE7").getState());
        GridView grid = (GridView) Robolectric.buildActivity(LibraryActivity.class).setup().get()
                .findViewById(R.id.booksViewId);
        assertEquals(1, grid.getAdapter().getCount());

        StandInBundles.redeem(standIn.data, "SCIENCE7", 4711, "Ocean Science 2nd", FUTURE, 2);
        book = LibraryManager.get().getBookByIsbn(isbn(4711));
        assertEquals("Ocean Science 2nd", book.getTitle());
        assertEquals(2, book.getPackages().get(0).getVersion());

        // Past its expiry date the PDC task marks the bundle expired and its book unavailable.
        StandInBundles.redeem(standIn.data, "SCIENCE7", 4711, "Ocean Science 2nd", PAST, 2);
        waitForUpdates();
        ServiceHost.get(ContentUpdateService.class).updatePDC();
        waitForUpdates();
        assertEquals(BundleState.Expired, LibraryManager.get().getBundle(4711).getState());
        assertTrue(Book.BookState.isUnavailable(LibraryManager.get().getBookByIsbn(isbn(4711)).getState()));
    }

    @Test
    public void aUnitDownloadsBehindTheTokenAndCanThenBeRead() throws Exception {
        Activity library = AppStarter.start(null);
        waitForUpdates();
        DownloadCenterManager.get().setDeviceId(ID);
        StandInBundles.redeem(standIn.data, "SCIENCE7", 4711, "Ocean Science", FUTURE, 1);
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
        assertEquals(PackageType.State.New, unit(0).getState());

        StandInBundles.downloadBehindToken(service, unit(0), null);
        result = dialog(management, AlertDialogFragment.DIALOG_TAG);
        assertEquals(management.getString(R.string.unit_download_success_message), message(result));
        File file = new File(ETextBooksApplication.getInstance().getInternalAppFolder(), isbn(4711) + "_unit1.epub");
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

    @Test
    public void contentUpdatesRunAtStartAndOnBindAndStopAtTheRefusedToken() throws Exception {
        StandInBundles.redeem(standIn.data, "SCIENCE7", 4711, "Ocean Science", FUTURE, 1);
        StandInBundles.redeem(standIn.data, "RIVERS5", 4712, "River Maps", FUTURE, 1);
        StandInBundles.redeem(standIn.data, "HISTORY8", 4713, "Old Maps", PAST, 1);
        FileUtils.writeStringToFile(new File(standIn.data, "codes/RIVERS5"), "depleted", "UTF-8");
        // Changed details that only a granted token would read.
        StandInBundles.write(standIn.data, 4711, "Ocean Science 2nd", FUTURE, 2);

        // Offline the start's task checks expiry only.
        ConnectivityManager connectivity = (ConnectivityManager) ((Context) field(NetworkReachability.get(),
                "context")).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity library;
        try {
            library = AppStarter.start(null);
            waitForUpdates();
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(online);
        }
        assertEquals(BundleState.Expired, LibraryManager.get().getBundle(4713).getState());
        assertEquals(Book.BookState.UnavailableExpired, LibraryManager.get().getBookByIsbn(isbn(4713)).getState());
        assertEquals(BundleState.Available, LibraryManager.get().getBundle(4712).getState());
        int before = standIn.server.requests().size();

        // Binding (a library screen) runs it again, online: each updatable bundle stops at its refusal.
        Robolectric.buildActivity(LibraryActivity.class).setup();
        idle();
        waitForUpdates();
        assertEquals(BundleState.UnavailableDepleted, LibraryManager.get().getBundle(4712).getState());
        assertEquals(BundleState.Available, LibraryManager.get().getBundle(4711).getState());
        assertEquals("Ocean Science", LibraryManager.get().getBookByIsbn(isbn(4711)).getTitle());
        List<String> seen = new ArrayList<String>();
        for (String each : standIn.server.requests().subList(before, standIn.server.requests().size())) {
            if (each.matches("POST /dc/token (SCIENCE7|RIVERS5|HISTORY8)|GET /dc/.*")) {
                seen.add(each);
            }
        }
        assertEquals(Arrays.asList("POST /dc/token SCIENCE7", "POST /dc/token RIVERS5", "POST /dc/token HISTORY8"), seen);
    }

    @Test
    public void theFirstReachableStartAsksForTheSampleChapters() throws Exception {
        checkDeviceIdAtStart(true);
        final Activity library = AppStarter.start(null);

        AlertDialogFragment ask = waitFor(new Callable<AlertDialogFragment>() {
            public AlertDialogFragment call() {
                for (Fragment each : library.getFragmentManager().getFragments()) {
                    if (each instanceof AlertDialogFragment && ((AlertDialogFragment) each).getDialog() != null) {
                        return (AlertDialogFragment) each;
                    }
                }
                return null;
            }
        });
        assertEquals(library.getString(R.string.get_device_id_message), message(ask));
        click(ask, R.id.alert_dialog_button_ok);
        final String token = "POST /dc/token " + library.getString(R.string.access_code_sample_chapters);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return standIn.server.requests().contains(token) ? true : null;
            }
        });
        assertTrue(DownloadCenterManager.hasDeviceId(library));
        assertFalse(SampleChaptersHelper.getDefaultHelper(library).isSampleChaptersImported());
        assertTrue(LibraryManager.get().getBundles().isEmpty());
    }

    // ---- helpers ----

    private static PackageType unit(int index) {
        return LibraryManager.get().getBookByIsbn(isbn(4711)).getPackages().get(index);
    }

    private static AlertDialogFragment redeem(Activity library, String code, String resultTag) throws Exception {
        library.findViewById(R.id.btn_library_access_bundle).performClick();
        AlertDialogFragment codeDialog = dialog(library, "getBundleDialogTag");
        ((EditText) codeDialog.getDialog().findViewById(R.id.alert_dialog_edit_text)).setText(code);
        click(codeDialog, R.id.alert_dialog_button_ok);
        return dialog(library, resultTag);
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

    /** Waits until ContentUpdateService has no update task left. */
    static void waitForUpdates() throws Exception {
        final ContentUpdateService service = ServiceHost.get(ContentUpdateService.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return field(service, "pdcUpdateTask") == null && field(service, "enterprisePackageUpdateTask") == null
                        ? true : null;
            }
        });
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void checkDeviceIdAtStart(boolean value) throws Exception {
        Field field = LibraryActivity.class.getDeclaredField("sCheckDeviceID");
        field.setAccessible(true);
        field.setBoolean(null, value);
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
