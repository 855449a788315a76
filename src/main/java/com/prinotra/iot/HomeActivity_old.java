/*
 * Shows a home grid of project tiles in an example group and a custom group, and opens the chosen
 * project. onCreate wires up the grid, the column count, the notice dialog and the preference
 * flags. onResume rebuilds the list through initProjectList and calls checkExample, which may
 * start an AsyncTask that runs the static unZip to copy the raw iot resource to storage and
 * extract its entries. Clicks select a project directory through Dir.changeDir, store its name
 * under pref_project_name, then launch SmartActivity or FunctionActivity. mPref carries state
 * between these steps and across launches, notably pref_version, which decides whether extraction
 * runs again.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.iot.util.Dir;
import com.prinotra.iot.util.ZipResourceFileCustom;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.stickygridheaders.StickyGridHeadersGridView;
import com.prinotra.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;
import com.prinotra.ui.connection.DeviceListActivity;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the item-click, long-click and header-click listener for its own grid, so all three
 * callbacks index into mGridViewItemList by adapter position.
 */
public class HomeActivity_old extends Activity implements
		AdapterView.OnItemClickListener, StickyGridHeadersGridView.OnHeaderClickListener,
		AdapterView.OnItemLongClickListener {
	/** StickyHeaderGridView */
	private GridView mGridView;
	/**
	 * Wraps mGridViewItemList, which initProjectList and the add methods change in place, so each
	 * change must be followed by notifyDataSetChanged before the grid redraws.
	 */
	private StickyGridHeadersSimpleArrayAdapter<?> mGridViewAdapter;
	private List<ProjectRowModel> mGridViewItemList;

	/** Preference */
	SharedPreferences mPref;

	/** App version */
	final int APP_VERSION = 925;
	/** Notice version */
	final int NOTICE_VERSION = -1;

	/** example */
	final String[] mExampleFolders = { "example_01", "example_02",
			"example_03", "example_04", "example_05", "example_06",
			"example_07", "example_08", "example_09", "example_10",
			"example_11", "example_12" };
	/**
	 * Parallel to mExampleFolders: index 0 pairs example_01 with img_lesson_01, and so on. Both
	 * arrays must keep the same length and order, because addProjectsExample reads them with the
	 * same index.
	 */
	final int[] mExampleImages = { R.drawable.img_lesson_01,
			R.drawable.img_lesson_02, R.drawable.img_lesson_03,
			R.drawable.img_lesson_04, R.drawable.img_lesson_05,
			R.drawable.img_lesson_06, R.drawable.img_lesson_07,
			R.drawable.img_lesson_08, R.drawable.img_lesson_09,
			R.drawable.img_lesson_10, R.drawable.img_lesson_11,
			R.drawable.img_lesson_12, };

	/** Back button double click */
	private boolean mIsBackKeyPressed = false;

	/** Title Bar Height Preference Key */
	public static String TITLEBAR_HEIGHT_PREF = "titlebarHeight";
	/** Title Bar Height Default Value */
	public static int TITLEBAR_HEIGHT_VALUE = 35;

	/** App Version Code */
	private int mVersionCode = 0;
	/** Updated flag */
	private boolean mUpdated = false;

	/**
	 * Initial creation
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Title Bar */
		new CustomTitleBar(this, R.layout.home_grid);

		/** Preference */
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// get Project list
		mGridView = (GridView) findViewById(R.id.asset_grid);

		// set listener
		((StickyGridHeadersGridView) mGridView)
				.setOnHeaderClickListener(this);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);

		// grid set number of column
		Display display = getWindowManager().getDefaultDisplay();
		// Portrait gets two columns and landscape three, so a 720x1280 screen gives 2. onResume
		// repeats this so the count follows the current orientation.
		int columnNum = (display.getWidth() < display.getHeight()) ? 2 : 3;

		mGridView.setNumColumns(columnNum);

		// set adapter
		mGridViewItemList = new ArrayList<ProjectRowModel>();
		// Takes the header and item layouts separately, so rows whose group prefix matches are
		// shown under one sticky header.
		mGridViewAdapter = new StickyGridHeadersSimpleArrayAdapter<ProjectRowModel>(
				getApplicationContext().getApplicationContext(),
				mGridViewItemList, R.layout.home_header, R.layout.home_item);
		mGridView.setAdapter(mGridViewAdapter);

		try {
			// finish() does not return from onCreate, so the setup below still runs before the
			// activity closes.
			Dir.makeDefaultDir();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.error_sdcard), Toast.LENGTH_SHORT).show();
			finish();
		}

		// The stored project's directory is created only when the saved group equals the custom
		// label. A missing preference gives null, equalsIgnoreCase returns false, and a first
		// launch skips this.
		if (getString(R.string.label_smart_project_custom).equalsIgnoreCase(
				mPref.getString("pref_project_group", null))) {
			// Create current projectName
			makeDirectory();
		}

		TextView setting = (TextView) findViewById(R.id.setting);
		setting.setVisibility(View.VISIBLE);
		setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						SettingActivity.class);
				startActivity(intent);
			}
		});

		// The help banner defaults to shown and stays hidden for good once tapped, because the tap
		// stores false under the same key.
		if (mPref.getBoolean("label_project_help", true)) {
			final TextView help = (TextView) findViewById(R.id.help);
			help.setText(getString(R.string.label_project_description));
			help.setVisibility(View.VISIBLE);
			help.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					help.setVisibility(View.GONE);
					mPref.edit().putBoolean("label_project_help", false)
							.commit();
				}
			});
		}

		/** App 버전 정보 */
		try {
			mVersionCode = this.getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the built-in APP_VERSION stands in for the version
			// compared below.
			mVersionCode = APP_VERSION;
		}
		// pref_version defaults to 0, so any positive version code marks a first run after install
		// or upgrade. mUpdated is cleared only by the unpack task's onPostExecute.
		if (mVersionCode > mPref.getInt("pref_version", 0)) mUpdated = true;

		// NOTICE_VERSION is -1 and the stored value defaults to 0, so with these values the flag
		// is written false and the notice dialog below is skipped. Raising NOTICE_VERSION above
		// the stored number turns it back on.
		if (NOTICE_VERSION > mPref.getInt("pref_notice_version", 0)) {
			mPref.edit().putBoolean("pref_display_notice", true).commit();
		} else {
			mPref.edit().putBoolean("pref_display_notice", false).commit();
		}

		if (mPref.getBoolean("pref_display_notice", false)) {
			View popup = getLayoutInflater().inflate(R.layout.notice_popup,
					null);

			CheckBox checkBox = (CheckBox) popup
					.findViewById(R.id.displayAgain);
			// Checking the box stores NOTICE_VERSION, so the comparison above fails on later
			// launches. Unchecking it again does not undo the stored value.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0,
						boolean checked) {
					if (checked) {
						mPref.edit().putInt("pref_notice_version",
								NOTICE_VERSION).commit();
					}
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.notice);
			builder.setView(popup);
			// builder.show() both builds and displays the dialog. The result is kept final so the
			// close button's listener can dismiss it.
			final AlertDialog dialog = builder.show();
			dialog.setCanceledOnTouchOutside(false);

			Button close = (Button) popup.findViewById(R.id.close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});

		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int density = dm.densityDpi;

		// Overwritten on every creation with the current density, so a display change is picked up
		// on the next onCreate.
		mPref.edit().putInt("pref_dpi", density).commit();
	}


	/** The method activate to life cycle */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Unlike onCreate, this path returns right after finish(), so no list or extraction
			// work runs without the base directories.
			Dir.makeDefaultDir();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.error_sdcard), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Rebuilt on each resume, because projects may have been added, removed or extracted while
		// the activity was paused.
		initProjectList();
		

		Display display = getWindowManager().getDefaultDisplay();
		int columnNum = (display.getWidth() < display.getHeight()) ? 2 : 3;

		mGridView.setNumColumns(columnNum);
		
		// Runs after the list is built. When extraction happens, the task rebuilds the list again
		// once it finishes.
		checkExample();
	}

	private void checkExample() {
		File dir = new File(ApplicationROBOTIS.SYSTEM_DIR);
		// If SYSTEM_DIR lists as null (missing or unreadable) or has entries, extraction happens
		// only when mUpdated is set. An existing but empty directory always triggers it. For
		// example, a populated directory with no upgrade returns here.
		if (dir.list() == null || dir.list().length > 0) {
			if (!mUpdated)
				return;
		}

		unZipXAPKZipFiles();
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			Rect rectangle = new Rect();
			Window window = this.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

			// The visible frame's top is the status bar height. Subtracting it from the content
			// view's top gives the title bar height; content top 110 with status bar 75 stores 35.
			int statusBarHeight = rectangle.top;
			int contentViewTop = window.findViewById(
					Window.ID_ANDROID_CONTENT).getTop();
			int titleBarHeight = contentViewTop - statusBarHeight;

			mPref.edit().putInt(TITLEBAR_HEIGHT_PREF, titleBarHeight).commit();
		} catch (Exception e) {
			// Failures are only printed, so onPause still completes when the views are not laid
			// out.
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// The first press sets the flag, shows a hint and schedules a message in 2000 ms that
		// clears it. A second press inside that window reaches super and closes the activity.
		if (!mIsBackKeyPressed) {
			mIsBackKeyPressed = true;
			Toast.makeText(getApplicationContext(),
					getString(R.string.back_button_message), Toast.LENGTH_SHORT)
					.show();
			mTimerHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			super.onBackPressed();
		}
	}

	private Handler mTimerHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The message content is ignored; any delivered message just re-arms the first-press
			// behaviour.
			mIsBackKeyPressed = false;
		};
	};

	/** The method disable to life cycle */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** directory creating method */
	private void makeDirectory() {
		String pName = null;
		try {
			// pref_project_name may be null here. Any exception from Dir.makeDir is treated as a
			// storage error and closes the activity.
			pName = mPref.getString("pref_project_name", null);
			Dir.makeDir(getApplicationContext(), pName);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_sdcard), Toast.LENGTH_SHORT).show();
			finish();
		}
	}



	void unZipXAPKZipFiles() {
		// onPreExecute and onPostExecute run on the UI thread, and doInBackground runs off it. The
		// toasts and initProjectList therefore stay on the UI thread while unZip does the file
		// work.
		AsyncTask<Object, DownloadProgressInfo, Boolean> loadingTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
			@Override
			protected void onPreExecute() {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.project_example_loading_start),
						Toast.LENGTH_SHORT).show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// A null project list with force false means only entries missing from disk are
				// written, so user changes to existing files survive.
				return unZip(getApplicationContext(), null, false);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.project_example_loading_done),
						Toast.LENGTH_SHORT).show();

				// Refreshes the grid so newly extracted example folders appear, even when unZip
				// returned false.
				initProjectList();

				// pref_version is written only after unpacking succeeds, so if the task fails or
				// never completes, the next resume sees mUpdated again and unpacks once more.
				if (mUpdated && result) {
					mPref.edit().putInt("pref_version", mVersionCode).commit();
					mUpdated = false;
				}

				super.onPostExecute(result);
			}
		};
		loadingTask.execute(new Object());
	}

	/**
	 * raw 리소스 iot 에 있는 RoboPlus파일들을 SDcard의 RoboPlus 디렉토리에 저장한다.
	 * @param c	Main Context
	 * @return 파일 압축해제 성공여부
	 */
	public static boolean unZip(Context c, String [] initProject, boolean force) {
		
		/** 1. 받은 리소스파일을 외부저장소에 저장 (그리고나서 이것을 파일로서 압축해제한다)*/
		File apk = null;
		FileOutputStream out = null;
		InputStream in = null;
		try {
			// The raw iot resource is copied byte for byte to a file named after the package
			// inside SMART_DIR, because ZipResourceFileCustom opens an archive by path. Every
			// return after this point deletes that copy.
			apk = new File(ApplicationROBOTIS.SMART_DIR + "/" + c.getPackageName());
			in = c.getResources().openRawResource(R.raw.iot);
			out = new FileOutputStream(apk);
			
			byte[] buff = new byte[1024];
			int len = 0;
			// read returns -1 at end of stream, which ends the loop; a 2500-byte resource is
			// written in chunks of 1024, 1024 and 452.
			while((len=in.read(buff)) > 0){
				out.write(buff,0,len);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
		}

		ZipResourceFileCustom resourceFile;
		try {
			// If the copy cannot be opened as an archive, it is removed and false is reported.
			resourceFile = new ZipResourceFileCustom(apk.getAbsolutePath());
		} catch (IOException e1) {
			e1.printStackTrace();
			apk.delete();
			return false;
		}
		
		try {
			//Check destination folder
			try {
				Dir.makeDefaultDir();
			} catch (Exception e1) {
			}

			// Files are written under this folder on external storage, at each entry's relative
			// path.
			File file = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "RoboPlus" + File.separator);

			if (!file.exists())
				new File(file.getAbsolutePath()).mkdirs();

			// Arrays.asList wraps the array without copying, so sorting reorders the entries in
			// place using ZipEntryRO's own ordering.
			List<ZipResourceFileCustom.ZipEntryRO> entries = Arrays.asList(resourceFile
					.getAllEntries());
			Collections.sort(entries);

			// When specific projects are given, their folders under SYSTEM_DIR are deleted first.
			// Delete errors are ignored so extraction still goes on.
			if (initProject != null) {
				for (String project : initProject) {
					File deleteInitProject = new File(ApplicationROBOTIS.SYSTEM_DIR + File.separator
							+ project);
					try {
						Dir.deleteRecursive(deleteInitProject);
					} catch (Exception e) {
					}
				}
			}

			for (ZipResourceFileCustom.ZipEntryRO ze : entries) {
				boolean isOverwriteNeeded = false;
				String fName = ze.mFileName;
				// String.replace removes every occurrence, not only the suffix, so
				// a_hidden/b_hidden becomes a/b.
				if (fName.endsWith("_hidden")) fName = fName.replace("_hidden", "");

				String hiddenSuffix = "";
				// With the gallery setting off (the default), media entries under /Image/Fg/,
				// /Image/Bg/, /Audio/ or /Video/ are written with a _hidden suffix. Audio/x.mp3 is
				// therefore stored as Audio/x.mp3_hidden.
				if (!PreferenceManager.getDefaultSharedPreferences(c)
						.getBoolean(c.getString(R.string.setting_image_display_in_gallery),
								false)) {
					if (ze.mFileName.indexOf("/Image/Fg/") >= 0
						|| ze.mFileName.indexOf("/Image/Bg/") >= 0
						|| ze.mFileName.indexOf("/Audio/") >= 0
						|| ze.mFileName.indexOf("/Video/") >= 0) {
						hiddenSuffix = "_hidden";
					}
				}

				// A forced run overwrites every entry, or, when projects are named, only entries
				// whose path starts with IoT/System/ followed by one of those names.
				if (force) {
					if (initProject != null) {
						for (String project : initProject) {
							if (ze.mFileName.indexOf("IoT/System/" + project) == 0) {
								isOverwriteNeeded = true;
								break;
							}
						}
					} else {
						isOverwriteNeeded = true;
					}
				} else {
					// Without force, an entry is written only when neither its plain nor its
					// _hidden form exists. Flipping the gallery setting therefore does not produce
					// both variants; for x.mp3_hidden, both x.mp3_hidden and x.mp3 are checked.
					File setFile = new File(ApplicationROBOTIS.ROBOPLUS_DIR
							+ File.separator + fName + hiddenSuffix);
					
					// 압축안의 안에 파일이름에는 _hidden이란 접미사가 없기 때문에 검사할때 heeded를 검사한다.
					if (setFile.getName().endsWith("_hidden")) {
						if (!setFile.exists()) {
							String oriPathName = setFile.getAbsolutePath();
							oriPathName = oriPathName.substring(0, oriPathName.length() - "_hidden".length());
							
							if (!new File(oriPathName).exists()) {
								isOverwriteNeeded = true;
							}
						}
					} else	if (!setFile.exists()) {
						String hiddenPathName = setFile.getAbsolutePath() + "_hidden";
						if (!new File(hiddenPathName).exists()) isOverwriteNeeded = true;
					}
				}

				if (isOverwriteNeeded) {
					InputStream input = null;
					OutputStream output = null;
					// Opened before the try so the finally can close it. Only the output can still
					// be null there, which is why only it is checked.
					input = new DataInputStream(
							resourceFile.getInputStream(ze.mFileName));
					try {
						// The compressed length is only logged and does not bound the copy loop.
						long size = ze.mCompressedLength;
						Log.v("assetfilediscripter", size + "");
						// Names ending in a separator are directory entries, created with a
						// single-level mkdir instead of being written as files.
						if (!ze.mFileName.endsWith(File.separator)) {
							output = new BufferedOutputStream(new FileOutputStream(
									file + File.separator + fName + hiddenSuffix));
							byte[] data = new byte[1024];

							while (true) {
								int count = input.read(data);
								if (count == -1) {
									break;
								} else {
									output.write(data, 0, count);
								}
							}
						} else {
							File decompressDir = new File(file
									+ File.separator + ze.mFileName);
							decompressDir.mkdir();
						}
					} finally {
						input.close();
						if (output != null)
							output.close();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			apk.delete();
			return false;
		}
		
		// Success is reported only after every entry has been processed without an IOException.
		apk.delete();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		// Guards against negative positions before the list is indexed.
		if (position < 0)
			return;

		if (getString(R.string.project_new).equalsIgnoreCase(
				mGridViewItemList.get(position).projectName)) {
			showAddProjectDialog();
		} else {
			try {
				String group = getString(R.string.label_smart_project_custom);
				// Example tiles select their folder through exampleName (such as example_03),
				// while custom tiles use the displayed project name.
				if (getString(R.string.label_smart_project_example)
						.equalsIgnoreCase(mGridViewItemList.get(position).groupName)) {
					group = getString(R.string.label_smart_project_example);
					Dir.changeDir(getApplicationContext(),
							mGridViewItemList.get(position).exampleName, group);
				} else
					Dir.changeDir(getApplicationContext(),
							mGridViewItemList.get(position).projectName, group);


				mPref.edit()
						.putString("pref_project_name",
								mGridViewItemList.get(position).projectName)
						.commit();
				mGridViewAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Intent intent = null;
			// With Bluetooth on and a remembered device address, SmartActivity opens as
			// single-top. With no address, the device list is started for a result and
			// onActivityResult continues. With Bluetooth off, an enable request is shown and the
			// user must tap again.
			if (BTConnection.isEnableBluetooth()) {

				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				String address = pref.getString(
						"extra_device_address", null);
				if (address == null) {
					Toast.makeText(
							getApplicationContext(),
							getApplicationContext().getString(
									R.string.no_connection_history),
							Toast.LENGTH_SHORT).show();
					Intent serverIntent = new Intent(getApplicationContext(),
							DeviceListActivity.class);
					startActivityForResult(serverIntent, DeviceListActivity.REQ_CODE);
					return;
				}

				intent = new Intent(getApplicationContext(),
						SmartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			} else {
				intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getString(
								R.string.enable_bluetooth_then_run_again),
						Toast.LENGTH_LONG).show();
			}
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View v, int position,
			long id) {
		// Selects the project the same way as a short click but opens FunctionActivity without any
		// Bluetooth checks.
		if (getString(R.string.project_new).equalsIgnoreCase(
				mGridViewItemList.get(position).projectName)) {
			showAddProjectDialog();
		} else {
			try {
				String group = getString(R.string.label_smart_project_custom);
				if (getString(R.string.label_smart_project_example)
						.equalsIgnoreCase(mGridViewItemList.get(position).groupName)) {
					group = getString(R.string.label_smart_project_example);
					Dir.changeDir(getApplicationContext(),
							mGridViewItemList.get(position).exampleName, group);
				} else
					Dir.changeDir(getApplicationContext(),
							mGridViewItemList.get(position).projectName, group);

				mPref.edit()
						.putString("pref_project_name",
								mGridViewItemList.get(position).projectName)
						.commit();
				mGridViewAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(getApplicationContext(),
					FunctionActivity.class);
			startActivity(intent);

		}
		// Returning true consumes the long press, so onItemClick is not also fired for it.
		return true;
	}

	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id) {
		// A header tap simply rebuilds the whole list from disk.
		initProjectList();
	}

	private void showAddProjectDialog() {
		View view = getLayoutInflater().inflate(
				R.layout.dialog_single_edittext, null);

		final EditText editText = (EditText) view.findViewById(R.id.text);

		// get display width and set it as the edit text width
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		editText.setWidth(width);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.project_new));
		builder.setView(view);

		final AlertDialog dialog = builder.create();

		dialog.setCanceledOnTouchOutside(true);
		// The name is read on dismiss, so Enter, an outside tap or Back all submit whatever was
		// typed. A blank or whitespace-only name does nothing.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String name = editText.getText().toString().trim();
				if (name.length() > 0) {
					try {
						ArrayList<String> nameList = new ArrayList<String>();
						File root = new File(ApplicationROBOTIS.CUSTOM_DIR);
						// listFiles returns null when CUSTOM_DIR is missing, and the resulting
						// exception is caught below as a creation error.
						for (File file : root.listFiles()) {
							if (file.isDirectory()) {
								nameList.add(file.getName());
							}
						}

						// The duplicate check is case-sensitive, so Demo and demo count as
						// different projects.
						if (nameList.contains(name)) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.project_exist),
									Toast.LENGTH_SHORT).show();
							return;
						}

						Dir.makeDir(getApplicationContext(), name);
						Toast.makeText(getApplicationContext(),
								getString(R.string.project_added),
								Toast.LENGTH_SHORT).show();
						initProjectList();
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.error_project_new),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-up event on the "enter" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					// Dismissing here fires the dismiss listener, which performs the actual
					// creation.
					dialog.dismiss();
					return true;
				} else
					return false;
			}
		});

		dialog.show();
	}

	public void initProjectList() {

		 // Skipped before onCreate has created the adapter, so the list is always rebuilt together
		 // with its adapter.
		 if (mGridViewAdapter != null) {
		 mGridViewItemList.clear();
		 int exc = addProjectsExample();
		
		 // When no example folder exists, two placeholder rows with image -1 under the example
		 // header are added in place of real examples.
		 if (exc <= 0) {
			 mGridViewItemList.add(new ProjectRowModel(-1,
					 getString(R.string.label_smart_project_example) + "/",
					 false, false));
			 mGridViewItemList.add(new ProjectRowModel(-1,
					 getString(R.string.label_smart_project_example) + "/",
					 false, false));
		 }
		
		 addProjectsCustom();
		 mGridViewAdapter.notifyDataSetChanged(); }

	}

	private void addProjectsCustom() {
		ArrayList<String> allCustoms = new ArrayList<String>();

		File root = new File(ApplicationROBOTIS.CUSTOM_DIR);
		for (File file : root.listFiles()) {
			if (file.isDirectory()) {
				allCustoms.add(file.getName());
			}
		}

		// Names are sorted alphabetically, so tile order does not depend on the order listFiles
		// returns.
		Collections.sort(allCustoms);
		for (String name : allCustoms) {
			mGridViewItemList.add(new ProjectRowModel(
					R.drawable.img_lesson_custom,
					getString(R.string.label_smart_project_custom) + "/" + name,
					true, true));
		}

		// insert the "new project" entry before the custom projects
		mGridViewItemList.add(mGridViewItemList.size() - allCustoms.size(),
				new ProjectRowModel(R.drawable.img_lesson_custom,
						getString(R.string.label_smart_project_custom) + "/"
								+ getString(R.string.project_new), false, true));
	}

	private int addProjectsExample() {
		int folderNum = 0;
		File dir;
		for (int i = 0; i < mExampleFolders.length; i++) {
			// Only folders that exist under SYSTEM_DIR produce tiles, and the count returned tells
			// initProjectList whether placeholders are needed.
			dir = new File(ApplicationROBOTIS.SYSTEM_DIR + "/"
					+ mExampleFolders[i]);
			if (dir.exists()) {
				try {
					mGridViewItemList.add(new ProjectRowModel(
							mExampleImages[i],
							getString(R.string.label_smart_project_example)
									+ "/"
									+ getString(getResources().getIdentifier(
											mExampleFolders[i], "string",
											getPackageName())),
							mExampleFolders[i], false, true));
					folderNum++;
				} catch (Exception e) {}
			}
		}

		return folderNum;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Completes the click path that had no saved device: once a device is picked with
		// RESULT_OK, SmartActivity opens as single-top.
		if (requestCode == DeviceListActivity.REQ_CODE)
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(getApplicationContext(),
						SmartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
