package com.solrirel.etextbooks2.exceptions;

public class AuthNetworkException extends NetworkException {

	private static final long serialVersionUID = 2538370008339979878L;

	public AuthNetworkException() {
		super();
	}

	public AuthNetworkException(String detailMessage) {
		super(detailMessage);
	}

	public AuthNetworkException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AuthNetworkException(Throwable throwable) {
		super(throwable);
	}

}
