/*
 * Checked exception with four constructors that each pass an optional message and cause unchanged
 * to Exception, without adding any state.
 */
package com.solrirel.etextbooks2.exceptions;

public class JsCommandException extends Exception {

	private static final long serialVersionUID = 1193280035708167056L;

	public JsCommandException() {
		super();
	}

	public JsCommandException(String detailMessage) {
		super(detailMessage);
	}

	public JsCommandException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public JsCommandException(Throwable throwable) {
		super(throwable);
	}

}
