package com.cmcc.api;

/**
 * Base of a JSON API reply: the caller's subclass holds the mapped fields, and ApiClient keeps
 * the raw reply as the body.
 */
public abstract class ApiResponse {
	/**
	 * The whole reply text, not only the fields a subclass maps.
	 */
	private String body;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
