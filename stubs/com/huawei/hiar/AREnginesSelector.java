/*
 * Stand-in for the AR engine SDK, which drives the phone's camera and AR service and can't be had
 * here. It holds only the members that JNIAR calls.
 */
package com.huawei.hiar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class AREnginesSelector {
	/** The package of the AR engine's service app. */
	static final String kEnginePackage = "com.huawei.arengine.service";

	public enum AREnginesAvailability {
		HWAR_NONE_SUPPORTED,
		HWAR_ENGINE_SUPPORTED,
		HWAR_BOTH_ENGINES_SUPPORTED
	}

	public enum AREnginesType {
		HWAR_ENGINE
	}

	static AREnginesType mEngine = null;

	public static AREnginesAvailability checkAllAvailableEngines(Activity activity) {
		return isEngineInstalled(activity) ? AREnginesAvailability.HWAR_ENGINE_SUPPORTED : AREnginesAvailability.HWAR_NONE_SUPPORTED;
	}

	public static void setAREngine(AREnginesType engine) {
		mEngine = engine;
	}

	static boolean isEngineInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(kEnginePackage, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
