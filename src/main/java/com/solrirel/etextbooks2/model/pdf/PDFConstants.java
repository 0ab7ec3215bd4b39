/*
 * Holds the standard PDF document-information key names for author, subject, producer, keywords
 * and title.
 */
package com.solrirel.etextbooks2.model.pdf;

public interface PDFConstants {
	static final String KEY_AUTHOR = "Author";
	static final String KEY_SUBJECT = "Subject";
	static final String KEY_PRODUCER = "Producer";
	static final String KEY_KEYWORDS = "Keywords";
	static final String KEY_TITLE = "Title";

}
