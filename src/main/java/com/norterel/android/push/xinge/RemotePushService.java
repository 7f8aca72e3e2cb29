package com.norterel.android.push.xinge;

import android.app.Activity;

/**
 * The push module's hold on the running game: it keeps the activity that the game hands it.
 */
public class RemotePushService {
	static Activity mMainActivity = null;

	public static void setMainActivity(Activity activity) {
		mMainActivity = activity;
	}
}
