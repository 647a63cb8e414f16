/*
 * Shared static host prefix; getFullUrl prepends it to relative paths, leaving absolute http(s)
 * URLs untouched.
 */
package com.valteza.api.impl;

public abstract class AbstractApi {

	static String host;

	public static void setHost(String host) {
		AbstractApi.host = host;
	}

	public static String getHost() {
		return host;
	}

	String getFullUrl(String url) {
		return url.matches("(?i)https?://.*") ? url : getHost() + url;
	}
}
