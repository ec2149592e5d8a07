/*
 * Stand-in for the com.agiserver helper library's ConfigurationLoader, which can't be had here.
 * Reads config.properties from the classpath once.
 */
package com.agiserver.helper.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationLoader {

	private static final Properties properties = new Properties();

	static {
		try (InputStream in = ConfigurationLoader.class.getClassLoader().getResourceAsStream("config.properties")) {
			if (in != null)
				properties.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
