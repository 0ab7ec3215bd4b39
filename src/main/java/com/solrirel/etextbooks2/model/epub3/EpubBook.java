/*
 * Models an opened EPUB package. It reads entries from a zip archive through a ZipStreamProvider.
 * When an Encryption is attached, each stream and size passes through it, so callers see plain
 * content. Parsed parts (spine, resources, metadata, NCX table of contents, media overlays,
 * glossary and footnotes) are set from outside and kept here. fillInfo turns the metadata into
 * display strings for title, authors and publishers, so setMetaData must be called first.
 * setZipPath opens the archive, and dispose releases it.
 */
package com.solrirel.etextbooks2.model.epub3;

import android.util.Log;

import com.solrirel.etextbooks2.Disposable;
import com.solrirel.etextbooks2.StreamProvider;
import com.solrirel.etextbooks2.model.book.GlossaryItem;
import com.solrirel.etextbooks2.model.epub3.parse.Author;
import com.solrirel.etextbooks2.model.epub3.parse.Metadata;
import com.solrirel.etextbooks2.model.epub3.parse.Resources;
import com.solrirel.etextbooks2.proxy.webserver.ZipStreamProvider;
import com.solrirel.etextbooks2.reading.smil.data.Smil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a structure of an Epub book.
 */
public class EpubBook implements StreamProvider, Disposable {
    private static final String LOG_TAG = EpubBook.class.getSimpleName();

    /**
     * Null until setZipPath opens an archive successfully; getStream and getSize throw an
     * IOException while it is null.
     */
    private ZipStreamProvider simpleProviderDelegate; //Simple resource loader by String href that contains path to a resource/file inside a zip folder.
    /**
     * When non-null, the book counts as encrypted, and every stream and size read goes through it.
     */
    private Encryption encryption;
    private String zipPath;
    private String bookTitle;
    private String bookAuthor;
    private String bookPublishers;
    private String platformURL;
    private String contentRoot;

    private HashMap<String, GlossaryItem> glossary;
    private HashMap<String, String> footnotes;

    private float epubVersion;

    /**
     * Marked transient, so these parsed structures are skipped if the object is serialized.
     */
    private transient Spine spine;
    private transient Resources resources;
    private transient Metadata metaData;

    private NCXResource ncxResource;
    
	/**
	 * Keyed by id; getMediaOverlay and getSmil both look up here, so it must be set before either
	 * is called.
	 */
	private Map<String,Smil> mediaOverlaysMap;

    /**
     * Opens the zip entry at <code>pagePath</code>, decrypting it if the book is encrypted.
     * @return The content of the <code>ZipEntry</code> referenced by <code>pagePath</code>, a stream.
     */
    @Override
    public InputStream getStream(String pagePath) throws IOException {
        if (simpleProviderDelegate != null) {
            // The raw zip entry stream is opened first and, for encrypted books, replaced by the
            // decrypting stream built on top of it.
            InputStream is = this.simpleProviderDelegate.getStream(pagePath);

            if (isEncrypted()) {
                is = encryption.decryptStream(pagePath, is);
            }

            return is;
        } else {
            throw new IOException("ZIP file wasn't created.");
        }
    }

    /**
     * Returns the size of a ZipEntry contained in the zip file, adjusted for encryption if needed.
     * Throws an IOException if the zip file couldn't be opened.
     * @param zipEntryPath
     * @return
     */
    @Override
    public long getSize(String zipEntryPath) throws IOException {
        if (simpleProviderDelegate != null) {
            // The stored entry size differs from the content size when encrypted, so Encryption
            // recomputes it from the path and the stored size.
            long size = this.simpleProviderDelegate.getSize(zipEntryPath);

            if (isEncrypted()) {
                size = encryption.calculateRealSize(zipEntryPath, size);
            }

            return size;
        } else {
            throw new IOException("ZIP file wasn't created.");
        }
    }

    /**
     * Encryption is decided only by whether an Encryption object is attached.
     */
    public boolean isEncrypted() {
        return encryption != null;
    }

    public Encryption getEncryption() {
        return encryption;
    }

    public void setEncryption(Encryption encryption) {
        this.encryption = encryption;
    }

    /**
     * Joins each metadata list with ", " into a display string. For example, titles ["Biology",
     * "Lab Guide"] give "Biology, Lab Guide", and an author with first name Ann and last name Lee
     * gives "Ann Lee". An empty list yields "". Requires setMetaData first.
     */
    public void fillInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        List<String> titles = metaData.getTitles();
        for (int i = 0; i < titles.size(); i++) {
            String title = titles.get(i);
            stringBuilder.append(title);
            // The separator is skipped after the last item, so the string has no trailing comma.
            if (i != titles.size() - 1) {
                stringBuilder.append(", ");
            }
        }
        bookTitle = stringBuilder.toString();

