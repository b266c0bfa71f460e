/*
 * Loads cmcc.properties from the class path root once, at class initialization, and exposes the
 * client and endpoint settings as string constants.
 */
package com.cmcc.api.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The client's settings, loaded once from cmcc.properties on the class path; each key is named
 * after its field.
 */
public class Constants {
	public static final String CHARSET_UTF8 = "UTF-8";

	/**
	 * Must stay above the fields that read it: static fields initialize in textual order, so below
	 * them settings would still be null.
	 */
	private static final Properties settings = load();

	/**
	 * A key absent from the file gives null here, not an error.
	 */
	public static final String clientId = settings.getProperty("clientId");
	public static final String clientSecret = settings.getProperty("clientSecret");
	public static final String redirectUri = settings.getProperty("redirectUri");
	public static final String authorizeURL = settings.getProperty("authorizeURL");
	public static final String getAccessTokenURL = settings.getProperty("getAccessTokenURL");
	public static final String getUserInfoURL = settings.getProperty("getUserInfoURL");

	private static Properties load() {
		Properties properties = new Properties();
		try {
			InputStream in = Constants.class.getResourceAsStream("/cmcc.properties");
			properties.load(in);
			in.close();
		} catch (IOException e) {
			// Class initialization then fails, so every later use of Constants throws
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
		return properties;
	}
}
