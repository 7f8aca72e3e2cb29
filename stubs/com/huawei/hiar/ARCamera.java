/*
 * Stand-in for the AR engine SDK, which drives the phone's camera and AR service and can't be had
 * here. It holds only the members that JNIAR calls.
 */
package com.huawei.hiar;

import android.opengl.Matrix;

public class ARCamera {
	/** The one vertical field of view, in degrees. */
	static final float kFovY = 60f;

	final int mWidth;
	final int mHeight;

	ARCamera(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
		Matrix.perspectiveM(dest, offset, kFovY, (float) mWidth / mHeight, near, far);
	}

	/** The camera stays at the world origin, so the view is the identity. */
	public void getViewMatrix(float[] dest, int offset) {
		Matrix.setIdentityM(dest, offset);
	}
}
