package com.prinotra.iot.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.prinotra.iot.R;
import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.File;
import java.util.ArrayList;

/**
 * Media-store helper for the project tree under SMART_DIR: on connect it removes every image,
 * video and audio row under that tree and, when gallery display is enabled, re-inserts rows for
 * the files found from the scanned root.
 */
public class CustomMediaScanner_backup implements MediaScannerConnection.MediaScannerConnectionClient {
	// CountDownTimer for close it.
	CountDownTimer mTimer;
	int mCompletedNo = 1;
	Context mContext;

	Activity mActivity;
	private MediaScannerConnection mMs;
	private File mFile;
	private ArrayList<File> mFileList;

	public CustomMediaScanner_backup(Context c, int time) {
		mContext = c;
		mMs = new MediaScannerConnection(c, this);

		if (time > 0) {
			// Counts down the given time, and onFinish drops the scanner connection; with time <=
			// 0 no timer exists and the connection stays open until stop().
			mTimer = new CountDownTimer(time, 1000) {
				public void onTick(long millisUntilFinished) {

				}

				public void onFinish() {
					mMs.disconnect();
				}
			};
		}

	}

	@Override
	public void onMediaScannerConnected() {
		// Content-provider queries, updates and deletes run off the callback thread so the scanner
		// binder thread is not blocked by the cleanup and re-insert.
		new Thread(new Runnable() {

			@Override
			public void run() {
				/* Remove old media data. */
				boolean display = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mContext.getString(R.string.setting_image_display_in_gallery), false);
				Log.i("ROBOTIS", "------------ display : " + display);

				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String order = null;
				// The prefix goes into the LIKE pattern as raw text, so a SMART_DIR containing a
				// quote or a % or _ wildcard changes which rows match.
				String where = MediaStore.Images.Media.DATA + " LIKE '" + ApplicationROBOTIS.SMART_DIR + "%'";
				Cursor cur = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE }, where, null, order);

				if (cur != null) {
					/* Rename existing entries before removing them. */
					while (cur.moveToNext()) {
						String w = MediaStore.Images.Media.DATA + " = ?";
						ContentValues v = new ContentValues(1);
						// Each matching row's DATA gets a "_delete" suffix before the bulk delete
						// below, and that suffix keeps the row matched by the same LIKE prefix.
						v.put(MediaStore.Images.Media.DATA, cur.getString(1) + "_delete");
						mContext.getContentResolver().update(uri, v, w, new String[] { cur.getString(1) });

					}
				}
				if (cur != null)
					cur.close();
				//for video
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				order = null;
				where = MediaStore.Video.Media.DATA + " LIKE '" + ApplicationROBOTIS.SMART_DIR + "%'";
				cur = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.MIME_TYPE }, where, null, order);

				if (cur != null) {
					/* Rename existing entries before removing them. */
					while (cur.moveToNext()) {
						String w = MediaStore.Video.Media.DATA + " = ?";
						ContentValues v = new ContentValues(1);
						v.put(MediaStore.Video.Media.DATA, cur.getString(1) + "_delete");
						mContext.getContentResolver().update(uri, v, w, new String[] { cur.getString(1) });

					}
				}
				if (cur != null)
					cur.close();
				//for audio
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				order = null;
				where = MediaStore.Audio.Media.DATA + " LIKE '" + ApplicationROBOTIS.SMART_DIR + "%'";
				cur = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.MIME_TYPE }, where, null, order);

				if (cur != null) {
					/* Rename existing entries before removing them. */
					while (cur.moveToNext()) {
						String w = MediaStore.Audio.Media.DATA + " = ?";
						ContentValues v = new ContentValues(1);
						v.put(MediaStore.Audio.Media.DATA, cur.getString(1) + "_delete");
						mContext.getContentResolver().update(uri, v, w, new String[] { cur.getString(1) });

					}
				}

				if (cur != null)
					cur.close();

				//final media data delete.
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				where = MediaStore.Images.Media.DATA + " LIKE '" + ApplicationROBOTIS.SMART_DIR + "%'";
				// Runs whether or not display is on, so turning the setting off leaves no project
				// media in the gallery.
				mContext.getContentResolver().delete(uri, where, null);

				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				where = MediaStore.Video.Media.DATA + " LIKE '" + ApplicationROBOTIS.SMART_DIR + "%'";
				mContext.getContentResolver().delete(uri, where, null);
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				where = MediaStore.Audio.Media.DATA + " LIKE '" + ApplicationROBOTIS.SMART_DIR + "%'";
				mContext.getContentResolver().delete(uri, where, null);

				if (display) {
					/* add file to MediaStore. */

					recurse(mFile, 0);
					for (File f : mFileList) {
						// Only files under SMART_DIR in a /Bg/ or /Fg/ folder count as images, and
						// every one is tagged image/jpeg whatever its real type; directories that
						// pass the path test get rows too.
						if (f.getAbsolutePath().startsWith(ApplicationROBOTIS.SMART_DIR) && (f.getAbsolutePath().indexOf("/Bg/") >= 0 || f.getAbsolutePath().indexOf("/Fg/") >= 0)) {
							ContentValues values = new ContentValues(4);
							values.put(MediaStore.Images.Media.TITLE, f.getName());
							values.put(MediaStore.Images.Media.DISPLAY_NAME, f.getName());
							values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
							values.put(MediaStore.Files.FileColumns.DATA, f.getAbsolutePath());
							mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						} else if (f.getAbsolutePath().startsWith(ApplicationROBOTIS.SMART_DIR) && f.getAbsolutePath().indexOf("/Video/") >= 0) {
							ContentValues values = new ContentValues(3);
							values.put(MediaStore.Video.Media.TITLE, f.getName());
							values.put(MediaStore.Video.Media.MIME_TYPE, "video/3gp");
							values.put(MediaStore.Files.FileColumns.DATA, f.getAbsolutePath());
							mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
						} else if (f.getAbsolutePath().startsWith(ApplicationROBOTIS.SMART_DIR) && f.getAbsolutePath().indexOf("/Audio/") >= 0) {
							ContentValues values = new ContentValues(3);
							values.put(MediaStore.Audio.Media.TITLE, f.getName());
							values.put(MediaStore.Audio.Media.MIME_TYPE, "audio");
							values.put(MediaStore.Files.FileColumns.DATA, f.getAbsolutePath());
							mContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
						}
					}
				}
				// The timer starts whether display is on or off, so the connection is closed after
				// the given time either way.
				if (mTimer != null)
					mTimer.start();

			}
		}).start();
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Each completed scan restarts the full countdown, so the connection closes only after the
		// given time passes with no further completion.
		if (mTimer != null) {
			mTimer.cancel();

			mTimer.start();
		}
	}

	/**
	 * Resets the file list on every call; connecting only when not yet connected means a repeat
	 * call while connected does not fire onMediaScannerConnected again.
	 */
	public void scan(File f) {
		mFile = f;
		mFileList = new ArrayList<File>();
		if (mMs.isConnected() == false)
			mMs.connect();
	}

	public void stop() {
		mMs.disconnect();
	}

	/*
	 * Could contain a directory or a file. If the item named by dir is a  directory, place recurse more items (including directories). If the item is not a directory, exit.
	 */
	void recurse(File dir, int level) {
		// The root is added here and each file by its parent loop, so every subdirectory appears
		// once in mFileList, from its own recurse call.
		mFileList.add(dir);

		/* If there are children, you need to process a recursive. */
		String files[] = dir.list();
		// list() returns null for a plain file or an unreadable directory, which ends the
		// recursion.
		if (files == null) {
			return;
		}

		/* Send to the list of the folder itself child. */
		for (int i = 0; i < files.length; i++) {
			File file = new File(dir, files[i]);

			/* When handling the directory, again do a recursive process. */
			if (file.isDirectory())
				recurse(file, level + 1);
			else
				mFileList.add(file);
		}
	}

	public boolean isMediaScannerRunning() {
		// Returns true when the scanner URI gives back a row with a non-null volume name.
		Cursor cursor = mContext.getContentResolver().query(MediaStore.getMediaScannerUri(), new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MEDIA_SCANNER_VOLUME);
				String value = cursor.getString(index);
				if (value != null) {
					cursor.close();
					return true;
				}
			}
			cursor.close();
		}
		return false;
	}
}
