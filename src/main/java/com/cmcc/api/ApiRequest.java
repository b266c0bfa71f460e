/*
 * Describes one API call: its service, request parameters and response class.
 */
package com.cmcc.api;

import java.util.Map;

public abstract class ApiRequest<T extends ApiResponse> {
	public abstract String getServiceName();

	public abstract Map<String, String> getReqParams();

	public abstract Class<T> getResponseClass();
}
