/*
 * Stand-in for the AR engine SDK, which drives the phone's camera and AR service and can't be had
 * here. It holds only the members that JNIAR calls.
 */
package com.huawei.hiar;

import android.content.Context;

public class ARSession {
	final Context mContext;
	ARConfig mConfig = null;
	boolean mResumed = false;
	int mWidth = 0;
	int mHeight = 0;
	boolean mDisplayGeometryChanged = false;
	int mCameraTextureName = 0;

	public ARSession(Context context) {
		mContext = context;
	}

	public void configure(ARConfig config) {
		mConfig = config;
	}

	public void resume() {
		mResumed = true;
	}

	public void pause() {
		mResumed = false;
	}

	public void stop() {
		mResumed = false;
		mConfig = null;
	}

	public void setDisplayGeometry(int width, int height) {
		if (width != mWidth || height != mHeight) {
			mDisplayGeometryChanged = true;
		}
		mWidth = width;
		mHeight = height;
	}

	public void setCameraTextureName(int textureName) {
		mCameraTextureName = textureName;
	}

	public ARFrame update() {
		if (!mResumed) {
			throw new IllegalStateException("The session is not resumed");
		}
		ARFrame frame = new ARFrame(new ARCamera(mWidth, mHeight), mDisplayGeometryChanged);
		mDisplayGeometryChanged = false;
		return frame;
	}
}
