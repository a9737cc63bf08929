/*
 * Stand-in for the ad SDK's consent dialog: a plain accept-or-decline dialog. Either answer is
 * saved on the device, closes the dialog and tells the activity (a ConsentDialogListener).
 */
package com.startapp.consentdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConsentDialogFragment {

	private static final String PREFS = "consent";

	public static boolean isUserDecisionSaved(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("accepted");
	}

	public static void show(final Activity activity) {
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
						.putBoolean("accepted", which == DialogInterface.BUTTON_POSITIVE).commit();
				((ConsentDialogListener) activity).onConsentDialogDismissed();
			}
		};
		new AlertDialog.Builder(activity)
				.setMessage("¿Acepta ver anuncios personalizados?")
				.setPositiveButton("Aceptar", answer)
				.setNegativeButton("Rechazar", answer)
				.setCancelable(false)
				.show();
	}
}
