package com.crashlytics.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Crashlytics crash-report service, which can't be had here: it sends nothing,
 * it only keeps the values the app records so that they can be looked at.
 */
public class Crashlytics {
	private static final Map<String, String> values = new HashMap<String, String>();

	public static void start(Context context) {
	}

	public static void setString(String key, String value) {
		values.put(key, value);
	}

	public static String getString(String key) {
		return values.get(key);
	}
}
