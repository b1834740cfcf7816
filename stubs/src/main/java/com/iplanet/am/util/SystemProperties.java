package com.iplanet.am.util;

/* Stand-in for the access manager's settings: they are the JVM's system properties. */
public class SystemProperties {
	public static String get(String key) {
		return System.getProperty(key);
	}
}
