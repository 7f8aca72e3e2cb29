/*
 * Stand-in for the AR engine SDK, which drives the phone's camera and AR service and can't be had
 * here. It holds only the members that JNIAR calls.
 */
package com.huawei.hiar;

import java.nio.FloatBuffer;

public class ARFrame {
	final ARCamera mCamera;
	final boolean mDisplayGeometryChanged;

	ARFrame(ARCamera camera, boolean displayGeometryChanged) {
		mCamera = camera;
		mDisplayGeometryChanged = displayGeometryChanged;
	}

	public ARCamera getCamera() {
		return mCamera;
	}

	public boolean hasDisplayGeometryChanged() {
		return mDisplayGeometryChanged;
	}

	/**
	 * Maps each (u, v) of the camera image onto the display: unchanged on a landscape display, a
	 * quarter turn, to (v, 1 - u), on a portrait one. Reads and writes by index, so neither
	 * buffer's position moves.
	 */
	public void transformDisplayUvCoords(FloatBuffer in, FloatBuffer out) {
		boolean portrait = mCamera.mHeight > mCamera.mWidth;
		for (int i = 0; i + 1 < in.limit(); i += 2) {
			float u = in.get(i);
			float v = in.get(i + 1);
			out.put(i, portrait ? v : u);
			out.put(i + 1, portrait ? 1f - u : v);
		}
	}
}
