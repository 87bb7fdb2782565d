/*
 * Reports the device's internal framework version by trying a system property, then a line in
 * /etc/version.conf, then the build display id. The result is cached in a static field, so the
 * later sources are read only while it is still empty. A separate enabled flag is set and read by
 * callers; no method here consults it.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class FrameworkVersion {

	private static boolean enabled = false;

	private static String internalVersion = null;
	private final static String VERSION_CONF_FILE = "/etc/version.conf";

	/**
	 * Returns the text after the first comma of the first line that contains whichVer; for
	 * example, "internal_framework,1.2" gives "1.2". It returns null when no line matches or the
	 * file cannot be read.
	 */
	private static String readVersionFromFile(String whichVer) {
		String version = null;
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(VERSION_CONF_FILE), 1024);
			String line = null;

			while ((line = reader.readLine()) != null) {
				if (line.indexOf(whichVer) != -1) {
					version = line.substring(line.indexOf(',') + 1,
							line.length());
					break;
				}
			}

		} catch (IOException e) {
			version = null;
		} finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
			} catch (IOException e) {
				// A failure while closing the reader replaces any version found with
				// "Unavailable".
				version = "Unavailable";
			}
		}

		return version;
	}

	/**
	 * Sets whether the framework version is enabled.
	 */
	public static void setEnabled(boolean enabled) {
		FrameworkVersion.enabled = enabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Get the internal version.
	 *
	 * @return the version
	 */
	public static String getInternalVersion() {

		// Check if the member variable is cached
		if (TextUtils.isEmpty(internalVersion)) {
			// Try to get it from the android system property
			internalVersion = SystemPropertyReader.get("ro.product.sw.internal.version", null);
		}

		if (TextUtils.isEmpty(internalVersion)) {
			internalVersion = readVersionFromFile("internal_framework");
		}

		// The display id is the last source, read with "none" as the default.
		if (TextUtils.isEmpty(internalVersion)) {
			internalVersion = SystemPropertyReader.get("ro.build.display.id", "none");
		}

		return internalVersion;
	}

	/**
	 * Unlike getInternalVersion, this reads the property fresh on every call and caches nothing.
	 */
	public static String getDisplayVersion() {
		// ro.build.display.id
		return SystemPropertyReader.get("ro.build.display.id", "none");
	}
}