        stringBuilder = new StringBuilder();
        List<Author> authors = metaData.getAuthors();
        for (int i = 0; i < authors.size(); i++) {
            Author author = authors.get(i);
            stringBuilder.append(author.getFirstname()).append(" ").append(author.getLastname());
            if (i != authors.size() - 1) {
                stringBuilder.append(", ");
            }
        }
        bookAuthor = stringBuilder.toString();

        stringBuilder = new StringBuilder();
        List<String> publishers = metaData.getPublishers();
        for (int i = 0; i < publishers.size(); i++) {
            String title = publishers.get(i);
            stringBuilder.append(title);
            if (i != publishers.size() - 1) {
                stringBuilder.append(", ");
            }
        }
        bookPublishers = stringBuilder.toString();
    }

    public void setSpine(final Spine spine) {
        this.spine = spine;
    }

    public String getZipPath() {
        return zipPath;
    }

    /**
     * Opens the new archive before disposing the old one, so a bad path leaves the previous
     * provider in use. zipPath is updated either way, and the failure is only logged.
     */
    public void setZipPath(String path) {
        this.zipPath = path;
        try {
            ZipStreamProvider newDelegate = new ZipStreamProvider(path);
            if (this.simpleProviderDelegate != null) {
                this.simpleProviderDelegate.dispose();
            }
            this.simpleProviderDelegate = newDelegate;
        } catch (IOException e) {
            Log.v(LOG_TAG, "The incorrect zip path was set to the book: " + path);
            e.printStackTrace();
        }
    }

    /**
     * Returns the same value as getZipPath.
     */
    public String getRootPath() {
        return zipPath;
    }

    /**
     * Sets the path without opening the zip file; see {@link #setZipPath(String)}.
     *
     * @param rootFolder
     */
    public void setRootPath(String rootFolder)
    {
    	this.zipPath = rootFolder;
    }

    public Spine getSpine() {
        return spine;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public void setMetaData(Metadata metaData) {
        this.metaData = metaData;
    }

    public Metadata getMetaData() {
        return metaData;
    }

    public Resources getResources() {
        return resources;
    }

    @Override
    public String toString() {
        // Both parts are null until fillInfo runs, which gives "null | null".
        return bookTitle + " | " + bookAuthor;
    }

    public void setNCXResource(NCXResource ncxResource) {
        this.ncxResource = ncxResource;
    }

    public NCXResource getNCXResource() {
        return ncxResource;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public String getBookPublishers() {
        return bookPublishers;
    }

    public String getPlatformURL() {
        return platformURL;
    }

	public void setContentRoot(String contentRoot) {
		this.contentRoot = contentRoot;
	}
	public void setPlatformURL(String platformURL) {
        this.platformURL = platformURL;
	}

    public void setEpubVersion(float epubVersion) {
        this.epubVersion = epubVersion;
    }

	public void setMediaOverlaysMap(Map<String, Smil> mediaOverlaysMap)
	{
		this.mediaOverlaysMap = mediaOverlaysMap;
	}

	public float getEpubVersion()
	{
		return epubVersion;
	}

	public String getContentRoot()
	{
		return contentRoot;
	}

	/**
	 * Same lookup as getSmil; returns null for an unknown id.
	 */
	public Smil getMediaOverlay(String id)
	{
		return mediaOverlaysMap.get(id);
	}
	
    public Smil getSmil(String id)
	{
		return mediaOverlaysMap.get(id);
	}

    public void setGlossary(HashMap<String, GlossaryItem> glossary) {
        this.glossary = glossary;
    }

    public HashMap<String, GlossaryItem> getGlossary() {
        return glossary;
    }

    /**
     * Both footnote setters write the same field, so whichever is called last wins, and both
     * getters return that map.
     */
    public void setFootnotesAsXml(HashMap<String, String> xmlFootnotes) {
        this.footnotes = xmlFootnotes;
    }

    public Map<String, String> getFootnotesAsXml() {
        return footnotes;
    }

    public void setFootnotesAsXhtml(HashMap<String, String> xhtmlFootnotes) {
        this.footnotes = xhtmlFootnotes;
    }

    public Map<String, String> getFootnotesAsXhtml() {
        return footnotes;
    }

    /**
     * Releases the underlying zip stream provider.
     */
    @Override
    public void dispose() {
        // Only the zip provider is released; the encryption and the parsed data stay attached.
        if (simpleProviderDelegate != null) {
            simpleProviderDelegate.dispose();
        }
    }
}
