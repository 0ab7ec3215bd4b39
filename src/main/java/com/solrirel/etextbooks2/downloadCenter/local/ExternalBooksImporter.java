/*
 * Turns .pdf and .epub files into library books, either from explicit file paths or from an
 * imports folder seeded once from the bundled "books" assets. run() picks the path, and for the
 * folder path it lets a SampleChaptersHelper decide, from network and device-id state, when
 * importImpl scans the folder. Each accepted file is checked by isFileCorrect, copied into
 * internal storage, parsed into a Book through a MetaInfoProvider and added through
 * LibraryManager. Two pending flags and isCompleted make finish() report to the listener once,
 * after the asset copy and the helper work have both ended. The context must be a LoadingActivity,
 * because progress and password prompts are cast to it.
 */
package com.solrirel.etextbooks2.downloadCenter.local;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.PDFDocument;
import com.zaltero.gsdk.utils.FileHandler;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.LoadingActivity;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.cache.ImageCache;
import com.solrirel.etextbooks2.downloadCenter.SampleChaptersHelper;
import com.solrirel.etextbooks2.downloadCenter.network.NetworkReachability;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.model.book.MetaInfoProvider;
import com.solrirel.etextbooks2.model.book.toc.TableOfContentProvider;
import com.solrirel.etextbooks2.model.epub2.readers.Epub2Reader;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.EpubMetaInfoProvider;
import com.solrirel.etextbooks2.model.epub3.readers.EpubReader;
import com.solrirel.etextbooks2.model.pdf.PDFMetaInfoProvider;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public final class ExternalBooksImporter implements Runnable {

	private static final String ERROR_DIALOG_TAG = "errorDialogTag";
	private static final String TAG = "ExternalBooksImporter";
	/**
	 * Folder under the external app folder that holds books waiting to be imported; the
	 * constructor creates it when it is absent.
	 */
	private final File IMPORTS_FOLDER;
	private final Activity context;
	private final String[] urlsList;
	private OnExportCompleteListener onComplete;
	private boolean completedWithErrors;
	private String errorMessage;
	private boolean isCompleted;
	/**
	 * Reset at the start of each PDF check and set from outside through
	 * markCurrentPDFBookFailedCousePassword; it only picks which error text is stored when that
	 * PDF fails.
	 */
	private boolean currentPDFBookFailedCousePassword;
	public interface OnExportCompleteListener {
		void onComplete(boolean withErrors, String message);
	}
	/**
	 * True only while the bundled assets are being copied, so finish() cannot report during the
	 * copy.
	 */
	private boolean mFlagImportNotFinish;
	/**
	 * True while the folder path waits on the helper; each helper callback clears it before
	 * scanning the folder and calling finish().
	 */
	private boolean mFlagSampleNotFinish;
	public ExternalBooksImporter(Activity context, String... urlsList) {
		IMPORTS_FOLDER = new File(ETextBooksApplication.getInstance().getExternalAppFolder(), "imports");
		if (!IMPORTS_FOLDER.exists()) {
			IMPORTS_FOLDER.mkdirs();
		}
		mFlagImportNotFinish = false;
		mFlagSampleNotFinish = false;
		this.context = context;
		this.urlsList = urlsList;
	}

	public void setOnCompleteCallback(OnExportCompleteListener onComplete) {
		this.onComplete = onComplete;
	}

	@Override
	public void run() {
		init();
		// Runs before any import, so every bundle still in the Downloading state is marked
		// Corrupted.
		checkBundlesInDownloadingState();
		final SampleChaptersHelper helper = new SampleChaptersHelper(context) {

			@Override
			public void onSuccessDownload() {
				mFlagSampleNotFinish = false;
				// The scan result replaces completedWithErrors rather than adding to it.
				completedWithErrors = importImpl();
				finish();
			}

			@Override
			public void onError(String error) {
				mFlagSampleNotFinish = false;
				completedWithErrors = importImpl();
				Log.e(TAG, "Catch error: " + error);
				finish();
			}

			@Override
			public void onCancel() {
				mFlagSampleNotFinish = false;
				completedWithErrors = importImpl();
				finish();
			}

			@Override
			public void onProgress(final String message) {
				// Progress can arrive off the UI thread, so the message is posted to the
				// activity's UI thread.
				ExternalBooksImporter.this.context.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						((LoadingActivity) ExternalBooksImporter.this.context).showProgressMessage(message);
					}
				});
			}
		};

		// With explicit paths the files are imported directly and are never deleted. A file that
		// fails validation is reported as an error, as importImpl does.
		if (Extensions.isNotEmpty(urlsList)) {
			// The device id is fetched silently only when the network is up and no id is stored
			// yet; the import below does not wait for it.
			if (NetworkReachability.get().isNetworkAvailable() && !helper.hasDeviceId())
				helper.silentFetchDeviceId();
			for (String u : urlsList) {
				File file = new File(u);
				Book.Format format = isFileCorrect(file);
				if (format != null) {
					Book book = importFile(file, format);
					if (book != null)
						LibraryManager.get().addBook(book);
				} else {
					completedWithErrors = true;
				}
			}
			// Both flags are still false on this path, so the listener fires here unless it
			// already has.
			finish();

		}
		// import bundled books from assets and the imports folder
		else {
			// Set before the asset copy so that the finish() call after the copy cannot report
			// while the helper work is still pending.
			mFlagSampleNotFinish = true;
			if (!helper.isFromAssetsImported()) {
				mFlagImportNotFinish = true;
				copyBooksFromAssetsToImportDir();
				helper.markFromAssetsImported();
				mFlagImportNotFinish = false;
				// With mFlagSampleNotFinish still true, this call does not notify the listener;
				// the report comes from a helper callback or the offline branch.
				finish();

			}
			// The helper callbacks scan the imports folder. The offline branch clears the flag,
			// scans the folder itself and reports.
			if (NetworkReachability.get().isNetworkAvailable()) {
				boolean isPdcReachable = NetworkReachability.isPdcReachable(context);
				if (isPdcReachable && !helper.hasDeviceId()) {
					if (LibraryManager.get().hasEnterprisePackage()) {
						helper.silentFetchDeviceId();
					} else {
						mFlagSampleNotFinish = true;
						// Calling onCancel directly clears the flag, scans the imports folder and
						// reports, just as a cancelled helper would.
						helper.onCancel();
					}
				} else {
					// Also reached when the PDC is unreachable or a device id already exists; the
					// folder is scanned at once.
					helper.onCancel();
				}
			} else {
				mFlagSampleNotFinish = false;
				completedWithErrors = importImpl();
				finish();
			}
		}
	}

	private void checkBundlesInDownloadingState() {
		List<String> bundleCodes = LibraryManager.get().getEnterpsieBundleCodesWithState(
				BundleData.BundleState.Downloading);
		for (String bundleCode : bundleCodes) {
			LibraryManager.get().updateBundleState(bundleCode, BundleData.BundleState.Corrupted);
		}
	}

	public void markCurrentPDFBookFailedCousePassword() {
		this.currentPDFBookFailedCousePassword = true;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public boolean completedWithErrors() {
		return completedWithErrors;
	}

	private void copyBooksFromAssetsToImportDir() {
		try {
			AssetManager assetManager = context.getAssets();
			String[] files = assetManager.list("books");
			// A failed copy of one asset is logged and the loop goes on to the next file.
			for (String filename : files) {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = assetManager.open("books/" + filename);
					out = new FileOutputStream(new File(IMPORTS_FOLDER, filename));
					Extensions.copy(in, out);
				} catch (IOException e) {
					Log.e("BooksImporter", e.getMessage());
				} finally {
					IOUtil.closeStream(in);
					IOUtil.closeStream(out);
				}
			}
		} catch (IOException e) {
			Log.e("BooksImporter", e.getMessage());
		}
	}

	/**
	 * Returns true if any .pdf/.epub file fails validation. Such files stay in the folder and are
	 * tried again on the next scan. A validated file is deleted only once its book has been added.
	 */
	private boolean importImpl() {
		boolean endsWithErrors = false;
		// listFiles returns null when the folder cannot be listed, and then the method returns
		// false.
		File[] files = IMPORTS_FOLDER.listFiles();
		if (files != null) {
			for (final File file : files) {
				// there is no need to import unsupported files
				if (!isFileFormatSupported(file)) {
					continue;
				}
				Book.Format format = isFileCorrect(file);
				if (format != null) {
					Book book = importFile(file, format);
					if (book != null) {
						LibraryManager.get().addBook(book);
						System.out.println(book.getTitle() + " has been imported");
						file.delete();
					}
				} else {
					endsWithErrors = true;
				}
			}
		}
		return endsWithErrors;
	}

	private Book importFile(File file, Book.Format format) {
		// The copy is made first and the book URL points at it in getFilesDir(). A name that is
		// taken gets a number in front, so an earlier book's copy is kept.
		String bookUrl = copyToInternalStorage(file);
		// A failed copy gives a null URL, so no book is built and the caller adds nothing.
		if (Extensions.isNotEmpty(bookUrl)) {
			Book book = null;
			switch (format) {
				case Pdf:
					// Metadata is read from the original file; only the stored URL points at the
					// copy.
					book = importPdf(file, format);
					break;
				case Epub2:
					book = importEpub2(file);
					break;
				case Epub3:
					book = importEpub(file);
					break;
			}

			if (book != null) {
				book.setUrl(bookUrl);
				return book;
			}
		}
		return null;

	}

	private String copyToInternalStorage(File file) {
		String url;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			File dest = new File(context.getFilesDir(), file.getName());
			// If "book.pdf" exists, the loop tries "1_book.pdf", then "2_book.pdf", and so on,
			// always prefixing the original name.
			for (int i = 1; dest.exists(); i++) {
				dest = new File(context.getFilesDir(), i + "_" + file.getName());
			}
			fos = new FileOutputStream(dest);
			fis = new FileInputStream(file);
			Extensions.copy(fis, fos);
			fos.close();
			fis.close();
			url = dest.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			url = null;
		} finally {
			IOUtil.closeStream(fos);
			IOUtil.closeStream(fis);
		}
		return url;
	}

	private Book importEpub(File file) {
		EpubBook doc = EpubReader.readZipNew(file.getAbsolutePath());
		return createBook(new EpubMetaInfoProvider(context, doc));
	}

	private Book importEpub2(File file) {
		EpubBook doc = Epub2Reader.readZipNew(file.getAbsolutePath());
		return createBook(new EpubMetaInfoProvider(context, doc));
	}

	private Book importPdf(File file, Book.Format format) {
		Book book = createBook(new PDFMetaInfoProvider(file, context, format));

		return book;
	}

	private Book createBook(MetaInfoProvider provider) {

		Book book = new Book();

		book.setTitle(provider.getTitle());
		// The cover cache key is the title's hash code, so the title "abc" gives "96354", and
		// books with the same title use the same key.
		String name = String.valueOf(book.getTitle().hashCode());

		String path = ImageCache.get().put(name, provider.getCover());
		book.setImageUrl(path);

		book.setPublisherAndAuthor(provider.getAuthor());
		// Placeholder URL; importFile replaces it with the path of the internal copy.
		book.setUrl("fake");
		book.setFormat(provider.getFormat());
		book.setSource(provider.getSource());
		book.setAddedDate(new Date());
		TableOfContentProvider contentsProvider = provider.getTableOfContentProvider();
		if (contentsProvider != null)
			book.setContent(contentsProvider.getTableOfContents());
		int pageCount = provider.getPageCount();
		book.setPageCount(pageCount);
		// Only non-PDF formats ask the provider for a glossary.
		if (book.getFormat() != Book.Format.Pdf)
			book.setGlossary(provider.getGlossary());
		// The provider is disposed only after every value has been read from it.
		provider.dispose();

		return book;
	}

	private Book.Format isFileCorrect(final File file) {

		boolean correctBook = false;
		String errorMsg = context.getString(R.string.error_on_importing);
		Book.Format format = null;

		final String path = file.getAbsolutePath();

		if (hasPdfExtension(file)) {
			// Cleared per PDF so a password failure on an earlier file cannot choose this file's
			// message.
			currentPDFBookFailedCousePassword = false;
			PDFDocument doc = null;
			try {
				doc = PDFDocument.open(FileHandler.create(file.getAbsolutePath(), 1), null);
				correctBook = true;
			} catch (PDFException e) {
				e.printStackTrace();
				correctBook = false;
				// retry with the built-in password
				if (e.getLastError() == -6) {
					try {
						doc = PDFDocument.open(
								FileHandler.create(file.getAbsolutePath(), 1), context.getString(
										R.string.PDF_PASSWORD).getBytes());
						correctBook = true;
					} catch (PDFException e1) {
						e1.printStackTrace();
						((LoadingActivity) context).presentIncorrectPassword();
					}
				}
			} finally {
				if (doc != null)
					try {
						doc.close();
					} catch (PDFException e) {
						e.printStackTrace();
					}
			}
			// With the flag set, a failed PDF stores the password-specific message instead of the
			// generic one.
			if (correctBook == false)
				errorMsg = context.getString(currentPDFBookFailedCousePassword ? R.string.error_couse_book_password
						: R.string.error_on_importing);
			format = correctBook ? Book.Format.Pdf : null;
		} else if (hasEpubExtension(file)) {
			EpubBook book = EpubReader.readZipNew(path);
			if (book == null)
				errorMsg = context.getString(R.string.error_on_importing);
			else {
				correctBook = true;
				// An EPUB whose version is 3.0 or higher maps to Epub3, and anything lower, such
				// as 2.0, maps to Epub2.
				format = book.getEpubVersion() >= 3.0f ? Book.Format.Epub3 : Book.Format.Epub2;
			}
		} else {
			errorMsg = context.getString(R.string.error_on_importing);
		}
		// errorMessage changes only on a failure, so after several failures it holds the last one.
		if (correctBook == false)
			errorMessage = errorMsg;
		return format;
	}

	private boolean isFileFormatSupported(File file) {
		return hasEpubExtension(file) || hasPdfExtension(file);
	}

	private boolean hasPdfExtension(File file) {
		return hasExtension(file, "pdf");
	}

	private boolean hasEpubExtension(File file) {
		return hasExtension(file, "epub");
	}

	private boolean hasExtension(File file, String extension) {
		String path = file.getAbsolutePath();
		boolean has = false;
		// The extension is taken after the last dot of the whole path, matched ignoring case:
		// "/imports/Notes.PDF" matches "pdf", "a.tar.gz" yields "gz", and a path with no dot
		// matches nothing.
		int indexOfDot = path.lastIndexOf('.');
		if (indexOfDot != -1) {
			String fileExtension = path.substring(indexOfDot + 1);
			has = extension.equalsIgnoreCase(fileExtension);
		}
		return has;
	}

	private void init() {
	}

	private void dispose() {
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * The listener fires only once, when it is set and neither flag is pending.
	 */
	private void finish() {
		if (onComplete != null && !isCompleted && !mFlagImportNotFinish && !mFlagSampleNotFinish) {
			isCompleted = true;
			onComplete.onComplete(completedWithErrors, errorMessage);
		}
		dispose();
	}


}
