package com.solrirel.etextbooks2.model.book.toc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Default table of contents
 */
public class DefaultTableOfContents implements TableOfContents {
	private static final long serialVersionUID = 1L;
	
	private final List<TOCReference> items = new ArrayList<TOCReference>();

	/**
	 * Items keep insertion order, and nulls and duplicates are stored as given, so entries must be
	 * added in reading order.
	 */
	public void addItem(TOCReference item) {
		items.add(item);
	}

	/**
	 * The list of table of content references
	 * 
	 * @return the list of table of content references
	 */
	@Override
	public List<TOCReference> getItems() {
		// Read-only view of the live list: later addItem calls show through it, and writing
		// through it throws.
		return Collections.unmodifiableList(items);
	}
}
