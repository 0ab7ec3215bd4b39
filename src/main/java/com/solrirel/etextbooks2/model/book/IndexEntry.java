/*
 * Immutable index entry pairing a term's text with its chapter and a page position stored as a
 * float.
 */
package com.solrirel.etextbooks2.model.book;

public class IndexEntry
{
	private final float		page;
	private final int		chapter;
	private final String	text;

	public IndexEntry(float page, int chapter, String text)
	{
		super();
		this.page = page;
		this.chapter = chapter;
		this.text = text;
	}

	public float getPage()
	{
		return page;
	}

	public int getChapter()
	{
		return chapter;
	}

	public String getText()
	{
		return text;
	}

}
