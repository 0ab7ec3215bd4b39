/*
 * One downloadable package of a book and a leaf in the readable-unit tree. The XML supplies its
 * download URL id, resource id, version, size, title, thumbnail id and format name, while the
 * resolved URL, thumbnail URL and state are set at runtime. The format is parsed from the format
 * name on first request and cached. isDownloaded depends only on the state being Downloaded.
 */
package com.solrirel.etextbooks2.model.book;

import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class PackageType extends ReadableUnit
{
	@Element(name = "URL")
	private String downloadUrlId;

	@Element(name = "resourceID")
	private String resourceID;
	
	@Element(name = "version")
	private long version;
	
	@Element(name = "size")
	private long size;

	@Element(name = "packageTitle")
	private String packageTitle;
	
	@Element(name = "thumbnailURL")
	private String thumbnailURLId;
	
	private String thumbnailUrl;
	
	@Element(name = "format")
	private String formatName;

	/**
	 * New packages start as New; setState also turns null into New.
	 */
	private State state = State.New;

	public enum State
	{
		New, Downloaded, Progress, Updated
	}

	private String url;
	private Book.Format format;

	public PackageType()
	{
	
	}

	public String getResourceID()
	{
		return resourceID;
	}

	public void setResourceID(String resourceID)
	{
		this.resourceID = resourceID;
	}

	public String getPackageTitle()
	{
		return packageTitle;
	}

	public void setPackageTitle(String packageTitle)
	{
		this.packageTitle = packageTitle;
	}
	
	public String getThumbnailURLId() {
		return thumbnailURLId;
	}
	
	public void setThumbnailURLId(String thumbnailURLId) {
		this.thumbnailURLId = thumbnailURLId;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	
	public String getFormatName()
	{
		return formatName;
	}

	public void setFormatName(String format)
	{
		this.formatName = format;
	}

	@Override
	public Book.Format getFormat()
	{
		if (format == null)
		{
			// Parsed once and cached, so a later setFormatName does not change the result; "pdf"
			// gives Pdf, "ePub2" gives Epub2, and null or unknown text gives Epub3.
			format = Book.Format.fromNonFormattedString(getFormatName());
		}
		return format;
	}
	
	@Override
	public String getDownloadUrlId()
	{
		return downloadUrlId;
	}
	
	public void setDownloadUrlId(String urlId)
	{
		downloadUrlId = urlId;
	}
	
	@Override
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public void setSize(long size)
	{
		this.size = size;
	}
	
	public long getVersion()
	{
		return version;
	}
	
	public void setState(State state)
	{
		this.state = state == null ? State.New : state;
	}

	public State getState()
	{
		return state;
	}
	
	public void setVersion(long version)
	{
		this.version = version;
	}
	
	@Override
	public String getTitle()
	{
		// The title lives in packageTitle, so getTitle and setTitle read and write the same field
		// as the package-title accessors.
		return getPackageTitle();
	}
	
	@Override
	public void setTitle(String title)
	{
		setPackageTitle(title);
	}
	
	@Override
	public List<? extends ReadableUnit> children()
	{
		// A new empty list on each call, so anything added to it never reaches the package.
		return new ArrayList<ReadableUnit>();
	}
	
	@Override
	public boolean hasChild()
	{
		return false;
	}
	
	@Override
	public boolean isDownloaded()
	{
		return state == State.Downloaded;
	}
}
