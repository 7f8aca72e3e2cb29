package com.norterel.android.jgxcore;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Asks the running activity for permissions and calls back with whether all were granted.
 */
public class PermissionHelper {
	public interface PermissionCallback {
		void onPermissionResult(boolean result);
	}

	static final int kRequestCode = 0x4a47;

	static Activity mActivity = null;
	static PermissionCallback mCallback = null;

	static void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Calls back true at once when every permission is already granted; otherwise asks the
	 * activity, and the answer comes back through onRequestPermissionsResult.
	 */
	public static void requestPermissions(String[] permissions, PermissionCallback callback) {
		boolean granted = true;
		for (String permission : permissions) {
			if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}

		if (granted) {
			callback.onPermissionResult(true);
			return;
		}

		mCallback = callback;
		mActivity.requestPermissions(permissions, kRequestCode);
	}

	static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
		if (requestCode != kRequestCode || mCallback == null) {
			return;
		}

		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}

		PermissionCallback callback = mCallback;
		mCallback = null;
		callback.onPermissionResult(granted);
	}
}
