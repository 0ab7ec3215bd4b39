/*
 * Creates and migrates the app's SQLite library database, which holds bundles, books, their
 * downloadable packages, bookmarks, highlights and notes, a bundle-to-book link table and
 * per-bundle FDF data. On a fresh install onCreate builds every table at the current schema in one
 * pass. On an existing install onUpgrade walks each version between the stored and current one and
 * runs the updater registered for that version, in ascending order. Books refers to Bundles, and
 * Packages, Bookmarks and HighlightObjects refer to Books, through cascading foreign keys. Table
 * and column names are exposed as public constants for building queries against this schema.
 */
package com.solrirel.etextbooks2.library.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.model.book.toc.DefaultTableOfContents;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class LibrarySQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = LibrarySQLiteOpenHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "eTextBooks2";
    /**
     * Stored schema version that triggers onUpgrade. Raising it without registering an updater
     * under the new number in updatersMap changes nothing but the recorded version.
     */
    private static final int DATABASE_VERSION = 39;

    /**
     * Integers stored in boolean-like columns, since SQLite has no boolean type; BUNDLE_RESTORED,
     * for example, is declared integer.
     */
    public static final int VALUE_TRUE = 1;
    public static final int VALUE_FALSE = 0;

    public static final String FIELD_DESCRIPTION = "DESCRIPTION";
    public static final String FIELD_IMAGE_URL = "IMAGE_URL";
    public static final String FIELD_IMAGE_URL_ID = "IMAGE_URL_ID";
    public static final String FIELD_BOOK_ID = "BOOK_ID";
    public static final String FIELD_UNIT_ID = "UNIT_ID";
    public static final String FIELD_BUNDLE_ID = "BUNDLE_ID";
    public static final String FIELD_TITLE = "TITLE";
    public static final String FIELD_AUTHOR = "AUTHOR";
    public static final String FIELD_SOURCE = "SOURCE";
    public static final String FIELD_FORMAT = "FORMAT";
    public static final String FIELD_BOOK_URL = "BOOK_URL";
    public static final String FIELD_PAGE_COUNT = "PAGE_COUNT";
    public static final String FIELD_ADDED_DATE = "ADDED_DATE";
    public static final String FIELD_LASTREAD_DATE = "LASTREAD_DATE";

    public static final String FIELD_CURRENT_PAGE = "CURRENT_PAGE";
    public static final String FIELD_TOC = "TOC";
    public static final String FIELD_BOOK_STATE = "BOOK_STATE";
    public static final String FIELD_PACKAGE_STATE = "PACKAGE_STATE";
    public static final String FIELD_GLOSSARY = "GLOSSARY";
    public static final String FIELD_FOOTNOTES = "FOOTNOTES";

    public static final String FIELD_CHAPTER = "CHAPTER";
    public static final String FIELD_PAGE = "PAGE";
    public static final String FIELD_LOCATION = "LOCATION";
    public static final String FIELD_CREATION_DATE = "CREATION_DATE";
    public static final String FIELD_TEXT = "TEXT";
    /**
     * The column is literally named FIELD_COLOR, unlike the other constants whose value drops the
     * prefix, so queries must use this constant rather than a hand-written "COLOR".
     */
    public static final String FIELD_COLOR = "FIELD_COLOR";
    public static final String FIELD_IS_NOTE = "IS_NOTE";

    public static final String FIELD_BUNDLE_ACCESS_CODE = "BUNDLE_ACCESS_CODE";
    public static final String FIELD_BUNDLE_START_DATE = "BUNDLE_START_DATE";
    public static final String FIELD_BUNDLE_LAST_UPDATED_DATE = "BUNDLE_LAST_UPDATED_DATE";
    public static final String FIELD_BUNDLE_EXPIRY_DATE = "BUNDLE_EXPIRY_DATE";
    public static final String FIELD_BUNDLE_TITLE = "BUNDLE_TITLE";

    public static final String FIELD_BUNDLE_STATE = "BUNDLE_STATE";
    public static final String FIELD_BUNDLE_SOURCE = "BUNDLE_SOURCE";
    public static final String FIELD_BUNDLE_RESTORED = "BUNDLE_RESTORED";

    public static final String FIELD_ISBN = "ISBN";

    public static final String FIELD_PACKAGE_TITLE = "PACKAGE_TITLE";
    public static final String FIELD_PACKAGE_FORMAT = "PACKAGE_FORMAT";
    public static final String FIELD_PACKAGE_THUMBNAIL_URL = "PACKAGE_THUMBNAIL_URL";
    public static final String FIELD_PACKAGE_THUMBNAIL_URL_ID = "PACKAGE_THUMBNAIL_URL_ID";
    public static final String FIELD_PACKAGE_RESOURCE_ID = "PACKAGE_RESOURCE_ID";
    public static final String FIELD_PACKAGE_SIZE = "PACKAGE_SIZE";
    public static final String FIELD_PACKAGE_URL = "PACKAGE_URL";
    public static final String FIELD_PACKAGE_DOWNLOAD_URL = "PACKAGE_DOWNLOAD_URL";
    public static final String FIELD_PACKAGE_DOWNLOAD_URL_ID = "PACKAGE_DOWNLOAD_URL_ID";
    public static final String FIELD_PACKAGE_VERSION = "PACKAGE_VERSION";

    public static final int VALUE_NOTE_TYPE_HIGHLIGHT = 0;
    public static final int VALUE_NOTE_TYPE_NOTE = 1;

    public static final String FDF_TABLE_NAME = "FDFInfo";
    public static final String FIELD_FDF_DATA = "FDF_DATA";

    /**
     * Primary key column of every table except FDFInfo, which is keyed by BUNDLE_ID instead.
     */
    public static final String ID = "_id";

    public static final String BUNDLES_TABLE_NAME = "Bundles";
    public static final String BOOKS_TABLE_NAME = "Books";
    public static final String PACKAGES_TABLE_NAME = "Packages";
    public static final String BOOKMARKS_TABLE_NAME = "Bookmarks";
    public static final String HIGHLIGHT_OBJECTS_TABLE_NAME = "HighlightObjects";
    public static final String BUNDLES_BOOKS_RELATIONS_TABLE_NAME = "BundlesBooksRelations";

    /**
     * Maps a target schema version to the step that brings the database up to it. Versions with no
     * entry, including everything below 31, are skipped during an upgrade.
     */
    private static SparseArray<DatabaseUpdater> updatersMap = new SparseArray<>();
    static {
        updatersMap.put(31, new DatabaseUpdaterV31());
        updatersMap.put(32, new DatabaseUpdaterV32());
        updatersMap.put(33, new DatabaseUpdaterV33());
        updatersMap.put(34, new DatabaseUpdaterV34());
        updatersMap.put(35, new DatabaseUpdaterV35());
        updatersMap.put(36, new DatabaseUpdaterV36());
        updatersMap.put(37, new DatabaseUpdaterV37());
        updatersMap.put(38, new DatabaseUpdaterV38());
        updatersMap.put(39, new DatabaseUpdaterV39());
    }

    /**
     * A null cursor factory means default cursors. Creation or upgrade happens on the first
     * getReadableDatabase or getWritableDatabase call, not in this constructor.
     */
    public LibrarySQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Turns on foreign key enforcement for this connection before the tables with cascading
        // deletes are created.
        db.execSQL("PRAGMA foreign_keys = ON;");

        // The fresh schema already contains every column and table that the V31 to V39 updaters
        // add, so a new install runs no updater.
        createBundleTable(db);
        createBooksTable(db);
        createPackagesTable(db);
        createBookmarksTable(db);
        createHighlightObjectsTable(db);
        createBundlesBooksRelationsTable(db);
        createFDFDataTable(db);
    }

    /**
     * Static because the nested DatabaseUpdaterV36 also calls it, and "if not exists" lets that
     * call succeed when the table is already there. Since BUNDLE_ID is the primary key, each
     * bundle id holds at most one FDF_DATA string.
     */
    private static void createFDFDataTable( SQLiteDatabase db)
    {
        StringBuilder query = new StringBuilder();

        query.append("create table if not exists ").append(FDF_TABLE_NAME);
        query.append("(");

        query.append(FIELD_BUNDLE_ID).append(" text not null PRIMARY KEY, ");
        query.append(FIELD_FDF_DATA).append(" text not null");

        query.append(")");

        db.execSQL(query.toString());
    }


    /**
     * Each row is one package of a book. The BOOK_ID foreign key with on delete cascade removes a
     * book's packages when the book row is deleted while foreign keys are enforced. URL columns
     * may be null, but the thumbnail and download URL id columns are required.
     */
    private void createPackagesTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(PACKAGES_TABLE_NAME);
        sql.append("(");

        sql.append(ID).append(" integer primary key autoincrement, ");
        sql.append(FIELD_BOOK_ID).append(" integer not null, ");
        sql.append(FIELD_PACKAGE_RESOURCE_ID).append(" integer not null, ");
        sql.append(FIELD_PACKAGE_TITLE).append(" text not null, ");
        sql.append(FIELD_PACKAGE_FORMAT).append(" text not null, ");
        sql.append(FIELD_PACKAGE_THUMBNAIL_URL).append(" text, ");
        sql.append(FIELD_PACKAGE_THUMBNAIL_URL_ID).append(" text not null, ");
        sql.append(FIELD_PACKAGE_SIZE).append(" integer not null, ");
        sql.append(FIELD_PACKAGE_URL).append(" text, ");
        sql.append(FIELD_PACKAGE_DOWNLOAD_URL_ID).append(" text not null, ");
        sql.append(FIELD_PACKAGE_DOWNLOAD_URL).append(" text, ");
        sql.append(FIELD_PACKAGE_VERSION).append(" integer not null, ");
        sql.append(FIELD_PAGE_COUNT).append(" integer not null, ");
        sql.append(FIELD_CURRENT_PAGE).append(" integer not null, ");
        sql.append(FIELD_TOC).append(" text, ");
        sql.append(FIELD_GLOSSARY).append(" text, ");
        sql.append(FIELD_FOOTNOTES).append(" text, ");
        sql.append(FIELD_PACKAGE_STATE).append(" text, ");
        sql.append("foreign key(").append(FIELD_BOOK_ID).append(") references ").append(BOOKS_TABLE_NAME)
                .append("(").append(ID).append(") on delete cascade");

        sql.append(");");

        db.execSQL(sql.toString());
    }

    /**
     * Bundles has no foreign keys of its own and is the root of the cascade. BUNDLE_TITLE,
     * BUNDLE_SOURCE and BUNDLE_RESTORED are nullable, matching the columns that V33 to V35 add to
     * older databases with no default.
     */
    private void createBundleTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(BUNDLES_TABLE_NAME);
        sql.append("(");

        sql.append(ID).append(" integer primary key autoincrement, ");
        sql.append(FIELD_BUNDLE_ID).append(" integer not null, ");
        sql.append(FIELD_BUNDLE_TITLE).append(" text, ");
        sql.append(FIELD_BUNDLE_ACCESS_CODE).append(" text not null,");
        sql.append(FIELD_BUNDLE_START_DATE).append(" text not null,");
        sql.append(FIELD_BUNDLE_LAST_UPDATED_DATE).append(" text not null, ");
        sql.append(FIELD_BUNDLE_EXPIRY_DATE).append(" text not null, ");
        sql.append(FIELD_BUNDLE_STATE).append(" text not null, ");
        sql.append(FIELD_BUNDLE_SOURCE).append(" text, ");
        sql.append(FIELD_BUNDLE_RESTORED).append(" integer ");

        sql.append(");");

        db.execSQL(sql.toString());
    }

    /**
     * BUNDLE_ID is declared "string", which SQLite maps to numeric affinity. It references
     * Bundles(_id) with on delete cascade, so deleting a bundle row removes the books whose
     * BUNDLE_ID equals that _id.
     */
    private void createBooksTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(BOOKS_TABLE_NAME);
        sql.append("(");

        sql.append(ID).append(" integer primary key autoincrement, ");
        sql.append(FIELD_BUNDLE_ID).append(" string not null,");
        sql.append(FIELD_BUNDLE_ACCESS_CODE).append(" text, ");
        sql.append(FIELD_DESCRIPTION).append(" text, ");
        sql.append(FIELD_ISBN).append(" text,");
        sql.append(FIELD_TITLE).append(" text not null,");
        sql.append(FIELD_AUTHOR).append(" text not null,");
        sql.append(FIELD_SOURCE).append(" text not null,");
        sql.append(FIELD_FORMAT).append(" text not null,");
        sql.append(FIELD_IMAGE_URL).append(" text not null,");
        sql.append(FIELD_IMAGE_URL_ID).append(" text,");
        sql.append(FIELD_BOOK_URL).append(" text not null,");
        // CURRENT_PAGE and PAGE_COUNT are optional here but required in Packages.
        sql.append(FIELD_CURRENT_PAGE).append(" integer,");
        sql.append(FIELD_PAGE_COUNT).append(" integer,");
        sql.append(FIELD_ADDED_DATE).append(" text not null,");
        sql.append(FIELD_LASTREAD_DATE).append(" text,");
        // TOC is required for every book. The V36 and V37 updaters overwrite it with a serialized
        // new DefaultTableOfContents for some formats.
        sql.append(FIELD_TOC).append(" text not null, ");
        sql.append(FIELD_BOOK_STATE).append(" text not null, ");
        sql.append(FIELD_GLOSSARY).append(" text, ");
        sql.append(FIELD_FOOTNOTES).append(" text, ");

        sql.append("foreign key(").append(FIELD_BUNDLE_ID).append(") references ").append(BUNDLES_TABLE_NAME)
                .append("(").append(ID).append(") on delete cascade");

        sql.append(");");

        db.execSQL(sql.toString());
    }

    /**
     * A bookmark must name a book, chapter and page. UNIT_ID is its only optional locator, and a
     * deleted book takes its bookmarks with it.
     */
    private void createBookmarksTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(BOOKMARKS_TABLE_NAME);
        sql.append("(");

        sql.append(ID).append(" integer primary key autoincrement, ");
        sql.append(FIELD_BOOK_ID).append(" integer not null, ");
        sql.append(FIELD_UNIT_ID).append(" integer, ");
        sql.append(FIELD_CHAPTER).append(" integer not null, ");
        sql.append(FIELD_PAGE).append(" integer not null, ");

        sql.append(FIELD_CREATION_DATE).append(" text not null, ");

        sql.append("foreign key(").append(FIELD_BOOK_ID).append(") references ").append(BOOKS_TABLE_NAME)
                .append("(").append(ID).append(") on delete cascade");

        sql.append(");");

        db.execSQL(sql.toString());
    }

    /**
     * Holds highlight and note rows, each with a required IS_NOTE integer. UNIT_ID, TEXT, LOCATION
     * and the colour are optional, and rows cascade away with their book.
     */
    private void createHighlightObjectsTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(HIGHLIGHT_OBJECTS_TABLE_NAME);
        sql.append("(");

        sql.append(ID).append(" integer primary key autoincrement, ");
        sql.append(FIELD_BOOK_ID).append(" integer not null, ");
        sql.append(FIELD_UNIT_ID).append(" integer, ");
        sql.append(FIELD_TEXT).append(" text, ");
        sql.append(FIELD_CHAPTER).append(" integer not null, ");
        sql.append(FIELD_PAGE).append(" integer not null, ");
        sql.append(FIELD_LOCATION).append(" text, ");
        sql.append(FIELD_CREATION_DATE).append(" text not null, ");
        sql.append(FIELD_COLOR).append(" integer, ");
        sql.append(FIELD_IS_NOTE).append(" integer not null, ");

        sql.append("foreign key(").append(FIELD_BOOK_ID).append(") references ").append(BOOKS_TABLE_NAME)
                .append("(").append(ID).append(") on delete cascade");

        sql.append(");");

        db.execSQL(sql.toString());
    }

    /**
     * A plain link table with no foreign keys or uniqueness constraint. Nothing cascades into it,
     * and the same bundle and book pair can be inserted more than once.
     */
    private void createBundlesBooksRelationsTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(BUNDLES_BOOKS_RELATIONS_TABLE_NAME);
        sql.append("(");

        sql.append(ID).append(" integer primary key autoincrement, ");
        sql.append(FIELD_BUNDLE_ID).append(" string not null, ");
        sql.append(FIELD_BOOK_ID).append(" integer not null");

        sql.append(");");

        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies each step in order, from the version just after oldVersion through newVersion;
        // going from 34 to 39, for example, runs V35, V36, V37, V38 and V39. SQLiteOpenHelper runs
        // this inside a transaction, so an exception escaping any updater rolls back all earlier
        // database steps and leaves the stored version unchanged. File and preference changes made
        // by V38 are not undone.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            DatabaseUpdater updaterForVersion = updatersMap.get(i);
            if (updaterForVersion != null) {
                updaterForVersion.updateDatabase(db);
            }
        }
    }

    /**
     * One upgrade step. It receives a database already at the previous version.
     */
    private interface DatabaseUpdater {
        void updateDatabase(SQLiteDatabase db);
    }

    private static class DatabaseUpdaterV31 implements DatabaseUpdater {
        @Override
        public void updateDatabase(SQLiteDatabase db) {
            // Both ALTER statements share one try, so an SQLiteException from the Books alter,
            // such as the column already existing, also skips the Packages alter. The error is
            // only logged, and the upgrade continues.
            try {
                StringBuilder sql = new StringBuilder();
                sql.append("alter table ").append(BOOKS_TABLE_NAME);
                sql.append(" add ").append(FIELD_FOOTNOTES).append(" text");

                db.execSQL(sql.toString());

                StringBuilder sql1 = new StringBuilder();
                sql1.append("alter table ").append(PACKAGES_TABLE_NAME);
                sql1.append(" add ").append(FIELD_FOOTNOTES).append(" text");

                db.execSQL(sql1.toString());
            } catch (SQLiteException ex) {
                Log.i(LOG_TAG, String.format("Ignoring exception: %s", ex.toString()));
            }
        }
    }

    private static class DatabaseUpdaterV32 implements DatabaseUpdater {
        @Override
        public void updateDatabase(SQLiteDatabase db) {
            // Unlike V31, the V32 to V35 steps catch nothing, so a failing ALTER aborts and rolls
            // back the whole upgrade.
            StringBuilder sql = new StringBuilder();
            sql.append("alter table ").append(BOOKS_TABLE_NAME);
            sql.append(" add ").append(FIELD_IMAGE_URL_ID).append(" text");

            db.execSQL(sql.toString());
        }
    }

    private static class DatabaseUpdaterV33 implements DatabaseUpdater {
        @Override
        public void updateDatabase(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();
            sql.append("alter table ").append(BUNDLES_TABLE_NAME);
            sql.append(" add ").append(FIELD_BUNDLE_SOURCE).append(" text");

            db.execSQL(sql.toString());
        }
    }

    private static class DatabaseUpdaterV34 implements DatabaseUpdater {
        @Override
        public void updateDatabase(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();
            sql.append("alter table ").append(BUNDLES_TABLE_NAME);
            sql.append(" add ").append(FIELD_BUNDLE_TITLE).append(" text");

            db.execSQL(sql.toString());
        }
    }

    private static class DatabaseUpdaterV35 implements DatabaseUpdater {
        @Override
        public void updateDatabase(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();
            sql.append("alter table ").append(BUNDLES_TABLE_NAME);
            sql.append(" add ").append(FIELD_BUNDLE_RESTORED).append(" integer");

            db.execSQL(sql.toString());
        }
    }

    private static class DatabaseUpdaterV36 implements DatabaseUpdater {
        @Override
        public void updateDatabase(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();

//            Delete all user notes and highlights found in the database that are related to Epub2 or Pdf
            sql.append("delete from ").append(HIGHLIGHT_OBJECTS_TABLE_NAME);
            // The ids are chosen through an inner join on BOOK_ID because SQLite DELETE cannot
            // join directly. The format match is case-sensitive here, unlike the UPPER() match
            // used for Packages in the TOC reset.
            sql.append(" where ").append(HIGHLIGHT_OBJECTS_TABLE_NAME).append(".").append(ID);
            sql.append(" IN ( Select ").append(HIGHLIGHT_OBJECTS_TABLE_NAME).append(".").append(ID);
            sql.append(" from ").append(HIGHLIGHT_OBJECTS_TABLE_NAME);
            sql.append(" INNER JOIN ").append(BOOKS_TABLE_NAME).append(" ON ").append(HIGHLIGHT_OBJECTS_TABLE_NAME).append(".")
                    .append(FIELD_BOOK_ID).append(" = ").append(BOOKS_TABLE_NAME).append(".").append(ID);
            sql.append(" where ").append(BOOKS_TABLE_NAME).append(".").append(FIELD_FORMAT).append(" = ").append("'Pdf' OR ")
                    .append(BOOKS_TABLE_NAME).append(".").append(FIELD_FORMAT).append(" = ").append("'Epub2' )");
            db.execSQL(sql.toString());

//            Delete all bookmarks found in the database that are related to Epub2 or Pdf
            StringBuilder sql2 = new StringBuilder();
            sql2.append("delete from ").append(BOOKMARKS_TABLE_NAME);
            sql2.append(" where ").append(BOOKMARKS_TABLE_NAME).append(".").append(ID);
            sql2.append(" IN ( Select ").append(BOOKMARKS_TABLE_NAME).append(".").append(ID);
            sql2.append(" from ").append(BOOKMARKS_TABLE_NAME);
            sql2.append(" INNER JOIN ").append(BOOKS_TABLE_NAME).append(" ON ").append(BOOKMARKS_TABLE_NAME).append(".")
                    .append(FIELD_BOOK_ID).append(" = ").append(BOOKS_TABLE_NAME).append(".").append(ID);
            sql2.append(" where ").append(BOOKS_TABLE_NAME).append(".").append(FIELD_FORMAT).append(" = ").append("'Pdf' OR ")
                    .append(BOOKS_TABLE_NAME).append(".").append(FIELD_FORMAT).append(" = ").append("'Epub2' )");

            db.execSQL(sql2.toString());

            // Runs after both deletes: it resets TOC for the same formats, then creates FDFInfo if
            // it is absent.
            resetTocFromDbForEPub2AndPdf(db);

            createFDFDataTable(db);
        }

        /**
         * Serializes one new DefaultTableOfContents with IOUtil.writeToString, then writes that
         * text as a quoted SQL literal into the TOC of the matching Books and Packages rows.
         */
        private void resetTocFromDbForEPub2AndPdf(SQLiteDatabase db) {
            String tocData = null;

            try {
                tocData = IOUtil.writeToString(new DefaultTableOfContents());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Books match the format exactly ('Pdf' or 'Epub2'), while Packages below match
            // through UPPER. A package stored as 'pdf' is therefore reset, but a book stored as
            // 'pdf' is not.
            String bookQuery = "UPDATE " + BOOKS_TABLE_NAME + " SET " + FIELD_TOC +
                    " = '" + tocData + "' WHERE " + BOOKS_TABLE_NAME + "." + FIELD_FORMAT +
                    " = 'Pdf' OR " + BOOKS_TABLE_NAME + "." + FIELD_FORMAT +
                    " = 'Epub2'";

            db.execSQL("" + bookQuery);

            String packageQuery = "UPDATE " + PACKAGES_TABLE_NAME + " SET " + FIELD_TOC +
                    " = '" + tocData + "' WHERE UPPER(" + PACKAGES_TABLE_NAME + "." + FIELD_PACKAGE_FORMAT +
                    ") = 'PDF' OR UPPER(" + PACKAGES_TABLE_NAME + "." + FIELD_PACKAGE_FORMAT +
                    ") = 'EPUB2'";

            db.execSQL("" + packageQuery);
        }
    }

    private static class DatabaseUpdaterV37 implements DatabaseUpdater {
        @Override
        public void updateDatabase(SQLiteDatabase db) {
            // TOC is reset before the glossary. Both touch only Epub3 rows: Books by an exact
            // 'Epub3' match, Packages by UPPER of the format equalling 'EPUB3'.
            resetTocFromDbForEPub3(db);
            resetGlossaryFromDbForEPub3(db);
        }

        /**
         * Stores whatever IOUtil.writeToString returns for a null input as the GLOSSARY of every
         * Epub3 book and package.
         */
        private void resetGlossaryFromDbForEPub3(SQLiteDatabase db) {
            String glossaryData = null;

            try {
                glossaryData = IOUtil.writeToString(null);
            } catch (IOException e) {
                e.printStackTrace();
            }

            String bookQuery = "UPDATE " + BOOKS_TABLE_NAME + " SET " + FIELD_GLOSSARY +
                    " = '" + glossaryData + "' WHERE " + BOOKS_TABLE_NAME + "." + FIELD_FORMAT +
                    " = 'Epub3'";

            db.execSQL("" + bookQuery);

            String packageQuery = "UPDATE " + PACKAGES_TABLE_NAME + " SET " + FIELD_GLOSSARY +
                    " = '" + glossaryData + "' WHERE UPPER(" + PACKAGES_TABLE_NAME + "." +
                    FIELD_PACKAGE_FORMAT + ") = 'EPUB3'";

            db.execSQL("" + packageQuery);
        }

        private void resetTocFromDbForEPub3(SQLiteDatabase db) {
            String tocData = null;

            try {
                tocData = IOUtil.writeToString(new DefaultTableOfContents());
            } catch (IOException e) {
                e.printStackTrace();
            }

            String bookQuery = "UPDATE " + BOOKS_TABLE_NAME + " SET " + FIELD_TOC +
                    " = '" + tocData + "' WHERE " + BOOKS_TABLE_NAME + "." + FIELD_FORMAT +
                    " = 'Epub3'";

            db.execSQL("" + bookQuery);

            String packageQuery = "UPDATE " + PACKAGES_TABLE_NAME + " SET " + FIELD_TOC +
                    " = '" + tocData + "' WHERE UPPER(" + PACKAGES_TABLE_NAME + "." +
                    FIELD_PACKAGE_FORMAT + ") = 'EPUB3'";

            db.execSQL("" + packageQuery);
        }
    }

    private static class DatabaseUpdaterV38 implements  DatabaseUpdater {
        @Override
        public void updateDatabase(final SQLiteDatabase db) {
            // Never touches the database. It moves per-book page counts from files into
            // SharedPreferences, so the onUpgrade transaction does not cover this step.
            extractOldPageNumberOfEpub2sAndDeletePageIndexingFiles();
        }

        private void extractOldPageNumberOfEpub2sAndDeletePageIndexingFiles() {
            final SharedPreferences sharedPreferences = ETextBooksApplication.getInstance().getSharedPreferences("PageNumberPrefs", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // getInternalPath() is concatenated directly, so it must end with a separator for this
            // to name its pageIndexing child.
            final File pageIndexingDir = new File(ETextBooksApplication.getInstance().getInternalPath() + "pageIndexing");
            final File[] files = pageIndexingDir.listFiles();
            // listFiles returns null when the directory is missing or unreadable; the loop is then
            // skipped and commit writes an empty edit.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    final File file = files[i];
                    int totalPageCount = 0;
                    try {
                        final FileInputStream fis = new FileInputStream(file);
                        final String jsonString = Extensions.toString(fis);
                        fis.close();
                        if (Extensions.isNotEmpty(jsonString)) {
                            // A file holds one or more JSON arrays joined by a fixed separator,
                            // and the page count is their total element count. Two arrays of 3 and
                            // 4 entries, for example, give 7.
                            String[] jsonStrings = jsonString.split("~hmhepub2~");
                            for (int index = 0; index < jsonStrings.length; index++) {
                                final JSONArray jsonArray = new JSONArray(jsonStrings[index]);
                                totalPageCount += jsonArray.length();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The count is stored under the file's name, then the file is deleted whether
                    // or not reading succeeded. After a parse error the partial sum is kept: a
                    // first array of 5 entries followed by an invalid piece stores 5, and an
                    // unreadable file stores 0.
                    editor.putInt(file.getName(), totalPageCount);
                    file.delete();
                }
            }
            // commit writes synchronously, once after all files. An unchecked exception in the
            // loop leaves every count unsaved, although files already deleted stay deleted.
            editor.commit();
        }

    }

    /**
     * Logs a warning, then reruns the V38 step. V38 deletes each file it counts, so when both run
     * in one upgrade, the second pass only sees files the first pass could not delete and rewrites
     * their counts.
     */
    private static class DatabaseUpdaterV39 extends DatabaseUpdaterV38 implements  DatabaseUpdater {
        @Override
        public void updateDatabase(final SQLiteDatabase db) {
            Log.w(LOG_TAG, "!!! updating DB to v39");
            super.updateDatabase(db);
        }
    }
}
