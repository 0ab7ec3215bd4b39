/*
 * Stores the e-textbook library in one SQLite database. It holds bundles, the books they contain,
 * each book's packages (units), bundle-to-book links, bookmarks, highlights and notes, and FDF
 * annotation text. One process-wide instance is created by init and fetched by get, and database
 * work goes through the single writable database that the constructor opens. Bundles enter through
 * addBundle or through the updateBundleBooks and addBundleBooks merges, which find books by ISBN,
 * insert missing ones through importBook and link them in BundlesBooksRelations. Reads rebuild
 * model objects from cursors; dates are stored as pattern-formatted strings, and tables of
 * contents, glossaries and footnotes as serialized strings.
 */
package com.solrirel.etextbooks2.library.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.FilterQueryProvider;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.cache.ImageCache;
import com.solrirel.etextbooks2.downloadCenter.ImageLoader;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.BookCollectionDetails;
import com.solrirel.etextbooks2.model.book.Bookmark;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.model.book.toc.DefaultTableOfContents;
import com.solrirel.etextbooks2.model.book.toc.TableOfContents;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.reading.search.beans.NoteSearchResult;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.IOUtil;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton over the library database: instances are made only through init, and get hands out the
 * one most recently created.
 */
public final class LibraryManager {

    private static final String LOG_TAG = LibraryManager.class.getSimpleName();
    /**
     * Opened once in the constructor and shared by every query and update of this manager; close()
     * ends it.
     */
    private final SQLiteDatabase database;
    /**
     * Handed out by getFilterQueryAdapter; as an inner class it queries this manager's database.
     */
    private final BooksFilterQueryProvider provider;
    /**
     * Last order applied through setSortBy; it starts null, so the first setSortBy call with any
     * type returns a cursor.
     */
    private SortingType sortingType;

    /**
     * Source of the writable database used by this manager.
     */
    private final LibrarySQLiteOpenHelper librarySQLiteHelper;

    /**
     * Set by init and read by get; each init replaces it with a new manager.
     */
    private static LibraryManager manager;

    /**
     * getWritableDatabase runs on the calling thread, so init blocks until the database is open.
     */
    private LibraryManager(Context context) {

        provider = new BooksFilterQueryProvider();
        librarySQLiteHelper = new LibrarySQLiteOpenHelper(context);
        database = librarySQLiteHelper.getWritableDatabase();
    }

    /**
     * Must run before any call to get, including the static helpers createBookById and
     * getBookState, which fetch the instance themselves.
     */
    public static void init(Context context) {

        manager = new LibraryManager(context);
    }

    /**
     * Inserts the bundle row first and imports its books only when that insert yields a row id
     * other than -1, the value SQLiteDatabase.insert returns on failure. Each book is linked to
     * the bundle by the bundle's ID as text. A bundle without collection details is stored with no
     * books.
     */
    public void addBundle(final BundleData bundle) {

        int bundleSqlId = addBundleMetaData(bundle);
        String bundleId = String.valueOf(bundle.getBundleID());
        if (bundleSqlId != -1) {
            BookCollectionDetails collection = bundle.getBookCollectionDetails();
            if (collection != null) {
                List<Book> books = collection.getBookProducts();
                for (Book book : books) {
                    importBook(bundleId, book);
                }
            }
        }
    }

    /**
     * Inserts one Packages row per unit under bookId; when Extensions.isNotEmpty rejects the list,
     * nothing is inserted.
     */
    private void addBookPackages(int bookId, List<PackageType> packages) {

        if (Extensions.isNotEmpty(packages)) {

            for (PackageType p : packages) {

                database.insert("Packages", null, createPackageContentValues(bookId, p));
            }
        }
    }

    /**
     * Full package row including the owning BOOK_ID, used for inserts. Updates use
     * createPackageTypeContentValues, which leaves BOOK_ID out so a unit keeps its owner. State is
     * stored by enum name.
     */
    private ContentValues createPackageContentValues(int bookId, PackageType p) {

        ContentValues values = new ContentValues();
        values.put("BOOK_ID", bookId);
        values.put("PACKAGE_FORMAT", p.getFormatName());
        values.put("PACKAGE_TITLE", p.getPackageTitle());
        values.put("PACKAGE_RESOURCE_ID", p.getResourceID());
        values.put("PACKAGE_THUMBNAIL_URL_ID", p.getThumbnailURLId());
        values.put("PACKAGE_THUMBNAIL_URL", p.getThumbnailUrl());
        values.put("PACKAGE_URL", p.getUrl());
        values.put("PACKAGE_DOWNLOAD_URL_ID", p.getDownloadUrlId());
        values.put("PACKAGE_DOWNLOAD_URL", p.getDownloadUrl());
        values.put("PACKAGE_SIZE", p.getSize());
        values.put("PACKAGE_VERSION", p.getVersion());
        values.put("PACKAGE_STATE", p.getState().name());
        values.put("PAGE_COUNT", p.getPageCount());
        values.put("CURRENT_PAGE", p.getCurrentPage());

        putToc(p, values);
        putGlossary(p, values);
        putFootnotes(p, values);

        return values;
    }

    /**
     * Returns the Packages rows whose BOOK_ID equals bookId; an unknown id yields an empty list.
     * Units detached by removeUnitsFromBook carry BOOK_ID -1 and are found only with -1.
     */
    public List<PackageType> getPackagesForBook(int bookId) {

        List<PackageType> packages = new ArrayList<>();

        Cursor cursor = database.query("Packages", null, "BOOK_ID=" + bookId, null, null, null, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                packages.add(createPackageFromCursor(cursor));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return packages;
    }

    /**
     * Reads the row the cursor is already positioned on. The state goes through Extensions.valueOf
     * rather than Enum.valueOf. Glossary and footnotes are deserialized only for Epub3 packages,
     * although both write paths store all three serialized columns.
     */
    private PackageType createPackageFromCursor(Cursor cursor) {
        PackageType type = new PackageType();
        type.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        type.setFormatName(cursor.getString(cursor.getColumnIndex("PACKAGE_FORMAT")));
        type.setPackageTitle(cursor.getString(cursor.getColumnIndex("PACKAGE_TITLE")));
        type.setResourceID(cursor.getString(cursor.getColumnIndex("PACKAGE_RESOURCE_ID")));
        type.setSize(cursor.getLong(cursor.getColumnIndex("PACKAGE_SIZE")));
        type.setThumbnailURLId(cursor.getString(cursor.getColumnIndex("PACKAGE_THUMBNAIL_URL_ID")));
        type.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("PACKAGE_THUMBNAIL_URL")));
        type.setDownloadUrlId(cursor.getString(cursor.getColumnIndex("PACKAGE_DOWNLOAD_URL_ID")));
        type.setDownloadUrl(cursor.getString(cursor.getColumnIndex("PACKAGE_DOWNLOAD_URL")));
        type.setUrl(cursor.getString(cursor.getColumnIndex("PACKAGE_URL")));
        type.setVersion(cursor.getLong(cursor.getColumnIndex("PACKAGE_VERSION")));
        type.setState(Extensions.valueOf(PackageType.State.class, cursor.getString(cursor.getColumnIndex("PACKAGE_STATE"))));
        type.setPageCount(cursor.getInt(cursor.getColumnIndex("PAGE_COUNT")));
        type.setCurrentPage(cursor.getInt(cursor.getColumnIndex("CURRENT_PAGE")));
        parseTOC(cursor, type);

        if (type.getFormat() == Book.Format.Epub3) {
            parseGlossary(cursor, type);
            parseFootnotes(cursor, type);
        }

