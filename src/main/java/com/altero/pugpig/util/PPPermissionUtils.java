package com.altero.pugpig.util;

import android.content.pm.PackageManager;

public class PPPermissionUtils {
	/**
	 * Takes the answer to a runtime permission request; the storefront asks for none of its
	 * own, so the answer is logged.
	 */
	public static void permissionResult(int requestCode, String[] permissions, int[] grantResults) {
		for (int i = 0; i < permissions.length && i < grantResults.length; i++)
			PPLog.Log("Permission %s (request %d): %s", permissions[i], requestCode,
					grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied");
	}
}
