/*
 * Parses a maintenance settings string of comma-separated KEY=VALUE pairs into an enabled flag
 * (EN) and two timeouts (CE, OE) in seconds, throwing ConfigurationException on malformed input.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;

class MaintenanceConfig {
	/**
	 * Raw input exactly as given, returned by getSettings.
	 */
	private String settings;
	private boolean enabled;
	private int ceTimeout;
	private int oeTimeout;

	/**
	 * Null or empty input means disabled with both timeouts left at 0. Otherwise EN must be
	 * exactly "Y" or "N". CE and OE are parsed only when enabled, so "EN=N" alone is accepted.
	 */
	public MaintenanceConfig(final String maintenanceSettings) throws ConfigurationException {
		this.settings = maintenanceSettings;
		if (maintenanceSettings == null || maintenanceSettings.length() == 0) {
			enabled = false;
			return;
		}

		HashMap<String, String> settings = parseSettings(maintenanceSettings);
		if (settings == null)
			throw new ConfigurationException(ConfigurationErrorCode.RegisterMaintenanceSettingsFormatError);

		String enabledValue = settings.get(englishKey);
		if (enabledValue != null && enabledValue.equals("Y")) {
			enabled = true;
		} else if (enabledValue != null && enabledValue.equals("N")) {
			enabled = false;
		} else {
			throw new ConfigurationException(ConfigurationErrorCode.RegisterMaintenanceSettingsFormatError);
		}

		if (enabled) {
			try {
				// A missing CE or OE passes null to the parser; any format error it reports
				// becomes the same configuration error.
				ceTimeout = ChipDnaMobileUtils.parseTimeoutToSeconds(settings.get(ceKey));
				oeTimeout = ChipDnaMobileUtils.parseTimeoutToSeconds(settings.get(oeKey));
			} catch (ChipDnaMobileFormatException e) {
				e.printStackTrace();
				throw new ConfigurationException(ConfigurationErrorCode.RegisterMaintenanceSettingsFormatError);
			}
		}
	}

	/*
	 * Parses a list of equals delimited key value pairs separated by commas. Surrounding whitespace is trimmed from each key and value.
	 * Returns null on a malformed pair or a duplicate key.
	 */
	HashMap<String, String> parseSettings(final String rawData) {
		// Example: " EN = Y , X=1" gives {EN -> "Y", X -> "1"}, while "EN=" (one part after split)
		// and "A=1,A=2" (duplicate key) both give null.
		HashMap<String, String> settings = new HashMap<String, String>();
		String[] pairs = rawData.split(",");
		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i].trim();
			String[] keyValue = pair.split("=");
			if (keyValue.length != 2)
				return null;
			if (settings.containsKey((keyValue[0]).trim()))
				return null;
			settings.put((keyValue[0]).trim(), keyValue[1].trim());
		}
		return settings;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getCeTimeout() {
		return ceTimeout;
	}

	public int getOeTimeout() {
		return oeTimeout;
	}

	String getSettings() {
		return settings;
	}

	private final String englishKey = "EN";
	private final String ceKey = "CE";
	private final String oeKey = "OE";
}