        return type;
    }

    /**
     * Dates use the shared pattern so createBundleFromCursor can parse them back. BUNDLE_ID is
     * stored as text and BUNDLE_RESTORED as 1 or 0; state and source must be non-null because
     * name() is called on them.
     */
    private ContentValues createBundleContentValues(BundleData bundle) {

        ContentValues values = new ContentValues();
        values.put("BUNDLE_ID", String.valueOf(bundle.getBundleID()));
        values.put("BUNDLE_ACCESS_CODE", bundle.getBundleCode());
        values.put("BUNDLE_TITLE", bundle.getTitle());
        values.put("BUNDLE_EXPIRY_DATE", Extensions.dateToString(bundle.getExpiryDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        values.put("BUNDLE_START_DATE", Extensions.dateToString(bundle.getStartDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        values.put("BUNDLE_LAST_UPDATED_DATE", Extensions.dateToString(bundle.getLastupdatedDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        values.put("BUNDLE_STATE", bundle.getState().name());
        values.put("BUNDLE_SOURCE", bundle.getSource().name());
        values.put("BUNDLE_RESTORED", bundle.isRestored() ? 1 : 0);

        return values;
    }

    /**
     * The lock only guards this read; it throws IllegalStateException until init has run.
     */
    public static synchronized LibraryManager get() {
        if (manager == null) {
            throw new IllegalStateException("You should call init(context) method first");
        }

        return manager;
    }

    /**
     * Closes the shared database; the singleton still refers to this manager afterwards, so later
     * calls reach a closed database.
     */
    public void close() {
        database.close();
    }

    /**
     * Wraps a single book in a synthetic bundle whose three dates are the current time and whose
     * access code is a fixed string, then stores it through addBundle. The bundle ID stays
     * whatever a new BundleData holds.
     */
    public void addBook(Book book) {

        BundleData bundle = new BundleData();

        Date now = new Date();
        bundle.setExpiryDate(now);
        bundle.setStartDate(now);
        bundle.setLastupdatedDate(now);

        BookCollectionDetails details = new BookCollectionDetails();
        details.setBookProducts(Arrays.asList(book));
        bundle.setBookCollectionDetails(details);

        bundle.setBundleCode("fakeBundleCode");
        addBundle(bundle);
    }

    /**
     * Inserts the book row tagged with bundleId and links it in BundlesBooksRelations. Returns the
     * new row id, or -1 when the insert fails.
     */
    public long addBook(String bundleId, Book book) {

        ContentValues values = createBookContentValues(book);
        values.put("BUNDLE_ID", bundleId);

        long bookId = database.insert("Books", null, values);

        addBundleBookRelation(bundleId, bookId);

        return bookId;
    }

    /**
     * Queries first and inserts only when no row matches, so repeated calls for the same pair
     * leave one link. Both values are bound as strings.
     */
    private void addBundleBookRelation(String bundleId, long bookId) {
        String selection = "BUNDLE_ID=? and BOOK_ID=?";
        Cursor cursor = database.query("BundlesBooksRelations", null, selection,
                new String[]{String.valueOf(bundleId), String.valueOf(bookId)}, null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                if (cursor.isAfterLast()) {
                    database.insert("BundlesBooksRelations", null, createBundleBookRelationValues(bundleId, bookId));
                }
            } finally {
                cursor.close();
            }
        }
    }

    private ContentValues createBundleBookRelationValues(String bundleId, long bookId) {
        ContentValues values = new ContentValues();
        values.put("BUNDLE_ID", bundleId);
        values.put("BOOK_ID", bookId);
        return values;
    }

    /**
     * Returns a fresh cursor sorted by the new type, or null when the type equals the current one;
     * null means the order did not change.
     */
    public Cursor setSortBy(SortingType newSortBy) {

        Cursor cursor = null;
        if (sortingType != newSortBy) {
            sortingType = newSortBy;
            cursor = getBooksCursor(sortingType);
        }

        return cursor;
    }

    /**
     * Rewrites every book column from createBookContentValues, serialized TOC, glossary and
     * footnotes included, on the row whose _id matches. BUNDLE_ID is not among these values and
     * keeps its stored value.
     */
    public void updateBook(Book book) {

        ContentValues values = createBookContentValues(book);

        database.update("Books", values, "_id=?", new String[]{String.valueOf(book.getId())});
    }

    /**
     * Matches by ISBN, not _id, so it works on server Book objects that carry no database id.
     * Every row with that ISBN gets the state and the bundle access code.
     */
    public void updateBookState(Book book) {

        ContentValues values = new ContentValues();

        values.put("BOOK_STATE", book.getState().name());
        values.put("BUNDLE_ACCESS_CODE", book.getBundleCode());

        database.update("Books", values, "ISBN=?", new String[]{String.valueOf(book.getIsbn())});
    }

    /**
     * Dispatches on the runtime type; a ReadableUnit that is neither a Book nor a PackageType is
     * not saved.
     */
    public void updateReadableUnit(ReadableUnit unit) {

        if (unit instanceof Book) {
            updateBook((Book) unit);
        } else if (unit instanceof PackageType) {
            updateBookUnit((PackageType) unit);
        }
    }

    /**
     * Updates by package _id, so bookUnit must carry the id of a stored row; an id that matches
     * nothing changes no row.
     */
    public void updateBookUnit(PackageType bookUnit) {

        ContentValues values = createPackageTypeContentValues(bookUnit);
        database.update("Packages", values, "_id=?", new String[]{String.valueOf(bookUnit.getId())});
    }

    /**
     * Same columns as createPackageContentValues minus BOOK_ID, so an update never moves the unit
     * to another book.
     */
    private ContentValues createPackageTypeContentValues(PackageType type) {

        ContentValues values = new ContentValues();
        values.put("PACKAGE_TITLE", type.getPackageTitle());
        values.put("PACKAGE_RESOURCE_ID", type.getResourceID());
        values.put("PACKAGE_FORMAT", type.getFormatName());
        values.put("PACKAGE_THUMBNAIL_URL", type.getThumbnailUrl());
        values.put("PACKAGE_THUMBNAIL_URL_ID", type.getThumbnailURLId());
        values.put("PACKAGE_URL", type.getUrl());
        values.put("PACKAGE_DOWNLOAD_URL_ID", type.getDownloadUrlId());
        values.put("PACKAGE_DOWNLOAD_URL", type.getDownloadUrl());
        values.put("PACKAGE_SIZE", type.getSize());
        values.put("PACKAGE_VERSION", type.getVersion());
        values.put("PACKAGE_STATE", type.getState().toString());
        values.put("PAGE_COUNT", type.getPageCount());
        values.put("CURRENT_PAGE", type.getCurrentPage());

        putToc(type, values);
        putGlossary(type, values);
        putFootnotes(type, values);

        return values;
    }

    /**
     * BUNDLE_ID is absent here; addBook adds it for inserts. LASTREAD_DATE is not written,
     * although createBookFromCursor reads it. Format and state are stored by enum name and read
     * back with valueOf, so renaming an enum constant stops old rows from loading.
     */
    private ContentValues createBookContentValues(Book book) {

        ContentValues values = new ContentValues();
        values.put("TITLE", book.getTitle());
        values.put("AUTHOR", book.getPublisherAndAuthor());
        values.put("SOURCE", book.getSource());
        values.put("FORMAT", book.getFormat().name());
        values.put("IMAGE_URL", book.getImageUrl());
        values.put("IMAGE_URL_ID", book.getImageUrlId());
        values.put("BOOK_URL", book.getUrl());
        values.put("CURRENT_PAGE", book.getCurrentPage());
        values.put("PAGE_COUNT", book.getPageCount());
        values.put("BUNDLE_ACCESS_CODE", book.getBundleCode());
        values.put("ISBN", book.getIsbn());
        values.put("DESCRIPTION", book.getDescription());
        values.put("BOOK_STATE", book.getState().name());

        String addedDateStr = Extensions.dateToString(book.getAddedDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        values.put("ADDED_DATE", addedDateStr);

        putToc(book, values);
        putGlossary(book, values);
        putFootnotes(book, values);

        return values;
    }

    /**
     * Deletes only the Books row with that id; this method touches no other table.
     */
    public void removeBook(int bookId) {

        database.delete("Books", "_id=?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Writes the full book values, not only CURRENT_PAGE, and returns the number of rows changed:
     * 1 when the id exists, 0 otherwise.
     */
    public int updateCurrentPage(Book book) {
        ContentValues values = createBookContentValues(book);
        return database.update("Books", values, "_id = ? ",
                new String[]{String.valueOf(book.getId())});
    }

    /**
     * Counts every row, Deleted books included.
     */
    public int getBooksCount() {
        Cursor cursor = database.rawQuery("select * from Books", null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Excludes books whose BOOK_STATE is Deleted; the enum's string form is spliced into the SQL.
     */
    public List<Book> getBooks() {
        String selection = "BOOK_STATE!= '" + Book.BookState.Deleted + "'";
        return getBooks(selection);
    }

    /**
     * Includes Deleted books.
     */
    public List<Book> getAllBooks() {
        return getBooks(null);
    }

    /**
     * A null where returns all rows. Each row also triggers a package query through
     * createBookFromCursor.
     */
    private List<Book> getBooks(String where) {
        List<Book> books = new ArrayList<>();
        Cursor cursor = database.query("Books", null, where, null, null, null, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                books.add(createBookFromCursor(cursor));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return books;
    }

    /**
     * Follows BundlesBooksRelations to book ids, then loads each book with its own query. A bundle
     * of n books therefore costs 1 + 2n queries: the relation query, plus one book query and one
     * package query per book. Each linked id must exist in Books.
     */
    public List<Book> getBooksForBundle(long bundleId) {
        String selection = "BUNDLE_ID=" + bundleId;
        Cursor cursor = database.query("BundlesBooksRelations", null, selection, null, null, null, null);

        List<Book> books = new ArrayList<>();

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int bookId = getBookId(cursor);
                books.add(createBookById(bookId));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return books;
    }

    /**
     * Used by createBundleFromCursor to fill a bundle's book list from the database.
     */
    private List<Book> getBooksForBundle(BundleData bundle) {
        return getBooksForBundle(bundle.getBundleID());
    }

    /**
     * Walks every bundle linked to the book and returns true at the first one that is both
     * EnterpriseDeployment and Available. A bundle whose row is missing or unreadable throws
     * inside the inner try; the error is printed and that bundle counts as not matching.
     */
    public boolean containsInAvailableEnterpriseBundle(Book book) {
        String selection = "BOOK_ID=" + book.getId();
        Cursor cursor = database.query("BundlesBooksRelations", null, selection, null, null, null, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String bundleId = getBundleId(cursor);
                Cursor bundleCursor = getBundleCursorUsingId(bundleId);
                try {
                    bundleCursor.moveToFirst();
                    BundleData.BundleSource source = getBundleSource(bundleCursor);
                    BundleData.BundleState state = getBundleState(bundleCursor);
                    if (source == BundleData.BundleSource.EnterpriseDeployment
                            && state == BundleData.BundleState.Available) {
                        // Returning here still runs both finally blocks, closing the bundle cursor
                        // and the relation cursor.
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    bundleCursor.close();
                }
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Enum.valueOf throws on an unknown name and on a null column value.
     */
    private static BundleData.BundleState getBundleState(Cursor cursor) {
        return BundleData.BundleState.valueOf(cursor.getString(cursor.getColumnIndex("BUNDLE_STATE")));
    }

    /**
     * Unlike the state, a missing source is tolerated and yields null.
     */
    private static BundleData.BundleSource getBundleSource(Cursor cursor) {
        String source = cursor.getString(cursor.getColumnIndex("BUNDLE_SOURCE"));
        return source != null ? BundleData.BundleSource.valueOf(source) : null;
    }

    /**
     * Collects every linked bundle fully built, books included. A link whose bundle row is missing
     * or fails to parse is printed and left out, so the list can be shorter than the number of
     * links.
     */
    public List<BundleData> getBundlesForBook(Book book) {

        String selection = "BOOK_ID=" + book.getId();
        Cursor cursor = database.query("BundlesBooksRelations", null, selection, null, null, null, null);

        List<BundleData> bundles = new ArrayList<>();

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String bundleId = getBundleId(cursor);
                Cursor bundleCursor = getBundleCursorUsingId(bundleId);
                try {
                    bundleCursor.moveToFirst();
                    bundles.add(createBundleFromCursor(bundleCursor));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    bundleCursor.close();
                }
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return bundles;
    }

    /**
     * Codes come from all bundle rows, Deleted ones too; the set drops exact duplicates.
     */
    public Set<String> getBundleCodes() {

        Set<String> codes = new HashSet<>();
        Cursor cursor = database.rawQuery("select * from Bundles", null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                codes.add(getBundleCodeFromCursor(cursor));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return codes;
    }

    private String getBundleCodeFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("BUNDLE_ACCESS_CODE"));
    }

    /**
     * Loads every bundle with its books, which queries the relation table and each linked book
     * once more per bundle.
     */
    public List<BundleData> getBundles() {
        List<BundleData> bundles = new ArrayList<>();
        Cursor cursor = database.rawQuery("select * from Bundles", null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                bundles.add(createBundleFromCursor(cursor));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return bundles;
    }

    /**
     * Reads the current row and fills the book list from the database rather than from any server
     * data. BUNDLE_ID is stored as text and parsed with Long.parseLong, which throws on a
     * non-numeric value. A null source leaves the bundle's default source.
     */
    public BundleData createBundleFromCursor(Cursor cursor) {

        BundleData bundle = new BundleData();
        bundle.setBudnleID(Long.parseLong(cursor.getString(cursor.getColumnIndex("BUNDLE_ID"))));
        bundle.setBundleCode(cursor.getString(cursor.getColumnIndex("BUNDLE_ACCESS_CODE")));
        bundle.setTitle(cursor.getString(cursor.getColumnIndex("BUNDLE_TITLE")));
        bundle.setExpiryDate(Extensions.stringToDate(cursor.getString(cursor.getColumnIndex("BUNDLE_EXPIRY_DATE")), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        bundle.setStartDate(Extensions.stringToDate(cursor.getString(cursor.getColumnIndex("BUNDLE_START_DATE")), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        bundle.setLastupdatedDate(Extensions.stringToDate(cursor.getString(cursor.getColumnIndex("BUNDLE_LAST_UPDATED_DATE")), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        BookCollectionDetails bookCollectionDetails = new BookCollectionDetails();
        bookCollectionDetails.setBookProducts(getBooksForBundle(bundle));
        bundle.setBookCollectionDetails(bookCollectionDetails);
        bundle.setState(getBundleState(cursor));
        String source = cursor.getString(cursor.getColumnIndex("BUNDLE_SOURCE"));
        if (source != null) {
            bundle.setSource(BundleData.BundleSource.valueOf(source));
        }
        bundle.setRestored(cursor.getInt(cursor.getColumnIndex("BUNDLE_RESTORED")) != 0);

        return bundle;
    }

    /**
     * COLLATE NOCASE makes the code match ignore ASCII letter case, so containsBundle and
     * getBundle accept abc for a stored ABC.
     */
    private Cursor getBundleCursorUsingCode(String bundleCode) {
        return database.rawQuery("select * from Bundles where BUNDLE_ACCESS_CODE=? COLLATE NOCASE",
                new String[]{String.valueOf(bundleCode)});
    }

    /**
     * BUNDLE_ID is compared as a bound string, matching how createBundleContentValues stores it.
     */
    private Cursor getBundleCursorUsingId(String bundleId) {
        return database.rawQuery("select * from Bundles where BUNDLE_ID=?", new String[]{String.valueOf(bundleId)});
    }

    private int getBookId(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("BOOK_ID"));
    }

    private String getBundleId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("BUNDLE_ID"));
    }

    /**
     * Returns every non-Deleted book sorted by the type's column. For User the field is null and
     * the text becomes order by null, a constant that leaves rows in whatever order SQLite
     * produces.
     */
    public Cursor getBooksCursor(SortingType sortingType) {

        return database.rawQuery("select * from Books where BOOK_STATE"
                + " != '" + Book.BookState.Deleted + "'" + " order by " + sortingType.getField(), null);
    }

    /**
     * Single book by primary key; the cursor is empty when the id is unknown.
     */
    private Cursor getBooksCursor(int bookId) {

        return database.rawQuery("select * from Books where " +
                "_id=" + bookId, null);
    }

    /**
     * Fetches only the BOOK_STATE column, so only getBookStateFromCursor can read this cursor.
     */
    private Cursor getBookStateCursor(int bookId) {

        return database.rawQuery("select BOOK_STATE from Books where " +
                "_id=" + bookId, null);
    }

    /**
     * Static column readers for cursors from this class. Each needs its column in the cursor's
     * projection; otherwise getColumnIndex returns -1 and the read fails.
     */
    public static int getId(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    public static String getImageUrl(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("IMAGE_URL"));
    }

    public static String getTitle(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("TITLE"));
    }

    public static String getBundleTitle(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("BUNDLE_TITLE"));
    }

    public static String getFormat(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("FORMAT"));
    }

    public static String getAuthor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("AUTHOR"));
    }

    public static int getChapter(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("CHAPTER"));
    }

    public static int getPage(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("PAGE"));
    }

    public static String getText(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("TEXT"));
    }

    public static int getColor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("FIELD_COLOR"));
    }

    /**
     * Only the stored value 1 counts as a note; any other value is a highlight.
     */
    public static boolean isNote(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("IS_NOTE")) == 1;
    }

    /**
     * Parsed with the same pattern that createHighlightObjectContentValues and
     * createBookmarkContentValues write.
     */
    public static Date getCreationDate(Cursor cursor) {
        return Extensions.stringToDate(cursor.getString(cursor.getColumnIndex("CREATION_DATE")), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /**
     * Static, so it fetches the singleton through get. The id must name a stored book, because the
     * row is read straight after moveToFirst.
     */
    public static Book createBookById(int bookId) {

        LibraryManager libraryManger = get();
        Cursor cur = libraryManger.getBooksCursor(bookId);
        Book book = null;

        if (cur != null) {
            try {
                cur.moveToFirst();
                book = createBookFromCursor(cur);
            } finally {
                cur.close();
            }
        }

        return book;
    }

    /**
     * Reads only BOOK_STATE. bookID must name a stored book for the same reason as in
     * createBookById.
     */
    public static Book.BookState getBookState(int bookID) {

        LibraryManager libraryManger = get();
        Cursor cur = libraryManger.getBookStateCursor(bookID);
        Book.BookState bookState = null;

        if (cur != null) {

            try {
                cur.moveToFirst();
                bookState = getBookStateFromCursor(cur);
            } finally {
                cur.close();
            }
        }

        return bookState;
    }

    private static Book.BookState getBookStateFromCursor(Cursor cursor) {

        return Book.BookState.valueOf(cursor.getString(cursor.getColumnIndex("BOOK_STATE")));
    }

    /**
     * Builds a Book from the current row, then loads its packages through the singleton, so it
     * cannot run before init. LASTREAD_DATE is parsed only when it holds non-whitespace text,
     * while ADDED_DATE goes to Extensions.stringToDate as it is.
     */
    private static Book createBookFromCursor(Cursor cursor) {

        Book book = new Book();

        book.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        book.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
        book.setPublisherAndAuthor(cursor.getString(cursor.getColumnIndex("AUTHOR")));
        book.setSource(cursor.getString(cursor.getColumnIndex("SOURCE")));
        book.setFormat(Book.Format.valueOf(cursor.getString(cursor.getColumnIndex("FORMAT"))));
        book.setImageUrl(cursor.getString(cursor.getColumnIndex("IMAGE_URL")));
        book.setImageUrlId(cursor.getString(cursor.getColumnIndex("IMAGE_URL_ID")));
        book.setUrl(cursor.getString(cursor.getColumnIndex("BOOK_URL")));
        book.setCurrentPage(cursor.getInt(cursor.getColumnIndex("CURRENT_PAGE")));
        book.setPageCount(cursor.getInt(cursor.getColumnIndex("PAGE_COUNT")));
        book.setBundleCode(cursor.getString(cursor.getColumnIndex("BUNDLE_ACCESS_CODE")));
        book.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
        book.setIsbn(cursor.getString(cursor.getColumnIndex("ISBN")));
        book.setAddedDate(Extensions.stringToDate(cursor.getString(cursor.getColumnIndex("ADDED_DATE")), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        String lastReadDateStr = cursor.getString(cursor.getColumnIndex("LASTREAD_DATE"));
        book.setState(Book.BookState.valueOf(cursor.getString(cursor.getColumnIndex("BOOK_STATE"))));
        if (Extensions.isNotEmptyOrWhitespace(lastReadDateStr)) {
            book.setLastReadDate(Extensions.stringToDate(lastReadDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        }

        parseTOC(cursor, book);
        if (book.getFormat() == Book.Format.Epub3) {
            parseGlossary(cursor, book);
            parseFootnotes(cursor, book);
        }

        book.setPackages(LibraryManager.get().getPackagesForBook(book.getId()));

        return book;
    }

    /**
     * A failure to read the TOC column into a TableOfContents is printed and swallowed. Whenever
     * the unit is then left without a table of contents, the finally block installs an empty
     * DefaultTableOfContents.
     */
    private static void parseTOC(Cursor cursor, ReadableUnit book) {
        try {
            book.setContent((TableOfContents) IOUtil.readFromString(cursor.getString(cursor.getColumnIndex("TOC"))));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (book.getTableOfContents() == null) {
                book.setContent(new DefaultTableOfContents());
            }
        }
    }

    /**
     * Serializes the table of contents into the TOC column; on an IOException the error is printed
     * and the column gets an empty string, not an omitted value.
     */
    private void putToc(ReadableUnit book, ContentValues values) {

        String tocString = "";
        try {
            tocString = IOUtil.writeToString(book.getTableOfContents());
        } catch (IOException e) {
            e.printStackTrace();
        }

        values.put("TOC", tocString);
    }

    /**
     * Raw HashMap cast with the warning suppressed; the key and value types are whatever IOUtil
     * wrote. Failures are logged and leave the unit's glossary as it was.
     */
    @SuppressWarnings("unchecked")
    private static void parseGlossary(Cursor cursor, ReadableUnit unit) {
        try {
            unit.setGlossary((HashMap) IOUtil.readFromString(cursor.getString(cursor.getColumnIndex("GLOSSARY"))));
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Same fallback as putToc: a serialization failure stores an empty string.
     */
    private static void putGlossary(ReadableUnit unit, ContentValues contentValues) {
        String glossaryString = "";
        try {
            glossaryString = IOUtil.writeToString(unit.getGlossary());
        } catch (IOException e) {
            e.printStackTrace();
        }

        contentValues.put("GLOSSARY", glossaryString);
    }

    /**
     * Mirrors parseGlossary for the FOOTNOTES column.
     */
    @SuppressWarnings("unchecked")
    private static void parseFootnotes(Cursor cursor, ReadableUnit unit) {
        try {
            unit.setFootnotes((HashMap) IOUtil.readFromString(cursor.getString(cursor.getColumnIndex("FOOTNOTES"))));
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Mirrors putGlossary for the FOOTNOTES column.
     */
    private static void putFootnotes(ReadableUnit unit, ContentValues contentValues) {
        String footnotesString = "";
        try {
            footnotesString = IOUtil.writeToString(unit.getFootnotes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        contentValues.put("FOOTNOTES", footnotesString);
    }

    /**
     * Stores the bookmark and writes the new row id, cast to int, back into it; a failed insert
     * sets the id to -1.
     */
    public void addBookmark(Bookmark bookmark, int bookId, int unitId) {

        ContentValues values = createBookmarkContentValues(bookmark, bookId, unitId);

        long bookmarkId = database.insert("Bookmarks", null, values);
        bookmark.setId((int) bookmarkId);
    }

    /**
     * unitId -1 means no unit, and UNIT_ID is then omitted from the row. The creation date uses
     * the shared date pattern.
     */
    private ContentValues createBookmarkContentValues(Bookmark bookmark,
                                                      int bookId, int unitId) {

        ContentValues values = new ContentValues();

        values.put("BOOK_ID", bookId);
        if (unitId != -1) {
            values.put("UNIT_ID", unitId);
        }

        values.put("CHAPTER", bookmark.getChapter());
        values.put("PAGE", bookmark.getPage());

        String creationDateStr = Extensions.dateToString(bookmark.getCreationDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        values.put("CREATION_DATE", creationDateStr);

        return values;
    }

    public void removeBookmark(int bookmarkId) {

        database.delete("Bookmarks", "_id=?", new String[]{String.valueOf(bookmarkId)});
    }

    /**
     * Deletes by book and page, and also by unit unless unitId is -1; the argument array follows
     * the placeholder order. For bookId 4, unitId 2 and page 10.0 the clause is BOOK_ID=? and
     * PAGE=? and UNIT_ID=?, with the arguments 4, 10.0 and 2.
     */
    public void removeBookmark(int bookId, int unitId, float page) {

        String selection = "BOOK_ID=? and PAGE=?";

        if (unitId != -1) {
            selection += " and UNIT_ID=?";
        }

        String[] whereArgs;

        if (unitId != -1) {
            whereArgs = new String[]{String.valueOf(bookId), String.valueOf(page), String.valueOf(unitId)};
        } else {
            whereArgs = new String[]{String.valueOf(bookId), String.valueOf(page)};
        }

        database.delete("Bookmarks", selection, whereArgs);
    }

    /**
     * unitId -1 selects all units of the book. The sort column comes from the enum, and
     * sortingIsDesc appends desc; Date with sortingIsDesc gives CREATION_DATE desc.
     */
    public Cursor getBookmarksCursor(int bookId, int unitId, BookmarksSortingType sorting, boolean sortingIsDesc) {

        String selection = "BOOK_ID=" + bookId;

        if (unitId != -1) {
            selection += " and UNIT_ID=" + unitId;
        }

        String orderBy = sorting.getField();

        if (sortingIsDesc) {
            orderBy += " desc";
        }

        return database.query("Bookmarks", null, selection, null, null, null, orderBy);
    }

    /**
     * Deletes the bundle row by access code; this method touches only the Bundles table.
     */
    public void removeBundleFromLibrary(String bundleCode) {
        String whereClause = "BUNDLE_ACCESS_CODE = ?";
        database.delete("Bundles", whereClause, new String[]{bundleCode});
    }

    /**
     * Marks the bundle Deleted. For each of its books that no other Available bundle still
     * provides, it collects the local file of every package, resets those packages to New and
     * marks the book Deleted. The returned files are not removed here; the caller deletes them.
     * The code must name a stored bundle, because getBundle returns null otherwise.
     */
    public List<File> deleteBundle(String bundleCode) {

        BundleData bundle = getBundle(bundleCode);
        bundle.setState(BundleData.BundleState.Deleted);
        updateBundleState(bundle);
        List<Book> books = bundle.getBookCollectionDetails().getBookProducts();
        List<File> filesToDelete = new ArrayList<>();

        for (Book book : books) {

            // Other bundles are read fresh from the database and this one is skipped by ID, so its
            // just-saved Deleted state does not change the answer.
            boolean remains = isBookAvailableWithoutBundle(book, bundle);

            if (!remains) {

                List<PackageType> units = book.getPackages();

                for (PackageType unit : units) {

                    String path = unit.getUrl();
                    if (path != null) {
                        filesToDelete.add(new File(path));
                    }
                    // The package row stays, with its stored URL; only its state changes to New.
                    unit.setState(PackageType.State.New);
                    updateBookUnit(unit);
                }

                book.setState(Book.BookState.Deleted);
                // Updated by ISBN, which also writes this bundle's access code back onto the book
                // row.
                updateBookState(book);
            }
        }
        return filesToDelete;
    }

    /**
     * Lists the bundle's books that no other Available bundle covers, which are the books
     * deleteBundle would mark Deleted. The code must name a stored bundle.
     */
    public List<Book> getBooksForRestore(String bundleCode) {

        BundleData bundle = getBundle(bundleCode);
        List<Book> books = bundle.getBookCollectionDetails().getBookProducts();
        List<Book> restoredBooks = new ArrayList<>();

        for (Book book : books) {

            boolean remains = isBookAvailableWithoutBundle(book, bundle);

            if (!remains) {
                restoredBooks.add(book);
            }
        }
        return restoredBooks;
    }

    /**
     * The bundle row is first marked as a restored, Available PDC bundle; then its books are
     * merged through updateBundleBooks with newBook false.
     */
    public void restoreBundle(BundleData bundle) {
        updateBundleToRestore(bundle);
        updateBundleBooks(bundle);
    }

    /**
     * Matches by BUNDLE_ID, not by access code.
     */
    private void updateBundleToRestore(BundleData bundle) {
        ContentValues values = new ContentValues();
        values.put("BUNDLE_SOURCE", BundleData.BundleSource.PDC.name());
        values.put("BUNDLE_STATE", BundleData.BundleState.Available.name());
        values.put("BUNDLE_RESTORED", 1);
        database.update("Bundles", values, "BUNDLE_ID=?", new String[]{String.valueOf(bundle.getBundleID())});
    }

    /**
     * True when the book is linked to some Available bundle other than bundleToIgnore, compared by
     * bundle ID. It returns false when the book has no bundles or the ignored one is its only
     * Available bundle.
     */
    public boolean isBookAvailableWithoutBundle(Book book, BundleData bundleToIgnore) {

        List<BundleData> bookBundles = getBundlesForBook(book);

        for (BundleData bundle : bookBundles) {
            if (bundle.getState() == BundleData.BundleState.Available) {
                if (bundle.getBundleID() != bundleToIgnore.getBundleID()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Selects bundles that came from enterprise deployment or were restored, sorted by the order
     * built in createOrderForEnterpriseBundles.
     */
    public Cursor getEnterpriseBundlesCursor() {
        final String selection = "BUNDLE_SOURCE='" + BundleData.BundleSource.EnterpriseDeployment.name()
                + "' OR BUNDLE_RESTORED = 1";
        String order = createOrderForEnterpriseBundles();
        return database.query("Bundles", null, selection, null, null, null, order);
    }

    /**
     * Filters on state alone, so bundles of any source match.
     */
    public Cursor getEnterpriseBundleCursorWithState(BundleData.BundleState state) {
        final String selection = "BUNDLE_STATE='" + state.name() + "'";
        return database.query("Bundles", null, selection, null, null, null, null);
    }

    /**
     * Access codes of every bundle in the given state.
     */
    public List<String> getEnterpsieBundleCodesWithState(BundleData.BundleState state) {

        List<String> bundleCodes = new ArrayList<>();

        Cursor cursor = getEnterpriseBundleCursorWithState(state);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                bundleCodes.add(getBundleCodeFromCursor(cursor));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return bundleCodes;
    }

    /**
     * True when the enterprise query returns at least one row; a null cursor counts as none.
     */
    public boolean hasEnterprisePackage() {
        Cursor cursor = getEnterpriseBundlesCursor();
        boolean result = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Cases are added in rank order: Downloading first, then Available bundles with
     * BUNDLE_RESTORED 0, then the remaining Available, Restored, Deleted, Expired, Corrupted and
     * NotEnoughSpace. The built string becomes the ORDER BY clause, so reordering these calls
     * reorders the enterprise list.
     */
    private String createOrderForEnterpriseBundles() {
        SQLCaseStatementBuilder builder = new SQLCaseStatementBuilder();
        builder.addCase("BUNDLE_STATE", BundleData.BundleState.Downloading.name())
                .addComplexCase("BUNDLE_STATE", BundleData.BundleState.Available.name(),
                        "BUNDLE_RESTORED", Integer.toString(0))
                .addCase("BUNDLE_STATE", BundleData.BundleState.Available.name())
                .addCase("BUNDLE_STATE", BundleData.BundleState.Restored.name())
                .addCase("BUNDLE_STATE", BundleData.BundleState.Deleted.name())
                .addCase("BUNDLE_STATE", BundleData.BundleState.Expired.name())
                .addCase("BUNDLE_STATE", BundleData.BundleState.Corrupted.name())
                .addCase("BUNDLE_STATE", BundleData.BundleState.NotEnoughSpace.name());
        return builder.build();
    }

    /**
     * Page numbers of the book's bookmarks, from all units when unitId is -1. Only the PAGE column
     * is fetched, and duplicate pages are kept.
     */
    public List<Integer> getBookmarkedPagesList(int bookId, int unitId) {

        List<Integer> bookmarkedPages = new ArrayList<>();

        String[] columns = {"PAGE"};
        String selection = "BOOK_ID=" + bookId;

        if (unitId != -1) {
            selection += " and UNIT_ID=" + unitId;
        }

        Cursor cursor = database.query("Bookmarks", columns, selection, null, null, null, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                bookmarkedPages.add(getPage(cursor));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return bookmarkedPages;
    }

    /**
     * Stores the highlight or note and copies the new row id, cast to int, back into the object; a
     * failed insert gives -1.
     */
    public void addHighlightObject(HighlightObject ho, int bookId, int unitId) {

        ContentValues values = createHighlightObjectContentValues(ho, bookId, unitId);
        long hoId = database.insert("HighlightObjects", null, values);
        ho.setId((int) hoId);
    }

    /**
     * Distinct pages with highlights for the book and unit the application currently has open, in
     * ascending order. The array is sized from the row count and filled by cursor position, so
     * stored pages 3, 3 and 7 give [3, 7], and no rows give an empty array.
     */
    public int[] getPageNumbers() {
        int pages[] = null;
        Cursor c = database.rawQuery("select distinct PAGE" +
                " from HighlightObjects" +
                " where book_id = " +
                ETextBooksApplication.getInstance().getCurrentBookId() + " AND unit_id = " +
                ETextBooksApplication.getInstance().getCurrentUnitId() +
                " ORDER BY PAGE", null);

        pages = new int[c.getCount()];
        if (c.moveToFirst()) {
            do {
                int pageNumber = c.getInt(c.getColumnIndex("PAGE"));
                pages[c.getPosition()] = pageNumber;
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
        return pages;
    }

    /**
     * Every highlight row on pageNumber for the current book and unit, one array slot per row in
     * cursor order; a page with no rows returns a zero-length array.
     */
    public HighlightObject[] getPageAnnotations(int pageNumber) {
        HighlightObject annotations[] = null;
        Cursor c = database.rawQuery("SELECT * FROM HighlightObjects" +
                " where page = " +
                pageNumber + " AND book_id" +
                " = " + ETextBooksApplication.getInstance().getCurrentBookId() +
                " AND unit_id = " +
                ETextBooksApplication.getInstance().getCurrentUnitId(), null);

        annotations = new HighlightObject[c.getCount()];
        if (c.moveToFirst()) {
            do {
                HighlightObject highlightObject = createHighlightObjectFromCursor(c);
                annotations[c.getPosition()] = highlightObject;
            }
            while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
        return annotations;
    }

    /**
     * Stores FDF text under the given key; insert or replace swaps out an existing row when the
     * new one conflicts on a unique column. getFDFForPDF reads the key in the form
     * bookId_bundleId, so callers must write it that way.
     */
    public void inserFDFData(String fdfData, String bunldeID) {

        database.execSQL("insert or replace into FDFInfo(BUNDLE_ID" +
                ", FDF_DATA) values " +
                "(?,?)", new Object[]{bunldeID, fdfData});
    }

    /**
     * Removes all highlights and notes of one unit of a book, like
     * removeHighlightObjectByUnitIdAndBookId but without returning a count.
     */
    public void deleteAnnotationsForPDF(int bookId, int unitId) {

        database.execSQL("delete from HighlightObjects" +
                " where book_id = " + bookId + " AND unit_id = " + unitId);
    }

    /**
     * Looks up the FDF row whose key is bookId, an underscore and bundleId; book 12 and bundle 4
     * give 12_4. It returns an empty string when none is stored, otherwise the text with
     * getDBOptimizedString's escapes reversed.
     */
    public String getFDFForPDF(int bookId, int bundleId) {

        String fdf = "";
        Cursor c = database.rawQuery("select fdf_data" +
                                     " from FDFInfo" +
                                     " where bundle_id = " + "'" + bookId + "_" + bundleId + "'", null);

        if (c.moveToFirst()) {
            fdf = c.getString(c.getColumnIndex("FDF_DATA"));
        }
        c.close();
        return reverseDBOptimizedString(fdf);
    }

    /**
     * Unlike bookmarks, UNIT_ID is stored even when it is -1. IS_NOTE is 1 for notes and 0 for
     * highlights, which matches isNote and the IS_NOTE=1 filters.
     */
    private ContentValues createHighlightObjectContentValues(HighlightObject ho, int bookId, int unitId) {

        ContentValues values = new ContentValues();

        values.put("BOOK_ID", bookId);
        values.put("UNIT_ID", unitId);
        values.put("TEXT", ho.getText());
        values.put("CHAPTER", ho.getChapter());
        values.put("PAGE", ho.getPage());
        values.put("LOCATION", ho.getLocation());

        String creationDateStr = Extensions.dateToString(ho.getCreationDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        values.put("CREATION_DATE", creationDateStr);
        values.put("FIELD_COLOR", ho.getColor());
        values.put("IS_NOTE", ho.isNote() ? 1 : 0);

        return values;
    }


    public void removeHighlightObject(int hoId) {

        database.delete("HighlightObjects", "_id=?", new String[]{String.valueOf(hoId)});
    }

    /**
     * Returns how many rows were deleted.
     */
    public int removeHighlightObjectByUnitIdAndBookId(int unitId, int bookId) {

        return database.delete("HighlightObjects", "UNIT_ID=? AND BOOK_ID=?",
                new String[]{String.valueOf(unitId), String.valueOf(bookId)});
    }

    /**
     * Returns how many bookmark rows of that unit and book were deleted.
     */
    public int removeBookmarkByUnitIdAndBookId(int unitId, int bookId) {

        return database.delete("Bookmarks", "UNIT_ID=? AND BOOK_ID=?",
                new String[]{String.valueOf(unitId), String.valueOf(bookId)});
    }

    /**
     * Only rows with IS_NOTE=1.
     */
    public Cursor getNotesCursor(int bookId, int unitId, BookmarksSortingType sorting, boolean sortingIsDesc) {

        return getHighlightObjectsCursor(bookId, unitId, sorting, sortingIsDesc, false);
    }

    /**
     * Notes and highlights together.
     */
    public Cursor getHighlightObjectsCursor(int bookId, int unitId, BookmarksSortingType sorting, boolean sortingIsDesc) {

        return getHighlightObjectsCursor(bookId, unitId, sorting, sortingIsDesc, true);
    }

    /**
     * The filter always includes the book, includes the unit unless it is -1, and adds IS_NOTE=1
     * only when highlights are excluded; sorting works as in getBookmarksCursor.
     */
    private Cursor getHighlightObjectsCursor(int bookId, int unitId, BookmarksSortingType sorting, boolean sortingIsDesc,
                                             boolean includeHighlights) {

        String selection = "BOOK_ID=" + bookId;

        if (unitId != -1) {
            selection += " and UNIT_ID=" + unitId;
        }
        if (!includeHighlights) {
            selection += " and IS_NOTE=1";
        }

        String orderBy = sorting.getField();

        if (sortingIsDesc) {
            orderBy += " desc";
        }

        return database.query("HighlightObjects", null, selection, null, null, null, orderBy);
    }


    /**
     * The unit is always part of this filter, so -1 matches only rows stored with UNIT_ID -1. The
     * float page is spliced in as text: 5.0 becomes PAGE=5.0. The set merges objects that
     * HighlightObject's equals treats as equal.
     */
    public Set<HighlightObject> getHighlightObjectsForPage(int bookId, int unitId, float page) {

        String selection = "BOOK_ID=" + bookId + " and PAGE=" + page + " and UNIT_ID=" + unitId;

        Cursor cursor = database.query("HighlightObjects", null, selection, null, null, null, null);

        Set<HighlightObject> highlightObjects = new HashSet<>();

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                HighlightObject ho = createHighlightObjectFromCursor(cursor);
                highlightObjects.add(ho);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return highlightObjects;
    }

    /**
     * Needs every HighlightObject column in the cursor. Id and color are set after construction
     * because the constructor does not take them.
     */
    public static HighlightObject createHighlightObjectFromCursor(Cursor cursor) {

        int id = getId(cursor);
        String text = getText(cursor);
        int chapter = getChapter(cursor);
        int page = getPage(cursor);
        String location = cursor.getString(cursor.getColumnIndex("LOCATION"));
        Date creationDate = getCreationDate(cursor);
        int color = getColor(cursor);
        boolean isNote = isNote(cursor);

        HighlightObject note = new HighlightObject(text, chapter, page, location, creationDate, isNote);
        note.setId(id);
        note.setColor(color);

        return note;
    }

    /**
     * Null when no row has that id.
     */
    public HighlightObject getHighlightObject(int hoId) {

        HighlightObject note = null;
        String selection = "_id=" + hoId;

        Cursor cursor = database.query("HighlightObjects", null, selection, null, null, null, null);
        boolean cursorIsNotEmpty = cursor.moveToFirst();

        if (cursorIsNotEmpty) {
            note = createHighlightObjectFromCursor(cursor);
        }
        cursor.close();

        return note;
    }

    /**
     * Matches LOCATION as a substring: the argument is wrapped in %, and any % or _ inside
     * location keeps its LIKE meaning. The first matching row is returned, or null when none
     * match.
     */
    public HighlightObject getHighlightObject(String location) {

        HighlightObject ho = null;

        StringBuilder query = new StringBuilder();

        query.append("select * from ").append("HighlightObjects");
        query.append(" where ").append("LOCATION");
        query.append(" like ?");

        Cursor cursor = database.rawQuery(query.toString(), new String[]{"%" + location + "%"});
        boolean cursorIsNotEmpty = cursor.moveToFirst();

        if (cursorIsNotEmpty) {
            ho = createHighlightObjectFromCursor(cursor);
        }
        cursor.close();

        return ho;
    }

    /**
     * Changes only the text; the row's IS_NOTE flag stays as stored.
     */
    public void updateNoteText(int noteId, String noteText) {

        String whereClause = "_id=" + noteId;

        ContentValues values = new ContentValues();

        values.put("TEXT", noteText);
        database.update("HighlightObjects", values, whereClause, null);
    }

    /**
     * Changes only FIELD_COLOR of the row with that id.
     */
    public void updateHighlightColor(int highlightId, int color) {
        String whereClause = "_id=" + highlightId;

        ContentValues values = new ContentValues();

        values.put("FIELD_COLOR", color);
        database.update("HighlightObjects", values, whereClause, null);
    }

    public FilterQueryProvider getFilterQueryAdapter() {

        return provider;
    }

    /**
     * Finds notes of the current book whose text contains searchingWord literally. Backslashes are
     * doubled first so the escapes added next stay distinct; getDBOptimizedString then doubles
     * quotes and escapes %, _ and double quotes, and escape '\' makes LIKE honour them. For
     * 50%_a'b the clause starts TEXT like '%50\%\_a''b%' escape '\'. A current unit below 0
     * searches all units.
     */
    public List<NoteSearchResult> findNotes(String searchingWord) {

        String dbOptimizedString = getDBOptimizedString(searchingWord == null ? null : searchingWord.replace("\\", "\\\\"));

        StringBuilder selection = new StringBuilder();
        selection.append("TEXT").append(" like '%").append(dbOptimizedString).append("%' escape '\\'");
        selection.append(" and ").append("BOOK_ID").append("=").append(ETextBooksApplication.getInstance().getCurrentBookId());

        final int unitId = ETextBooksApplication.getInstance().getCurrentUnitId();
        if (unitId >= 0) {
            selection.append(" and ").append("UNIT_ID").append("=").append(unitId);
        }

        selection.append(" and ").append("IS_NOTE").append("=").append(1);

        String orderBy = "CHAPTER, PAGE";

        Cursor cursor = database.query("HighlightObjects", null, selection.toString(), null, null, null, orderBy);

        List<NoteSearchResult> notes = new ArrayList<>(cursor.getCount());

        try {
            // The cursor starts before the first row, so moveToNext alone visits every row.
            while (cursor.moveToNext()) {
                notes.add(createNoteFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }

        return notes;
    }

    /**
     * Null or empty input is returned unchanged. Quotes are doubled for SQL literals, and %, _ and
     * double quotes get a backslash for LIKE with escape '\'; it's 10% becomes it''s 10\%.
     */
    public static String getDBOptimizedString(String targetString) {
        return targetString != null && !targetString.isEmpty() ? targetString.replace("'", "''").replace("%", "\\%")
                .replace("_", "\\_").replace("\"", "\\\"") : targetString;
    }

    /**
     * Undoes getDBOptimizedString's replacements; getFDFForPDF applies it to stored FDF text.
     */
    public static String reverseDBOptimizedString(String targetString) {
        return targetString != null && !targetString.isEmpty() ? targetString.replace("''", "'").replace("\\%", "%")
                .replace("\\_", "_").replace("\\\"", "\"") : targetString;
    }

    /**
     * Keeps only page, text and creation date; chapter and location are not carried into the
     * result.
     */
    private static NoteSearchResult createNoteFromCursor(Cursor cursor) {

        String text = getText(cursor);
        int page = getPage(cursor);
        Date creationDate = getCreationDate(cursor);

        return new NoteSearchResult(page, text, creationDate);
    }

    /**
     * Writes only the three date columns, matched by bundle ID.
     */
    public void updateBundleDates(BundleData bundle) {

        ContentValues values = createBundleDatesUpdateValues(bundle);

        database.update("Bundles", values, "BUNDLE_ID=?", new String[]{String.valueOf(bundle.getBundleID())});
    }

    private ContentValues createBundleDatesUpdateValues(BundleData bundle) {

        ContentValues values = new ContentValues();
        values.put("BUNDLE_EXPIRY_DATE", Extensions.dateToString(bundle.getExpiryDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        values.put("BUNDLE_START_DATE", Extensions.dateToString(bundle.getStartDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        values.put("BUNDLE_LAST_UPDATED_DATE", Extensions.dateToString(bundle.getLastupdatedDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));

        return values;
    }

    /**
     * Merges a server bundle, marking newly imported books Common.
     */
    public void updateBundleBooks(BundleData serverBundle) {

        updateBundleBooks(serverBundle, false);
    }

    /**
     * Looks up each server book by ISBN. A new book is imported under this bundle and marked New
     * when newBook is set, otherwise Common. A stored book becomes New if it was Deleted and
     * Common otherwise, and is linked to the bundle. Stored books keep their other columns and
     * packages.
     */
    public void updateBundleBooks(BundleData serverBundle, boolean newBook) {

        for (Book book : serverBundle.getBookCollectionDetails().getBookProducts()) {
            int bookId = getBookId(book.getIsbn());
            // Set before any write so that updateBookState stamps this bundle's code on the row.
            book.setBundleCode(serverBundle.getBundleCode());

            if (bookId == -1) {
                importBook(String.valueOf(serverBundle.getBundleID()), book);
                if (newBook) {
                    book.setState(Book.BookState.New);
                } else {
                    book.setState(Book.BookState.Common);
                }
                // importBook already linked the book; this overwrites the state the row was
                // inserted with.
                updateBookState(book);

            } else {
                if (getBookState(bookId) == Book.BookState.Deleted) {
                    book.setState(Book.BookState.New);
                } else {
                    book.setState(Book.BookState.Common);
                }

                updateBookState(book);
                // addBundleBookRelation skips a link that already exists.
                addBundleBookRelation(String.valueOf(serverBundle.getBundleID()), bookId);
            }
        }
    }

    /**
     * Works like updateBundleBooks, except that every book gets the given state and stored books
     * also have their packages refreshed from the server data through updateBookUnits. The server
     * book takes the stored id first, so those package writes go to the right book.
     */
    public void addBundleBooksOverridingExisting(BundleData bundle, Book.BookState state) {
        List<Book> books = bundle.getBookCollectionDetails().getBookProducts();

        for (Book book : books) {
            int bookId = getBookId(book.getIsbn());
            book.setBundleCode(bundle.getBundleCode());

            if (bookId == -1) {
                importBook(String.valueOf(bundle.getBundleID()), book);
                book.setState(state);
                updateBookState(book);

            } else {
                book.setState(state);
                book.setId(bookId);
                updateBookState(book);
                updateBookUnits(book);
                addBundleBookRelation(String.valueOf(bundle.getBundleID()), bookId);
            }
        }
    }

    /**
     * Matches each unit by resource ID across the whole Packages table, not only this book. A
     * match is updated in place under its own id and keeps its BOOK_ID; an unknown resource ID is
     * inserted for this book.
     */
    private void updateBookUnits(Book book) {
        for (PackageType unit : book.getPackages()) {
            PackageType unitFromLibrary = getPackageByResourceId(unit.getResourceID());
            if (unitFromLibrary != null) {
                unit.setId(unitFromLibrary.getId());
                updateBookUnit(unit);
            } else {
                addBookPackages(book.getId(), Arrays.asList(unit));
            }
        }
    }

    /**
     * New books are imported and given the state; stored books are only linked to the bundle, with
     * their state and packages untouched.
     */
    public void addBundleBooksWithoutOverrideExisting(BundleData bundle, Book.BookState state) {
        List<Book> books = bundle.getBookCollectionDetails().getBookProducts();

        for (Book book : books) {
            int bookId = getBookId(book.getIsbn());
            book.setBundleCode(bundle.getBundleCode());

            if (bookId == -1) {
                importBook(String.valueOf(bundle.getBundleID()), book);
                book.setState(state);
                updateBookState(book);
            } else {
                addBundleBookRelation(String.valueOf(bundle.getBundleID()), bookId);
            }
        }
    }

    /**
     * Null when no book has that ISBN.
     */
    public Book getBookByIsbn(String isbn) {
        int bookId = getBookId(isbn);
        return bookId == -1 ? null : createBookById(bookId);
    }

    /**
     * Id of the first row with that ISBN, or -1 when none exists.
     */
    public int getBookId(String isbn) {

        int i = -1;

        Cursor cur = database.rawQuery("select * from Books where ISBN=?", new String[]{String.valueOf(isbn)});

        if (cur != null) {
            try {
                cur.moveToFirst();
                if (!cur.isAfterLast()) {
                    i = cur.getInt(cur.getColumnIndex("_id"));
                }
            } finally {
                cur.close();
            }
        }

        return i;
    }

    /**
     * Detaches units instead of deleting them. BOOK_ID becomes -1, so the rows stay findable by
     * resource ID and addUnitsToBook can reattach them. The book argument is not read.
     */
    public void removeUnitsFromBook(Book booak, List<PackageType> unitsToDelete) {

        for (PackageType unit : unitsToDelete) {

            ContentValues values = new ContentValues();
            values.put("BOOK_ID", -1);

            database.update("Packages", values, "_id=?", new String[]{String.valueOf(unit.getId())});
        }
    }

    /**
     * A unit already stored under its resource ID is moved to this book by changing only BOOK_ID,
     * and its other columns keep their stored values. Otherwise a full row is inserted for the
     * book.
     */
    public void addUnitsToBook(Book book, List<PackageType> unitsToAdd) {

        int bookId = book.getId();

        for (PackageType unit : unitsToAdd) {

            PackageType storedUnit = getPackageByResourceId(unit.getResourceID());

            if (storedUnit != null) {

                ContentValues values = new ContentValues();
                values.put("BOOK_ID", bookId);

                database.update("Packages", values, "_id=?", new String[]{String.valueOf(storedUnit.getId())});

            } else {

                database.insert("Packages", null, createPackageContentValues(bookId, unit));
            }
        }
    }

    /**
     * First package row with that resource ID, whichever book it belongs to, or null.
     */
    private PackageType getPackageByResourceId(String resourceID) {

        PackageType type = null;

        Cursor cur = database.rawQuery("select * from Packages where PACKAGE_RESOURCE_ID=?", new String[]{String.valueOf(resourceID)});

        if (cur != null) {
            try {
                cur.moveToFirst();
                if (!cur.isAfterLast()) {
                    type = createPackageFromCursor(cur);
                }
            } finally {
                cur.close();
            }
        }

        return type;
    }

    /**
     * Fetches the thumbnail unless the URL equals the non-downloaded marker, compared ignoring
     * case; a download IOException is printed and the remote URL is kept. A fetched image is
     * cached under the title's hash, and the book then points at the cached location when one is
     * returned. Packages are inserted only after the book row has an id, because they need
     * BOOK_ID.
     */
    private void importBook(String bundleId, Book book) {
        String imageUrl = book.getImageUrl();
        Bitmap image = null;
        try {

            if (!imageUrl.equalsIgnoreCase("NON_DOWNLOADED_BOOK_THUMBNAIL")) {
                image = ImageLoader.loadImage(imageUrl);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (image != null) { //cache downloaded image and change book url
            String localUrl = ImageCache.get().put(String.valueOf(book.getTitle().hashCode()), image);
            if (StringUtil.isNotEmpty(localUrl)) book.setImageUrl(localUrl);
        }

        int bookId = (int) addBook(bundleId, book);

        if (bookId != -1) {
            book.setId(bookId);
            addBookPackages(bookId, book.getPackages());
        }
    }

    /**
     * Writes only BUNDLE_STATE, matched by bundle ID.
     */
    public void updateBundleState(BundleData bundle) {
        ContentValues values = new ContentValues();
        values.put("BUNDLE_STATE", bundle.getState().name());
        database.update("Bundles", values, "BUNDLE_ID=?", new String[]{String.valueOf(bundle.getBundleID())});
    }

    /**
     * Writes only BUNDLE_SOURCE; the source must be non-null because name() is called on it.
     */
    public void updateBundleSource(BundleData bundle) {

        ContentValues values = new ContentValues();
        values.put("BUNDLE_SOURCE", bundle.getSource().name());

        database.update("Bundles", values, "BUNDLE_ID=?", new String[]{String.valueOf(bundle.getBundleID())});
    }

    /**
     * Rewrites every bundle column, BUNDLE_ID included, on rows whose access code equals the
     * bundle's. It returns true when at least one row changed, so false means no bundle with that
     * code was stored.
     */
    public boolean updateBundle(BundleData bundle) {

        ContentValues values = createBundleContentValues(bundle);

        int rowsAffected = database.update("Bundles", values, "BUNDLE_ACCESS_CODE=?", new String[]{bundle.getBundleCode()});
        Log.d(LOG_TAG, "updateBundle bundleCode: " + bundle.getBundleCode() + " affected rows: " + rowsAffected);

        return rowsAffected > 0;
    }

    /**
     * Same state write as updateBundleState(BundleData), but keyed by access code and reporting
     * whether any row changed.
     */
    public boolean updateBundleState(String bundleCode, BundleData.BundleState state) {

        ContentValues values = new ContentValues();
        values.put("BUNDLE_STATE", state.name());

        int rowsAffected = database.update("Bundles", values, "BUNDLE_ACCESS_CODE=?", new String[]{bundleCode});
        Log.d(LOG_TAG, "updateBundleState to " + state + " affected rows: " + rowsAffected);

        return rowsAffected > 0;
    }

    /**
     * Code lookup that ignores letter case; true when any bundle row matches.
     */
    public boolean containsBundle(String bundleCode) {

        boolean result = false;

        Cursor cursor = getBundleCursorUsingCode(bundleCode);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                result = !cursor.isAfterLast();
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * -1 is treated as no bundle and answers false without a query.
     */
    public boolean containsBundle(long budnleID) {
        boolean result = false;
        if (budnleID != -1) {
            Cursor cursor = getBundleCursorUsingId(String.valueOf(budnleID));
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    result = !cursor.isAfterLast();
                } finally {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Full bundle with its books for the first code match, ignoring case, or null.
     */
    public BundleData getBundle(String bundleCode) {
        Cursor cursor = getBundleCursorUsingCode(bundleCode);

        BundleData bundle = null;

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    bundle = createBundleFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return bundle;
    }

    /**
     * Same as getBundle(String), but matched by bundle ID.
     */
    public BundleData getBundle(long bundleId) {
        Cursor cursor = getBundleCursorUsingId(String.valueOf(bundleId));

        BundleData bundle = null;

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    bundle = createBundleFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return bundle;
    }

    /**
     * Inserts only the bundle row and returns its row id cast to int, or -1 on failure; addBundle
     * uses -1 to skip the books.
     */
    public int addBundleMetaData(BundleData bundle) {
        ContentValues values = createBundleContentValues(bundle);
        return (int) database.insert("Bundles", null, values);
    }

    /**
     * True when at least one book is in state Updated, per getNoneUpdateBooksCursor.
     */
    public boolean hasNewBooks() {

        int count = 0;

        Cursor cursor = getNoneUpdateBooksCursor();

        try {
            count = cursor.getCount();
        } finally {
            cursor.close();
        }

        return count != 0;
    }

    /**
     * Books whose BOOK_STATE is Updated.
     */
    public Cursor getNoneUpdateBooksCursor() {
        return database.rawQuery("select * from Books where BOOK_STATE" +
                " = '" + Book.BookState.Updated + "';", null);
    }

    /**
     * Library sort orders, each naming the Books column that getBooksCursor sorts on; User has no
     * column.
     */
    public enum SortingType {
        User(null), Author("AUTHOR"), Title("TITLE");

        private final String field;

        SortingType(String field) {
            this.field = field;
        }

        public String getField() {
            return field;
        }
    }

    /**
     * Sort orders for bookmarks and highlights. HIGHLIGHTS_NOTES sorts on IS_NOTE, so ascending
     * puts highlights (0) before notes (1).
     */
    public enum BookmarksSortingType {
        Page("PAGE"), Date("CREATION_DATE"), HIGHLIGHTS_NOTES("IS_NOTE");

        private final String field;

        BookmarksSortingType(String field) {
            this.field = field;
        }

        public String getField() {
            return field;
        }
    }

    /**
     * Filters the library list. The constraint must appear in the title or the author, and Deleted
     * books are excluded.
     */
    public final class BooksFilterQueryProvider implements FilterQueryProvider {

        /**
         * The same constraint, wrapped in %, is bound to both LIKE placeholders, so bio matches
         * any title or author containing bio; a % or _ typed into the constraint acts as a
         * wildcard.
         */
        @Override
        public Cursor runQuery(CharSequence constraint) {

            StringBuilder query = new StringBuilder();
            query.append("select * from ").append("Books");
            query.append(" where (").append("TITLE");
            query.append(" like ? or ");
            query.append("AUTHOR").append(" like ?) and ");
            query.append("BOOK_STATE").append(" <> '").append(Book.BookState.Deleted).append("'");

            String pattern = "%" + constraint + "%";
            return database.rawQuery(query.toString(), new String[]{pattern, pattern});
        }
    }
}
