/*
 * Checked exception with four constructors that pass an optional message and cause straight to
 * Exception, adding no fields or behaviour of its own.
 */
package com.solrirel.etextbooks2.exceptions;

public class Epub3VocabularyException extends Exception {

	private static final long serialVersionUID = 5079289347753095414L;

	public Epub3VocabularyException() {
		super();
	}

	public Epub3VocabularyException(String detailMessage) {
		super(detailMessage);
	}

	public Epub3VocabularyException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public Epub3VocabularyException(Throwable throwable) {
		super(throwable);
	}

}
