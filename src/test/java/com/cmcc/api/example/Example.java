package com.cmcc.api.example;

import com.cmcc.api.ApiClient;
import com.cmcc.api.ApiRequest;
import com.cmcc.api.ApiResponse;
import com.cmcc.api.oauth.Oauth20;
import com.cmcc.api.oauth.bean.AccessToken;
import com.cmcc.api.oauth.bean.User;
import com.cmcc.api.oauth.user.UserInfo;
import com.cmcc.api.util.Constants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a web application using the library does, with the browser's part done by hand. Run it
 * against the stand-in server in stubs/, as the README shows.
 */
public class Example {
	/** The stand-in serves the API on the same host and port as user info. */
	public static final String API_SERVER_ROOT = URI.create(Constants.getUserInfoURL).getAuthority();

	/**
	 * Each step feeds the next: code, then token, then profile and the API call with the same
	 * token.
	 */
	public static void main(String[] args) throws Exception {
		Oauth20 oauth = new Oauth20();
		String authorizeURL = oauth.getCodeAuthorizeURL("example-state", "profile");
		System.out.println(new StringBuilder("authorize URL: ").append(authorizeURL).toString());
		String code = param(signIn(authorizeURL), "code");
		AccessToken token = oauth.getAccessTokenByCode(code);
		System.out.println(new StringBuilder("token: ").append(token.getAccessToken()).append(" uniqueId: ").append(token.getUniqueId())
				.append(" expiresIn: ").append(token.getExpireIn()).toString());
		User user = new UserInfo().getUserById(token.getUniqueId(), token.getAccessToken());
		System.out.println(new StringBuilder("user: ").append(user.getUniqueId()).append(" resultCode: ").append(user.getResultCode()).toString());
		UserResponse rsp = new ApiClient(API_SERVER_ROOT, "openapi", "v1", "user", "accessToken=" + token.getAccessToken()).execute(new UserRequest());
		System.out.println(new StringBuilder("API reply: ").append(rsp.getBody()).toString());
	}

	/**
	 * The browser's part: opens the authorize URL, which signs the user in, without following the
	 * redirect, and returns where it redirects to.
	 */
	public static String signIn(String authorizeURL) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(authorizeURL).openConnection();
		// The redirect URI need not be served: the code exists only in the Location header.
		conn.setInstanceFollowRedirects(false);
		try {
			return conn.getHeaderField("Location");
		} finally {
			conn.disconnect();
		}
	}

	/** A query parameter of the redirect, decoded. */
	public static String param(String url, String name) throws IOException {
		// The name goes into the regex unquoted, so it must hold no regex metacharacters. The
		// value ends at the next '&'. "[?&]" keeps "code" from matching "authCode".
		Matcher m = Pattern.compile(new StringBuilder("[?&]").append(name).append("=([^&]*)").toString()).matcher(url);
		// URLDecoder also turns '+' into a space; null when the parameter is absent.
		return m.find() ? URLDecoder.decode(m.group(1), Constants.CHARSET_UTF8) : null;
	}

	public static class UserRequest extends ApiRequest<UserResponse> {
		public String getServiceName() {
			return "user";
		}

		public Map<String, String> getReqParams() {
			// The access token travels in the query given to ApiClient, not here.
			return Collections.emptyMap();
		}

		public Class<UserResponse> getResponseClass() {
			return UserResponse.class;
		}
	}

	/**
	 * The field names follow the reply's JSON keys, resultCode and uniqueId.
	 */
	public static class UserResponse extends ApiResponse {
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
}
