/*
 * Checked exception whose four constructors forward message and cause unchanged to Exception.
 */
package com.solrirel.etextbooks2.exceptions;

public class HrefNotFoundException extends Exception {

	private static final long serialVersionUID = -8043861101509479867L;

	public HrefNotFoundException() {
		super();
	}

	public HrefNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public HrefNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public HrefNotFoundException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Always returns the same fixed text, so a detail message given to a constructor is not
	 * reported here, though any cause is still kept.
	 */
	@Override
	public String getMessage() {
		return "Url not found exception";
	}

}
