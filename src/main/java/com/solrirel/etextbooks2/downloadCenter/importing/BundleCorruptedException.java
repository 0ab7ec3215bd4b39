/*
 * Checked exception with no behaviour of its own; its four constructors pass an optional message
 * and cause to Exception unchanged, so callers must catch or declare it.
 */
package com.solrirel.etextbooks2.downloadCenter.importing;

public class BundleCorruptedException extends Exception {

    private static final long serialVersionUID = 1L;

    public BundleCorruptedException() {
		super();
	}

	public BundleCorruptedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BundleCorruptedException(String detailMessage) {
		super(detailMessage);
	}
	
	public BundleCorruptedException(Throwable throwable) {
		super(throwable);
	}
}
