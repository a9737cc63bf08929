/*
 * Stand-in for the ad SDK's ads: no ad is ever shown, so there is nothing to disable.
 */
package com.startapp.android.publish.adsCommon;

public class StartAppAd {

	/**
	 * Empty, whereas the real SDK turns its splash ad off.
	 */
	public static void disableSplash() {
	}

	public static void disableAutoInterstitial() {
	}
}
