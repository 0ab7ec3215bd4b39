package com.solrirel.etextbooks2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.solrirel.etextbooks2.AppStarter;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.LoadingActivity;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.downloadCenter.network.NetworkReachability;
import com.solrirel.etextbooks2.library.storage.LibraryItemsCursorAdapter.LibraryItemHolder;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.library.ui.BookManagementActivity;
import com.solrirel.etextbooks2.library.ui.LibraryActivity;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.BookCollectionDetails;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.settings.SettingsActivity;
import com.solrirel.etextbooks2.testutil.TestBooks;
import com.solrirel.etextbooks2.testutil.TestEpubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    private static File imports() {
        File folder = new File(ETextBooksApplication.getInstance().getExternalAppFolder(), "imports");
        folder.mkdirs();
        return folder;
    }

    private static GridView grid(Activity library) {
        return (GridView) library.findViewById(R.id.booksViewId);
    }

    private static LibraryItemHolder cell(Activity library, int position) {
        return (LibraryItemHolder) grid(library).getAdapter().getView(position, null, grid(library)).getTag();
    }

    private static void tapBook(Activity library) {
        grid(library).performItemClick(grid(library).getAdapter().getView(0, null, grid(library)), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Shows the dialog's message, then presses its OK. */
    private static String pressOk(Activity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        String message = ((TextView) dialog.getDialog().findViewById(R.id.alert_dialog_message)).getText().toString();
        dialog.getDialog().findViewById(R.id.alert_dialog_button_ok).performClick();
        return message;
    }

    @Test
    public void importAtStartShowsEveryBookInTheGrid() throws Exception {
        TestEpubs.makeEpub3(new File(imports(), "three.epub"), "Ocean Tides", "Mia Brooks");
        TestEpubs.makeEpub2(new File(imports(), "two.epub"), "River Maps", "Leo Stone");
        TestBooks.makePdf(new File(imports(), "plants.pdf"), false);

        Activity front = AppStarter.start(null);

        assertEquals(LibraryActivity.class, front.getClass());
        List<Book> books = LibraryManager.get().getAllBooks();
        String[] expected = {"Ocean Tides|Mia Brooks|Epub3|7", "Plant Biology|Ada Green|Pdf|3", "River Maps|Leo Stone|Epub2|2"};
        assertEquals(3, books.size());
        assertEquals(3, grid(front).getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            Book book = books.get(i);
            assertEquals(expected[i], book.getTitle() + "|" + book.getPublisherAndAuthor() + "|" + book.getFormat()
                    + "|" + book.getTableOfContents().getItems().size());
            assertTrue(new File(book.getUrl()).isFile());
            assertEquals(book.getTitle(), cell(front, i).titleTextView.getText().toString());
            assertTrue(cell(front, i).coverImageView.getDrawable() instanceof BitmapDrawable);
        }
        assertEquals(0, imports().list().length);
    }

    @Test
    public void importAtStartWorksOffline() throws Exception {
        TestEpubs.makeEpub3(new File(imports(), "three.epub"), "Ocean Tides", "Mia Brooks");
        Field context = NetworkReachability.class.getDeclaredField("context");
        context.setAccessible(true);
        ConnectivityManager connectivity = (ConnectivityManager) ((Context) context.get(NetworkReachability.get()))
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            AppStarter.start(null);
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(online);
        }

        assertEquals(1, LibraryManager.get().getAllBooks().size());
        assertEquals(0, imports().list().length);
    }

    @Test
    public void aLaterBookWithTheSameFileNameKeepsTheEarlierCopy() throws Exception {
        TestEpubs.makeEpub3(new File(imports(), "book.epub"), "Ocean Tides", "Mia Brooks");
        AppStarter.start(null);
        TestEpubs.makeEpub3(new File(imports(), "book.epub"), "River Maps", "Leo Stone");
        AppStarter.start(null);

        List<Book> books = LibraryManager.get().getAllBooks();
        assertEquals(2, books.size());
        assertFalse(books.get(0).getUrl().equals(books.get(1).getUrl()));
    }

    @Test
    public void bookGivenAtLaunchIsImportedAlone() throws Exception {
        File given = new File(ETextBooksApplication.getInstance().getCacheDir(), "given.epub");
        TestEpubs.makeEpub3(given, "Given Book", "Bo Day");

        Activity front = AppStarter.start(given);

        assertEquals(LibraryActivity.class, front.getClass());
        List<Book> books = LibraryManager.get().getAllBooks();
        assertEquals(1, books.size());
        assertEquals("Given Book", books.get(0).getTitle());
        assertEquals(front.getFilesDir(), new File(books.get(0).getUrl()).getParentFile());
        assertTrue(given.exists());

        // A broken book given at launch ends in the error dialog.
        FileOutputStream notZip = new FileOutputStream(given);
        notZip.write("not a zip".getBytes("US-ASCII"));
        notZip.close();
        front = AppStarter.start(given);
        assertEquals(LoadingActivity.class, front.getClass());
        assertEquals(front.getString(R.string.error_on_importing), pressOk(front, "errorDialogTag"));
    }

    @Test
    public void corruptBooksEndInErrorDialogWhoseOkOpensLibrary() throws Exception {
        TestEpubs.makeEpub2(new File(imports(), "good.epub"), "Good Book", "Cy Lee");
        FileOutputStream notZip = new FileOutputStream(new File(imports(), "notzip.epub"));
        notZip.write("not a zip".getBytes("US-ASCII"));
        notZip.close();
        ZipOutputStream noOpf = new ZipOutputStream(new FileOutputStream(new File(imports(), "noopf.epub")));
        noOpf.putNextEntry(new ZipEntry("mimetype"));
        noOpf.write("application/epub+zip".getBytes("US-ASCII"));
        noOpf.close();

        Activity front = AppStarter.start(null);

        assertEquals(LoadingActivity.class, front.getClass());
        assertEquals(1, LibraryManager.get().getAllBooks().size());
        assertEquals(front.getString(R.string.error_on_importing), pressOk(front, "errorDialogTag"));
        assertEquals(LibraryActivity.class.getName(), next(front));
    }

    @Test
    public void emptyImportsFolderGivesEmptyLibrary() throws Exception {
        Activity front = AppStarter.start(null);

        assertEquals(0, grid(front).getAdapter().getCount());
    }

    @Test
    public void searchFiltersByTitleOnSubmit() throws Exception {
        TestEpubs.makeEpub3(new File(imports(), "a.epub"), "Ocean Tides", "Mia Brooks");
        TestEpubs.makeEpub2(new File(imports(), "b.epub"), "River Maps", "Leo Stone");
        Activity front = AppStarter.start(null);
        SearchView search = (SearchView) front.findViewById(R.id.search_library_view);

        search.setQuery("river", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid(front).getAdapter().getCount());
        assertEquals("River Maps", cell(front, 0).titleTextView.getText().toString());

        search.setQuery("Nothing Like This", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, grid(front).getAdapter().getCount());
    }

    /** A book with a downloaded and a new unit, as a bundle import leaves it. */
    private static void addBookWithUnits(Book.BookState state) throws Exception {
        File unitFile = new File(ETextBooksApplication.getInstance().getInternalAppFolder(), "978000_1.epub");
        TestEpubs.makeEpub3(unitFile, "Unit One", "Ed Fox");
        File cover = new File(ETextBooksApplication.getInstance().getCacheDir(), "cover.png");
        TestEpubs.makePng(cover, Color.ORANGE);
        PackageType downloaded = new PackageType();
        downloaded.setPackageTitle("Unit One");
        downloaded.setUrl(unitFile.getAbsolutePath());
        downloaded.setState(PackageType.State.Downloaded);
        PackageType fresh = new PackageType();
        fresh.setPackageTitle("Unit Two");
        for (PackageType unit : Arrays.asList(downloaded, fresh)) {
            unit.setFormatName("Epub3");
            unit.setResourceID(unit.getPackageTitle());
            unit.setThumbnailURLId("");
            unit.setDownloadUrlId("");
        }
        Book book = new Book();
        book.setIsbn("978000");
        book.setTitle("Managed Book");
        book.setPublisherAndAuthor("Fay Gold");
        book.setDescription("A book in units.");
        book.setImageUrl(cover.getAbsolutePath());
        book.setAddedDate(new Date());
        book.setState(state);
        book.setPackages(Arrays.asList(downloaded, fresh));
        BundleData bundle = new BundleData();
        bundle.setBudnleID(7);
        bundle.setBundleCode("code7");
        bundle.setStartDate(new Date());
        bundle.setLastupdatedDate(new Date());
        bundle.setExpiryDate(new Date(System.currentTimeMillis() + 86400000L));
        bundle.setBookCollectionDetails(new BookCollectionDetails());
        bundle.getBookCollectionDetails().setBookProducts(Arrays.asList(book));
        LibraryManager.get().addBundle(bundle);
    }

    @Test
    public void tappingBookOpensItsManagementAndSettingsButtonOpensSettings() throws Exception {
        addBookWithUnits(Book.BookState.Common);
        Activity library = AppStarter.start(null);

        tapBook(library);

        assertEquals("Managed Book", ETextBooksApplication.getInstance().getCurrentBook().getTitle());
        assertEquals(BookManagementActivity.class.getName(), next(library));
        library.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), next(library));
    }

    @Test
    public void bookManagementShowsBookAndReadsOrDeletesUnits() throws Exception {
        addBookWithUnits(Book.BookState.Common);
        Activity library = AppStarter.start(null);
        tapBook(library);
        Activity manage = Robolectric.buildActivity(BookManagementActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Managed Book|A book in units.", ((TextView) manage.findViewById(R.id.book_info_view)).getText()
                + "|" + ((TextView) manage.findViewById(R.id.book_desc_view)).getText());
        assertTrue(((TextView) manage.findViewById(R.id.book_author)).getText().toString().contains("Fay Gold"));
        assertTrue(((TextView) manage.findViewById(R.id.book_format)).getText().toString().contains("ePub3"));
        assertTrue(((ImageView) manage.findViewById(R.id.cover)).getDrawable() instanceof BitmapDrawable);
        ListView units = (ListView) manage.findViewById(R.id.units_list);
        assertEquals(2, units.getAdapter().getCount());
        View first = units.getAdapter().getView(0, null, units);
        View second = units.getAdapter().getView(1, null, units);
        assertEquals(View.VISIBLE, first.findViewById(R.id.read_unit_btn).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.download_unit_btn).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.read_unit_btn).getVisibility());

        first.findViewById(R.id.read_unit_btn).performClick();
        assertEquals(ReadingActivity.class.getName(), next(manage));

        first.findViewById(R.id.delete_unit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pressOk(manage, "AlertDialogFragment");
        PackageType unit = LibraryManager.get().getBookByIsbn("978000").getPackages().get(0);
        assertEquals(PackageType.State.New, unit.getState());
        assertFalse(new File(unit.getUrl()).exists());
    }

    @Test
    public void unavailableBookOffersOnlyItsRemoval() throws Exception {
        addBookWithUnits(Book.BookState.UnavailableExpired);
        Activity library = AppStarter.start(null);

        tapBook(library);

        assertNull(shadowOf(library).getNextStartedActivity());
        assertEquals(library.getString(R.string.dc_remove_unavailable_book_expired), pressOk(library, "deleteDialog"));
        assertEquals(0, grid(library).getAdapter().getCount());
        assertEquals(Book.BookState.Deleted, LibraryManager.get().getBookByIsbn("978000").getState());
    }
}
