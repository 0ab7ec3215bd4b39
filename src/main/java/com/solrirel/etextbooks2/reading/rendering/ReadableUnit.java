/*
 * Base for a readable book or book part in the library. Subclasses report whether it has children,
 * whether it is downloaded, its URL and its download id. This class holds the shared metadata:
 * page count, current page, id, title, format, table of contents, glossary, footnotes, added date
 * and download URL.
 */
package com.solrirel.etextbooks2.reading.rendering;

import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.GlossaryItem;
import com.solrirel.etextbooks2.model.book.toc.TableOfContents;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class ReadableUnit {

	public abstract boolean hasChild();

	public abstract boolean isDownloaded();

	public abstract List<? extends ReadableUnit> children();

	public abstract String getUrl();

	private int pageCount;

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPageCount() {
		return pageCount;
	}

	/**
	 * Updated by BookController on each page change and then persisted through LibraryManager.
	 */
	private int currentPage;

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	private int id;

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	private String title;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Read by BookController to choose an Epub2, Epub3 or PDF delegate.
	 */
	private Book.Format format;

	public Book.Format getFormat() {
		return format;
	}

	private TableOfContents content;

	public TableOfContents getTableOfContents() {
		return content;
	}

	public void setContent(TableOfContents content) {
		this.content = content;
	}

	private HashMap<String, GlossaryItem> glossary;

	public HashMap<String, GlossaryItem> getGlossary() {
		return glossary;
	}

	public void setGlossary(HashMap<String, GlossaryItem> glossary) {
		this.glossary = glossary;
	}

	private HashMap<String, String> footnotes;

	public void setFootnotes(HashMap<String, String> footnotes) {
		this.footnotes = footnotes;
	}

	public HashMap<String, String> getFootnotes() {
		return footnotes;
	}

	private Date addedDate;

	public Date getAddedDate() {
		// Fills in the current time on the first read when no date was set, so later reads return
		// the same value.
		if (addedDate == null)
			addedDate = new Date();
		return addedDate;
	}

	public void setAddedDate(Date addedDate) {
		this.addedDate = addedDate;
	}

	public abstract String getDownloadUrlId();

	private String downloadUrl;

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
