package com.prinotra.iot;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Paths;

/**
 * Starts each test on an empty storage, with AsyncTasks run at once on the calling thread.
 */
public abstract class AppTest {
	protected ApplicationROBOTIS app;

	@Before
	public void setUpApp() {
		app = (ApplicationROBOTIS) RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The app keeps the storage folder of the first test in static paths: every test uses it.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(ApplicationROBOTIS.SD_CARD));
		deleteRecursive(new File(ApplicationROBOTIS.ROBOPLUS_DIR));
		new File(ApplicationROBOTIS.SD_CARD).mkdirs();
	}

	@After
	public void tearDownApp() {
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	protected ActivityController<HomeActivity> startHome() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		idle();
		return controller;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}
}
