/*
 * Fetches a user's profile by unique ID and access token. getUserById packs the credentials into
 * an Authorization header value, httpPost sends it to the user-info URL from Constants, and the
 * JSON reply is bound to User with Jackson. Success is judged only by the User's result code,
 * which must equal "401001". Any other code, a null binding or a transport failure ends in
 * CMCCOauthException.
 */
package com.cmcc.api.oauth.user;

import com.cmcc.api.oauth.bean.User;
import com.cmcc.api.oauth.exception.CMCCOauthException;
import com.cmcc.api.util.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class UserInfo {
	private static Logger logger = Logger.getLogger(UserInfo.class.getName());

	public User getUserById(String uniqueId, String accessToken) throws CMCCOauthException {
		String userInfoStr = "";
		User user = null;
		try {
			// With clientId c, token t and uniqueId u this yields
			// OMPAUTHrealm="OMP",clientId="c",accessToken="t",uniqueId="u",apptype="0".
			String reqStr = new StringBuilder("OMPAUTHrealm=\"OMP\",clientId=\"").append(Constants.clientId).append("\",accessToken=\"").append(accessToken)
					.append("\",uniqueId=\"").append(uniqueId).append("\",apptype=\"").append("0").append("\"").toString();
			userInfoStr = httpPost(reqStr, Constants.getUserInfoURL);
			ObjectMapper objectMapper = new ObjectMapper();
			user = objectMapper.readValue(userInfoStr, User.class);
		} catch (CMCCOauthException e) {
			throw e;
		} catch (Exception e) {
			throw new CMCCOauthException(e);
		}
		if (user != null) {
			String resultCode = user.getResultCode();
			if (!"401001".equals(resultCode)) {
				throw new CMCCOauthException(new StringBuilder("getUserById error resultCode:").append(resultCode).toString(), resultCode);
			}
		} else {
			// Reached when Jackson returns null, as for a JSON body of null; the raw reply goes
			// into the message.
			throw new CMCCOauthException(new StringBuilder("return error userInfoStr:").append(userInfoStr).toString());
		}
		return user;
	}

	/**
	 * Writes no body, only flushing and closing the output stream, and uses fixed 15000 timeouts.
	 * It returns the reply lines joined without breaks; a non-200 status throws with that status.
	 */
	private static String httpPost(String authorization, String urlStr) throws Exception {
		HttpURLConnection httpurlconnection = null;
		StringBuffer respData = new StringBuffer();
		String respStr = "";
		String returnStr = "";
		logger.debug(new StringBuilder("urlStr:").append(urlStr).toString());
		try {
			httpurlconnection = (HttpURLConnection) new URL(urlStr).openConnection();
			httpurlconnection.setDoOutput(true);
			httpurlconnection.setDoInput(true);
			httpurlconnection.setRequestMethod("GET");
			httpurlconnection.setRequestProperty("Authorization", authorization);
			httpurlconnection.setRequestProperty("Content-Type", "application/xml; charset=\"UTF-8\"");
			httpurlconnection.setConnectTimeout(15000);
			httpurlconnection.setReadTimeout(15000);
			httpurlconnection.getOutputStream().flush();
			httpurlconnection.getOutputStream().close();
			int code = httpurlconnection.getResponseCode();
			if (HttpURLConnection.HTTP_OK != code) {
				throw new CMCCOauthException(new StringBuilder("http responseCode is:").append(code).toString(), String.valueOf(code));
			}
			BufferedReader respin = new BufferedReader(new InputStreamReader(httpurlconnection.getInputStream(), Constants.CHARSET_UTF8));
			while ((respStr = respin.readLine()) != null) {
				respData.append(respStr);
			}
			respin.close();
		} finally {
			returnStr = respData.toString();
			if (httpurlconnection != null) {
				httpurlconnection.disconnect();
				httpurlconnection = null;
			}
		}
		logger.debug(new StringBuilder("returnStr:").append(returnStr).toString());
		return returnStr;
	}
}
