/*
 * Turns raw string variables into typed plugin settings. Keys that are missing, blank or
 * unparsable keep the field defaults. The only entry point is fromVariables, which takes the keys
 * listed in VARIABLES, and the getters are read-only afterwards.
 */
package com.lanrivex.ota;

import java.util.Map;

public class OtaConfig {

	/**
	 * Names of every variable the loader looks up. Adding a setting means adding its name here and
	 * parsing it in fromVariables.
	 */
	static final String[] VARIABLES = new String[] {
		"AUTO_BLOCK_ROLLED_BACK_BUNDLES",
		"AUTO_DELETE_BUNDLES",
		"AUTO_UPDATE_STRATEGY",
		"ENCRYPTION_KEY",
		"HTTP_TIMEOUT",
		"PUBLIC_KEY",
		"READY_EVENT",
		"READY_TIMEOUT",
		"SERVER_URL"
	};

	private boolean autoBlockRolledBackBundles = true;
	private boolean autoDeleteBundles = true;
	private String autoUpdateStrategy = "background";
	private int httpTimeout = 60000;
	private String publicKey = null;
	private String encryptionKey = null;
	private int readyTimeout = 45000;
	private String readyEvent = null;
	private String serverUrl = null;

	/**
	 * Each key is read on its own, so one bad value never affects the others. The string keys with
	 * no default become null when they are unset.
	 */
	static OtaConfig fromVariables(Map<String, String> variables) {
		OtaConfig config = new OtaConfig();

		String autoUpdateStrategy = value(variables, "AUTO_UPDATE_STRATEGY");
		if (autoUpdateStrategy != null) config.autoUpdateStrategy = autoUpdateStrategy;

		config.publicKey = value(variables, "PUBLIC_KEY");
		config.encryptionKey = value(variables, "ENCRYPTION_KEY");
		config.readyEvent = value(variables, "READY_EVENT");
		config.serverUrl = value(variables, "SERVER_URL");

		config.httpTimeout = intValue(variables, "HTTP_TIMEOUT", config.httpTimeout);
		config.readyTimeout = intValue(variables, "READY_TIMEOUT", config.readyTimeout);

		config.autoDeleteBundles = booleanValue(variables, "AUTO_DELETE_BUNDLES", config.autoDeleteBundles);
		config.autoBlockRolledBackBundles = booleanValue(variables, "AUTO_BLOCK_ROLLED_BACK_BUNDLES", config.autoBlockRolledBackBundles);

		return config;
	}

	/**
	 * Values are trimmed, and an empty or whitespace-only value counts as unset, so "  " gives
	 * null.
	 */
	private static String value(Map<String, String> variables, String key) {
		String value = variables.get(key);
		if (value == null) return null;
		value = value.trim();
		return value.isEmpty() ? null : value;
	}

	/**
	 * A non-numeric value falls back to the default, so HTTP_TIMEOUT "abc" stays 60000. Any value
	 * that parses is accepted as-is, including zero and negative numbers.
	 */
	private static int intValue(Map<String, String> variables, String key, int defaultValue) {
		String value = value(variables, key);
		if (value == null) return defaultValue;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ignored) {
			return defaultValue;
		}
	}

	private static boolean booleanValue(Map<String, String> variables, String key, boolean defaultValue) {
		String value = value(variables, key);
		// Any value other than a case-insensitive "true" gives false, so "yes" or "1" turns the
		// setting off rather than keeping the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public boolean getAutoBlockRolledBackBundles() {
		return autoBlockRolledBackBundles;
	}

	public boolean getAutoDeleteBundles() {
		return autoDeleteBundles;
	}

	public String getAutoUpdateStrategy() {
		return autoUpdateStrategy;
	}

	public int getHttpTimeout() {
		return httpTimeout;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public int getReadyTimeout() {
		return readyTimeout;
	}

	public String getReadyEvent() {
		return readyEvent;
	}

	public String getServerUrl() {
		return serverUrl;
	}

}
