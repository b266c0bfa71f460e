package com.cmcc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cmcc.api.example.Example;
import com.cmcc.api.oauth.Oauth20;
import com.cmcc.api.oauth.bean.AccessToken;
import com.cmcc.api.oauth.bean.User;
import com.cmcc.api.oauth.exception.CMCCOauthException;
import com.cmcc.api.oauth.user.UserInfo;
import com.cmcc.api.util.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library's jobs as a user calls them, against the stand-in server from stubs/, which these
 * tests start themselves.
 */
public class PlatformFlowTest {
	/**
	 * Has a non-ASCII letter, so the equality asserts check that it comes through URL encoding and
	 * the XML and JSON replies unchanged.
	 */
	private static final String USER = "Zoë-7";
	private static Process standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// The source file is launched relative to the working directory, so the tests must run
		// from the project root; merging stderr lets the assert below show a startup error.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PlatformServer.java", URLEncoder.encode(USER, Constants.CHARSET_UTF8)).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		assertTrue("stand-in did not start: " + line, line != null && line.startsWith("ready"));
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	private static AccessToken signInForToken() throws Exception {
		String location = Example.signIn(new Oauth20().getCodeAuthorizeURL("state"));
		return new Oauth20().getAccessTokenByCode(Example.param(location, "code"));
	}

	@Test
	public void authorizeURLRedirectsWithCodeAndState() throws Exception {
		// A state with & and a space must be encoded into the authorize URL and decoded back out
		// of the redirect to compare equal.
		String location = Example.signIn(new Oauth20().getCodeAuthorizeURL("a&b c", "profile"));
		assertTrue(location, location.startsWith(Constants.redirectUri + "?code="));
		assertEquals("a&b c", Example.param(location, "clientState"));
	}

	@Test
	public void codeIsTradedForToken() throws Exception {
		AccessToken token = signInForToken();
		assertEquals(USER, token.getUniqueId());
		assertNotNull(token.getAccessToken());
		assertNotNull(token.getExpireIn());
	}

	@Test
	public void tokenFetchesUserProfile() throws Exception {
		AccessToken token = signInForToken();
		User user = new UserInfo().getUserById(token.getUniqueId(), token.getAccessToken());
		assertEquals("401001", user.getResultCode());
		assertEquals(USER, user.getUniqueId());
	}

	@Test
	public void apiClientParsesReplyAndKeepsBody() throws Exception {
		AccessToken token = signInForToken();
		Example.UserResponse rsp = new ApiClient(Example.API_SERVER_ROOT, "openapi", "v1", "user", "accessToken=" + token.getAccessToken())
				.execute(new Example.UserRequest());
		assertEquals(USER, rsp.getUniqueId());
		assertEquals("{\"resultCode\":\"0\",\"uniqueId\":\"" + USER + "\"}", rsp.getBody());
	}

	@Test
	public void unknownCodeOrTokenEndsInTheServersResultCode() throws Exception {
		try {
			new Oauth20().getAccessTokenByCode("<never>&issued");
			fail("unknown code accepted");
		} catch (CMCCOauthException e) {
			assertEquals("102", e.getStatusCode());
		}
		try {
			new UserInfo().getUserById(USER, "never-issued");
			fail("unknown token accepted");
		} catch (CMCCOauthException e) {
			assertEquals("401002", e.getStatusCode());
		}
	}

	@Test
	public void apiErrorStatusEndsInApiExceptionWithServerURL() throws Exception {
		try {
			new ApiClient(Example.API_SERVER_ROOT, "openapi", "v1", "nosuch", "accessToken=x").execute(new Example.UserRequest());
			fail("404 accepted");
		} catch (ApiException e) {
			// The message must be exactly the full http URL formed from ApiClient's five
			// constructor arguments.
			assertEquals("http://" + Example.API_SERVER_ROOT + "/openapi/v1/nosuch?accessToken=x", e.getMessage());
		}
	}
}
