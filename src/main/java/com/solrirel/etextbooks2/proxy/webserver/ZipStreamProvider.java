/*
 * Reads entries of a zip archive by name, optionally under a root folder, until dispose() closes
 * the archive. All three methods synchronize on the instance, so dispose cannot close the file
 * while a lookup is running.
 */
package com.solrirel.etextbooks2.proxy.webserver;

import com.solrirel.etextbooks2.Disposable;
import com.solrirel.etextbooks2.StreamProvider;
import com.solrirel.etextbooks2.util.Extensions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipStreamProvider implements StreamProvider, Disposable {
	private final ZipFile zipFile;
	private final String root;
	private boolean closed;
	public ZipStreamProvider(String filename) throws IOException {
		this(filename, null);
	}
	public ZipStreamProvider(String filename, String root) throws IOException {
		zipFile = new ZipFile(filename);
		this.root = root;
	}
	public synchronized InputStream getStream(final String urlToCall) throws IOException {
		InputStream stream = null;
		if (!closed) {
			try {
				ZipEntry zipEntry = null;
				// A non-empty root is joined in front of the name, e.g. root "OEBPS" and
				// "ch1.html" give "OEBPS/ch1.html". A missing entry gives null; an IOException is
				// printed, and null is returned.
				zipEntry = zipFile.getEntry(!Extensions.isEmpty(root) ? new File(new File(root), urlToCall).getPath() : urlToCall);
				if (null != zipEntry) {
					stream = zipFile.getInputStream(zipEntry);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		return stream;
	}
	public synchronized long getSize(final String urlToCall) {
		// A closed archive or a missing entry gives 0; ZipEntry.getSize gives -1 when the size is
		// not known.
		long size = 0;
		if (!closed) {
			ZipEntry zipEntry = null;
			zipEntry = zipFile.getEntry(!Extensions.isEmpty(root) ? new File(new File(root), urlToCall).getPath() : urlToCall);
			if (null != zipEntry) {
				size = zipEntry.getSize();
			}
		}
		return size;
	}
	public synchronized void dispose() {
		try {
			// The flag is set before closing, so later calls return null or 0 even if close()
			// throws.
			closed = true;
			zipFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
