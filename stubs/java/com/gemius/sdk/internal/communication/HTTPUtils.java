package com.gemius.sdk.internal.communication;

import com.gemius.sdk.internal.utils.SDKLog;

import java.io.IOException;
import java.io.InputStream;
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
		return conn;
	}

	/** Performs a request from makeRequest (the other arguments are on it already), reading and dropping the body. Throws on an HTTP error status. */
	public static void doRequest(HttpURLConnection conn, String userAgent, String cookie, String referer,
			Object response) throws IOException {
		try {
			int status = conn.getResponseCode();
			SDKLog.d("GET " + conn.getURL() + ": " + status);
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + conn.getURL());
			}
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[4096];
			while (in.read(buf) != -1) {
			}
			in.close();
		} finally {
			conn.disconnect();
		}
	}
}
