/*
 * Brings the external MediaStore files table in line with a directory tree in two background
 * passes. start stores the activity and root path, then runs DeleteContentTask, which removes rows
 * for the root or anything under it whose file no longer exists. When that task finishes it starts
 * UpdateContentTask, which walks the tree with recurse. That task makes sure each folder's row
 * carries the MTP association format, by update or insert, and hands files with no row to the
 * media scanner. Both tasks show a non-cancelable progress dialog and share mActivity, mPath,
 * mProgressValue and mFileList through the outer object.
 */
package com.prinotra.iot.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.prinotra.iot.R;
import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.File;
import java.util.ArrayList;

public class CustomContentResolver {

	String mPath;
	Activity mActivity;
	/**
	 * Shared by both tasks; each sets it to 1 before its loop and post-increments it per item, so
	 * after n items it holds n + 1.
	 */
	int mProgressValue;
	private ArrayList<File> mFileList;

	public CustomContentResolver() {

	}

	/**
	 * Must run before modifyFolderFormat, which queries through the mActivity field set here
	 * rather than through its own argument.
	 */
	public void start(Activity activity, String path) {
		mActivity = activity;
		mPath = path;

		new DeleteContentTask().execute(new String[] { null, null, null });

	}

	/**
	 * Returns the update's row count, or -1 when no row has this _ID, when its format is already
	 * the association code, or when the update throws.
	 */
	public int modifyFolderFormat(Activity activity, String id) {
		int rows_updated = -1;

		Uri folderUri = MediaStore.Files.getContentUri("external");
		String[] arrayColumns = { MediaStore.Files.FileColumns.FORMAT };
		String whereClause = MediaStore.Files.FileColumns._ID + " = '" + id
				+ "'";
		String sortOrder = null;

		Cursor folderCursor = mActivity.getContentResolver().query(folderUri,
				arrayColumns, whereClause, null, sortOrder);

		if (folderCursor != null && folderCursor.getCount() > 0) {
			while (folderCursor.moveToNext()) {
				// The column comes back as text, so the constant is compared in its string form;
				// rows already marked as folders are left alone.
				if (!String.valueOf(MtpConstants.FORMAT_ASSOCIATION)
						.equals(folderCursor.getString(0))) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Files.FileColumns.FORMAT,
							MtpConstants.FORMAT_ASSOCIATION);

					String selection = MediaStore.Files.FileColumns._ID
							+ " = '" + id + "'";

					try {
						rows_updated = activity.getContentResolver().update(
								MediaStore.Files.getContentUri("external"),
								values, selection, null);
					} catch (Exception e) {
						Log.e("ROBOTIS", e.toString());
						e.printStackTrace();
						rows_updated = -1;
					}
				}
			}
		}

		if (folderCursor != null) {
			folderCursor.close();
		}

		return rows_updated;
	}

	public Uri insertFolderFormat(Activity activity, String folderPath) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Files.FileColumns.DATA, folderPath);
		values.put(MediaStore.Files.FileColumns.FORMAT,
				MtpConstants.FORMAT_ASSOCIATION);
		// MediaStore keeps DATE_MODIFIED in seconds, hence the division of the millisecond clock.
		values.put(MediaStore.Files.FileColumns.DATE_MODIFIED,
				(System.currentTimeMillis() / 1000));

		return activity.getContentResolver().insert(
				MediaStore.Files.getContentUri("external"), values);
	}

	/**
	 * Depth-first: each call appends its own root, then files directly, while subdirectories
	 * append themselves in their own call. For root R holding a.txt and sub/b.txt, the list grows
	 * to R, R/a.txt, R/sub, R/sub/b.txt in the order list() returns. list() gives null for a plain
	 * file or an unreadable folder, leaving only that entry.
	 */
	public void recurse(File root, int level) {
		mFileList.add(root);

		String[] list = root.list();

		if (list == null) {
			return;
		}

		for (int i = 0; i < list.length; i++) {
			File child = new File(root, list[i]);

			if (child.isDirectory()) {
				recurse(child, level + 1);
			} else {
				mFileList.add(child);
			}
		}
	}

	private class DeleteContentTask extends AsyncTask<String, Void, Void> {
		ProgressDialog mDlgProgress;

		@Override
		protected void onPreExecute() {
			mDlgProgress = new ProgressDialog(mActivity);
			mDlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDlgProgress.setCancelable(false);
			mDlgProgress.setMessage(mActivity
					.getString(R.string.media_scan_search));
			mDlgProgress.show();
		}

		@Override
		protected Void doInBackground(String... param) {

			// whole files
			Uri allFileUri = MediaStore.Files.getContentUri("external");

			String[] allFileProjection = { MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns._ID };

			// The LIKE arm with mPath + "/%" matches everything below the root, and the equality
			// arm matches the root itself. With mPath /sdcard/X this selects /sdcard/X and
			// /sdcard/X/a but not /sdcard/XY.
			String allFileWhere = MediaStore.Files.FileColumns.DATA + " LIKE ?"
					+ " OR "
					+ MediaStore.Files.FileColumns.DATA + " = ?";
			String sortOrder = MediaStore.Files.FileColumns.DATA + ", "
					+ MediaStore.Files.FileColumns._ID + " ASC";
			String[] allFileSelectionArgs = { mPath + "/%", mPath };

			Cursor cursor = mActivity.getContentResolver().query(allFileUri,
					allFileProjection, allFileWhere, allFileSelectionArgs,
					sortOrder);

			if (cursor != null) {
				mDlgProgress.setMax(cursor.getCount());
				mProgressValue = 1;
				Log.i("ROBOTIS", "# db count : " + cursor.getCount());
				while (cursor.moveToNext()) {
					String filePath = cursor.getString(0);
					String fileID = cursor.getString(1);

					if (filePath != null) {
						File file = new File(filePath);
						// Only rows whose file is gone from disk are deleted; rows with a null
						// path are skipped but still count toward progress.
						if (!file.exists()) {
							String whereClause = MediaStore.Files.FileColumns._ID
									+ " = '" + fileID + "'";

							int rowsDeleted = mActivity
									.getContentResolver()
									.delete(MediaStore.Files.getContentUri("external"),
											whereClause, null);

							Log.i("ROBOTIS", "- " + rowsDeleted + " deleted.");
						}
					}
					mDlgProgress.setProgress(mProgressValue++);
				}
			}

			if (cursor != null) {
				cursor.close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mDlgProgress.dismiss();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Starting the update pass from onPostExecute means it begins only after every stale
			// row has been deleted.
			new UpdateContentTask().execute(new String[] { null, null, null });

		}
	}

	private class UpdateContentTask extends AsyncTask<String, Void, Void> {
		ProgressDialog mDlgProgress;
		// Shows an error if no scan progress is reported within the limit
		final CountDownTimer cdTimer = new CountDownTimer(2000, 2000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				// Does nothing once the dialog is gone, so a timer that fires after onPostExecute
				// has dismissed it shows no error toast.
				if (mDlgProgress != null && mDlgProgress.isShowing()) {
					mDlgProgress.dismiss();

					Toast.makeText(mActivity,
							mActivity.getString(R.string.media_scan_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		@Override
		protected void onPreExecute() {
			mDlgProgress = new ProgressDialog(mActivity);
			mDlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDlgProgress.setCancelable(false);
			mDlgProgress.setMessage(mActivity
					.getString(R.string.media_scan_update));
			mDlgProgress.show();

			// The timer runs from here; every folder done, known file or scan completion restarts
			// it with a fresh two seconds.
			cdTimer.start();
		}

		@Override
		protected Void doInBackground(String... param) {

			int numberOfFiles = 0;
			int numberOfFolders = 0;

			mFileList = new ArrayList<File>();
			recurse(new File(mPath), 0);

			// File.equals compares paths, so ROBOPLUS_DIR is appended as the last entry only when
			// the walk did not already include it.
			if (mFileList.indexOf(new File(ApplicationROBOTIS.ROBOPLUS_DIR)) < 0) {
				mFileList.add(new File(ApplicationROBOTIS.ROBOPLUS_DIR));
			}

			if (mFileList.size() <= 0) {
				return null;
			}

			Log.i("ROBOTIS", "# files count : " + mFileList.size());

			mDlgProgress.setMax(mFileList.size());
			mProgressValue = 1;

			for (int i = 0; i < mFileList.size(); i++) {
				String path = mFileList.get(i).getAbsolutePath();

				File file = new File(path);
				// A path that does not exist, such as a missing ROBOPLUS_DIR, fails isDirectory
				// and goes down the file branch.
				if (file.isDirectory()) {
					Uri folderUri = MediaStore.Files.getContentUri("external");
					String[] arrayColumns = { MediaStore.Files.FileColumns._ID };
					String whereClause = MediaStore.Files.FileColumns.DATA
							+ " = ?";
					String sortOrder = null;

					Cursor folderCursor = mActivity.getContentResolver()
							.query(folderUri, arrayColumns, whereClause,
									new String[] { path }, sortOrder);

					if (folderCursor != null && folderCursor.getCount() > 0) {
						while (folderCursor.moveToNext()) {
							// Each row whose path equals this folder has its _ID passed on, and
							// its format is set only if it is not already the association code.
							int updatedRows = modifyFolderFormat(mActivity,
									folderCursor.getString(0));

							Log.i("ROBOTIS",
									"update : " + updatedRows + " : "
											+ folderCursor.getString(0) + " "
											+ path);
						}
					} else {
						// A folder with no row gets a new one already marked with the association
						// format.
						insertFolderFormat(mActivity, path);
						Log.i("ROBOTIS", "insert :  : " + path);
					}

					if (folderCursor != null) {
						folderCursor.close();
					}

					// A folder done is progress too, so a long folder pass does not run out the
					// timer.
					synchronized (cdTimer) {
						cdTimer.cancel();
						cdTimer.start();
					}
					numberOfFolders++;
				} else {
					// find files
					Uri folderUri = MediaStore.Files.getContentUri("external");
					String[] arrayColumns = { MediaStore.Files.FileColumns.DATA };
					String whereClause = MediaStore.Files.FileColumns.DATA
							+ " = ?";
					String sortOrder = null;

					Cursor folderCursor = mActivity.getContentResolver()
							.query(folderUri, arrayColumns, whereClause,
									new String[] { path }, sortOrder);

					// A file that already has a row needs no scan and counts as progress at once.
					if (folderCursor != null && folderCursor.getCount() > 0) {
						synchronized (cdTimer) {
							cdTimer.cancel();
							cdTimer.start();
						}
					} else {
						// scanFile returns before the scan ends; the timer is restarted only when
						// the completion callback fires.
						MediaScannerConnection.scanFile(mActivity,
								new String[] { path }, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									public void onScanCompleted(String path,
											Uri uri) {
										synchronized (cdTimer) {
											cdTimer.cancel();
											cdTimer.start();
										}
									}
								});
					}

					if (folderCursor != null) {
						folderCursor.close();
					}
					numberOfFiles++;
				}

				mDlgProgress.setProgress(mProgressValue++);
			}
			Log.i("ROBOTIS", "# files count : " + numberOfFiles + " / "
					+ numberOfFolders);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mDlgProgress != null && mDlgProgress.isShowing()) {
				// After a full loop over n entries mProgressValue is n + 1, so this holds; if the
				// timer already dismissed the dialog, no completion toast appears.
				if (mProgressValue > mDlgProgress.getMax()) {
					mDlgProgress.dismiss();
					Toast.makeText(mActivity,
							mActivity.getString(R.string.media_scan_complete),
							Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

}
