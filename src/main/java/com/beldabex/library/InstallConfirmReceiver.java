package com.beldabex.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldabex.library.utils.LibPreferences;

/**
 * Gets ACTION_PACKAGE_ADDED; when the added package is the one appInstallReady saved, reports the
 * install and clears the saved values.
 */
public class InstallConfirmReceiver extends BroadcastReceiver {

	/**
	 * Install events arrive here only after appInstallReady saved a package, and at most one is
	 * reported per saved package.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The data URI has the form "package:<name>", so "package:com.example.apps1" gives
		// "com.example.apps1".
		String packageName = intent.getData().getSchemeSpecificPart();
		// When nothing is pending, the saved package reads "", which never equals a real package
		// name.
		if(packageName.equals(LibPreferences.getInstallReadyPackage(context))){
			Statistics.doStatistics(context, LibPreferences.getInstallReadyCode(context), "Install", LibPreferences.getInstallReadyStType(context));
			// Clearing all three values means a second install of the same package reports
			// nothing.
			LibPreferences.setInstallReadyCode(context, "", "", "");
		}
	}
}
