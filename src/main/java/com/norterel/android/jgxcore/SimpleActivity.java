/*
 * Starts the game: onCreate loads the install id and versionCode into mMainApp, shows the
 * Preparing text as a splash, calls onAppStart, and then unpacks gamedata.zip from the assets into
 * the files dir on a worker thread. The UnpackedVersion preference limits the unpack to once per
 * versionCode. The unpack hooks run on that worker thread, and splash changes are posted back to
 * the UI thread. Pause, resume and permission results are passed on to mMainApp and
 * PermissionHelper.
 */
package com.norterel.android.jgxcore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Base activity of the game: shows the splash, unpacks the game data shipped in the assets into
 * the files dir once per versionCode, and reports each step through the hooks that a subclass fills.
 */
public class SimpleActivity extends Activity {
	static final String kPrefsName = "jgxcore";
	static final String kGameData = "gamedata.zip";

	/**
	 * Built during construction, before onCreate. Reading the package manager waits until
	 * loadInstallInfo is called from onCreate.
	 */
	protected JNIApp mMainApp = new JNIApp(this);

	TextView mSplashView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before onAppStart or anything else that could request permissions, because every
		// PermissionHelper request goes through this static activity.
		PermissionHelper.setActivity(this);
		// Must run before the unpack thread starts, because unpackGameData compares the stored
		// UnpackedVersion with the mVersionCode filled in here.
		mMainApp.loadInstallInfo(getSharedPreferences(kPrefsName, MODE_PRIVATE));

		mSplashView = new TextView(this);
		mSplashView.setGravity(Gravity.CENTER);
		mSplashView.setText(mMainApp.getProperty("Preparing"));
		setContentView(mSplashView);

		// Runs on the UI thread before the unpack thread exists, so its work comes before any
		// unpack hook.
		onAppStart();

		// The unpack runs off the UI thread, so onUnpackStart, onUnpackEnd and onUnpackFailed are
		// all called on this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				unpackGameData();
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMainApp.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMainApp.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onRequestPermissionsResult(requestCode, grantResults);
	}

	public void onAppStart() {
	}

	public void onUnpackStart() {
	}

	public void onUnpackEnd() {
	}

	public void onUnpackFailed(String reason) {
	}

	/**
	 * Runs on a worker thread. Does nothing when the data of this versionCode is already in place.
	 */
	void unpackGameData() {
		SharedPreferences prefs = getSharedPreferences(kPrefsName, MODE_PRIVATE);
		// A fresh install reads the default 0. With a stored 1 and versionCode 1, this returns
		// with no hook and no splash change. After an update to versionCode 2, the data is
		// extracted again.
		if (prefs.getInt("UnpackedVersion", 0) == mMainApp.mVersionCode) {
			return;
		}

		showSplashText(mMainApp.getProperty("Extracting"));
		onUnpackStart();
		try {
			extract(getAssets().open(kGameData), getFilesDir());
			// Written only after extract returns without throwing, so a failed unpack is tried
			// again on the next launch.
			prefs.edit().putInt("UnpackedVersion", mMainApp.mVersionCode).commit();
			onUnpackEnd();
		} catch (Exception e) {
			showSplashText(mMainApp.getProperty("ExtractError"));
			onUnpackFailed(e.toString());
		}
	}

	void showSplashText(final String text) {
		// Views may only be touched on the UI thread, so the text is posted there and appears
		// after the worker has moved on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSplashView.setText(text);
			}
		});
	}

	static void extract(InputStream in, File dir) throws IOException {
		// Closing the zip stream also closes the asset stream that was passed in.
		try (ZipInputStream zip = new ZipInputStream(in)) {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					// If a plain file already sits at a directory entry's path, the whole extract
					// fails with Cannot create and that path.
					if (!file.isDirectory() && !file.mkdirs()) {
						throw new IOException("Cannot create " + file);
					}
					continue;
				}
				// Parent directories are made for each file, so files extract even when the
				// archive lists no directory entries.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					int n;
					// read returns -1 at the end of the current entry, not at the end of the
					// archive, so this loop copies exactly one entry.
					while ((n = zip.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				}
			}
		}
	}
}
