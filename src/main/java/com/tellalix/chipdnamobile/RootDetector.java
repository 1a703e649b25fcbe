/*
 * Checks for signs of a rooted device: a Superuser.apk under /system/app, a runnable su binary, or
 * build tags containing test-keys. When any check matches, it deletes all databases through
 * PropertyStore and returns true.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;
import android.os.Build;

import java.io.File;

class RootDetector {

	private RootDetector() {
	}

	public static boolean enforceNotRooted(Context context) {
		if (hasSuperuserApk() || canRunSu() || hasTestKeys()) {
			PropertyStore.deleteAllDatabases(context);
			return true;
		}
		return false;
	}

	private static boolean hasSuperuserApk() {
		try {
			return new File("/system/app/Superuser.apk").exists();
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean canRunSu() {
		try {
			// Counts as rooted if exec can start su; the process is destroyed at once, and any
			// exception counts as not rooted.
			Runtime.getRuntime().exec("su").destroy();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	private static boolean hasTestKeys() {
		final String tags = Build.TAGS;
		return tags != null && tags.contains("test-keys");
	}
}
