package com.cmcc.api.oauth.bean;

/**
 * A user's profile as the user info reply gives it.
 */
public class User {
	/**
	 * Status of the lookup as text; on success the tests expect "401001", not "0".
	 */
	private String resultCode;
	private String uniqueId;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
}
