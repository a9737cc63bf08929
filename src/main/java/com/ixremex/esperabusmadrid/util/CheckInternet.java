/*
 * Two static helpers for the arrivals lookup: checkConn reports whether the active network is
 * connected, and showNoConnectionDialog posts an alert with the no-connection message to the UI
 * thread. Callers check first and show the alert when checkConn is false.
 */
package com.ixremex.esperabusmadrid.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixremex.esperabusmadrid.R;

/**
 * Network check made before each arrivals lookup.
 */
public class CheckInternet {

	public static boolean checkConn(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline, and so does a network that is
		// still connecting.
		return info != null && info.isConnected();
	}

	/**
	 * May be called off the UI thread: the alert is shown on it. With finish true, closing the
	 * alert also finishes the activity.
	 */
	public static void showNoConnectionDialog(final Activity activity, final boolean finish) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(R.string.sin_conexion)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (finish) {
									activity.finish();
								}
							}
						}).show();
			}
		});
	}
}
