/*
 * Wraps one fixed GET endpoint: the constructor assembles the full URL once from its parts.
 * execute fetches that URL through Util.doGet and binds the body to the response class that the
 * request names. The private doGet hands the raw body back in a map under "rsp", and execute reads
 * it from there. Transport failures and JSON binding failures both surface as ApiException, with
 * the server URL as the message.
 */
package com.cmcc.api;

import com.cmcc.api.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class ApiClient {
	
	private static Logger logger = Logger.getLogger(ApiClient.class.getName());
	private String serverUrl;
	private int connectTimeout = 15000;
	private int readTimeout = 15000;

	public ApiClient(String serverRoot, String platformName, String apiVersion, String serviceName, String queryString) {
		this.serverUrl = new StringBuilder("http://").append(serverRoot).append("/").append(platformName).append("/").append(apiVersion).append("/")
				.append(serviceName).append("?").append(queryString).toString();
		logger.debug(new StringBuilder("serverUrl:").append(this.serverUrl).toString());
	}

	public ApiClient(String serverRoot, String platformName, String apiVersion, String serviceName, String queryString, int connectTimeout, int readTimeout) {
		this(serverRoot, platformName, apiVersion, serviceName, queryString);
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public <T extends ApiResponse> T execute(ApiRequest<T> request) throws ApiException {
		Map<String, Object> rt = doGet(request);
		if (rt == null) {
			return null;
		}
		T tRsp = null;
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			tRsp = objectMapper.readValue((String) rt.get("rsp"), request.getResponseClass());
			// The raw body is also stored on the bound response, so callers keep the unparsed text
			// beside the parsed fields.
			tRsp.setBody((String) rt.get("rsp"));
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApiException(this.serverUrl,e);
		}
		return tRsp;
	}

	private <T extends ApiResponse> Map<String, Object> doGet(ApiRequest<T> request) throws ApiException {
		Map<String, Object> result = new HashMap<String, Object>();
		String rsp = null;
		try {
			rsp = Util.doGet(this.serverUrl, this.connectTimeout, this.readTimeout);
		} catch (IOException e) {
			throw new ApiException(this.serverUrl,e);
		}
		result.put("rsp", rsp);
		result.put("url", this.serverUrl);
		logger.debug(new StringBuilder("serverUrl:").append(this.serverUrl).append("|rsp:").append(rsp).toString());
		return result;
	}

	public static void main(String[] args) {

	}

}
