package com.norterel.android.jgxcore;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.UUID;

/**
 * The Java side of the game engine for one activity. It keeps the properties that the activity
 * sets by name, the install's id and version, and the AR and ad backends that native callers read.
 */
public class JNIApp {
	Activity mActivity = null;

	HashMap<String, String> mProperties = new HashMap<String, String>();

	public String mOpenUDID = "";
	public int mVersionCode = 0;

	public JNIAR mAR = null;
	public JNIAdSystem mAdSystem = null;

	public JNIApp(Activity activity) {
		mActivity = activity;
		mAR = new JNIAR(activity);
		mAdSystem = new JNIAdSystem(this);
	}

	public void setProperty(String name, String value) {
		mProperties.put(name, value);
	}

	public String getProperty(String name) {
		return mProperties.get(name);
	}

	/**
	 * Fills mOpenUDID, made at random on the first launch and kept in the app's preferences, and
	 * mVersionCode, the manifest's versionCode.
	 */
	void loadInstallInfo(SharedPreferences prefs) {
		mOpenUDID = prefs.getString("OpenUDID", null);
		if (mOpenUDID == null) {
			mOpenUDID = UUID.randomUUID().toString();
			prefs.edit().putString("OpenUDID", mOpenUDID).commit();
		}

		try {
			mVersionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onPause() {
		mAR.onPause();
		mAdSystem.onPause();
	}

	public void onResume() {
		mAR.onResume();
		mAdSystem.onResume();
	}
}
