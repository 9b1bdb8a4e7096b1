package com.agiserver.helper.common;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the outside configuration library: loads the settings file once, when the class is
 * first used. The file is named by the system property "config.file" (default
 * conf/zalnevia.properties) and read as UTF-8.
 */
public class ConfigurationLoader {

	public static final String CONFIG_FILE_PROPERTY = "config.file";
	public static final String DEFAULT_CONFIG_FILE = "conf/zalnevia.properties";

	private static final Properties properties = new Properties();

	static {
		String file = System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE);
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load settings file " + file, e);
		}
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
