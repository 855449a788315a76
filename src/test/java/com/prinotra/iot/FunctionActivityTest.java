/*
 * Checks the function grid screen and the project actions reached from it, all through
 * Robolectric. openProject() reaches FunctionActivity the way the home screen's Edit button does,
 * and click() presses a grid cell by the function's name. answer() and confirm() drive whichever
 * AlertDialog was shown last, so the dialog-driven steps depend on each dialog opening in order.
 * The tests cover the grid's layout and launch targets, the filter setting that is kept, row
 * sorting, new task and motion files, copying, renaming and deleting a project, and each kind of
 * preview.
 */
package com.prinotra.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FunctionActivityTest extends AppTest {

	@Test
	public void theGridShowsTheFunctionsUnderTheirGroupsAndOpensTheirScreens() {
		FunctionActivity functions = openProject();
		GridView grid = (GridView) functions.findViewById(R.id.asset_grid);

		// The expected texts follow rows of three: a group header with two fillers, then its
		// functions padded with fillers to the end of a row (four Vision functions and two
		// fillers).
		assertEquals(Arrays.asList("Vision", null, null, "Face detection", "Color detection", "Movement detection",
				"Line detection", null, null, "Display", null, null), cellTexts(grid).subList(0, 12));
		// The first cell, a group header, spans the grid's whole inner width.
		assertEquals(grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight(), grid.getChildAt(0).getWidth());

		Set<String> screens = new HashSet<String>();
		// Clicks every index; headers and fillers start nothing, so a null intent is skipped.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			grid.performItemClick(null, i, i);
			Intent intent = shadowOf(functions).getNextStartedActivity();
			if (intent != null) {
				// Each started intent must resolve to an activity the app declares.
				assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
				screens.add(intent.getComponent().getClassName());
			}
		}
		// 34 function screens, and the device list that the motion offset asks for first.
		assertEquals(35, screens.size());
	}

	@Test
	public void theFilterShowsOnlyWhatAProjectCanAddToAndIsKept() {
		CheckBox filter = (CheckBox) openProject().findViewById(R.id.filter);
		filter.performClick();

		List<String> canAdd = new ArrayList<String>();
		for (String entry : app.getResources().getStringArray(R.array.functions)) {
			// Entries read "group/name/flag"; a flag of true marks a function a project can add
			// to, and split("/")[1] takes the name, e.g. "Face detection" from "Vision/Face
			// detection/true".
			if (entry.endsWith("/true")) {
				canAdd.add(entry.split("/")[1]);
			}
		}
		// A new activity instance must show the filter still checked, so the choice is stored
		// outside the activity.
		FunctionActivity again = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.filter)).isChecked());
		GridView grid = (GridView) again.findViewById(R.id.asset_grid);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Null items are headers or fillers and are left out of the comparison.
			if (grid.getAdapter().getItem(i) != null) {
				shown.add(((FunctionRowModel) grid.getAdapter().getItem(i)).functionName);
			}
		}
		// The filtered grid must list the functions in the same order as the resource array.
		assertEquals(canAdd, shown);

		click(again, R.string.background_image);
		assertEquals(BackgroundImageActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void functionRowsSortByTheirLabels() {
		List<FunctionRowModel> rows = new ArrayList<FunctionRowModel>(Arrays.asList(
				new FunctionRowModel(-1, "Vision/Face detection/true"), new FunctionRowModel(-1, "Display/Text/false")));
		// Sorting puts "Display" before "Vision", so rows order by group label.
		Collections.sort(rows);
		assertEquals("Display", rows.get(0).groupName);
	}

	@Test
	public void newTasksAndMotionsOpenInTheirAppsAndALongPressDeletesOne() throws Exception {
		FunctionActivity functions = openProject();

		click(functions, R.string.m_task);
		// Item 0 of the list dialog leads on to the name dialog that answer() fills.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		answer("Mine");
		File task = new File(app.TASK, "Mine.tskx");
		// The new task must be a byte-for-byte copy of the bundled sample task.
		assertArrayEquals(Files.readAllBytes(new File(app.TASK, "IoT_L2_1_Hello(p)_KR.tskx").toPath()), Files.readAllBytes(task.toPath()));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("com.prinotra.task2.DirectlyLoadActivity", open.getComponent().getClassName());
		// The intent's data carries the bare absolute path, with no URI scheme.
		assertEquals(task.getAbsolutePath(), open.getData().toString());

		click(functions, R.string.m_motion);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		answer("Walk");
		File motion = new File(app.MOTION, "Walk.mtnx");
		assertArrayEquals(raw(R.raw.sample_motion), Files.readAllBytes(motion.toPath()));
		open = shadowOf(app).getNextStartedActivity();
		assertEquals("com.prinotra.motion.DirectlyLoadActivity", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("new", false));

		click(functions, R.string.m_motion);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		answer("Walk");
		// A second motion with the same name is refused with the file_exist toast.
		assertEquals(app.getString(R.string.file_exist), ShadowToast.getTextOfLatestToast());

		click(functions, R.string.m_motion);
		idle();
		ListView files = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The long-click listener is called directly for position 1 of the file list.
		files.getOnItemLongClickListener().onItemLongClick(files, null, 1, 1);
		idle();
		confirm();
		assertFalse(motion.exists());
		assertEquals(app.getString(R.string.motion_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aProjectIsCopiedRenamedAndDeleted() {
		FunctionActivity functions = openProject();
		// An existing project folder named Other makes the copy and rename collide with it.
		new File(ApplicationROBOTIS.CUSTOM_DIR, "Other").mkdirs();

		functions.mTitleBar.getMenu2().performClick();
		// A name of one space is rejected as a copy name.
		answer(" ");
		assertEquals(app.getString(R.string.error_project_copy), ShadowToast.getTextOfLatestToast());
		functions.mTitleBar.getMenu2().performClick();
		answer("Other");
		assertEquals(app.getString(R.string.error_project_copy_exist), ShadowToast.getTextOfLatestToast());
		functions.mTitleBar.getMenu2().performClick();
		answer("Mine");
		assertTrue(new File(ApplicationROBOTIS.CUSTOM_DIR, "Mine/Task/IoT_L2_1_Hello(p)_KR.tskx").isFile());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.project_changed)));
		// After the copy the project group preference switches to the custom label.
		assertEquals(app.getString(R.string.label_smart_project_custom), PreferenceManager.getDefaultSharedPreferences(app).getString("pref_project_group", null));

		functions.mTitleBar.getTitle().performClick();
		answer("Other");
		assertEquals(app.getString(R.string.error_project_rename_exist), ShadowToast.getTextOfLatestToast());
		functions.mTitleBar.getTitle().performClick();
		answer("Yours");
		assertFalse(new File(ApplicationROBOTIS.CUSTOM_DIR, "Mine").exists());
		assertTrue(new File(ApplicationROBOTIS.CUSTOM_DIR, "Yours/Db/Smart.db").isFile());
		// app.DB must follow the renamed folder.
		assertEquals(ApplicationROBOTIS.CUSTOM_DIR + "/Yours/Db", app.DB);
		assertEquals("Yours", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_project_name", null));
		assertEquals("Yours", functions.mTitleBar.getTitle().getText().toString());

		functions.mTitleBar.getMenu().performClick();
		confirm();
		assertFalse(new File(ApplicationROBOTIS.CUSTOM_DIR, "Yours").exists());
		// Deleting clears the saved project name and finishes the screen.
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("pref_project_name", null));
		assertEquals(app.getString(R.string.project_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(functions.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void thePreviewShowsEachKindFullScreenAndATapCloses() throws Exception {
		ListActivity shapes = this.<ListActivity>openFunction(R.string.shape).get();
		shapes.getListView().performItemClick(null, 0, 0);
		PreViewActivity preview = Robolectric.buildActivity(PreViewActivity.class, shadowOf(shapes).getNextStartedActivity()).setup().get();
		View root = preview.findViewById(R.id.rootPreview);
		find(root, SeekBar.class).setProgress(100);
		assertEquals(100, preview.mDefaultValue);
		// The size text is the format string filled with the seek bar's value.
		assertEquals(String.format(app.getString(R.string.size_description), 100), find(root, TextView.class).getText().toString());
		root.performClick();
		assertTrue(preview.isFinishing());

		root = preview(new Intent().putExtra("type", TextListActivity.TEXT_TYPE).putExtra("text", "Hello"));
		find(root, SeekBar.class).setProgress(50);
		// The text size follows the seek bar in sp, so 50 becomes 50 times the scaled density in
		// pixels.
		assertEquals(50 * app.getResources().getDisplayMetrics().scaledDensity, find(root, TextView.class).getTextSize(), 0.01);

		File picture = new File(app.IMAGE_BG, "sky.png");
		FileOutputStream out = new FileOutputStream(picture);
		// An 8x8 PNG written to disk for the image previews to load.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		root = preview(new Intent().putExtra("type", MediaListActivity.MEDIA_TYPE_BG_IMAGE).putExtra("path", picture.getPath()));
		assertTrue(root.getBackground() instanceof BitmapDrawable);
		root = preview(new Intent().putExtra("type", MediaListActivity.MEDIA_TYPE_FG_IMAGE).putExtra("path", picture.getPath()).putExtra("dpi", 160));
		assertNotNull(find(root, ImageView.class).getDrawable());
		// Made for 150 dpi, the picture is shown at its own size on the 160 dpi screen.
		root = preview(new Intent().putExtra("type", MediaListActivity.MEDIA_TYPE_FG_IMAGE).putExtra("path", picture.getPath()).putExtra("dpi", 150));
		assertFalse(((BitmapDrawable) find(root, ImageView.class).getDrawable()).getBitmap().isRecycled());
		root = preview(new Intent().putExtra("type", MediaListActivity.MEDIA_TYPE_VIDEO).putExtra("path", "/clip.mp4"));
		assertEquals("/clip.mp4", shadowOf(find(root, VideoView.class)).getVideoPath());
	}

	/** FunctionActivity as the Edit button of the first example's tile opens it. */
	private FunctionActivity openProject() {
		// The intent the Edit button started is used to build FunctionActivity, so it gets the
		// same extras the app would pass.
		HomeActivity home = startHome().get();
		find(home.mFragmentLevel1.getView(), Button.class).performClick();
		FunctionActivity functions = Robolectric.buildActivity(FunctionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		idle();
		return functions;
	}

	/** Clicks the function's cell in the grid. */
	private void click(FunctionActivity functions, int name) {
		GridView grid = (GridView) functions.findViewById(R.id.asset_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			if (item != null && ((FunctionRowModel) item).functionName.equals(app.getString(name))) {
				grid.performItemClick(null, i, i);
			}
		}
	}

	/** The text of each cell, null for a filler. */
	private static List<String> cellTexts(GridView grid) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView text = find(grid.getAdapter().getView(i, null, grid), TextView.class);
			texts.add(text == null ? null : text.getText().toString());
		}
		return texts;
	}

	/** Types the name into the latest dialog and confirms it. */
	private static void answer(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
		confirm();
	}

	/**
	 * Only the dialog shown last is pressed, so the dialog meant must still be the latest.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private byte[] raw(int id) throws Exception {
		InputStream in = app.getResources().openRawResource(id);
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	/**
	 * setClass points any intent at PreViewActivity; the returned view is the screen's
	 * rootPreview.
	 */
	private View preview(Intent intent) {
		return Robolectric.buildActivity(PreViewActivity.class, intent.setClass(app, PreViewActivity.class)).setup().get().findViewById(R.id.rootPreview);
	}
}
