/*
 * Holds a code exchange's result as unparsed strings: the token and unique id feed the user info
 * and API calls, and callers must convert the lifetime themselves.
 */
package com.cmcc.api.oauth.bean;

/**
 * Result of the code-for-token exchange.
 */
public class AccessToken {
	private String accessToken;
	private String expireIn;
	private String uniqueId;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getExpireIn() {
		return expireIn;
	}

	public void setExpireIn(String expireIn) {
		this.expireIn = expireIn;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
}
