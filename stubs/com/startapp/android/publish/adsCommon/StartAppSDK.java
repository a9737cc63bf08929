/*
 * Stand-in for the ad SDK's entry point: no ad service is reached here, and init changes nothing
 * in the app.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

	/**
	 * All arguments are ignored; the real SDK starts with them.
	 */
	public static void init(Context context, String devId, String appId, boolean returnAds) {
	}
}
