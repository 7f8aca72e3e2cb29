/*
 * Wraps an AR session for native callers. start stores the camera texture and viewport size, then
 * on the UI thread asks for camera permission, requests the engine install if needed, and creates,
 * configures and resumes the session. Callers poll update() for the setup state and call updateAR
 * to pull a frame, refresh the screen-to-camera texture coordinates and copy projection and view
 * matrices into the arrays the getters return. Session creation and teardown run on the UI thread,
 * while updateAR reads mARSession from whatever thread calls it.
 */
package com.norterel.android.jgxcore;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import com.huawei.hiar.ARCamera;
import com.huawei.hiar.ARConfig;
import com.huawei.hiar.AREnginesApk;
import com.huawei.hiar.AREnginesSelector;
import com.huawei.hiar.ARFrame;
import com.huawei.hiar.ARSession;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class JNIAR {
	Activity mActivity = null;

	ARSession  mARSession = null;
	int mTextureId = 0;
	int mWidth = 0;
	int mHeight = 0;
	/**
	 * Setup state returned by update(): 0 while pending or after stop, -1 on refused permission,
	 * install request or error, and 2 once updateAR has read a frame.
	 */
	int mReady = 0;

	boolean mStarted = false;

	/**
	 * Kept across start calls so that the install prompt is requested only until one
	 * INSTALL_REQUESTED result has been seen.
	 */
	private boolean mInstallRequested;

	JNIAR(Activity activity) {
		mActivity = activity;

        // Direct, native-order buffers are needed for transformDisplayUvCoords: this one holds the
        // 8 source quad coordinates, and the next receives the transformed 8.
        ByteBuffer bbTexCoords = ByteBuffer.allocateDirect(
                QUAD_TEXCOORDS.length * Float.BYTES);
        bbTexCoords.order(ByteOrder.nativeOrder());
        mQuadTexCoord = bbTexCoords.asFloatBuffer();
        mQuadTexCoord.put(QUAD_TEXCOORDS);
        mQuadTexCoord.position(0);

        ByteBuffer bbTexCoordsTransformed = ByteBuffer.allocateDirect(
                Float.BYTES * QUAD_TEXCOORDS.length);
        bbTexCoordsTransformed.order(ByteOrder.nativeOrder());
        mQuadTexCoordTransformed = bbTexCoordsTransformed.asFloatBuffer();
	}

	/**
	 * Returns 1 only when the API level is at least N (24) and the engine check reports this
	 * engine or both engines; otherwise, including on any exception, it returns 0.
	 */
	public static int isSupport(Activity activity) {
		int ret = 0;

		try {
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.N) {
				switch (AREnginesSelector.checkAllAvailableEngines(activity)) {
					case HWAR_ENGINE_SUPPORTED:
					case HWAR_BOTH_ENGINES_SUPPORTED:
						ret = 1;
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public float[] getViewMatrix() {
		return mViewMatrix;
	}

	public float[] getProjMatrix() {
		return mProjMatrix;
	}

	public float[] getTexCoord() {
		return mTexCoord;
	}

	public void onPause() {
		try {
			if (mARSession != null) {
				mARSession.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onResume() {
		try {
			if (mARSession != null) {
				mARSession.resume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start(int texid, int width, int height) {
		mTextureId = texid;
		mWidth = width;
		mHeight = height;

		mReady = 0;

		mActivity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						try {
							//Request the camera permission.
							PermissionHelper.requestPermissions(new String[]{Manifest.permission.CAMERA}, new PermissionHelper.PermissionCallback() {
								@Override
								public void onPermissionResult(boolean result) {
									//Determine whether the camera permission is granted.
									if (result) {
										try {
											// The second argument is true on the first attempt and
											// false once an install has been requested.
											switch (AREnginesApk.requestInstall(mActivity, !mInstallRequested)) {
												default:
													// Any result other than an install request: set up and start the session.
													AREnginesSelector.setAREngine(AREnginesSelector.AREnginesType.HWAR_ENGINE);
													mARSession = new ARSession(mActivity);
													ARConfig config = new ARConfig(mARSession);
													mARSession.configure(config);
													mARSession.resume();
													break;
												case INSTALL_REQUESTED:
													// The engine is being installed; the next call must not request it again.
													mInstallRequested = true;
													mReady = -1;
													break;
											}
										} catch (Exception e) {
											e.printStackTrace();
											mReady = -1;
										}
									} else {
										mReady = -1;
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							mReady = -1;
						}
					}
				});
		// Set before the UI-thread work finishes, so updateAR returns 0 until mARSession exists.
		mStarted = true;
	}

	public void stop() {
		mStarted = false;

		mReady = 0;
		// Teardown runs on the UI thread like setup, and mStarted is cleared first so updateAR
		// stops using the session.
		mActivity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						if (mARSession != null) {
							mARSession.pause();
							mARSession.stop();
							mARSession = null;
						}
					}
				});
	}

	public int update() {
		return mReady;
	}

	/**
	 * updateAR reads a frame only while this is 0; any other value just advances it modulo 4.
	 */
	int step = 0;
	/**
	 * Both matrices are 4x4 identity until the first frame overwrites them.
	 */
	float[] mProjMatrix = {1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};
	float[] mViewMatrix = {1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};

	static final float[] QUAD_TEXCOORDS = new float[] {
			0.0f, 0.0f,
			1.0f, 0.0f,
			1.0f, 1.0f,
			0.0f, 1.0f
	};

	/**
	 * The default coordinates, replaced by the transformed quad after each successful frame.
	 */
	float[] mTexCoord = { 0f, 1f,
						  0f, 0f,
						  1f, 1f,
						  1f, 0f
						};
	private FloatBuffer mQuadTexCoord;
    private FloatBuffer mQuadTexCoordTransformed;

    /**
     * Returns 1 when a frame was processed; it returns 0 when not started, when there is no
     * session, or on any exception.
     */
    public int updateAR() {
		int ret = 0;
		if (mStarted && mARSession != null) {
			if (step == 0) {
				try {
					mARSession.setDisplayGeometry(mWidth, mHeight);
					mARSession.setCameraTextureName(mTextureId);

					ARFrame frame = mARSession.update();
					ARCamera camera = frame.getCamera();

					// Coordinates are recomputed only when the display geometry changed; otherwise
					// the last transformed values are reused.
					if (frame.hasDisplayGeometryChanged()) {
						frame.transformDisplayUvCoords(mQuadTexCoord, mQuadTexCoordTransformed);
					}
					// Rewinding before and after the read keeps the next get and transform
					// starting at index 0.
					mQuadTexCoordTransformed.position(0);
					mQuadTexCoordTransformed.get(mTexCoord);
					mQuadTexCoordTransformed.position(0);

					// Uses a near plane of 0.1 and a far plane of 100 in the engine's units.
					camera.getProjectionMatrix(mProjMatrix, 0, 0.1f, 100.0f);
					camera.getViewMatrix(mViewMatrix, 0);

					mReady = 2;
					ret = 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				step = (step + 1) % 4;
			}
		}

		return ret;
	}
}
