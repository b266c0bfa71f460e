/*
 * Checked exception for OAuth and API failures that can carry a status code alongside the message
 * and cause.
 */
package com.cmcc.api.oauth.exception;

public class CMCCOauthException extends Exception {
	private static final long serialVersionUID = 2444971294707236633L;
	
	/**
	 * Stays the empty string unless one of the two statusCode constructors sets it, so
	 * getStatusCode returns "" for exceptions built any other way.
	 */
	private String statusCode = "";

	public CMCCOauthException(String message) {
		super(message);
	}

	public CMCCOauthException(Throwable cause) {
		super(cause);
	}

	public CMCCOauthException(String message, Throwable cause) {
		super(message, cause);
	}

	public CMCCOauthException(String message, String statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public CMCCOauthException(String message, Throwable cause, String statusCode) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public String getStatusCode() {
		return statusCode;
	}

}
