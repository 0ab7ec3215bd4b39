package com.solrirel.etextbooks2.downloadCenter.local;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.solrirel.etextbooks2.downloadCenter.importing.BundleImportHelper;
import com.solrirel.etextbooks2.downloadCenter.importing.BundleImportResult;
import com.solrirel.etextbooks2.downloadCenter.importing.ZipBundleImporter;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Imports zip bundles found in eTextbooks/Packages on external storage and not yet in the app.
 */
public class LocalContentFolderUpdater {

	private static final String LOG_TAG = LocalContentFolderUpdater.class.getSimpleName();

	public static final File LOCAL_CONTENT_FOLDER = new File(Environment.getExternalStorageDirectory(), "eTextbooks/Packages");

	private Context context;

	public LocalContentFolderUpdater(Context context) {
		this.context = context;
	}

	/**
	 * Import bundles that are present in the local folder and not present in the app
	 * 
	 * @return true: at least one bundle has been imported
	 */
	public boolean importBundles() {

		// get bundle file names that are present in the local content folder and not present in the app
		List<String> namesOfNewBundles = BundleImportHelper.getNewBundles(getBundles(LOCAL_CONTENT_FOLDER));

		return importBundles(namesOfNewBundles, LOCAL_CONTENT_FOLDER) ? true : false;
	}

	/**
	 * Create import bundles folder (if absent).
	 * 
	 * @return true: folder has been created
	 */
	public boolean createImportFolderIfAbsent() {
		boolean folderHasBeenCreated = false;
		if (!LOCAL_CONTENT_FOLDER.exists())
			folderHasBeenCreated = LOCAL_CONTENT_FOLDER.mkdirs();
		return folderHasBeenCreated ? true : false;
	}

	private boolean importBundles(List<String> bundleFileNames, File folder) {

		boolean importFinishedWithImportedBundles = false;

		Log.v(LOG_TAG, "Start import bundles from local folder");
		for (String bundleFileName : bundleFileNames) {
			Log.d(LOG_TAG, "importBundles try to import " + bundleFileName);
			// Uses |= so every bundle is attempted even after one has been imported.
			importFinishedWithImportedBundles |= importBundle(bundleFileName, folder);
		}
		Log.v(LOG_TAG, "Finish import bundles from local folder");

		return importFinishedWithImportedBundles;
	}

	private boolean importBundle(String bundleFileName, File folder) {

		boolean importedBundle = false;

		File bundleFile = getBundleFile(bundleFileName, folder);

		ZipBundleImporter helper = new ZipBundleImporter(context);
		// The bundle code is the file name without its extension.
		BundleImportResult result = helper.importBundle(bundleFile.getPath(), StringUtil.getNameWithoutExtention(bundleFileName),
				BundleData.BundleSource.EnterpriseDeployment);

		BundleImportResult.Status status = result.getStatus();
		// The file is removed after these final outcomes. Any other status keeps it so a later run
		// can retry it.
		if (status.equals(BundleImportResult.Status.NotEnoughMemory) || status.equals(BundleImportResult.Status.Corrupt)
				|| status.equals(BundleImportResult.Status.Imported) || status.equals(BundleImportResult.Status.Expired))
			bundleFile.delete();

		importedBundle = result.isImported();

		return importedBundle ? true : false;
	}

	public static File getBundleFile(String bundleFileName, File folder) {
		File bundleFile = new File(folder, bundleFileName);
		if (!(bundleFile.exists() && bundleFile.isFile()))
			bundleFile = null;
		return bundleFile;
	}

	/**
	 * Gets bundle file from local folder by code
	 * 
	 * @param bundleCode bundle code
	 * @return Bundle file or null if file was not found
	 */
	public static File getBundleFileFromLocalFolder(String bundleCode) {
		File bundle = null;
		Set<String> bundleFiles = getBundlesFromLocalContentFolder();
		for (String bundleFileName : bundleFiles) {
			Log.d(LOG_TAG, "getBundleFileFromLocalFolder " + bundleFileName + " | " + bundleCode);
			// Matching ignores case and returns the first hit in folder listing order.
			if (StringUtil.getNameWithoutExtention(bundleFileName).equalsIgnoreCase(bundleCode)) {
				bundle = new File(LOCAL_CONTENT_FOLDER, bundleFileName);
				break;
			}
		}
		return bundle;
	}

	public static Set<String> getBundlesFromLocalContentFolder() {
		return getBundles(LOCAL_CONTENT_FOLDER);
	}

	/**
	 * Returns file names, not codes. Only names accepted by isValidBundleName are kept. A missing
	 * folder gives an empty immutable set.
	 */
	public static Set<String> getBundles(File folder) {

		Set<String> bundleCodes;

		if (folder.exists() && folder.isDirectory()) {
			// LinkedHashSet is used to hold order of bundle names
			bundleCodes = new LinkedHashSet<String>();

			File[] files = folder.listFiles();
			if (files == null)
				files = new File[0];
			for (File file : files) {
				// add only bundles with valid file names
				if (BundleImportHelper.isValidBundleName(file.getName()))
					bundleCodes.add(file.getName());
			}
		}

		else {
			bundleCodes = Collections.emptySet();
		}

		return bundleCodes;
	}

}
