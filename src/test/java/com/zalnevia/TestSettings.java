package com.zalnevia;

import com.agiserver.helper.common.ConfigurationLoader;

import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Lets a test point a setting elsewhere (e.g. SMS_URL at a local server of the test) in the
 * settings that ConfigurationLoader loaded from conf/zalnevia.properties.
 */
public final class TestSettings {

	private TestSettings() {
	}

	public static void set(String key, String value) throws Exception {
		ConfigurationLoader.getProperty(key);
		Field field = ConfigurationLoader.class.getDeclaredField("properties");
		field.setAccessible(true);
		((Properties) field.get(null)).setProperty(key, value);
	}
}
