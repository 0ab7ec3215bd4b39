/*
 * Static helpers that check a network location and fetch bundle zip files from it, either from the
 * server root or from the "Automatic" folder. checkLocation picks an HTTP or SMB client by
 * protocol. Listing keeps only names that BundleImportHelper accepts. Every download ends in
 * NetworkClient.downloadBundle, capped by the space NetworkContentUpdater reports as available.
 */
package com.solrirel.etextbooks2.downloadCenter.download;

import com.solrirel.etextbooks2.downloadCenter.importing.BundleImportHelper;
import com.solrirel.etextbooks2.downloadCenter.network.NetworkContentUpdater;
import com.solrirel.etextbooks2.exceptions.NetworkException;
import com.solrirel.etextbooks2.exceptions.NotEnoughSpaceException;
import com.solrirel.etextbooks2.exceptions.SourceLocationException;
import com.solrirel.etextbooks2.util.ProgressListener;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class EnterpriseBundleDownloader {

	private static final String DEFAULT_BUNDLE_FOLDER = "Automatic";

	/**
	 * Protocol.NONE, or any other value, returns false without contacting anything. The HTTP
	 * client is shut down on both the success and failure paths.
	 */
	public static boolean checkLocation(NetworkLocation location) {
		if (Protocol.SMB == location.getProtocol()) {
			NetworkClient client = new SMBClient(location);
			if (checkLocation(client)) {
				return true;
			}
		} else if (Protocol.HTTP == location.getProtocol() || Protocol.HTTPS == location.getProtocol()) {
			HTTPClient client = new HTTPClient(location);
			if (checkLocation(client)) {
				client.shutdown();
				return true;
			}
			client.shutdown();
		}
		return false;
	}

	/**
	 * Matches case-insensitively on the name without its extension, so "Bio101.zip" matches code
	 * "bio101". The set has no defined order, so if several names match, any one of them may be
	 * returned. Returns null when none match.
	 */
	public static String getBundleFromDefaultList(NetworkClient networkClient, String bundleCode) throws NetworkException {
		String result = null;
		Set<String> list = getDefaultBundleList(networkClient);
		for (String item : list) {
			if (StringUtil.getNameWithoutExtention(item).equalsIgnoreCase(bundleCode)) {
				return item;
			}
		}
		return result;
	}

	/**
	 * A missing "Automatic" folder yields an empty set instead of an error; other network failures
	 * propagate.
	 */
	public static Set<String> getDefaultBundleList(NetworkClient networkClient) throws NetworkException {
		Set<String> list = null;
		try {
			list = networkClient.getFileList(DEFAULT_BUNDLE_FOLDER);
		} catch (FileNotFoundException e) {
			return new HashSet<String>(0);
		}

		Set<String> result = new HashSet<String>(list.size());
		for (String item : list) {
			if (BundleImportHelper.isValidBundleName(item)) {
				result.add(item);
			}
		}
		return result;
	}

	public static File downloadDefaultBundle(NetworkClient networkHelper, String bundleFileName, File destFolder,
	                                         ProgressListener listener) throws NetworkException, IOException,
		NotEnoughSpaceException, SourceLocationException {
		return downloadBundle(networkHelper, DEFAULT_BUNDLE_FOLDER, bundleFileName, destFolder, listener);
	}

	/**
	 * Looks for "<bundleName>.zip" in the server root. On file-not-found it probes the root
	 * itself: if the root is also missing it throws SourceLocationException, otherwise it rethrows
	 * the original file-not-found.
	 */
	public static File downloadBundle(NetworkClient client, String bundleName, File targetFolder,
	                                  ProgressListener listener) throws NetworkException, IOException, NotEnoughSpaceException,
		SourceLocationException {
		String bundleFileName = bundleName + ".zip";
		try {
			return downloadBundle(client, null, bundleFileName, targetFolder, listener);
		} catch (FileNotFoundException e) {
			try {
				client.checkStatus(null);
			} catch (FileNotFoundException e1) {
				throw new SourceLocationException();
			}
			throw e;
		}
	}

	/**
	 * True only when checkStatus on the root returns without a NetworkException or
	 * FileNotFoundException.
	 */
	public static boolean checkLocation(NetworkClient client) {
		try {
			client.checkStatus(null);
		} catch (NetworkException | FileNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * For example, ("Automatic", "x.zip") gives "Automatic/x.zip", while a null or empty folder
	 * gives "x.zip".
	 */
	private static String getFilePath(String folderName, String fileName) {
		return (folderName == null || folderName.isEmpty()) ? fileName : String.format("%s/%s", folderName, fileName);
	}

	private static File downloadBundle(NetworkClient client, String folderName, String bundleFileName,
	                                   File targetFolder, ProgressListener listener) throws NetworkException,
		IOException, NotEnoughSpaceException, SourceLocationException {
		return client.downloadBundle(getFilePath(folderName, bundleFileName), targetFolder,
			NetworkContentUpdater.getAvailableToDownloadBundleSize(), listener);
	}
}
