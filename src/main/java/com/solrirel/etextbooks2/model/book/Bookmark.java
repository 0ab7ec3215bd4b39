package com.solrirel.etextbooks2.model.book;

import java.util.Date;

/**
 * A bookmarked page, stored as a row of the Bookmarks table. The id is the row id, set after the
 * insert.
 */
public class Bookmark
{
	private final int	chapter;
	private final int	page;
	private final Date	creationDate;

	private int			id;

	public Bookmark(int chapter, int page, Date creationDate)
	{
		this.chapter = chapter;
		this.page = page;
		this.creationDate = creationDate;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getChapter()
	{
		return chapter;
	}

	public int getPage()
	{
		return page;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}
}
