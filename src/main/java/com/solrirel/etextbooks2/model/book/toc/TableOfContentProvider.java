package com.solrirel.etextbooks2.model.book.toc;

import java.util.Collections;
import java.util.List;

/**
 * The table of contents is that structured part of the Book that lists its
 * chapters and their (sub)sections.
 */
public interface TableOfContentProvider {

	public TableOfContents getTableOfContents();

	/**
	 * Fallback provider whose contents are always empty, with a new instance on each call.
	 */
	public final class Default implements TableOfContentProvider {
		@Override
		public TableOfContents getTableOfContents() {
			return emptyContents();
		}

		private static TableOfContents emptyContents() {
			return new TableOfContents() {
				private static final long serialVersionUID = 1L;

				@Override
				public List<TOCReference> getItems() {
					// The shared empty list is immutable, so callers get no items and cannot add
					// any.
					return Collections.emptyList();
				}
			};
		}
	}

}
