/*
 * Footnote formats, tried by createFootnotes in this declaration order.
 */
package com.solrirel.etextbooks2.model.epub3.readers;

public enum FootnoteFormat {
	XHTML,
	XML
}
