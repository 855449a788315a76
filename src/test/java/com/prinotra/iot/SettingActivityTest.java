/*
 * Drives the settings screen as a user reaches it from the home screen: rows are tapped by
 * preference key, dialogs are answered, and the effects are checked in files, shared preferences,
 * the media store and started intents. Before each test, a fake media store provider replaces
 * Robolectric's, and the static state it shares with MediaListTest is reset. Asynchronous work is
 * steered by swapping executors: an install can be held until after the screen is recreated, and
 * media scans finish at once.
 */
package com.prinotra.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.HandlerExecutor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.os.BackgroundThread;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.ui.connection.DeviceListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends AppTest {
	/**
	 * Set by openSetting so that a test can recreate the screen.
	 */
	private ActivityController<SettingActivity> controller;

	@Before
	public void setUpMediaStore() {
		// Robolectric's own media store refuses folder rows and deletes of rows it lacks.
		MediaListTest.media = null;
		// MediaListTest's media table and scanned-path set are static and outlive a test, so they
		// are emptied here.
		MediaListTest.scanned.clear();
		Robolectric.setupContentProvider(MediaListTest.FakeMediaStore.class, "media");
	}

	@Test
	public void chosenExamplesAreInstalledAgain() throws Exception {
		SettingActivity setting = openSetting();
		// One task file of the second example is removed, so only a reinstall can bring it back.
		File task = new File(ApplicationROBOTIS.SYSTEM_DIR, "example_02/Task/IoT_L2_2_MessageSignal(p)_KR.tskx");
		task.delete();
		File stray = new File(ApplicationROBOTIS.SYSTEM_DIR, "example_02/stray");
		File kept = new File(ApplicationROBOTIS.SYSTEM_DIR, "example_03/stray");
		// Strays in the second and third examples show which folder the reinstall replaces.
		assertTrue(stray.createNewFile() && kept.createNewFile());

		click(setting, R.string.setting_init_example);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is ticked before confirming, which chooses a single example.
		dialog.getListView().performItemClick(null, 1, 1);
		List<Runnable> install = new ArrayList<Runnable>();
		// Install tasks are collected instead of run, so the screen can be recreated while the
		// install is pending.
		ShadowPausedAsyncTask.overrideExecutor(install::add);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The screen turns before the install ends: its progress dialog goes with it.
		Dialog progress = ShadowDialog.getLatestDialog();
		controller.recreate();
		assertFalse(progress.isShowing());
		// Runs the held install task; the idle that follows delivers its result to the recreated
		// screen.
		install.get(0).run();
		idle();

		assertTrue(task.isFile());
		// The chosen example's folder is replaced whole: its stray is gone, while the other
		// example's stray stays.
		assertFalse(stray.exists());
		assertTrue(kept.exists());
		assertEquals(app.getString(R.string.project_example_loading_done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theGestureDistanceIsSavedWhenTheBarCloses() {
		SettingActivity setting = openSetting();
		click(setting, R.string.setting_gesture_distance);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar bar = find(dialog.getWindow().getDecorView(), SeekBar.class);
		// 15 is shown before anything is saved, the same default the later read falls back to.
		assertEquals(15, bar.getProgress());
		bar.setProgress(7);
		// The value is stored when the dialog is dismissed, not when the bar moves.
		dialog.dismiss();
		idle();
		assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.setting_gesture_distance), 15));
	}

	@Test
	public void bluetoothOpensTheDeviceList() {
		SettingActivity setting = openSetting();
		click(setting, R.string.setting_bluetooth);
		// The Bluetooth row starts DeviceListActivity.
		assertEquals(DeviceListActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showingMediaInTheGalleryRenamesTheProjectMedia() throws Exception {
		SettingActivity setting = openSetting();
		// A "_hidden" suffix keeps project media out of the gallery; turning the setting on should
		// drop the suffix.
		File hidden = new File(ApplicationROBOTIS.SYSTEM_DIR, "example_01/Image/Bg/sky.png_hidden");
		File shown = new File(ApplicationROBOTIS.SYSTEM_DIR, "example_01/Image/Bg/sky.png");
		assertTrue(hidden.createNewFile());
		// Each scan completes at once, before the next file is sent, as one may on the phone.
		ReflectionHelpers.setStaticField(BackgroundThread.class, "sHandlerExecutor", new HandlerExecutor(BackgroundThread.getHandler()) {
			@Override public void execute(Runnable scan) { scan.run(); }
		});

		// Item 1 turns gallery display on; a loading toast shows while files are renamed and
		// scanned.
		chooseGallery(setting, 1);
		assertEquals(app.getString(R.string.loading_list), ShadowToast.getTextOfLatestToast());
		// Waits until the renamed file has been scanned into the fake media store.
		SmartActivityTest.waitFor(() -> MediaListTest.scanned.contains(shown.getCanonicalPath()));
		assertTrue(shown.isFile());
		assertFalse(hidden.exists());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.setting_image_display_in_gallery), false));

		// Item 0 turns the setting off and renames the file back.
		chooseGallery(setting, 0);
		assertTrue(hidden.isFile());
		assertFalse(shown.exists());
		ShadowContentResolver resolver = shadowOf(setting.getContentResolver());
		// Turning the setting off issues three deletes on the media store, the third one on the
		// external video table.
		assertEquals(3, resolver.getDeleteStatements().size());
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, resolver.getDeleteStatements().get(2).getUri());
	}

	@Test
	public void aMediaScanBrowsesFromTheAppFolderAndScansTheChosenOne() {
		SettingActivity setting = openSetting();
		click(setting, R.string.setting_media_scan);
		// The scan row asks ExplorerActivity for a folder and waits for its result.
		IntentForResult explore = shadowOf(setting).getNextStartedActivityForResult();
		ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, explore.intent).setup().get();
		// The explorer starts in the app's own folder, and two steps up reach ROBOPLUS_DIR.
		assertEquals(ApplicationROBOTIS.SMART_DIR, title(explorer));
		tap(explorer, "..");
		tap(explorer, "..");
		assertEquals(ApplicationROBOTIS.ROBOPLUS_DIR, title(explorer));
		// Goes back down into the app folder and then its System folder, which is the one scanned.
		tap(explorer, "/" + new File(ApplicationROBOTIS.SMART_DIR).getName());
		tap(explorer, "/System");
		explorer.findViewById(R.id.scan_button).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		// Hands the explorer's result back to the settings screen, as the system would.
		shadowOf(setting).receiveResult(explore.intent, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
		idle();
		// A task file deep inside System reached the media scanner, so subfolders are scanned too.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(ApplicationROBOTIS.SYSTEM_DIR, "example_01/Task/IoT_L2_1_Hello(p)_KR.tskx").getAbsolutePath()));
		assertEquals(app.getString(R.string.media_scan_complete), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fiveTapsOnTheVersionTurnTheAdminLevelOnAndOff() {
		SettingActivity setting = openSetting();
		// The version row shows the version name as its summary.
		assertEquals("1.0", setting.findPreference(app.getString(R.string.setting_version)).getSummary());
		for (int i = 0; i < 5; i++) {
			click(setting, R.string.setting_version);
		}
		// Five taps raise the admin level to 5, each change with its own toast.
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_admin_level", 0));
		assertEquals(app.getString(R.string.setting_version_admin_on), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 5; i++) {
			click(setting, R.string.setting_version);
		}
		// The default of 5 makes sure a stored 0 is what is read, not a missing key.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_admin_level", 5));
		assertEquals(app.getString(R.string.setting_version_admin_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theStatusBarLinkOpensThePhonesAccessibilitySettings() throws Exception {
		StatusbarListActivity statusbar = this.<StatusbarListActivity>openFunction(R.string.statusbar).get();
		// The status bar screen's link starts the settings screen, which in turn opens the phone's
		// accessibility settings.
		statusbar.findViewById(R.id.accessibility).performClick();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(statusbar).getNextStartedActivity()).setup().get();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(setting).getNextStartedActivity().getAction());
	}

	/** Opens the settings as the home screen's setting button does. */
	private SettingActivity openSetting() {
		// The home screen's setting button starts SettingActivity, and that exact intent is used
		// to build it, so its extras pass through.
		HomeActivity home = startHome().get();
		home.findViewById(R.id.setting).performClick();
		controller = Robolectric.buildActivity(SettingActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		// Runs pending main-thread work so that the preference list is filled.
		idle();
		return controller.get();
	}

	/** Taps the setting's row in the list. */
	private void click(SettingActivity setting, int key) {
		ListView list = setting.getListView();
		ListAdapter adapter = list.getAdapter();
		// Clicks every row whose key matches, passing the same index as both position and id.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (app.getString(key).equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
	}

	/** Picks off or on; the list is taken before the looper runs, as the last scan may still show its progress. */
	private void chooseGallery(SettingActivity setting, int which) {
		click(setting, R.string.setting_image_display_in_gallery);
		// Item 0 is off and item 1 is on.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
		idle();
	}

	private static String title(ExplorerActivity explorer) {
		// The explorer's title shows the current folder path.
		return ((TextView) explorer.findViewById(R.id.title)).getText().toString();
	}

	private static void tap(ExplorerActivity explorer, String item) {
		// Clicks the first entry equal to item; if none matches, nothing happens.
		ListView list = explorer.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
	}
}
