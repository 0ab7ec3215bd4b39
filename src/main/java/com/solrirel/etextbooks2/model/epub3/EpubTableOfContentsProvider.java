/*
 * Builds a flat table of contents from an EpubBook's NCX tree once and caches it for later calls.
 */
package com.solrirel.etextbooks2.model.epub3;

import com.solrirel.etextbooks2.model.book.toc.DefaultTableOfContents;
import com.solrirel.etextbooks2.model.book.toc.TableOfContentProvider;
import com.solrirel.etextbooks2.model.book.toc.TableOfContents;

public class EpubTableOfContentsProvider implements TableOfContentProvider {
	private final EpubBook book;
	private DefaultTableOfContents tableOfContent;

	public EpubTableOfContentsProvider(EpubBook book) {
		this.book = book;
	}

	@Override
	public TableOfContents getTableOfContents() {
		if (tableOfContent == null) {
			tableOfContent = new DefaultTableOfContents();

			if (book.getNCXResource() == null) {
				return null;
			} else {
				// Top-level NCX entries are added in order, each followed by its whole subtree.
				for (EpubTOCReference epubTOCReference : book.getNCXResource().getReferences()) {
					addReferencesRecursively(tableOfContent, epubTOCReference);
				}
			}
		}

		return tableOfContent;
	}

	/**
	 * Pre-order depth-first: a parent is added before its children, so a tree A(B, C), D becomes
	 * A, B, C, D.
	 */
	private void addReferencesRecursively(DefaultTableOfContents toc, EpubTOCReference epubTOCReference) {
		toc.addItem(epubTOCReference);

		if (epubTOCReference.hasChild()) {
			for (EpubTOCReference child : epubTOCReference.getChildren()) {
				addReferencesRecursively(toc, child);
			}
		}
	}
}
