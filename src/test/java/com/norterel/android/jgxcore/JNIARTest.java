/*
 * Tests, under Robolectric, the AR and ad objects held by a launched MainActivity's JNIApp. Each
 * test launches the activity and waits for its UppackEnd log record, so the unpack thread has
 * finished first. The phone's state, meaning the camera permission and the AR engine's app, is set
 * separately in each test through Robolectric shadows. The AR tests cover the support answer, the
 * matrices of a started session, failure on a denied permission or a missing engine, and how
 * pause, resume and stop change updateAR.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.example.log.LogServer;
import com.norterel.android.aipoolhuawei.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The AR and ad backends that the running MainActivity's JNIApp gives the native engine. */
@RunWith(RobolectricTestRunner.class)
public class JNIARTest {
	/**
	 * The AR classes look up this package name, so installing a package under it makes the engine
	 * count as present.
	 */
	static final String kEnginePackage = "com.huawei.arengine.service";

	LogServer mLog;
	ActivityController<MainActivity> mController;
	MainActivity mActivity;
	JNIAR mAR;

	@Before
	public void launch() throws Exception {
		mLog = new LogServer();
		// setup runs create, start and resume, so the unpack thread is already running when it
		// returns.
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		mAR = mActivity.mMainApp.mAR;
		// Waits up to 10 seconds for this install's record. On a timeout, await returns what it
		// found without failing.
		mLog.await("|UppackEnd|OpenUDID=" + mActivity.mMainApp.mOpenUDID + "|", 1, 10000);
	}

	@After
	public void stopLog() {
		mLog.stop();
	}

	void installEngine() {
		PackageInfo info = new PackageInfo();
		info.packageName = kEnginePackage;
		shadowOf(mActivity.getPackageManager()).installPackage(info);
	}

	void grantCamera() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	@Test
	public void isSupportFollowsTheEngineApp() {
		// Before the engine's package is installed the answer is 0, and after it is installed the
		// answer is 1.
		assertEquals(0, JNIAR.isSupport(mActivity));
		installEngine();
		assertEquals(1, JNIAR.isSupport(mActivity));
	}

	@Test
	public void startedSessionGivesFrames() {
		grantCamera();
		installEngine();
		mAR.start(7, 480, 800);

		assertEquals(1, mAR.updateAR());
		assertEquals(2, mAR.update());
		// 60 degrees high, 480 by 800, near 0.1, far 100.
		float f = 1.7320508f;
		// Worked values: f = 1/tan(30°) = 1.7320508, and the aspect 480/800 = 0.6 gives f/0.6 for
		// x. Then (far+near)/(near−far) = −100.1/99.9 and 2·far·near/(near−far) = −20/99.9, laid
		// out column-major as perspectiveM writes them.
		assertArrayEquals(new float[] {f / 0.6f, 0, 0, 0, 0, f, 0, 0, 0, 0, -100.1f / 99.9f, -1, 0, 0, -20f / 99.9f, 0}, mAR.getProjMatrix(), 1e-5f);
		// The camera stays at the origin, so the view matrix must be exactly the identity, and the
		// tolerance is zero.
		assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, mAR.getViewMatrix(), 0f);
		// A portrait display turns the camera image a quarter.
		assertArrayEquals(new float[] {0, 1, 0, 0, 1, 0, 1, 1}, mAR.getTexCoord(), 0f);
	}

	@Test
	public void deniedPermissionFailsTheStart() {
		installEngine();
		// The camera is not granted, so start has to ask for it. The shadow records that request,
		// and its request code is then answered with a denial.
		mAR.start(7, 800, 480);

		int requestCode = shadowOf(mActivity).getLastRequestedPermission().requestCode;
		// Going through the activity's override delivers the denial to PermissionHelper's waiting
		// callback as false.
		mActivity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});

		assertEquals(-1, mAR.update());
		assertEquals(0, mAR.updateAR());
	}

	@Test
	public void missingEngineIsAskedForOnce() {
		grantCamera();
		// The engine's app is absent, so start must open the store listing for kEnginePackage, and
		// a later start must not open it again.
		mAR.start(7, 800, 480);

		Intent install = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("market://details?id=" + kEnginePackage, install.getDataString());
		assertEquals(-1, mAR.update());

		mAR.start(7, 800, 480);
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		assertEquals(-1, mAR.update());
		assertEquals(0, mAR.updateAR());
	}

	@Test
	public void pauseResumeAndStopReachTheSession() {
		grantCamera();
		installEngine();
		mAR.start(7, 800, 480);
		assertEquals(1, mAR.updateAR());

		// The controller's pause reaches the session through SimpleActivity.onPause and
		// JNIApp.onPause, so updateAR gives 0 until the resume.
		mController.pause();
		assertEquals(0, mAR.updateAR());
		mController.resume();
		assertEquals(1, mAR.updateAR());

		mAR.stop();
		assertEquals(0, mAR.updateAR());
	}

	@Test
	public void adSystemHasNoAds() {
		JNIAdSystem ads = mActivity.mMainApp.mAdSystem;
		ads.initAd();
		ads.showAd(10, 20);
		ads.popupAd();
		ads.showRewardedVideo();

		// Starting the array at 320 by 50 shows that getAdSize wrote over it in place with zeros.
		int[] size = {320, 50};
		ads.getAdSize(size);
		assertArrayEquals(new int[] {0, 0}, size);
		assertEquals(0, ads.hasRewardedVideo());
	}
}
