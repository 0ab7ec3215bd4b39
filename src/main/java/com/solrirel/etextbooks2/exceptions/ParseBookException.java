package com.solrirel.etextbooks2.exceptions;

public class ParseBookException extends Exception {

	private static final long serialVersionUID = 6282930275894810334L;

	public ParseBookException() {
		super();
	}

	public ParseBookException(String detailMessage) {
		super(detailMessage);
	}

	public ParseBookException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ParseBookException(Throwable throwable) {
		super(throwable);
	}

}
