/*
 * Serializable record of one highlight or note, placed by chapter, page and a location string,
 * with a creation date fixed at construction. Text, color and id can change later, and equality
 * and hashing rely on id alone.
 */
package com.solrirel.etextbooks2.model.book;

import java.io.Serializable;
import java.util.Date;

public class HighlightObject implements Serializable
{
	private static final long	serialVersionUID	= -7423903839276266620L;

	private final int			chapter;
	private final int			page;
	private final Date			creationDate;

	private String				text;
	/**
	 * -1 until setColor is called.
	 */
	private int					color				= -1;

	/**
	 * Stays 0 until setId is called.
	 */
	private int					id;

	private final String		location;
	private final boolean		isNote;

	public HighlightObject(String text, int chapterIndex, int page, String location, Date date, boolean isNote)
	{
		super();
		this.text = text;
		this.chapter = chapterIndex;
		this.page = page;
		this.location = location;
		this.creationDate = date;
		this.isNote = isNote;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public int getChapter()
	{
		return chapter;
	}

	public int getPage()
	{
		return page;
	}

	public String getLocation()
	{
		return location;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public int getColor()
	{
		return color;
	}

	public boolean isNote()
	{
		return isNote;
	}

	public boolean isHighlight()
	{
		return !isNote;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof HighlightObject)
		{
			HighlightObject object = (HighlightObject)o;
			// Compares ids only, so two objects with the same id are equal even when their text
			// differs, and all objects whose id was never set are equal; changing the id of an
			// object stored in a hash-based collection stops it from being found.
			return object.id == id;
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return id;
	}
	
	
}
