package com.solrirel.etextbooks2.settings;

import static com.solrirel.etextbooks2.settings.SettingsJobsTest.await;
import static com.solrirel.etextbooks2.settings.SettingsJobsTest.changeLocation;
import static com.solrirel.etextbooks2.settings.SettingsJobsTest.click;
import static com.solrirel.etextbooks2.settings.SettingsJobsTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solrirel.etextbooks2.AppStarter;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.downloadCenter.BundleDownloadProcessor;
import com.solrirel.etextbooks2.downloadCenter.DownloadCenterManager;
import com.solrirel.etextbooks2.downloadCenter.EnterpriseSourceLocationManager;
import com.solrirel.etextbooks2.downloadCenter.download.EnterpriseBundleDownloader;
import com.solrirel.etextbooks2.downloadCenter.download.NetworkLocation;
import com.solrirel.etextbooks2.downloadCenter.importing.BundleImportResult.Status;
import com.solrirel.etextbooks2.downloadCenter.local.LocalContentFolderUpdater;
import com.solrirel.etextbooks2.downloadCenter.network.NetworkContentUpdater;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.model.book.BundleData.BundleState;
import com.solrirel.etextbooks2.testutil.TestBundles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.dc.DownloadCenterServer;

/** Bundles on the stand-in SMB shares (stubs/samba) and the download-center stand-in's /static/. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseJobsTest {
    private static final File PUBLIC = new File("/tmp/etb-smb/public");
    private static final File AUTH = new File("/tmp/etb-smb/auth");
    private static final String RESULT_DIALOG = "EDP_SIMPLE_DIALOG_TAG";

    private final List<File> made = new ArrayList<File>();
    private DownloadCenterServer server;
    private File data;

    @After
    public void cleanUp() {
        for (File file : made) {
            file.delete();
        }
        if (server != null) {
            server.stop();
        }
    }

    private File zip(File dir, String name, long id, boolean expired, boolean thumbnail) throws Exception {
        dir.mkdirs();
        File file = TestBundles.make(new File(dir, name + ".zip"), id, "Pack " + id, expired, thumbnail);
        made.add(file);
        return file;
    }

    private int startServer() throws Exception {
        data = Files.createTempDirectory("dc").toFile();
        server = new DownloadCenterServer();
        return server.start(0, data, "etb", "etbpass");
    }

    private static Activity admin(Activity library) {
        Activity settings = openSettings(library);
        settings.findViewById(R.id.admin_tab_button).performClick();
        return settings;
    }

    private static String submit(Activity settings, String code) throws Exception {
        ((EditText) settings.findViewById(R.id.package_code_edit)).setText(code);
        settings.findViewById(R.id.submit_package_code_button).performClick();
        return closeDialog(settings, RESULT_DIALOG);
    }

    /** Waits for the dialog, closes it with its OK button and returns its message. */
    private static String closeDialog(final Activity activity, final String tag) throws Exception {
        await(new SettingsJobsTest.Check() {
            public boolean done() {
                DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
                return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
            }
        });
        String message = ((TextView) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag))
                .getDialog().findViewById(R.id.alert_dialog_message)).getText().toString();
        click(activity, tag, R.id.alert_dialog_button_ok);
        return message;
    }

    private static String error(Activity activity, int statusText) {
        return activity.getString(R.string.package_download_error_message_pattern,
                activity.getString(statusText).toLowerCase());
    }

    /** The admin list's row of the bundle with this title. */
    private static View row(Activity settings, String title) {
        ViewGroup list = (ViewGroup) settings.findViewById(R.id.package_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.package_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The intent of the last startService call, not yet handed to its service. */
    private static Intent lastStartedService() {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    private static void awaitBundle(final String code) throws Exception {
        await(new SettingsJobsTest.Check() {
            public boolean done() {
                return LibraryManager.get().containsBundle(code);
            }
        });
    }

    private static BundleState state(String code) {
        return LibraryManager.get().getBundle(code).getState();
    }

    private static File unitFile(long id) {
        return new File(ETextBooksApplication.getInstance().getInternalAppFolder(), "978000" + id + "_unit" + id + ".epub");
    }

    @Test
    public void packageCodeDownloadsBundleOverSmbIntoAdminListAndLibrary() throws Exception {
        zip(PUBLIC, "SETSMB1", 601, false, true);
        Activity settings = admin(AppStarter.start(null));
        View submit = settings.findViewById(R.id.submit_package_code_button);
        assertFalse(submit.isEnabled());
        ((EditText) settings.findViewById(R.id.package_code_edit)).setText("SETSMB1");
        assertTrue(submit.isEnabled());

        submit.performClick();
        Intent started = lastStartedService();
        assertEquals("DOWNLOAD_BUNDLE", started.getAction());
        assertEquals("SETSMB1", started.getStringExtra("BUNDLE_CODE"));
        assertEquals(settings.getString(R.string.download_complete), closeDialog(settings, RESULT_DIALOG));

        assertEquals(BundleState.Available, state("SETSMB1"));
        assertTrue(unitFile(601).isFile());
        View row = row(settings, "Pack 601");
        row.findViewById(R.id.package_title).performClick();
        assertTrue(row.findViewById(R.id.package_books).isShown());
        assertEquals("Book 601", ((TextView) row.findViewById(R.id.title_view)).getText().toString());
        assertEquals("Book 601", LibraryManager.get().getBooks().get(0).getTitle());
    }

    @Test
    public void packageCodeOverHttpAndItsErrors() throws Exception {
        int port = startServer();
        File files = new File(data, "static");
        zip(files, "WEB1", 602, false, true);
        zip(files, "OLD1", 603, true, true);
        zip(new File(files, "Automatic"), "WEBAUTO1", 604, false, true);
        Activity settings = admin(AppStarter.start(null));
        changeLocation(settings, "http://127.0.0.1:" + port + "/static", "etb", "etbpass");
        // A successful check imports the location's Automatic/ folder.
        awaitBundle("WEBAUTO1");

        assertEquals(settings.getString(R.string.download_complete), submit(settings, "WEB1"));
        assertEquals(BundleState.Available, state("WEB1"));
        assertEquals(error(settings, R.string.package_not_found), submit(settings, "NOPE1"));
        TestBundles.damageUnit(zip(files, "BAD2", 605, false, true), 605);
        assertEquals(error(settings, R.string.package_corrupt), submit(settings, "BAD2"));
        assertFalse(unitFile(605).exists());
        assertEquals(settings.getString(R.string.error_message_package_already_exists), submit(settings, "WEB1"));
        assertEquals(error(settings, R.string.package_expired), submit(settings, "OLD1"));
        assertEquals(BundleState.Expired, state("OLD1"));
        assertEquals(settings.getString(R.string.package_expired),
                ((TextView) row(settings, "Pack 603").findViewById(R.id.package_status)).getText().toString());
    }

    @Test
    public void deleteThenRestoreBehindTheLicenceCheckAndDownloadAgain() throws Exception {
        int port = startServer();
        zip(PUBLIC, "SETDEL1", 611, false, true);
        File bad = zip(PUBLIC, "SETBAD1", 612, false, false);
        Activity settings = admin(AppStarter.start(null));
        DownloadCenterManager.get().setDcRootUrl("http://127.0.0.1:" + port + "/dc/");
        DownloadCenterManager.get().setDeviceId("0123456789abcdef0123456789abcdef");
        assertEquals(settings.getString(R.string.download_complete), submit(settings, "SETDEL1"));

        row(settings, "Pack 611").findViewById(R.id.package_delete_button).performClick();
        click(settings, "DELETE_ALERT_DIALOG_TAG", R.id.alert_dialog_button_ok);
        click(settings, "DELETE_ALERT_CONFIRM_DIALOG_TAG", R.id.alert_dialog_button_ok);
        await(new SettingsJobsTest.Check() {
            public boolean done() {
                return !unitFile(611).exists();
            }
        });
        assertEquals(BundleState.Deleted, state("SETDEL1"));
        assertEquals(Book.BookState.Deleted, LibraryManager.get().getBookByIsbn("978000611").getState());

        row(settings, "Pack 611").findViewById(R.id.package_restore_link).performClick();
        assertEquals(DownloadCenterServer.REFUSAL_MESSAGE, closeDialog(settings, "errorDialog"));
        assertEquals(BundleState.Deleted, state("SETDEL1"));
        // Behind the licence check: the bundle the processor would have fetched after a token.
        Field listener = BundleDownloadProcessor.class.getDeclaredField("onBundleDownloadListener");
        listener.setAccessible(true);
        ((BundleDownloadProcessor.OnBundleDownloadListener) listener.get(
                ((SettingsActivity) settings).onRetainNonConfigurationInstance())).onBandleDownloaded(
                new Persister().read(BundleData.class, TestBundles.xml(611, "Pack 611", false)));
        assertEquals(BundleState.Available, state("SETDEL1"));
        assertEquals(Book.BookState.New, LibraryManager.get().getBookByIsbn("978000611").getState());
        assertEquals(settings.getString(R.string.package_restored),
                ((TextView) row(settings, "Pack 611").findViewById(R.id.package_status)).getText().toString());

        assertEquals(error(settings, R.string.package_corrupt), submit(settings, "SETBAD1"));
        assertEquals(BundleState.Corrupted, state("SETBAD1"));
        TestBundles.make(bad, 612, "Pack 612", false, true);
        row(settings, "Pack 612").findViewById(R.id.package_restore_link).performClick();
        assertEquals("REDOWNLOAD_BUNDLE", lastStartedService().getAction());
        assertEquals(settings.getString(R.string.download_complete), closeDialog(settings, RESULT_DIALOG));
        assertEquals(BundleState.Available, state("SETBAD1"));
        assertTrue(unitFile(612).isFile());
    }

    @Test
    public void autoImportTakesLocalPackagesAtStartAndTheAutomaticFolderOnEachBind() throws Exception {
        File local = LocalContentFolderUpdater.LOCAL_CONTENT_FOLDER;
        File localZip = zip(local, "SETLOC1", 621, false, true);
        File badLocal = zip(local, "Bad-Local", 622, false, true);
        File automatic = new File(AUTH, "Automatic");
        zip(automatic, "SETAUTO1", 623, false, true);
        zip(automatic, "Bad-Auto", 624, false, true);
        EnterpriseSourceLocationManager location = EnterpriseSourceLocationManager
                .createSourceLocationManager(RuntimeEnvironment.getApplication());
        location.setSourceLocation("smb://127.0.0.1/etextbooks-auth/");
        location.setUsername("etb");
        location.setPassword("etbpass");

        Activity library = AppStarter.start(null);
        awaitBundle("SETLOC1");
        awaitBundle("SETAUTO1");
        assertFalse(localZip.exists());
        assertTrue(badLocal.exists());

        zip(automatic, "SETAUTO2", 625, false, true);
        openSettings(library);
        awaitBundle("SETAUTO2");
        assertEquals(3, LibraryManager.get().getBundleCodes().size()); // no Bad-Local, Bad-Auto
    }

    @Test
    public void malformedLocationAndAuthFailureAreSourceLocationErrors() throws Exception {
        int port = startServer();
        zip(new File(data, "static"), "WEB2", 631, false, true);
        NetworkContentUpdater updater = new NetworkContentUpdater(RuntimeEnvironment.getApplication());

        assertEquals(Status.SourceLocationAccessError, updater.importPackage(
                new NetworkLocation("127.0.0.1:" + port + "/static", "etb", "wrong"), "WEB2").getStatus());
        assertEquals(Status.SourceLocationAccessError, updater.importPackage(
                new NetworkLocation("smb://127.0.0.1/etextbooks-auth", "etb", "wrong"), "WEB2").getStatus());
        assertFalse(EnterpriseBundleDownloader.checkLocation(
                new NetworkLocation("\\\\127.0.0.1:x\\etextbooks", null, null)));
        assertFalse(EnterpriseBundleDownloader.checkLocation(
                new NetworkLocation("http://127.0.0.1:" + port + "/static/%zz", "etb", "etbpass")));
        assertFalse(LibraryManager.get().containsBundle("WEB2"));
    }
}
