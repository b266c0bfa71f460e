/*
 * Builds OAuth 2.0 authorization URLs and trades an authorization code for an access token, using
 * endpoints and client credentials from Constants. The URL builders URL-encode their inputs and
 * join them into a query string. getAccessTokenByCode builds an XML body, posts it over HTTPS
 * through httpsPost, and picks fields out of the XML reply with Util.GetXMLValue. Failures at any
 * step surface as CMCCOauthException, carrying the HTTP status or the service result code as its
 * status code where one is known.
 */
package com.cmcc.api.oauth;

import com.cmcc.api.oauth.bean.AccessToken;
import com.cmcc.api.oauth.exception.CMCCOauthException;
import com.cmcc.api.util.Constants;
import com.cmcc.api.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

public class Oauth20 {
	private static Logger logger = Logger.getLogger(Oauth20.class.getName());

	/**
	 * Each value is URL-encoded as UTF-8 before joining, so a state of "a b&c" appears as
	 * clientState=a+b%26c. A null argument makes URLEncoder.encode throw NullPointerException
	 * rather than CMCCOauthException.
	 */
	public String getAuthorizeURL(String responseType, String state) throws CMCCOauthException {
		String clientId = Constants.clientId;
		String redirectUri = null;
		try {
			responseType = URLEncoder.encode(responseType, Constants.CHARSET_UTF8);
			state = URLEncoder.encode(state, Constants.CHARSET_UTF8);
			clientId = URLEncoder.encode(Constants.clientId, Constants.CHARSET_UTF8);
			redirectUri = URLEncoder.encode(Constants.redirectUri, Constants.CHARSET_UTF8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new CMCCOauthException(e);
		}
		StringBuffer sb = new StringBuffer(Constants.authorizeURL);
		sb.append("?").append("responseType=").append(responseType).append("&").append("clientId=").append(clientId).append("&").append("redirectUri=")
				.append(redirectUri).append("&").append("clientState=").append(state);
		return sb.toString();
	}

	/**
	 * Same as the two-argument form, with the URL-encoded scope appended as the last query
	 * parameter.
	 */
	public String getAuthorizeURL(String responseType, String state, String scope) throws CMCCOauthException {
		String clientId = Constants.clientId;
		String redirectUri = null;
		try {
			responseType = URLEncoder.encode(responseType, Constants.CHARSET_UTF8);
			state = URLEncoder.encode(state, Constants.CHARSET_UTF8);
			scope = URLEncoder.encode(scope, Constants.CHARSET_UTF8);
			clientId = URLEncoder.encode(clientId, Constants.CHARSET_UTF8);
			redirectUri = URLEncoder.encode(Constants.redirectUri, Constants.CHARSET_UTF8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new CMCCOauthException(e);
		}
		StringBuffer sb = new StringBuffer(Constants.authorizeURL);
		sb.append("?").append("responseType=").append(responseType).append("&").append("clientId=").append(clientId).append("&").append("redirectUri=")
				.append(redirectUri).append("&").append("clientState=").append(state).append("&").append("scope=").append(scope);
		return sb.toString();
	}

	/**
	 * Fixes responseType to the literal code, for the authorization-code flow.
	 */
	public String getCodeAuthorizeURL(String state) throws CMCCOauthException {
		String clientId = Constants.clientId;
		String redirectUri = null;
		try {
			state = URLEncoder.encode(state, Constants.CHARSET_UTF8);
			clientId = URLEncoder.encode(clientId, Constants.CHARSET_UTF8);
			redirectUri = URLEncoder.encode(Constants.redirectUri, Constants.CHARSET_UTF8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new CMCCOauthException(e);
		}
		StringBuffer sb = new StringBuffer(Constants.authorizeURL);
		sb.append("?").append("responseType=").append("code").append("&").append("clientId=").append(clientId).append("&").append("redirectUri=")
				.append(redirectUri).append("&").append("clientState=").append(state);
		return sb.toString();
	}

	public String getCodeAuthorizeURL(String state, String scope) throws CMCCOauthException {
		String clientId = Constants.clientId;
		String redirectUri = null;
		try {
			state = URLEncoder.encode(state, Constants.CHARSET_UTF8);
			scope = URLEncoder.encode(scope, Constants.CHARSET_UTF8);
			clientId = URLEncoder.encode(clientId, Constants.CHARSET_UTF8);
			redirectUri = URLEncoder.encode(Constants.redirectUri, Constants.CHARSET_UTF8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new CMCCOauthException(e);
		}
		StringBuffer sb = new StringBuffer(Constants.authorizeURL);
		sb.append("?").append("responseType=").append("code").append("&").append("clientId=").append(clientId).append("&").append("redirectUri=")
				.append(redirectUri).append("&").append("clientState=").append(state).append("&").append("scope=").append(scope);
		return sb.toString();
	}

	public AccessToken getAccessTokenByCode(String code) throws CMCCOauthException {
		String grantType = "authorization_code";
		String accessXML = getAccessTokenByCodeXML(grantType, Constants.clientSecret, Constants.clientId, code, Constants.redirectUri);
		String accessStr = "";
		try {
			accessStr = httpsPost(Constants.getAccessTokenURL, accessXML);
		} catch (CMCCOauthException e) {
			throw e;
		} catch (Exception e) {
			throw new CMCCOauthException(e);
		}
		// All fields are read before the result check, but they only reach the bean once
		// resultcode is exactly "0".
		String resultcode = Util.GetXMLValue(accessStr, "resultcode");
		String uniqueId = Util.GetXMLValue(accessStr, "uniqueId");
		String accessToken = Util.GetXMLValue(accessStr, "accessToken");
		String expiresIn = Util.GetXMLValue(accessStr, "expiresIn");
		// Any other value, including a missing element, throws with that value as the status code.
		if (!"0".equals(resultcode)) {
			throw new CMCCOauthException(new StringBuilder("http getAccessTokenByCode error resultcode:").append(resultcode).toString(), resultcode);
		}
		AccessToken accessTokenBean = new AccessToken();
		accessTokenBean.setAccessToken(accessToken);
		accessTokenBean.setExpireIn(expiresIn);
		accessTokenBean.setUniqueId(uniqueId);
		return accessTokenBean;
	}

	/**
	 * The authorization code goes through escapeXml before insertion; display is always pc.
	 */
	private String getAccessTokenByCodeXML(String grantType, String clientSecret, String clientId, String code,
			String redirectUri) {
		StringBuffer sb = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><GetAccessTokenReq xmlns=\"http://www.chinamobile.com.cn/schema/omp/idmp/v1_0\">");
		sb.append("<grantType>").append(grantType).append("</grantType>").append("<clientId>").append(clientId).append("</clientId >").append("<clientSecret>")
				.append(clientSecret).append("</clientSecret>").append("<authCode>").append(escapeXml(code)).append("</authCode>").append("<redirectUri>").append(redirectUri)
				.append("</redirectUri>").append("<display>").append("pc").append("</display>").append("</GetAccessTokenReq>");
		return sb.toString();
	}

	// Escapes XML markup characters in externally supplied values
	private static String escapeXml(String value) {
		// Null passes through, so StringBuffer.append writes the text null into the element.
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so that entities added by later replacements are not
		// escaped again; a<b&c becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Sends xmlStr as a UTF-8 application/xml POST body and returns the reply with line breaks
	 * dropped, because each readLine result is appended without its terminator.
	 */
	private String httpsPost(String httpsUrl, String xmlStr) throws Exception {
		HttpsURLConnection conn = null;
		StringBuffer respData = new StringBuffer();
		logger.debug(new StringBuilder("httpsUrl:").append(httpsUrl).toString());
		try {
			// The cast requires an https URL; an http URL yields a connection that is not an
			// HttpsURLConnection, and the resulting ClassCastException is wrapped by the caller.
			conn = (HttpsURLConnection) (new URL(httpsUrl)).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type", "application/xml");
			conn.getOutputStream().write(xmlStr.getBytes(Constants.CHARSET_UTF8));
			conn.getOutputStream().flush();
			conn.getOutputStream().close();
			// Reading the status completes the request; any status other than 200 throws with that
			// status as a string, such as "500".
			int code = conn.getResponseCode();
			if (HttpsURLConnection.HTTP_OK != code) {
				throw new CMCCOauthException(new StringBuilder("http responseCode is:").append(code).toString(), String.valueOf(code));
			}
			BufferedReader respin = new BufferedReader(new InputStreamReader(conn.getInputStream(), Constants.CHARSET_UTF8));
			String respStr = null;
			while ((respStr = respin.readLine()) != null) {
				respData.append(respStr);
			}
		} finally {
			// Runs whether the exchange succeeds or fails.
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
		logger.debug(new StringBuilder("respData:").append(respData.toString()).toString());
		return respData.toString();
	}

}
