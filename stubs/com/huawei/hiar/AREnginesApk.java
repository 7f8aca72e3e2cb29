/*
 * Stand-in for the AR engine SDK, which drives the phone's camera and AR service and can't be had
 * here. It holds only the members that JNIAR calls.
 */
package com.huawei.hiar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class AREnginesApk {
	public enum ARInstallStatus {
		INSTALLED,
		INSTALL_REQUESTED
	}

	/**
	 * INSTALLED when the engine's app is there; otherwise asks the app store for it when the user
	 * requested the install, and throws when not.
	 */
	public static ARInstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
		if (AREnginesSelector.isEngineInstalled(activity)) {
			return ARInstallStatus.INSTALLED;
		}
		if (!userRequestedInstall) {
			throw new IllegalStateException("The AR engine is not installed");
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AREnginesSelector.kEnginePackage)));
		return ARInstallStatus.INSTALL_REQUESTED;
	}
}
