/*
 * Bridges bundle import and the library store held by LibraryManager. It checks whether a bundle
 * is already present by ID or code, inserts bundle metadata before its books, and returns -1 or
 * null when nothing was added. It also reads format-specific metadata into book units, cleans up
 * unit files and local bundle files already in the library, and checks internal storage against a
 * fixed reserve in megabytes.
 */
package com.solrirel.etextbooks2.downloadCenter.importing;

import android.content.Context;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.downloadCenter.local.LocalContentFolderUpdater;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.model.book.MetaInfoProvider;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.model.book.toc.TableOfContentProvider;
import com.solrirel.etextbooks2.model.epub2.readers.Epub2Reader;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.EpubMetaInfoProvider;
import com.solrirel.etextbooks2.model.epub3.readers.EpubReader;
import com.solrirel.etextbooks2.model.pdf.PDFMetaInfoProvider;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class BundleImportHelper {
    /**
     * Matches one or more word characters followed by ".zip", case-sensitive: "ABC_12.zip"
     * matches, while "my book.zip", "a.b.zip" and "ABC.ZIP" do not.
     */
    private static final String BUNDLE_NAME_PATTERN = "^[\\w]+(\\.zip)$";
    /**
     * Reserve kept free on internal storage; it is added to every import size and is the threshold
     * for the no-space check.
     */
    public static final int MINIMUM_FREE_SPACE_IN_MB = 10;
    private Context context = null;

    public BundleImportHelper(Context context) {
        this.context = context;
    }

    public boolean containsInLibrary(final String bundleCode) {
        return LibraryManager.get().containsBundle(bundleCode);
    }

    public boolean containsInLibrary(final long bundleId) {
        return LibraryManager.get().containsBundle(bundleId);
    }

    public boolean containsInLibrary(final BundleData bundle) {
        // A match on either the ID or the code counts as present.
        return containsInLibrary(bundle.getBundleID())
                || containsInLibrary(bundle.getBundleCode());
    }

    /**
     * Determine whether bundle is expired according to it expiration date.
     * Bundle is expired if expiration date is older than current time.
     *
     * @param bundle bundle for checking
     * @return true is bundle is expired; otherwise, false
     */
    public boolean isBundleExpired(final BundleData bundle) {
        Date now = new Date();
        // Requires a non-null expiry date; a date equal to the current instant is not expired.
        return bundle.getExpiryDate().before(now);
    }

    public void updateBundleWithBooks(final BundleData bundle) {
        final LibraryManager libraryManager = LibraryManager.get();
        // Books are written first with Common state, replacing existing rows, and then the bundle
        // record is updated.
        libraryManager.addBundleBooksOverridingExisting(bundle, Book.BookState.Common);
        libraryManager.updateBundle(bundle);
    }

    public void updateBundleWithUnavailableBooks(final BundleData bundle,
                                                 final BundleData.BundleState bundleState) {
        // The state is set before updateBundle so that the stored record carries it; the books are
        // then added as Deleted without replacing rows that already exist.
        bundle.setState(bundleState);
        final LibraryManager libraryManager = LibraryManager.get();
        libraryManager.updateBundle(bundle);
        libraryManager.addBundleBooksWithoutOverrideExisting(bundle, Book.BookState.Deleted);
    }

    public void updateBundleState(final String bundleCode,
                                  final BundleData.BundleState bundleState) {
        LibraryManager.get().updateBundleState(bundleCode, bundleState);
    }

    public void removeBundleFromLibrary(final String bundleCode) {
        LibraryManager.get().removeBundleFromLibrary(bundleCode);
    }

    public BundleData importEmptyBundle(final String bundleCode,
                                        final BundleData.BundleSource bundleSource,
                                        final BundleData.BundleState bundleState) {
        final BundleData tempBundle =
                BundleData.createEmptyBundle(bundleCode, bundleSource, bundleState);
        return importBundleToLibrary(tempBundle);
    }

    public BundleData importBundleToLibrary(BundleData bundle) {
        // Yields -1 when the bundle is already in the library or its metadata insert fails, and
        // either case returns null.
        int bundleId =
                importBundleToLibraryWithBooksStatus(bundle, Book.BookState.Common);
        if (bundleId == -1) {
            bundle = null;
        }
        return bundle;
    }

    public BundleData importBundleToLibraryWithUnavailableBooks(BundleData bundle,
                                                                BundleData.BundleState bundleState) {
        // The state is set before the insert, so it is stored with the metadata even though the
        // caller gets null on failure.
        bundle.setState(bundleState);

        int bundleId = importBundleToLibraryWithoutOverrideExistingBooks(bundle, Book.BookState.Deleted);
        if (bundleId == -1) {
            bundle = null;
        }
        return bundle;
    }

    private int importBundleToLibraryWithoutOverrideExistingBooks(BundleData bundle, Book.BookState bookState) {
        int bundleId = -1;
        if (!containsInLibrary(bundle)) {
            bundleId = addBundleWithoutOverrideExistingBooks(bundle, bookState);
        }
        return bundleId;
    }

    private int addBundleWithoutOverrideExistingBooks(BundleData bundle, Book.BookState bookState) {
        final LibraryManager libraryManager = LibraryManager.get();
        // Books are added only after the metadata insert succeeds, so a failed insert leaves no
        // orphan book rows.
        final int bundleId = libraryManager.addBundleMetaData(bundle);
        if (bundleId != -1) {
            libraryManager.addBundleBooksWithoutOverrideExisting(bundle, bookState);
        }
        return bundleId;
    }

    public int importBundleToLibraryWithBooksStatus(BundleData bundleData, Book.BookState bookState) {
        int bundleSqlId = -1;
        if (!containsInLibrary(bundleData)) {
            bundleSqlId = addBundle(bundleData, bookState);
        }
        return bundleSqlId;
    }

    private static int addBundle(BundleData bundle, Book.BookState bookState) {
        final LibraryManager libraryManager = LibraryManager.get();
        final int bundleSqlId = libraryManager.addBundleMetaData(bundle);
        if (bundleSqlId != -1) {
            libraryManager.addBundleBooksOverridingExisting(bundle, bookState);
        }
        return bundleSqlId;
    }

    public String getRealResourceId(String strUrlId) {
        String resourceId = strUrlId;
        if (strUrlId.contains("uuid")) {
            final int index = strUrlId.lastIndexOf(':');
            // Keeps the text after the last colon, for example "urn:uuid:42ab" gives "42ab";
            // without a colon, lastIndexOf returns -1 and the whole string is kept.
            resourceId = strUrlId.substring(index + 1);
        }
        return resourceId;
    }

    public void removeBookUnitFiles(List<PackageType> bookUnits) {
        File file;
        for (PackageType bookUnit : bookUnits) {
            // A unit that failed before its copy began has no URL yet.
            if (bookUnit.getUrl() == null) {
                continue;
            }
            file = new File(bookUnit.getUrl());
            // Only regular files are deleted; directories are left alone, and the result of delete
            // is ignored.
            if (file.isFile() && file.exists()) {
                file.delete();
            }
        }
    }

    public boolean updateBookUnit(PackageType bookUnit) {
        final MetaInfoProvider metaInfoProvider = getMetaInfoProvider(bookUnit);
        boolean added = false;
        // The date, contents, page count and glossary are set, and the provider disposed, only for
        // a valid book; otherwise the unit is left unchanged and false is returned.
        if (metaInfoProvider.isBookValid()) {
            added = true;
            bookUnit.setAddedDate(new Date());
            TableOfContentProvider tocProvider = metaInfoProvider.getTableOfContentProvider();
            if (tocProvider != null) {
                bookUnit.setContent(tocProvider.getTableOfContents());
            }
            int pageCount = metaInfoProvider.getPageCount();
            bookUnit.setPageCount(pageCount);

            bookUnit.setGlossary(metaInfoProvider.getGlossary());
            metaInfoProvider.dispose();
        }
        return added;
    }

    private MetaInfoProvider getMetaInfoProvider(final PackageType bookUnit) {
        final Book.Format format = bookUnit.getFormat();
        MetaInfoProvider metaInfoProvider = null;
        String bookUrl = bookUnit.getUrl();
        // Pdf reads the file directly, while Epub2 and Epub3 first parse the zip with their own
        // reader and then share EpubMetaInfoProvider.
        switch (format) {
            case Pdf:
                File file = new File(bookUrl);
                metaInfoProvider = new PDFMetaInfoProvider(file, context, format);
                break;
            case Epub2:
                EpubBook epub2Book = Epub2Reader.readZipNew(bookUrl);
                metaInfoProvider = new EpubMetaInfoProvider(context, epub2Book);
                break;
            case Epub3:
                EpubBook epubBook = EpubReader.readZipNew(bookUrl);
                metaInfoProvider = new EpubMetaInfoProvider(context, epubBook);
                break;
        }
        return metaInfoProvider;
    }

    public static boolean isValidBundleName(String bundleFileName) {
        return bundleFileName.matches(BUNDLE_NAME_PATTERN);
    }

    public static List<String> getNewBundles(Set<String> bundles) {
        List<String> newBundles = new ArrayList<>();
        // A null or empty set gives an empty list.
        if (bundles != null && bundles.size() != 0) {
            Set<String> existingBundleCodes = LibraryManager.get().getBundleCodes();
            // Existing codes are lowercased before the lookup.
            existingBundleCodes = StringUtil.toLowerCase(existingBundleCodes);
            for (String bundleName : bundles) {
                String bundleCode = StringUtil.getBundleCodeFromFileName(bundleName);
                if (!existingBundleCodes.contains(bundleCode)) {
                    newBundles.add(bundleName);
                } else {
                    // A bundle whose code is already in the library is not returned, and its file
                    // in the local content folder is deleted instead.
                    File bundleFile = LocalContentFolderUpdater.getBundleFile(
                            bundleName, LocalContentFolderUpdater.LOCAL_CONTENT_FOLDER);
                    if (bundleFile != null) {
                        bundleFile.delete();
                    }
                }
            }
        }
        return newBundles;
    }

    public static long getFreeInternalSpace() {
        final File internalFolder = ETextBooksApplication.getInstance().getInternalAppFolder();
        return internalFolder.getUsableSpace();
    }

    public static boolean isNoSpaceLeftOnInternalStorage() {
        int freeInternalSpaceInMb = getFreeInternalSpaceInMB();
        // Strict comparison: exactly 10 MB free still counts as enough.
        return freeInternalSpaceInMb < MINIMUM_FREE_SPACE_IN_MB;
    }

    public static boolean isSpaceEnoughOnInternalStorageInMB(int sizeRequiredInMb) {
        // Strict comparison: if the required space equals the free space, the result is false.
        return sizeRequiredInMb < getFreeInternalSpaceInMB();
    }

    public static boolean isSpaceEnoughToImport(int importedSizeInMb) {
        // For example, a 50 MB package needs 60 MB, so more than 60 MB must be free.
        int requiredInternalSpace = getRequiredSpaceToImportInMB(importedSizeInMb);
        return isSpaceEnoughOnInternalStorageInMB(requiredInternalSpace);
    }

    public static int getRequiredSpaceToImportInMB(int packageSizeInMb) {
        return packageSizeInMb + MINIMUM_FREE_SPACE_IN_MB;
    }

    public static int getFreeInternalSpaceInMB() {
        // Integer division truncates, so 15.9 MiB of usable space reports as 15.
        return (int) (getFreeInternalSpace() / (1024 * 1024));
    }
}
