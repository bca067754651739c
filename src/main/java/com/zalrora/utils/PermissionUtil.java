/*
 * Reports whether a permission request was fully granted: an empty result array counts as denied,
 * and one denial fails all.
 */
package com.zalrora.utils;

import android.content.pm.PackageManager;

public abstract class PermissionUtil {

	public static boolean verifyPermissions(int[] grantResults) {

		if (grantResults.length < 1) {
			return false;
		}

		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

}
