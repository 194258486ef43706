/*
 * Watches for broadcasts about one package and calls the subclass hook only when the intent's data
 * names that exact package.
 */
package com.dallelor.bluecattheme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PackageChangeReceiver extends BroadcastReceiver {
	public String packageName;

	public PackageChangeReceiver(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The match must be exact, so an event for a package whose name merely starts with the
		// same text is ignored.
		if (intent.getDataString().equals("package:" + packageName)) {
			onPackageEvent();
		}
	}

	protected abstract void onPackageEvent();
}
