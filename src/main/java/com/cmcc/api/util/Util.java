package com.cmcc.api.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP and XML helpers shared by the API client and the OAuth calls.
 */
public class Util {

	/**
	 * Plain HTTP GET; any status other than 200 ends in an IOException.
	 */
	public static String doGet(String url, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			// This call sends the request; timeouts are in milliseconds, and zero waits forever.
			int code = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != code) {
				throw new IOException(new StringBuilder("http responseCode is:").append(code).append(" url:").append(url).toString());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the reply declares.
			return out.toString(Constants.CHARSET_UTF8);
		} finally {
			// In finally so the connection is released also when the status check throws.
			conn.disconnect();
		}
	}

	/**
	 * Text of the first &lt;tagName&gt;...&lt;/tagName&gt; element in the XML, or null where there is none.
	 */
	public static String GetXMLValue(String xml, String tagName) {
		if (xml == null) {
			return null;
		}
		// Only a bare tag matches: "<b id=\"1\">" is not found. The text comes back raw, with no
		// entity decoding.
		String startTag = new StringBuilder("<").append(tagName).append(">").toString();
		int start = xml.indexOf(startTag);
		if (start < 0) {
			return null;
		}
		start += startTag.length();
		// Searched from after the opening tag, so "<a><b>x</b></a>" with "b" gives "x".
		int end = xml.indexOf(new StringBuilder("</").append(tagName).append(">").toString(), start);
		return end < 0 ? null : xml.substring(start, end);
	}
}
