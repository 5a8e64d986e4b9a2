package com.gemius.sdk.internal.communication;

import com.gemius.sdk.internal.utils.SDKLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

// Stands in for Gemius' HTTP helpers: a plain GET over HttpURLConnection.
public final class HTTPUtils {
	public static HttpURLConnection makeRequest(URL url, String userAgent, String cookie, String referer)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		if (referer != null) {
			conn.setRequestProperty("Referer", referer);
		}
		return conn;
	}

	/**
	 * Performs a request from makeRequest (userAgent, cookie and referer are already on it); the body is
	 * appended to response when given, else dropped. Throws on an HTTP error status.
	 */
	public static void doRequest(HttpURLConnection conn, String userAgent, String cookie, String referer,
			StringBuilder response) throws IOException {
		try {
			int status = conn.getResponseCode();
			SDKLog.d("GET " + conn.getURL() + ": " + status);
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + conn.getURL());
			}
			InputStream in = conn.getInputStream();
			Reader reader = new InputStreamReader(in, "UTF-8");
			char[] buf = new char[4096];
			for (int n; (n = reader.read(buf)) != -1;) {
				if (response != null) {
					response.append(buf, 0, n);
				}
			}
			in.close();
		} finally {
			conn.disconnect();
		}
	}
}
