/*
 * Checked exception with no behaviour of its own; its four constructors pass an optional message
 * and cause to Exception unchanged, so callers must catch or declare it.
 */
package com.solrirel.etextbooks2.downloadCenter.importing;

public class BundleDataParseException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public BundleDataParseException() {
		super();
	}

	public BundleDataParseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BundleDataParseException(String detailMessage) {
		super(detailMessage);
	}
	
	public BundleDataParseException(Throwable throwable) {
		super(throwable);
	}
}
