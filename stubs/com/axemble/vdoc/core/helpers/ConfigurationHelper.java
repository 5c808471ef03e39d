// Stand-in for the host platform's configuration: settings are read from Java system properties.
package com.axemble.vdoc.core.helpers;

/**
 * Host configuration.
 */
public class ConfigurationHelper {

	/**
	 * @param name Setting name
	 * @return Its value, or null when not set
	 */
	public static String getString(String name) {
		return System.getProperty(name);
	}

	/**
	 * @param name Setting name
	 * @param defaultValue Value when not set
	 * @return Its value
	 */
	public static String getString(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}
}
