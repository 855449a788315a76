package com.prinotra.iot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Paths;

/**
 * Starts each test on an empty storage, with AsyncTasks run at once on the calling thread.
 */
public abstract class AppTest {
	protected ApplicationROBOTIS app;

	@Before
	public void setUpApp() {
		app = (ApplicationROBOTIS) RuntimeEnvironment.getApplication();
		// AsyncTasks now run synchronously on the calling thread. tearDownApp restores the serial
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The app keeps the storage folder of the first test in static paths: every test uses it.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(ApplicationROBOTIS.SD_CARD));
		// Works when the folder is missing, because listFiles then returns null.
		deleteRecursive(new File(ApplicationROBOTIS.ROBOPLUS_DIR));
		new File(ApplicationROBOTIS.SD_CARD).mkdirs();
	}

	@After
	public void tearDownApp() {
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	protected ActivityController<HomeActivity> startHome() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		// Runs the main-looper tasks that are still pending after setup.
		idle();
		return controller;
	}

	/**
	 * Opens a function's screen as a user does: the Edit button of the first example's tile, then
	 * the function's cell in FunctionActivity's grid.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> openFunction(int functionName) throws ClassNotFoundException {
		HomeActivity home = startHome().get();
		// The first Button in the level-1 fragment is taken as that Edit button.
		find(home.mFragmentLevel1.getView(), Button.class).performClick();
		FunctionActivity functions = Robolectric.buildActivity(FunctionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		String[] all = app.getResources().getStringArray(R.array.functions);
		for (int i = 0; i < all.length; i++) {
			// Each entry needs a "/" and is matched on the part after the first "/", ignoring
			// case. Every match is clicked, with the id equal to the position.
			if (all[i].split("/")[1].equalsIgnoreCase(app.getString(functionName))) {
				functions.onItemClick(null, null, i, i);
			}
		}
		// Null when no function matched, and the next line then throws.
		Intent intent = shadowOf(functions).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view of the type in the tree, depth first. */
	protected static <T extends View> T find(View view, Class<T> type) {
		// Returns null when the tree has no such view.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Every view of the tree, depth first. */
	protected static List<View> views(View view) {
		List<View> views = new ArrayList<View>();
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views.addAll(views(((ViewGroup) view).getChildAt(i)));
			}
		}
		return views;
	}

	protected static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		// Children go first, since a folder that is not empty is not deleted.
		file.delete();
	}
}
