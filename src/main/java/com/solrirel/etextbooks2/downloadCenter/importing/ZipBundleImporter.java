/*
 * Imports a zipped bundle of books. It reads the bundle's XML descriptor, checks library
 * membership, expiry and free space, then decodes each book's thumbnail into the image cache and
 * copies each book unit file into the app's internal folder. Progress is reported against the
 * summed uncompressed size of all zip entries. The path-based overloads open and close the ZipFile
 * and turn a failure to open it into a Corrupted record, while the ZipFile overloads do the work.
 * importBundle records outcomes through the helper's importBundleToLibrary calls and
 * reimportBundle through its updateBundle calls, after removing book files already written when
 * copying fails.
 */
package com.solrirel.etextbooks2.downloadCenter.importing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.cache.ImageCache;
import com.solrirel.etextbooks2.exceptions.NotEnoughSpaceException;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.util.IOUtil;
import com.solrirel.etextbooks2.util.ProgressHandler;
import com.solrirel.etextbooks2.util.ProgressListener;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ZipBundleImporter {

	/**
	 * Thumbnails and book units are looked up as entries under this folder inside the zip.
	 */
	private static final String RESOURCE_FOLDER = "res";
    /**
     * The descriptor is read from the zip's root, and its entry size is the first progress step
     * added.
     */
    private static final String BUNDLE_DATA_FILE_NAME = "enterprisepackage.xml";

    /**
     * Does the library lookups, state recording, space checks, resource id mapping and file
     * cleanup for every import path.
     */
    private BundleImportHelper helper;

	public ZipBundleImporter(Context context) {
		helper = new BundleImportHelper(context);
	}

	/**
	 * Same as the four-argument overload, with no progress listener.
	 */
	public BundleImportResult importBundle(String pathToZip, String bundleCode, BundleData.BundleSource source) {
		return importBundle(pathToZip, bundleCode, source, null);
	}

	/**
	 * Only the ZipFile constructor can raise IOException here, because the ZipFile overload
	 * declares none. In that case an empty bundle is recorded under bundleCode as Corrupted, and
	 * the returned Corrupt result carries no code.
	 */
	public BundleImportResult importBundle(String pathToZip, String bundleCode,
                                           BundleData.BundleSource source,
                                           ProgressListener progressListener) {
        BundleImportResult result;
		ZipFile zip = null;
		try {
			zip = new ZipFile(pathToZip);
			result = importBundle(zip, bundleCode, source, progressListener);
		} catch (IOException e) {
            helper.importEmptyBundle(bundleCode, source, BundleData.BundleState.Corrupted);
            result = new BundleImportResult(BundleImportResult.Status.Corrupt);
		} finally {
			// A close failure is ignored because the result has already been decided.
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * Same as the path-based importBundle, but a zip that cannot be opened only updates the state
	 * stored for bundleCode instead of recording a new bundle.
	 */
	public BundleImportResult reimportBundle(String pathToZip, String bundleCode,
                                                   BundleData.BundleSource source, ProgressListener progressListener) {
		BundleImportResult result;
		ZipFile zip = null;
		try {
			zip = new ZipFile(pathToZip);
			result = reimportBundle(zip, bundleCode, source, progressListener);
		} catch (IOException e) {
			helper.updateBundleState(bundleCode, BundleData.BundleState.Corrupted);
			result = new BundleImportResult(BundleImportResult.Status.Corrupt);
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException ignore) {}
			}
		}
		return result;
	}

	/**
	 * Follows the same steps as importBundle but has no library membership checks, and it records
	 * each outcome by updating the stored bundle.
	 */
	public BundleImportResult reimportBundle(ZipFile zip, String bundleCode,
                                                   BundleData.BundleSource source, ProgressListener progressListener) {
		// Entries the descriptor never references are counted in this total but never added as
		// progress, so progress can end below it.
		long fullZipSize = getTotalZipSize(zip);
		ProgressHandler progressHandler = new ProgressHandler(progressListener, fullZipSize);

		BundleData bundle;
        BundleImportResult result;
        try {
			bundle = readBundleData(zip);
			progressHandler.addProgress(getZipEntry(zip, BUNDLE_DATA_FILE_NAME).getSize());
		} catch (Exception e) {
            helper.updateBundleState(bundleCode, BundleData.BundleState.Corrupted);
            return new BundleImportResult(BundleImportResult.Status.Corrupt);
		}

		// ensuring correct bundleCode and source were set to the bundle data
		bundle.setBundleCode(bundleCode);
		// The code and source from the caller replace whatever the descriptor carried before
		// anything is recorded.
		bundle.setSource(source);

        if (helper.isBundleExpired(bundle)) {
            helper.updateBundleWithUnavailableBooks(bundle, BundleData.BundleState.Expired);
            result = new BundleImportResult(BundleImportResult.Status.Expired, bundle.getBundleCode());
		} else {
            // The descriptor's size in MB drives the space check, and it also drives the
            // required-space figure returned with NotEnoughMemory.
            int bundleSizeInMB = bundle.getBookCollectionDetails().getSize();
            if (!BundleImportHelper.isSpaceEnoughToImport(bundleSizeInMB)) {
                helper.updateBundleWithUnavailableBooks(bundle, BundleData.BundleState.NotEnoughSpace);
                result = new BundleImportResult(BundleImportResult.Status.NotEnoughMemory, bundle.getBundleCode(),
                        BundleImportHelper.getRequiredSpaceToImportInMB(bundleSizeInMB));
            } else {
                try {
                    // Thumbnails go first, so a failure there happens before any book file has
                    // been written.
                    proceedBundleThumbnailResources(zip, bundle, progressHandler);
                    importBundleBooksAndDeleteOnError(zip, bundle, progressHandler);
                } catch (BundleCorruptedException | IOException e) {
                    // Book files copied before the failure were already removed inside
                    // importBundleBooksAndDeleteOnError, so only the state is recorded here.
                    helper.updateBundleWithUnavailableBooks(bundle, BundleData.BundleState.Corrupted);
                    return new BundleImportResult(BundleImportResult.Status.Corrupt, bundle.getBundleCode());
                } catch (NotEnoughSpaceException e) {
                    helper.updateBundleWithUnavailableBooks(bundle, BundleData.BundleState.NotEnoughSpace);
                    return new BundleImportResult(BundleImportResult.Status.NotEnoughMemory,
                            bundle.getBundleCode(), BundleImportHelper.getRequiredSpaceToImportInMB(bundleSizeInMB));
                }

                // Reached only after every unit of every book has been copied and has passed
                // updateBookUnit.
                helper.updateBundleWithBooks(bundle);
                result = new BundleImportResult(BundleImportResult.Status.Imported, bundle.getBundleCode());
            }
		}

		return result;
	}

	/**
	 * Same as the four-argument overload, with no progress listener.
	 */
	public BundleImportResult importBundle(ZipFile zip, String bundleCode, BundleData.BundleSource source) {
		return importBundle(zip, bundleCode, source, null);
	}

	/**
	 * Checks membership twice: by the caller's code before the zip is read, and by the
	 * descriptor's bundle ID after. Either hit returns AlreadyInLibrary with the caller's code and
	 * records nothing.
	 */
	public BundleImportResult importBundle(ZipFile zip, String bundleCode,
                                                 BundleData.BundleSource source, ProgressListener progressListener) {
        BundleImportResult result;

		if (helper.containsInLibrary(bundleCode)) {
			result = new BundleImportResult(BundleImportResult.Status.AlreadyInLibrary, bundleCode);
		} else {
			long fullZipSize = getTotalZipSize(zip);
			ProgressHandler progressHandler = new ProgressHandler(progressListener, fullZipSize);

            BundleData bundle;
			try {
				bundle = readBundleData(zip);
				progressHandler.addProgress(getZipEntry(zip, BUNDLE_DATA_FILE_NAME).getSize());
			} catch (Exception e) {
                helper.importEmptyBundle(bundleCode, source, BundleData.BundleState.Corrupted);
                // The bundle ID is unknown at this point, so the empty bundle is recorded under
                // the caller's code.
                return new BundleImportResult(BundleImportResult.Status.Corrupt);
			}

			if (helper.containsInLibrary(bundle.getBundleID())) {
				result = new BundleImportResult(BundleImportResult.Status.AlreadyInLibrary, bundleCode);
			} else {
				// ensuring correct bundleCode and source were set to the bundle data
				bundle.setBundleCode(bundleCode);
				bundle.setSource(source);

				if (helper.isBundleExpired(bundle)) {
                    helper.importBundleToLibraryWithUnavailableBooks(bundle, BundleData.BundleState.Expired);
                    result = new BundleImportResult(BundleImportResult.Status.Expired, bundle.getBundleCode());
				} else {
                    int bundleSizeInMB = bundle.getBookCollectionDetails().getSize();
                    if (!BundleImportHelper.isSpaceEnoughToImport(bundleSizeInMB)) {
                        helper.importBundleToLibraryWithUnavailableBooks(bundle, BundleData.BundleState.NotEnoughSpace);
                        result = new BundleImportResult(BundleImportResult.Status.NotEnoughMemory,
                                bundle.getBundleCode(), BundleImportHelper.getRequiredSpaceToImportInMB(bundleSizeInMB));
                    } else {
                        try {
                            proceedBundleThumbnailResources(zip, bundle, progressHandler);
                            importBundleBooksAndDeleteOnError(zip, bundle, progressHandler);
                        } catch (BundleCorruptedException e) {
                            helper.importBundleToLibraryWithUnavailableBooks(bundle, BundleData.BundleState.Corrupted);
                            return new BundleImportResult(BundleImportResult.Status.Corrupt, bundle.getBundleCode());
                        } catch (IOException e) {
                            helper.importBundleToLibraryWithUnavailableBooks(bundle, BundleData.BundleState.Corrupted);
                            return new BundleImportResult(BundleImportResult.Status.Corrupt, bundle.getBundleCode());
                        } catch (NotEnoughSpaceException e) {
                            helper.importBundleToLibraryWithUnavailableBooks(bundle, BundleData.BundleState.NotEnoughSpace);
                            return new BundleImportResult(BundleImportResult.Status.NotEnoughMemory,
                                    bundle.getBundleCode(), BundleImportHelper.getRequiredSpaceToImportInMB(bundleSizeInMB));
                        }

                        // Only this path and the failure branches above add the bundle to the
                        // library, each with a state matching the outcome.
                        helper.importBundleToLibrary(bundle);
                        result = new BundleImportResult(BundleImportResult.Status.Imported, bundle.getBundleCode());
                    }
				}
			}
		}

		return result;
	}

	/**
	 * Parses the descriptor with Simple XML. An IOException is rethrown unchanged, and any other
	 * failure, including a missing entry, is wrapped in BundleDataParseException.
	 */
	private BundleData readBundleData(ZipFile zip) throws IOException, BundleDataParseException {
		InputStream is = null;
		BundleData bundleData;
		try {
			is = zip.getInputStream(getZipEntry(zip, BUNDLE_DATA_FILE_NAME));
			Serializer serializer = new Persister();
			bundleData = serializer.read(BundleData.class, is);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new BundleDataParseException(e);
		} finally {
			// Closes the stream whether the parse succeeds or fails.
			IOUtil.closeStream(is);
		}

		return bundleData;
	}

	/**
	 * For each book, maps the image id to a resource id and reads res/<id>. A missing entry throws
	 * FileNotFoundException, which callers treat as Corrupt. An image that does not decode is
	 * skipped, and the book keeps its imageUrl.
	 */
	private void proceedBundleThumbnailResources(ZipFile zip, BundleData bundle, ProgressHandler progressHandler)
            throws IOException, NotEnoughSpaceException {
		List<Book> books = bundle.getBookCollectionDetails().getBookProducts();
		for (Book book : books) {
			String resId = helper.getRealResourceId(book.getImageUrlId());
			// Built with File, so the name uses the platform separator, and getZipEntry also tries
			// it with backslashes.
			String resPath = new File(RESOURCE_FOLDER, resId).getPath();
			ZipEntry entry = getZipEntry(zip, resPath);
			if (entry == null) {
				throw new FileNotFoundException("Can`t find file " + resPath + " in " + zip.getName());
			}

            InputStream imageStream = null;
            try {
                imageStream = zip.getInputStream(entry);
                Bitmap image = BitmapFactory.decodeStream(imageStream);
                if (image != null) {
                    // The cache key is the hash of the book title, so books with equal titles
                    // share one key.
                    String localUrl = ImageCache.get().put(String.valueOf(book.getTitle().hashCode()), image);
                    if (StringUtil.isNotEmpty(localUrl)) {
                        book.setImageUrl(localUrl);
                    }
                }
            } catch (IOException e) {
                // A read or cache write failure counts as NotEnoughSpace when internal storage is
                // full, and as plain IOException otherwise.
                if (BundleImportHelper.isNoSpaceLeftOnInternalStorage()) {
                    throw new NotEnoughSpaceException();
                } else {
                    throw e;
                }
            } finally {
                IOUtil.closeStream(imageStream);
            }

			// Progress grows by the uncompressed size of the thumbnail entry once it has been
			// handled.
			long entrySize = entry.getSize();
			progressHandler.addProgress(entrySize);
		}
	}

	/**
	 * Sums getSize over every entry, not only the ones the import reads.
	 */
	private long getTotalZipSize(ZipFile zip) {
		long fullZipSize = 0;
		ZipEntry entry;
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while(entries.hasMoreElements()) {
			entry = entries.nextElement();
			fullZipSize += entry.getSize();
		}
		return fullZipSize;
	}

	/**
	 * Copies every package unit of every book. On IOException or BundleCorruptedException it
	 * deletes the files of all units recorded so far before rethrowing.
	 */
	private void importBundleBooksAndDeleteOnError(ZipFile zip, BundleData bundle, ProgressHandler progressHandler)
            throws IOException, BundleCorruptedException, NotEnoughSpaceException {
		List<Book> books = bundle.getBookCollectionDetails().getBookProducts();
        List<PackageType> imported = new ArrayList<>();
        try {
            boolean valid;
            for (Book book : books) {
                for (PackageType bookUnit : book.getPackages()) {
                    // Recorded before the copy, so a unit whose copy fails midway or that fails
                    // updateBookUnit is also removed on rollback.
                    imported.add(bookUnit);
                    // copy bookUnit
                    importBookUnit(zip, book, bookUnit, progressHandler);

                    // A false result means the copied unit did not validate, which aborts the
                    // whole bundle as corrupted.
                    valid = helper.updateBookUnit(bookUnit);
                    if (!valid) {
                        throw new BundleCorruptedException();
                    }
                }
            }
        } catch (IOException e) {
            // Storage is checked before the files are removed, because removal frees space and
            // would hide the cause.
            boolean noSpaceLeft = BundleImportHelper.isNoSpaceLeftOnInternalStorage();
            helper.removeBookUnitFiles(imported);
            if (noSpaceLeft) {
                throw new NotEnoughSpaceException();
            } else {
                throw e;
            }
        } catch (BundleCorruptedException e) {
            helper.removeBookUnitFiles(imported);
            throw e;
        }
	}

    /**
     * The destination name is isbn_resourceId.extension. For isbn "123", resource id "abc" and Pdf
     * format, it gives "123_abc.pdf", and any other format gives ".epub". Returns the entry's
     * uncompressed size.
     */
    private long importBookUnit(ZipFile zip, Book book, PackageType bookUnit,
                               ProgressHandler progressHandler) throws IOException {
        String bookUnitFileName = new File(RESOURCE_FOLDER, helper.getRealResourceId(bookUnit.getResourceID()))
                .getPath();
        String extension = bookUnit.getFormat() == Book.Format.Pdf ? "pdf" : "epub";
        String destinationFileName = book.getIsbn() + "_" +
                helper.getRealResourceId(bookUnit.getResourceID()) + "." + extension;
        File bookUnitFile = new File(ETextBooksApplication.getInstance().getInternalAppFolder(), destinationFileName);
        // Appending "." makes this resolve to the app folder itself once isInsideFolder
        // canonicalizes it.
        File appFolder = new File(ETextBooksApplication.getInstance().getInternalAppFolder(), ".");
        // A name with parts such as "../" that resolves outside the app folder is rejected as
        // IOException, which ends the import as Corrupt.
        if (!isInsideFolder(bookUnitFile, appFolder)) {
            throw new IOException("Invalid book unit file name " + destinationFileName);
        }
        ZipEntry entry = getZipEntry(zip, bookUnitFileName);
        if (entry == null) {
            throw new FileNotFoundException("Can`t find file " + bookUnitFileName + " in " + zip.getName());
        }
        // The URL is set before the copy, so rollback finds a partly written file. The Downloaded
        // state is set only after the copy completes.
        bookUnit.setUrl(bookUnitFile.getAbsolutePath());
        copy(zip, entry, bookUnitFile, progressHandler);
        bookUnit.setState(PackageType.State.Downloaded);
        return entry.getSize();
    }

	/**
	 * Creates missing parent folders, then streams the entry into the file, with progress when a
	 * handler is given. In this class a handler is always passed.
	 */
	private void copy(ZipFile zip, ZipEntry zipEntry, File destinationFile, ProgressHandler progressHandler)
			throws IOException {
		if (!destinationFile.getParentFile().exists()) {
			destinationFile.getParentFile().mkdirs();
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = zip.getInputStream(zipEntry);
			// A null stream is treated like a missing entry.
			if (in == null) {
				throw new FileNotFoundException("Can`t find file " + zipEntry.getName() + " in " + zip.getName());
			}
			out = new FileOutputStream(destinationFile);
			if (progressHandler != null) {
				IOUtil.copy(in, out, progressHandler);
			} else {
				IOUtil.copy(in, out);
			}
		} finally {
			IOUtil.closeStream(in);
			// The output is closed even when the copy fails, leaving the partial file in place for
			// the caller's rollback.
			IOUtil.closeStream(out);
		}
	}

	/**
	 * Returns true when any ancestor of the file's canonical path equals the canonical folder, so
	 * files in nested subfolders also pass. Canonicalization resolves "..", so "x/../../y" is
	 * tested by where it really lands. The folder itself is not inside itself, because the walk
	 * starts at the file's parent.
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		File canonicalFolder = folder.getCanonicalFile();
		for (File parent = file.getCanonicalFile().getParentFile(); parent != null; parent = parent.getParentFile()) {
			if (parent.equals(canonicalFolder)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries the exact name first, then the same name with slashes replaced by backslashes for
	 * archives that store backslash separators. Returns null when neither exists.
	 */
	private static ZipEntry getZipEntry(ZipFile zip, String entryName) {
		ZipEntry entry;

		entry = zip.getEntry(entryName);
		if(entry == null) {
			// fall back to backslash-separated entry names
			entry = zip.getEntry(entryName.replace("/", "\\"));
		}
		return entry;
	}
}
