/*
 * Checked exception with four pass-through constructors that forward an optional message and cause
 * to Exception, defining no extra fields or behaviour.
 */
package com.solrirel.etextbooks2.exceptions;

public class SearchInterruptionException extends Exception {

	private static final long serialVersionUID = -8289942393224193881L;

	public SearchInterruptionException() {
		super();
	}

	public SearchInterruptionException(String detailMessage) {
		super(detailMessage);
	}

	public SearchInterruptionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SearchInterruptionException(Throwable throwable) {
		super(throwable);
	}

}
