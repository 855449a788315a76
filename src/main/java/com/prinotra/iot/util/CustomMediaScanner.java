/*
 * Sends every file and folder under a root to the system media scanner through a
 * MediaScannerConnection whose client is this object. scan records the root and connects.
 * onMediaScannerConnected walks the tree on a new thread, optionally shows the progress dialog and
 * asks for a scan of each entry. onScanCompleted counts the replies, moves the dialog forward and
 * disconnects once every request is answered. An optional CountDownTimer, restarted on each reply,
 * disconnects if waitTime passes without one.
 */
package com.prinotra.iot.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.prinotra.iot.R;

import java.io.File;
import java.util.ArrayList;

public class CustomMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	public static int WAITING_LIMIT_TIME = 2000;

	int mProgress;
	private File mFile;
	private ArrayList<File> mFileList;
	int mCompletedNo = 1;
	boolean mShowDialog;
	CountDownTimer mTimer;
	int mScanFileCount = 0;

	public ProgressDialog mDialog;

	/**
	 * A Handler built with no Looper argument uses the looper of the thread that creates this
	 * object, so the worker thread and timer reach the dialog and toasts through it.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // dismiss dialog
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				break;

			case 1: // search and show dialog
				mDialog.setMax(mFileList.size());
				mDialog.show();
				mProgress = 0;
				mDialog.setProgress(mProgress);
				break;

			case 2: // show loading message
				Toast.makeText(mContext, mContext.getString(R.string.loading_list),
						Toast.LENGTH_SHORT).show();
				break;
			}

			return true;
		}
	});

	Context mContext;

	Activity mActivity;
	private MediaScannerConnection mMs;

	public CustomMediaScanner(Activity activity, boolean dialog, int waitTime) {
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
		mMs = new MediaScannerConnection(activity, this);
		// With waitTime zero or less there is no timer, and the connection closes only once the
		// pending count reaches zero or stop is called.
		if (waitTime > 0) {
			mTimer = new CountDownTimer(waitTime, 1000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					if (mDialog != null) {
						if (mDialog.isShowing()) {
							mHandler.sendEmptyMessage(0);
						}
					}
					mMs.disconnect();
				}
			};
		}

		mShowDialog = dialog;

		mDialog = new ProgressDialog(mActivity);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setCancelable(false);
	}

	/**
	 * Leaves mDialog null and mShowDialog false, so no dialog is shown and onScanCompleted skips
	 * the progress work.
	 */
	public CustomMediaScanner(Context context, int waitTime) {
		mContext = context;
		mMs = new MediaScannerConnection(context, this);
		if (waitTime > 0) {
			mTimer = new CountDownTimer(waitTime, 1000) {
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
		mHandler.sendEmptyMessage(2);
		new Thread(new Runnable() {
			@Override
			public void run() {
				recurse(mFile, 0);
				if (mShowDialog) {
					mHandler.sendEmptyMessage(1);
				}

				// Counts pending requests, all of them before the first is sent, since a scan may
				// complete before the next request; each onScanCompleted decrements it. The
				// connection closes when it reaches zero.
				mScanFileCount = mFileList.size();
				Log.i("ROBOTIS", "mediascan started");
				try {
					for (File path : mFileList) {
						// Once the connection has been closed by the timer or stop, the remaining
						// entries are skipped rather than sent.
						if (mMs.isConnected()) {
							mMs.scanFile(path.getAbsolutePath(), null);
						}
					}
				} catch (Exception e) {
					Log.e("ROBOTIS", e.toString());
				}
				Log.i("ROBOTIS", "mediascan end");
				// The timer starts only after every request has gone out, so the walk and sending
				// time do not count against waitTime.
				if (mTimer != null) {
					mTimer.start();
				}
			}
		}).start();
	}

	@Override
	public synchronized void onScanCompleted(String path, Uri uri) {
		mScanFileCount--;
		
		if (mScanFileCount <= 0) {
			mMs.disconnect();
		}
		if (mDialog != null) {
			mDialog.setProgress(++mProgress);
			// Progress reaches the maximum when replies equal the list size; the timer is then
			// cancelled and set to null so the restart below is skipped.
			if (mDialog.getProgress() == mDialog.getMax()) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}

			}

		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer.start();
		}
	}

	/**
	 * Each call starts a fresh list; the walk itself runs only once the connection reports it is
	 * connected.
	 */
	public void scan(File f) {
		mFile = f;
		mFileList = new ArrayList<File>();
		if (!mMs.isConnected()) {
			mMs.connect();
		}
	}

	public void stop() {
		mMs.disconnect();
	}

	void recurse(File root, int level) {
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

	/**
	 * Returns true only when the scanner URI yields a first row with a non-null volume name; the
	 * finally block closes the cursor on every path.
	 */
	public boolean isMediaScannerRunning() {

		Cursor cursor = null;
		try {

			Uri uri = MediaStore.getMediaScannerUri();

			cursor = mContext.getContentResolver().query(uri,
					new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null,
					null, null);

			if (null == cursor) {

				return false;
			}

			if (cursor.moveToFirst()) {
				int volumeNameIdx = cursor
						.getColumnIndex(MediaStore.MEDIA_SCANNER_VOLUME);
				String volumeName = cursor.getString(volumeNameIdx);

				if (null != volumeName) {
					return true;
				}

			}

			return false;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

}
