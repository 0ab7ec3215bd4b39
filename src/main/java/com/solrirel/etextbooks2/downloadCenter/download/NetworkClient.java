/*
 * Base for protocol-specific clients. A subclass supplies connection opening and closing, a status
 * check and file listing; this class streams a remote file into a temporary file. The size
 * reported by the connection is checked against the allowed space before any bytes are written,
 * progress is reported while copying, and the partial file is deleted on failure.
 */
package com.solrirel.etextbooks2.downloadCenter.download;

import com.solrirel.etextbooks2.downloadCenter.importing.BundleImportHelper;
import com.solrirel.etextbooks2.exceptions.NetworkException;
import com.solrirel.etextbooks2.exceptions.NotEnoughSpaceException;
import com.solrirel.etextbooks2.exceptions.SourceLocationException;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.IOUtil;
import com.solrirel.etextbooks2.util.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public abstract class NetworkClient {

    /**
     * Folder paths are appended directly after this value, so it is expected to end with a
     * separator.
     */
    protected final String server;

    protected NetworkClient(String server) {
        this.server = server;
    }

    /**
     * Returns a temp file named "bundle…" with the default ".tmp" suffix inside destFolder; the
     * caller owns it. For example, a 500 MB file with 300 MB allowed fails before a temp file
     * exists. A fileSize of -1 passes the check.
     */
    public File downloadBundle(String filePath, File destFolder, long availableSpace, ProgressListener progressListener)
        throws NetworkException, IOException, NotEnoughSpaceException, SourceLocationException {
        InputStream in = null;
        OutputStream out = null;
        File downloadedFile = null;
        long fileSize = -1;
        try {
            NetworkFile file = openConnection(filePath);
            in = file.in;
            fileSize = file.fileSize;
            if (fileSize > availableSpace) {
                throw new NotEnoughSpaceException(fileSize, String.format(
                    "File size is %d, but max available space is %d", fileSize, availableSpace));
            }
            downloadedFile = File.createTempFile("bundle", null, destFolder);
            out = new FileOutputStream(downloadedFile);
            copy(in, out, fileSize, progressListener);
            return downloadedFile;
        } catch (NetworkException e) {
            if (downloadedFile != null) {
                downloadedFile.delete();
            }
            throw e;
        } catch (IOException e) {
            // The storage check runs before the partial file is deleted, while that file still
            // occupies space, so a full disk is still detectable.
            boolean noSpaceLeft = BundleImportHelper.isNoSpaceLeftOnInternalStorage();
            if (downloadedFile != null) {
                downloadedFile.delete();
            }
            if (noSpaceLeft) {
                throw new NotEnoughSpaceException(fileSize);
            }
            throw e;
        } finally {
            // Lets the subclass release protocol resources before the stream itself is closed.
            closeConnection(in);
            IOUtil.closeStream(in);
            IOUtil.closeStream(out);
        }
    }

    /**
     * Each pass writes the previous read before reading again. The first pass writes zero bytes,
     * so the listener always gets an initial (0, fileSize) report. The loop stops when read
     * returns 0 or -1. Read failures become NetworkException with the original exception's cause,
     * while write failures stay IOException, which downloadBundle checks for a full disk.
     */
    protected static void copy(InputStream in, OutputStream out, long fileSize, ProgressListener progressListener)
        throws IOException, NetworkException {
        int downloadedSize = 0;
        int downloaded = 0;
        byte[] buffer = new byte[Extensions.BUFFER_SIZE];
        do {
            out.write(buffer, 0, downloaded);
            downloadedSize += downloaded;
            if (progressListener != null) {
                progressListener.onProgress(downloadedSize, fileSize);
            }
            try {
                downloaded = in.read(buffer);
            } catch (IOException e) {
                throw new NetworkException(e.getMessage(), e.getCause());
            }
        } while (downloaded > 0);
        out.flush();
    }

    protected String getFolderName(String folderName) {
        if (folderName == null || folderName.isEmpty()) {
            return server;
        } else {
            return String.format("%s%s/", server, folderName);
        }
    }

    public abstract void checkStatus(String folder) throws NetworkException, FileNotFoundException;

    public abstract Set<String> getFileList(String folder) throws NetworkException, FileNotFoundException;

    protected abstract void closeConnection(InputStream in);

    protected abstract NetworkFile openConnection(String filePath)
        throws FileNotFoundException, NetworkException, SourceLocationException;

    /**
     * Pairs the stream opened by a subclass with the size reported for it; the outer class reads
     * both private fields directly.
     */
    protected class NetworkFile {

        private long fileSize;
        private InputStream in;

        NetworkFile(long fileSize, InputStream in) {
            this.fileSize = fileSize;
            this.in = in;
        }
    }
}
