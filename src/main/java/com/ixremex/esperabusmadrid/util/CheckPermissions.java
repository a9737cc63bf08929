/*
 * Requests both storage permissions together as soon as either one is missing; when both are
 * granted, nothing is asked.
 */
package com.ixremex.esperabusmadrid.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Asks at run time for the external storage permissions that the backup needs.
 */
public class CheckPermissions {

	private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	public static void check(Activity activity) {
		for (String permission : STORAGE) {
			if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				// Asks for the whole array, not just the missing permission, with request code 1,
				// and stops after this one request.
				ActivityCompat.requestPermissions(activity, STORAGE, 1);
				return;
			}
		}
	}
}
