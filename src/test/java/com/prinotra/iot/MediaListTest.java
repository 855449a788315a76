/*
 * Robolectric tests of the media lists for background and foreground images, video and audio,
 * checked in both the media table and the folders. Items are added from the gallery, the camera
 * through CropImage, or the audio picker, and are also replaced, renumbered and deleted.
 * FakeMediaStore, registered under "media" before each test, answers every query with at most the
 * one row in media and records call arguments in scanned. pauseCopies holds the copy AsyncTasks
 * until runAll, while a direct executor runs them at once, so both orders of copy and row
 * insertion are covered. Each listed file is expected under its name plus "_hidden".
 */
package com.prinotra.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.prinotra.camera.CropImage;
import com.prinotra.iot.db.DBHelper;
import com.prinotra.sdk.connection.ApplicationROBOTIS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaListTest extends AppTest {
	/** The one row the fake MediaStore answers every query with, if any: _data, title, _display_name, mime_type. */
	static Object[] media;
	/** The files the media scanner was asked to scan. */
	static final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The activity's MediaStore lookups reach this provider; writes change nothing and report zero
	 * rows.
	 */
	public static class FakeMediaStore extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns are in the order of the media array.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data", "title", "_display_name", "mime_type" });
			// With media null every query gives an empty cursor.
			if (media != null) {
				cursor.addRow(media);
			}
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		@Override public Bundle call(String method, String arg, Bundle extras) {
			// Each call's arg is recorded, and null is returned.
			scanned.add(arg);
			return null;
		}
	}

	@Before
	public void setUpMediaStore() {
		// Robolectric's own MediaStore refuses to delete rows it does not hold; the phone's deletes none.
		Robolectric.setupContentProvider(FakeMediaStore.class, "media");
	}

	@Test
	public void aBackgroundImageIsAddedFromTheGallery() throws Exception {
		MediaListActivity list = this.<MediaListActivity>openFunction(R.string.background_image).get();
		addFromGallery(list);

		// One gallery pick must give one bg row, its hidden file and the item_added toast.
		List<String> rows = rows("bg");
		assertEquals(1, rows.size());
		assertListed(list, 0, rows.get(0), app.IMAGE_BG);
		assertEquals(app.getString(R.string.item_added), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aForegroundImageIsAddedFromTheCameraThroughTheCrop() throws Exception {
		MediaListActivity list = this.<MediaListActivity>openFunction(R.string.foreground_image).get();
		list.findViewById(R.id.titleMenu).performClick();
		choose(R.string.add_item_from_camera);
		IntentForResult camera = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(CameraCaptureActivity.class.getName(), camera.intent.getComponent().getClassName());
		File shot = picture(new File(app.IMAGE, "20260101120000.jpg"));
		// The camera result carries the shot's path in savedFilePath, and crop then finishes the
		// add.
		shadowOf(list).receiveResult(camera.intent, MediaListActivity.RESULT_OK, new Intent().putExtra("savedFilePath", shot.getAbsolutePath()));
		crop(list);

		List<String> rows = rows("fg");
		assertEquals(1, rows.size());
		assertListed(list, 0, rows.get(0), app.IMAGE_FG);
		// After the crop the camera's own file must be gone.
		assertFalse(shot.exists());
	}

	@Test
	public void aVideoIsAddedFromTheGallery_twiceWhetherTheCopyRunsLaterOrAtOnce() throws Exception {
		MediaListActivity list = this.<MediaListActivity>openFunction(R.string.play_video).get();
		// Copies now wait until runAll, after the result has been handled.
		PausedExecutorService copies = pauseCopies();
		// The source is 3000 zero bytes; the fake store points to it through _data.
		File clip = bytes(new File(ApplicationROBOTIS.SD_CARD, "clip.mp4"));
		media = new Object[] { clip.getAbsolutePath(), "clip", "clip.mp4", "video/mp4" };
		for (int i = 0; i < 2; i++) {
			list.findViewById(R.id.titleMenu).performClick();
			choose(R.string.add_item_from_gallery);
			IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
			assertEquals(MediaStore.Video.Media.CONTENT_TYPE, pick.intent.getType());
			// The URI only has to be answered by FakeMediaStore, which ignores it.
			shadowOf(list).receiveResult(pick.intent, MediaListActivity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/1")));
			copies.runAll();
			idle();
			// The second copy writes its file at once, before the list has put in the row.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		}

		// A second add of clip.mp4 is named clip-1.mp4, with the suffix before the extension, and
		// numbered 2.
		assertEquals(Arrays.asList("1 clip.mp4", "2 clip-1.mp4"), rows("video"));
		assertListed(list, 0, "1 clip.mp4", app.VIDEO);
		assertListed(list, 1, "2 clip-1.mp4", app.VIDEO);
	}

	@Test
	public void anAudioFileIsAddedFromThePhone_twiceUnderTheNameItIsListedBy() throws Exception {
		MediaListActivity list = this.<MediaListActivity>openFunction(R.string.play_audio).get();
		PausedExecutorService copies = pauseCopies();
		File song = bytes(new File(ApplicationROBOTIS.SD_CARD, "track01.mp3"));
		// The title and the path's file name differ from _display_name, and the rows expect
		// song.mp3, the display name.
		media = new Object[] { song.getAbsolutePath(), "A song", "song.mp3", "audio/mpeg" };
		for (int i = 0; i < 2; i++) {
			list.findViewById(R.id.titleMenu).performClick();
			choose(R.string.add_item_from_external);
			IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
			// The audio picker receives the content URI to list as a "uri" extra.
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), pick.intent.getStringExtra("uri"));
			ActionPickAudioActivity picker = Robolectric.buildActivity(ActionPickAudioActivity.class, pick.intent).setup().get();
			picker.getListView().performItemClick(null, 0, 0);
			// The picker is built from the request intent, row 0 is tapped, and its result code
			// and intent are fed back to the list.
			shadowOf(list).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			copies.runAll();
			idle();
		}

		assertEquals(Arrays.asList("1 song.mp3", "2 song-1.mp3"), rows("audio"));
		assertListed(list, 0, "1 song.mp3", app.AUDIO);
		assertListed(list, 1, "2 song-1.mp3", app.AUDIO);
	}

	@Test
	public void anImageIsReplacedAndTheOldFileGoes() throws Exception {
		MediaListActivity list = this.<MediaListActivity>openFunction(R.string.background_image).get();
		addFromGallery(list);
		File old = file(app.IMAGE_BG, rows("bg").get(0));
		edit(list, 0, R.string.replace_item);
		choose(R.string.gallery);
		// Replacing from the gallery needs a new pick and crop; afterwards one row remains, its
		// file exists, and the old file is gone.
		pickAndCrop(list);

		List<String> rows = rows("bg");
		assertEquals(1, rows.size());
		assertTrue(file(app.IMAGE_BG, rows.get(0)).exists());
		assertFalse(old.exists());
		assertListed(list, 0, rows.get(0), app.IMAGE_BG);
	}

	@Test
	public void aNumberIsChangedToAFreeOneOnly() throws Exception {
		MediaListActivity list = this.<MediaListActivity>openFunction(R.string.background_image).get();
		addFromGallery(list);
		addFromGallery(list);
		edit(list, 0, R.string.change_item_no);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter numbers = dialog.getListView().getAdapter();
		assertEquals("1", numbers.getItem(0));
		// Rows 1 and 2 exist; editing number 1 offers its own 1 and the next free 3, never the
		// taken 2.
		assertEquals("3", numbers.getItem(1));
		shadowOf(dialog).clickOnItem(1);
		idle();

		List<String> rows = rows("bg");
		assertTrue(rows.get(0).startsWith("2 "));
		// Moving number 1 to 3 leaves rows 2 then 3, and the list shows number 3 at position 1.
		assertTrue(rows.get(1).startsWith("3 "));
		assertListed(list, 1, rows.get(1), app.IMAGE_BG);
	}

	@Test
	public void anItemIsDeletedWithItsFile() throws Exception {
		MediaListActivity list = this.<MediaListActivity>openFunction(R.string.background_image).get();
		addFromGallery(list);
		File file = file(app.IMAGE_BG, rows("bg").get(0));
		edit(list, 0, R.string.delete_item);

		assertEquals(0, rows("bg").size());
		assertEquals(0, list.getListAdapter().getCount());
		// Deleting clears the table row, the adapter and the file.
		assertFalse(file.exists());
	}

	@Test
	public void theGalleryIsAskedForImageTypeWhenNothingTakesTheFirstType() throws Exception {
		MediaListActivity list = this.<MediaListActivity>openFunction(R.string.background_image).get();
		ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
		IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
		shadowOf(app).checkActivities(true);
		list.findViewById(R.id.titleMenu).performClick();
		choose(R.string.add_item_from_gallery);

		assertEquals("image/*", shadowOf(list).getNextStartedActivityForResult().intent.getType());
	}

	private PausedExecutorService pauseCopies() {
		// CopyTask copies after the list has put in the row, as it mostly does on the phone; a
		// direct executor copies first.
		PausedExecutorService copies = new PausedExecutorService();
		// Swaps the AsyncTask executor for the paused one.
		ShadowPausedAsyncTask.overrideExecutor(copies);
		return copies;
	}

	private void addFromGallery(MediaListActivity list) throws IOException {
		list.findViewById(R.id.titleMenu).performClick();
		choose(R.string.add_item_from_gallery);
		pickAndCrop(list);
	}

	/** Answers the gallery with a picture, then crops it. */
	private void pickAndCrop(MediaListActivity list) throws IOException {
		IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(MediaStore.Images.Media.CONTENT_TYPE, pick.intent.getType());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		File tmp = picture(new File(ApplicationROBOTIS.SD_CARD, "gallery.png"));
		// The gallery URI is answered with the PNG's bytes through the content resolver.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(Files.readAllBytes(tmp.toPath())));
		shadowOf(list).receiveResult(pick.intent, MediaListActivity.RESULT_OK, new Intent().setData(uri));
		crop(list);
	}

	private void crop(MediaListActivity list) {
		IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), request.intent.getComponent().getClassName());
		// The crop screen is built from the request intent, its first found Button is tapped, and
		// its result goes back to the list.
		CropImage crop = Robolectric.buildActivity(CropImage.class, request.intent).setup().get();
		find(crop.getWindow().getDecorView(), Button.class).performClick();
		shadowOf(list).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		idle();
	}

	/** Taps the number of a row, then an item of its menu. */
	private void edit(MediaListActivity list, int position, int action) {
		idle();
		// The row number opens the QuickAction popup that choose reads.
		list.getListView().getChildAt(position).findViewById(R.id.itemNo).performClick();
		choose(action);
	}

	/** Taps the item of the latest QuickAction popup that has the title. */
	private void choose(int title) {
		for (View view : views(shadowOf(app).getLatestPopupWindow().getContentView())) {
			if (view instanceof TextView && app.getString(title).equals(((TextView) view).getText().toString())) {
				view.performClick();
				break;
			}
		}
		idle();
	}

	/** The row shows the number and name, and the name's file (hidden from the gallery) is in the folder. */
	private void assertListed(MediaListActivity list, int position, String row, String dir) {
		// A fresh row view is built from the adapter, so positions not laid out still work.
		View view = list.getListAdapter().getView(position, null, list.getListView());
		assertEquals(row, ((TextView) view.findViewById(R.id.itemNo)).getText() + " " + ((TextView) view.findViewById(R.id.fileName)).getText());
		assertTrue(row, file(dir, row).isFile());
	}

	private static File file(String dir, String row) {
		// The name is the text after the first space: "2 clip-1.mp4" gives clip-1.mp4_hidden.
		return new File(dir, row.split(" ")[1] + "_hidden");
	}

	/** The media table's rows of a type, as "item_no file_name", by number. */
	private List<String> rows(String type) throws Exception {
		SQLiteDatabase db = new DBHelper(app).getReadableDB();
		// The type is bound as an argument, and rows come back ordered by number.
		Cursor cursor = db.rawQuery("SELECT item_no, file_name FROM media WHERE type=? ORDER BY item_no", new String[] { type });
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			rows.add(cursor.getInt(0) + " " + cursor.getString(1));
		}
		cursor.close();
		db.close();
		return rows;
	}

	private static File picture(File file) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A 40 × 20 ARGB bitmap is written as PNG, giving the crop a real image to open.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static File bytes(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		// The content is 3000 zero bytes.
		out.write(new byte[3000]);
		out.close();
		return file;
	}
}
