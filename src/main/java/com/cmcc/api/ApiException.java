/*
 * Signals a failed API call; ApiClient passes the server URL as the message.
 */
package com.cmcc.api;

import com.cmcc.api.oauth.exception.CMCCOauthException;

public class ApiException extends CMCCOauthException {

	private static final long serialVersionUID = 5254487454286370757L;

	public ApiException(String message, Throwable cause) {
		super(message, cause);
	}

}
