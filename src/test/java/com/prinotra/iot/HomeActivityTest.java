/*
 * Robolectric tests of the home screen and the helpers that drive it. Tests cover how examples are
 * installed on first start, retried after a failed extraction and shown as tiles, how the chosen
 * tab is saved and brought back, and how the New Project tile makes a custom project. Two more
 * tests check a ZipUtil round trip and the old home screen's storage error. selectTab taps a tab
 * and steps the pager until its scroll settles. tiles then collects the clickable tiles of that
 * tab's fragment, and tileTitles reads each tile's first child as its title.
 */
package com.prinotra.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prinotra.iot.util.ZipUtil;
import com.prinotra.sdk.connection.ApplicationROBOTIS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTest {

	@Test
	public void firstStartInstallsTheExamplesAndShowsTheirTiles() {
		HomeActivity home = startHome().get();

		// The %02d format gives example_01 through example_12, and each of these twelve must have
		// a Task folder.
		for (int i = 1; i <= 12; i++) {
			assertTrue(new File(ApplicationROBOTIS.SYSTEM_DIR, String.format("example_%02d/Task", i)).isDirectory());
		}
		assertTrue(new File(ApplicationROBOTIS.SYSTEM_DIR, "example_01/Task/IoT_L2_1_Hello(p)_KR.tskx").isFile());
		assertEquals(app.getString(R.string.project_example_loading_done), ShadowToast.getTextOfLatestToast());

		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// Tab indexes follow the fragments array in tiles: 0 is level 1, 1 is level 2, 2 is
		// custom.
		List<String> level1 = tileTitles(home, pager, 0);
		assertEquals(6, level1.size());
		assertEquals(app.getString(R.string.example_01), level1.get(0));
		assertEquals(app.getString(R.string.example_07), tileTitles(home, pager, 1).get(0));
		// On a fresh start the custom tab holds only the New Project tile.
		List<String> custom = tileTitles(home, pager, 2);
		assertEquals(1, custom.size());
		assertEquals(app.getString(R.string.project_new), custom.get(0));
	}

	@Test
	public void aFailedExtractionIsRepeatedOnTheNextResume() throws Exception {
		// A file where an example's folder belongs stops the extraction.
		File blocker = new File(ApplicationROBOTIS.SYSTEM_DIR, "example_01");
		// The parent must exist for createNewFile to succeed, and its true result also proves no
		// earlier file was there.
		blocker.getParentFile().mkdirs();
		assertTrue(blocker.createNewFile());
		ActivityController<HomeActivity> controller = startHome();
		// pref_version stays 0 when extraction did not finish, and the next resume uses that to
		// try again.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_version", 0));

		blocker.delete();
		// Pausing and resuming gives the activity its second attempt now that the blocking file is
		// gone; success raises pref_version to 1.
		controller.pause().resume();
		idle();
		assertTrue(new File(ApplicationROBOTIS.SYSTEM_DIR, "example_01/Task/IoT_L2_1_Hello(p)_KR.tskx").isFile());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_version", 0));
	}

	@Test
	public void withoutStorageTheOldHomeScreenClosesWithAMessage() throws Exception {
		// A plain file at the ROBOPLUS_DIR path keeps that folder from being made, so the old home
		// screen must finish at once with the error toast.
		assertTrue(new File(ApplicationROBOTIS.ROBOPLUS_DIR).createNewFile());
		HomeActivity_old home = Robolectric.buildActivity(HomeActivity_old.class).setup().get();
		assertTrue(home.isFinishing());
		assertEquals(app.getString(R.string.error_sdcard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSingleFileIsZippedUnderItsName() throws Exception {
		File task = new File(app.getCacheDir(), "Hello.tskx");
		Files.write(task.toPath(), "task".getBytes());
		File zip = new File(app.getCacheDir(), "Hello.zip");
		// The entry is stored under the file's own name, so unzipping into "out" gives
		// out/Hello.tskx with the same four bytes.
		ZipUtil.zip(task.getPath(), zip.getPath());
		ZipUtil.unzip(zip.getPath(), new File(app.getCacheDir(), "out").getPath(), false);
		assertEquals("task", new String(Files.readAllBytes(new File(app.getCacheDir(), "out/Hello.tskx").toPath())));
	}

	@Test
	public void theChosenTabIsRestoredOnTheNextStart() {
		ActivityController<HomeActivity> controller = startHome();
		selectTab(controller.get(), 2);
		// Selecting tab 2 stores the level_custom string, not the index, under pref_project_level.
		assertEquals(app.getString(R.string.level_custom), PreferenceManager.getDefaultSharedPreferences(app).getString("pref_project_level", null));
		// Full teardown, so the second startHome builds a new activity that must read the
		// preference back.
		controller.pause().stop().destroy();

		HomeActivity again = startHome().get();
		assertEquals(2, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void theNewProjectTileMakesACustomProject() {
		HomeActivity home = startHome().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);

		// A name of only spaces must make no project folder; the CUSTOM_DIR listing is empty, not
		// null, so the folder itself exists.
		nameNewProject(home, pager, "   ");
		assertEquals(0, new File(ApplicationROBOTIS.CUSTOM_DIR).list().length);

		nameNewProject(home, pager, "Robot");
		File project = new File(ApplicationROBOTIS.CUSTOM_DIR, "Robot");
		assertTrue(new File(project, "Db/Smart.db").isFile());
		for (String folder : new String[] { "Image/Bg", "Image/Fg", "Audio", "Video", "Captured", "Recorded", "Task", "Motion" }) {
			// The folder is passed as the failure message so a failing run names the missing
			// directory.
			assertTrue(folder, new File(project, folder).isDirectory());
		}
		assertEquals(app.getString(R.string.project_added), ShadowToast.getTextOfLatestToast());
		// The custom tab now shows New Project plus the new project's tile.
		assertEquals(2, tileTitles(home, pager, 2).size());

		nameNewProject(home, pager, "Robot");
		assertEquals(app.getString(R.string.project_exist), ShadowToast.getTextOfLatestToast());
		// A repeated name shows project_exist and leaves a single folder.
		assertEquals(1, new File(ApplicationROBOTIS.CUSTOM_DIR).list().length);
	}

	private void nameNewProject(HomeActivity home, ViewPager pager, String name) {
		// Tile 0 of the custom tab is New Project, as the first-start test asserts.
		tiles(home, pager, 2).get(0).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text)).setText(name);
		// The dialog is dismissed rather than confirmed by a button; the expectations in
		// theNewProjectTileMakesACustomProject show the name is acted on at that point.
		dialog.dismiss();
		idle();
		assertFalse(dialog.isShowing());
	}

	/** Taps the tab and lets the pager scroll to its page. */
	private void selectTab(HomeActivity home, int tab) {
		((ViewGroup) ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(tab).performClick();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// 100 rounds of 20 ms give two seconds of looper time, and computeScroll is called each
		// round to advance the pager's scroller to the new page.
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			pager.computeScroll();
		}
	}

	/** The clickable tiles of a tab, in order. */
	private List<View> tiles(HomeActivity home, ViewPager pager, int tab) {
		selectTab(home, tab);
		// Fragments are read straight from the activity's fields, in tab order.
		Fragment[] fragments = { home.mFragmentLevel1, home.mFragmentLevel2, home.mFragmentLevelCustom };
		List<View> tiles = new ArrayList<View>();
		collectTiles(fragments[tab].getView().findViewById(R.id.root), tiles);
		return tiles;
	}

	private List<String> tileTitles(HomeActivity home, ViewPager pager, int tab) {
		List<String> titles = new ArrayList<String>();
		for (View tile : tiles(home, pager, tab)) {
			// A tile's title is its first child, read as a TextView.
			titles.add(((TextView) ((ViewGroup) tile).getChildAt(0)).getText().toString());
		}
		return titles;
	}

	private void collectTiles(View view, List<View> tiles) {
		// A clickable ViewGroup counts as one tile and its children are not searched; clickable
		// views that are not groups are never collected.
		if (view.hasOnClickListeners() && view instanceof ViewGroup) {
			tiles.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTiles(((ViewGroup) view).getChildAt(i), tiles);
			}
		}
	}

}
