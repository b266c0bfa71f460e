/*
 * Stand-in for the platform's sign-in and API server, so that the library runs end to end on this
 * machine. Not the real platform: one user, tokens kept in memory, localhost only.
 * Start from the project root: java stubs/PlatformServer.java [uniqueId, URL-encoded as UTF-8]
 * Its client and ports come from src/main/resources/cmcc.properties; the token endpoint is HTTPS
 * with the certificate in stubs/localhost.p12 (password changeit).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PlatformServer {
	static final Properties settings = new Properties();
	static final Map<String, String> codes = new ConcurrentHashMap<>();
	static final Map<String, String> tokens = new ConcurrentHashMap<>();
	static String userId;

	public static void main(String[] args) throws Exception {
		userId = args.length > 0 ? URLDecoder.decode(args[0], StandardCharsets.UTF_8) : "10086001";
		try (InputStream in = new FileInputStream("src/main/resources/cmcc.properties")) {
			settings.load(in);
		}
		URI authorize = URI.create(settings.getProperty("authorizeURL"));
		URI token = URI.create(settings.getProperty("getAccessTokenURL"));
		URI userInfo = URI.create(settings.getProperty("getUserInfoURL"));

		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", authorize.getPort()), 0);
		http.createContext(authorize.getPath(), PlatformServer::authorize);
		http.createContext(userInfo.getPath(), PlatformServer::userInfo);
		http.createContext("/", PlatformServer::api);

		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", token.getPort()), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext(token.getPath(), PlatformServer::token);

		http.start();
		https.start();
		System.out.println("ready: user " + userId + " on ports " + authorize.getPort() + " and " + token.getPort());
	}

	/** The sign-in page: signs the one user in and redirects with a one-time code. */
	static void authorize(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		String redirectUri = query.get("redirectUri");
		if (!"code".equals(query.get("responseType")) || !settings.getProperty("clientId").equals(query.get("clientId"))
				|| !settings.getProperty("redirectUri").equals(redirectUri)) {
			reply(ex, 400, "text/plain", "invalid authorize request");
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, userId);
		StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? "&" : "?").append("code=").append(code);
		if (query.containsKey("clientState")) {
			location.append("&clientState=").append(URLEncoder.encode(query.get("clientState"), StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Location", location.toString());
		reply(ex, 302, "text/plain", "");
	}

	/** Trades a known, unused code of the registered client for a token (GetAccessTokenReq XML). */
	static void token(HttpExchange ex) throws IOException {
		String resultcode;
		StringBuilder fields = new StringBuilder();
		try {
			Document req = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody());
			String user = null;
			if (!settings.getProperty("clientId").equals(text(req, "clientId"))
					|| !settings.getProperty("clientSecret").equals(text(req, "clientSecret"))) {
				resultcode = "101";
			} else if (!"authorization_code".equals(text(req, "grantType")) || (user = codes.remove(text(req, "authCode"))) == null) {
				resultcode = "102";
			} else {
				String accessToken = UUID.randomUUID().toString();
				tokens.put(accessToken, user);
				resultcode = "0";
				fields.append("<uniqueId>").append(user).append("</uniqueId><accessToken>").append(accessToken)
						.append("</accessToken><expiresIn>7200</expiresIn>");
			}
		} catch (Exception e) {
			resultcode = "100";
		}
		reply(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GetAccessTokenRsp><resultcode>" + resultcode
				+ "</resultcode>" + fields + "</GetAccessTokenRsp>");
	}

	/** The user's profile, for a token issued to that user; credentials in the Authorization header. */
	static void userInfo(HttpExchange ex) throws IOException {
		Map<String, String> auth = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		while (m.find()) {
			auth.put(m.group(1), m.group(2));
		}
		String uniqueId = auth.get("uniqueId");
		boolean known = settings.getProperty("clientId").equals(auth.get("clientId")) && uniqueId != null
				&& uniqueId.equals(tokens.get(String.valueOf(auth.get("accessToken"))));
		reply(ex, 200, "application/json", known ? "{\"resultCode\":\"401001\",\"uniqueId\":\"" + uniqueId + "\"}" : "{\"resultCode\":\"401002\"}");
	}

	/** The one API service, /openapi/v1/user?accessToken=...: the token's user. */
	static void api(HttpExchange ex) throws IOException {
		if (!"/openapi/v1/user".equals(ex.getRequestURI().getPath())) {
			reply(ex, 404, "text/plain", "no such service");
			return;
		}
		String user = tokens.get(String.valueOf(query(ex.getRequestURI().getRawQuery()).get("accessToken")));
		reply(ex, 200, "application/json", user != null ? "{\"resultCode\":\"0\",\"uniqueId\":\"" + user + "\"}" : "{\"resultCode\":\"110\"}");
	}

	static String text(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
