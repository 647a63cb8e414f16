/*
 * Builds GET requests with URL-encoded query parameters, sends them with HttpURLConnection and
 * parses the JSON reply with one shared Gson. build returns a fresh Builder for each call, and
 * addVariable, cache and UseCache shape it. get then sends the request, decodes the body with the
 * charset from Content-Type, and returns the parsed object or null.
 */
package com.valteza.comm.net;

import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking HTTP GET calls whose JSON reply is parsed with Gson. Call it from a worker thread.
 */
public class HttpHelper {
	private static final String TAG = "HttpHelper";
	/**
	 * Milliseconds: 15 s to connect, and 30 s of silence while reading, before get gives up and
	 * returns null.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final HttpHelper instance = new HttpHelper();

	/**
	 * Shared by every Builder through instance.gson.
	 */
	private final Gson gson = new Gson();

	public static HttpHelper getInstance() {
		return instance;
	}

	private HttpHelper() {
	}

	/**
	 * @param fullUrl the absolute URL of the call; every call gets a Builder of its own
	 */
	public Builder build(String fullUrl) {
		return new Builder(fullUrl);
	}

	public static class Builder {
		private final String url;
		private final StringBuilder query = new StringBuilder();
		private boolean cache = true;
		private boolean useCache = true;

		private Builder(String url) {
			this.url = url;
		}

		/**
		 * Adds name=String.valueOf(value) to the query string, URL-encoded as UTF-8. A null value
		 * is left out.
		 */
		public Builder addVariable(String name, Object value) {
			if (value == null) {
				return this;
			}
			try {
				// The separator goes only between pairs. For example, pager.currentPage with 2 and
				// then pager.pageSize with 10 give pager.currentPage=2&pager.pageSize=10;
				// URLEncoder leaves the dots alone and turns a space into '+'.
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(name, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				// UTF-8 is always supported.
				throw new IllegalStateException(e);
			}
			return this;
		}

		/**
		 * false: the reply must not be stored by an HTTP response cache (Cache-Control: no-store).
		 */
		public Builder cache(boolean cache) {
			this.cache = cache;
			return this;
		}

		/**
		 * false: the reply must not be taken from an HTTP response cache.
		 */
		public Builder UseCache(boolean useCache) {
			this.useCache = useCache;
			return this;
		}

		/**
		 * Sends the GET request and parses the JSON body into clazz.
		 * 
		 * @return the parsed reply, or null on an I/O error, a status other than 200, or a body
		 *         that is empty or not valid JSON for clazz
		 */
		public <T> T get(Class<T> clazz) {
			String fullUrl = url;
			if (query.length() > 0) {
				// A URL that already has a query gets '&' instead, so /a?x=1 with query b=2
				// becomes /a?x=1&b=2.
				fullUrl += (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(fullUrl).openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				connection.setUseCaches(useCache);
				if (!cache) {
					connection.setRequestProperty("Cache-Control", "no-store");
				}
				// getResponseCode sends the request and waits for the status line.
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "HTTP " + status + " for " + fullUrl);
					return null;
				}
				return instance.gson.fromJson(readBody(connection), clazz);
			} catch (Exception e) {
				Log.e(TAG, "request failed: " + fullUrl, e);
				return null;
			} finally {
				if (connection != null) {
					// Runs on every path, the early returns included.
					connection.disconnect();
				}
			}
		}

		private static String readBody(HttpURLConnection connection) throws java.io.IOException {
			String charset = "UTF-8";
			String contentType = connection.getContentType();
			if (contentType != null) {
				// The last charset= part wins, its quotes are removed, and UTF-8 is used when
				// there is none; for example, application/json; charset="utf-8" gives utf-8. An
				// unknown charset name throws in new String, and get then returns null.
				for (String part : contentType.split(";")) {
					part = part.trim();
					if (part.toLowerCase(java.util.Locale.US).startsWith("charset=")) {
						charset = part.substring("charset=".length()).replace("\"", "").trim();
					}
				}
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return new String(out.toByteArray(), charset);
			} finally {
				in.close();
			}
		}
	}
}
