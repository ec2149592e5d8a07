/*
 * Static helpers: one fetches the body of an HTTP GET as UTF-8 text, the other closes a JDBC
 * connection. Both log failures through log4j instead of throwing.
 */
package com.miberio.magri.bsu.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;

import org.apache.log4j.Logger;

public class Helper {

	private static final Logger logger = Logger.getLogger(Helper.class);

	/**
	 * HTTP GET; returns the response body, or null when the call fails.
	 */
	public static String makeWebServiceRequest(String url) {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read only returns 0 for an empty buffer, so "> 0" stops exactly at end of stream,
			// where it returns -1.
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} catch (Exception e) {
			logger.error("request failed: " + url + ", " + e.getMessage());
			return null;
		}
	}

	public static void closeConnection(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
