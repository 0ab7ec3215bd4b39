/*
 * Serializable holder for one permission title, fixed at construction; Book collects these through
 * addPermission.
 */
package com.solrirel.etextbooks2.model.book;

import java.io.Serializable;

public class Permission implements Serializable
{

	private static final long	serialVersionUID	= -7960491147251446965L;
	private final String		title;
	
	
	public Permission(String title)
	{
		super();
		this.title = title;
	}


	public String getTitle()
	{
		return title;
	}
	

}
