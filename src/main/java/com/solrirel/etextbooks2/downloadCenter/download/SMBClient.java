/*
 * Accesses files on an SMB share through the jcifs library as a NetworkClient. Each lookup goes
 * through createSmbFile, which first tries the path without credentials and then retries with the
 * NTLM credentials from the NetworkLocation. jcifs errors are mapped to FileNotFoundException,
 * NetworkException or AuthNetworkException. getFileList and checkStatus resolve folder names,
 * while openConnection appends a file path to the server and returns its length with an open
 * stream.
 */
package com.solrirel.etextbooks2.downloadCenter.download;

import com.solrirel.etextbooks2.exceptions.AuthNetworkException;
import com.solrirel.etextbooks2.exceptions.NetworkException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class SMBClient extends NetworkClient {
    /**
     * Built once per client and reused for every authenticated SmbFile created by createSmbFile.
     */
    private final NtlmPasswordAuthentication auth;

    public SMBClient(final NetworkLocation location) {
        this(location.getLocation(), location.getUsername(), location.getPassword());
    }

    private SMBClient(final String server, final String name, final String password) {
        super(server);
        // The domain is passed as an empty string, so only the user name and password identify the
        // account.
        auth = new NtlmPasswordAuthentication("", name, password);
    }

    @Override
    public String toString() {
        return String.format("SMB client. Connect to %s", server);
    }

    @Override
    public Set<String> getFileList(String folderName) throws NetworkException, FileNotFoundException {
        final SmbFile file = createSmbFile(getFolderName(folderName));
        // Returns null rather than an empty set when the resolved path is not a directory.
        return getFileList(file);
    }

    @Override
    protected void closeConnection(InputStream inputStream) {
    }

    @Override
    public void checkStatus(String folderName) throws NetworkException, FileNotFoundException {
        final SmbFile file = createSmbFile(getFolderName(folderName));
        try {
            // A path that createSmbFile already resolved may still not exist; that case is
            // reported as FileNotFoundException, and any SMB failure while checking becomes a
            // NetworkException.
            if (!file.exists()) {
                throw new FileNotFoundException();
            }
        } catch (SmbException exc) {
            throw new NetworkException(exc);
        }
    }

    @Override
    protected NetworkClient.NetworkFile openConnection(String filePath) throws FileNotFoundException, NetworkException {
        try {
            // The path is appended directly to the server string, so filePath must carry any
            // separator the URL needs.
            final SmbFile file = createSmbFile(server + filePath);
            return new NetworkFile(file.length(), new SmbFileInputStream(file));
        } catch (SmbException exc) {
            throw new NetworkException(exc);
        } catch (MalformedURLException exc) {
            throw new AuthNetworkException(exc);
        } catch (UnknownHostException e) {
            throw new AuthNetworkException(e);
        }
    }

    /**
     * Returns the first readable SmbFile: the one without credentials if it can be read, otherwise
     * the authenticated one. Errors from the first attempt are swallowed so that they never hide
     * the authenticated retry.
     */
    private SmbFile createSmbFile(String filePath) throws NetworkException, FileNotFoundException {
        SmbFile smbFile;

        // Try anonymous access first, then fall back to the configured credentials
        try {
            smbFile = new SmbFile(filePath);
            if (smbFile.canRead()) {
                return smbFile;
            }
        } catch (MalformedURLException | SmbException ignored) {
        }

        try {
            smbFile = new SmbFile(filePath, auth);
            if (!smbFile.canRead()) {
                throw new FileNotFoundException();
            } else if (!smbFile.canRead()) {
                throw new NetworkException("File can't read");
            }
        } catch (MalformedURLException exc) {
            // The new exception carries the original message and cause rather than wrapping the
            // caught exception itself.
            throw new AuthNetworkException(exc.getMessage(), exc.getCause());
        } catch (SmbAuthException exc) {
            throw new AuthNetworkException(exc.getMessage(), exc.getCause());
        } catch (SmbException exc) {
            // A missing share is reported by jcifs only through this message text, so it is
            // matched here and turned into FileNotFoundException, like a missing file.
            if (exc.getMessage().indexOf("The network name cannot be found") > -1) {
                throw new FileNotFoundException();
            }
            throw new NetworkException(exc.getMessage(), exc.getCause());
        }
        return smbFile;
    }

    private Set<String> getFileList(SmbFile file) throws NetworkException {
        try {
            Set<String> set = null;
            if (file.isDirectory()) {
                SmbFile[] smbFiles = file.listFiles();
                set = new HashSet<>(smbFiles.length);
                // Only entry names are kept, so the set holds no paths, and duplicate names
                // collapse.
                for (SmbFile smbFile : smbFiles) {
                    set.add(smbFile.getName());
                }
            }
            return set;
        } catch (SmbException exc) {
            throw new NetworkException(exc.getMessage(), exc.getCause());
        }
    }
}
