package com.solrirel.etextbooks2.exceptions;

public class NetworkException extends Exception {

	private static final long serialVersionUID = -11720738161064127L;

	public NetworkException() {
		super();
	}

	public NetworkException(String detailMessage) {
		super(detailMessage);
	}

	public NetworkException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NetworkException(Throwable throwable) {
		super(throwable);
	}

}
