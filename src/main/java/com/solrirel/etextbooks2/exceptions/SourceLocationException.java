/*
 * Checked exception whose four constructors hand any message and cause directly to Exception,
 * keeping no further state and overriding nothing.
 */
package com.solrirel.etextbooks2.exceptions;

public class SourceLocationException extends Exception {

	private static final long serialVersionUID = -8289942393224193881L;

	public SourceLocationException() {
		super();
	}

	public SourceLocationException(String detailMessage) {
		super(detailMessage);
	}

	public SourceLocationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SourceLocationException(Throwable throwable) {
		super(throwable);
	}

}
