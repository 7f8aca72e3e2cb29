package com.norterel.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.log.LogServer;
import com.norterel.android.aipoolhuawei.MainActivity;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/** The launch, unpack and switch-out records that MainActivity posts to the log stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	LogServer mLog;

	@Before
	public void startLog() throws Exception {
		// Started before any activity is built, so records posted during onCreate have a listener.
		mLog = new LogServer();
	}

	@After
	public void stopLog() {
		mLog.stop();
	}

	/** The records of one event from this install, once count of them have come. */
	List<LogServer.Record> records(MainActivity activity, String event, int count, long timeoutMillis) throws Exception {
		// The bars around the event name and the OpenUDID after it keep one event's name from
		// matching another's. They also exclude records from any other install.
		return mLog.await("|" + event + "|OpenUDID=" + activity.mMainApp.mOpenUDID + "|", count, timeoutMillis);
	}

	@Test
	public void firstLaunchPostsStartAndUnpacksTheGameData() throws Exception {
		// The model holds a space, parentheses and a bar. After LogServer decodes the form, the
		// expected record still shows it percent-encoded as Pad%20X\(2\)%7Cb, with the parentheses
		// left as they are.
		ShadowBuild.setModel("Pad X(2)|b");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// await returns every match, not just count of them, so a duplicate record for any of
		// these events fails the size check.
		for (String event : new String[] {"AppStart", "UppackStart", "UppackEnd"}) {
			List<LogServer.Record> found = records(activity, event, 1, 10000);
			assertEquals(event, 1, found.size());
			assertEquals("107", found.get(0).gameid);
			// The id is 36 hex digits and dashes, the text form of a random UUID. VersionCode=1
			// and OSVersion=35 are the values this test expects.
			assertTrue(found.get(0).error, found.get(0).error.matches("\\|" + event + "\\|OpenUDID=[-0-9a-f]{36}\\|VersionCode=1\\|OSVersion=35\\|CpuName=[^|]*\\|DeviceModel=Pad%20X\\(2\\)%7Cb\\|"));
		}
		// extract writes each entry's name under getFilesDir(), so the archive's data/level1.txt
		// lands at this path.
		assertEquals("level=1\n", new String(Files.readAllBytes(new File(activity.getFilesDir(), "data/level1.txt").toPath()), "UTF-8"));
	}

	@Test
	public void secondLaunchKeepsTheIdAndUnpacksNoMore() throws Exception {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting for the first UppackEnd makes sure UnpackedVersion has been committed before the
		// second launch reads it.
		assertEquals(1, records(first, "UppackEnd", 1, 10000).size());

		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both launches share the same preferences, so the second reads back the saved OpenUDID
		// instead of making a new one.
		assertEquals(first.mMainApp.mOpenUDID, second.mMainApp.mOpenUDID);
		assertEquals(2, records(second, "AppStart", 2, 10000).size());
		// Asks for 2 records but waits only 1 second. Exactly 1 is expected, because the second
		// launch finds UnpackedVersion equal to versionCode and skips the unpack.
		assertEquals(1, records(second, "UppackStart", 2, 1000).size());
	}

	@Test
	public void failedExtractionPostsItsReasonAndShowsTheError() throws Exception {
		File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		// A plain file named data takes the path of the archive's data directory entry, so extract
		// throws Cannot create with that path.
		assertTrue(new File(filesDir, "data").createNewFile());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		List<LogServer.Record> found = records(activity, "UppackFailed", 1, 10000);
		assertEquals(1, found.size());
		// The reason is e.toString() from unpackGameData. It is still percent-encoded after
		// LogServer decodes the field, so the colon and spaces show as %3A and %20.
		assertTrue(found.get(0).error, found.get(0).error.endsWith("|Reason=java.io.IOException%3A%20Cannot%20create%20" + URLEncoder.encode(new File(filesDir, "data").toString(), "UTF-8") + "|"));
		// A timeout of 0 makes await check once and return at once, and no UppackEnd may follow a
		// failure.
		assertEquals(0, records(activity, "UppackEnd", 1, 0).size());
		// showSplashText posts to the main looper, so the looper must be idled before the splash
		// shows the ExtractError text.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("展开游戏数据错误，请重试。", ((SimpleActivity) activity).mSplashView.getText().toString());
	}

	@Test
	public void pausingPostsSwitchOut() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, records(controller.get(), "UppackEnd", 1, 10000).size());

		controller.pause();

		// Allows up to 10 seconds, because the record arrives over HTTP.
		assertEquals(1, records(controller.get(), "AppSwitchOut", 1, 10000).size());
	}
}
