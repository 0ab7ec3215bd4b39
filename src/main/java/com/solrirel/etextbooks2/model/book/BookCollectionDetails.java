/*
 * Wraps the inline list of "book" elements in a bundle's XML and totals the package sizes of all
 * its books.
 */
package com.solrirel.etextbooks2.model.book;

import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class BookCollectionDetails
{
	@ElementList(entry = "book", inline = true)
	private List<Book>	bookProducts;

	public BookCollectionDetails()
	{

	}

	public List<Book> getBookProducts()
	{
		// Read-only view; the list must have been set first, because Collections.unmodifiableList
		// throws on null.
		return Collections.unmodifiableList(bookProducts);
	}

	public void setBookProducts(List<Book> bookProducts)
	{
		this.bookProducts = bookProducts;
	}

	public int getSize()
	{
		int size = 0;
		for (Book book : bookProducts)
		{
			size += book.getPackagesSize();
		}
		return size;
	}

}
