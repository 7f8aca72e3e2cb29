package com.norterel.android.jgxcore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.example.log.LogServer;
import com.norterel.android.aipoolhuawei.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (mvn -q test -Prun): Robolectric plays the phone, this class the native game engine.
 * It launches MainActivity on a fresh install against the log stand-in, waits for the game data,
 * drives the AR and ad backends that the activity's JNIApp made, and sends the app to the
 * background. It does not destroy the activity: MainActivity.onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		LogServer log = new LogServer();
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			JNIApp app = activity.mMainApp;
			System.out.println("splash at launch: " + ((SimpleActivity) activity).mSplashView.getText());

			log.await("|UppackEnd|", 1, 10000);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("splash after unpacking: " + ((SimpleActivity) activity).mSplashView.getText());

			// The phone: the camera permission is granted and the AR engine's app is installed.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
			PackageInfo engine = new PackageInfo();
			engine.packageName = "com.huawei.arengine.service";
			shadowOf(activity.getPackageManager()).installPackage(engine);

			System.out.println("JNIAR.isSupport: " + JNIAR.isSupport(activity));
			app.mAR.start(1, 1080, 1920);
			for (int i = 0; i < 3; i++) {
				System.out.println("JNIAR.updateAR: " + app.mAR.updateAR());
			}
			System.out.println("JNIAR.update: " + app.mAR.update());
			System.out.println("JNIAR.getProjMatrix: " + Arrays.toString(app.mAR.getProjMatrix()));
			System.out.println("JNIAR.getViewMatrix: " + Arrays.toString(app.mAR.getViewMatrix()));
			System.out.println("JNIAR.getTexCoord: " + Arrays.toString(app.mAR.getTexCoord()));

			int[] size = new int[2];
			app.mAdSystem.getAdSize(size);
			System.out.println("JNIAdSystem.getAdSize: " + Arrays.toString(size));
			System.out.println("JNIAdSystem.hasRewardedVideo: " + app.mAdSystem.hasRewardedVideo());

			controller.pause();
			log.await("|AppSwitchOut|", 1, 10000);
		} finally {
			log.stop();
		}
	}
}
