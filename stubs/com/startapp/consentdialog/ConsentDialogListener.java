/*
 * Stand-in for the ad SDK's consent callback: called once the consent dialog is answered.
 */
package com.startapp.consentdialog;

public interface ConsentDialogListener {

	void onConsentDialogDismissed();
}
