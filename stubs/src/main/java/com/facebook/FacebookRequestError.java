// Stand-in for the Facebook SDK 3 (com.facebook.FacebookRequestError): the error of a graph
// request to the local stand-in graph (an HTTP error reply or a failed connection).
package com.facebook;

public class FacebookRequestError {

	private final int requestStatusCode;
	private final int errorCode;
	private final String errorMessage;

	public FacebookRequestError(int requestStatusCode, int errorCode, String errorMessage) {
		this.requestStatusCode = requestStatusCode;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "{HttpStatus: " + requestStatusCode + ", errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
	}
}
