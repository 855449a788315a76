/*
 * Hosts the home screen: a three-tab pager (level 1, level 2, custom) whose selected tab is saved
 * to and restored from shared preferences. It also prepares storage folders, shows a one-time help
 * banner and an optional notice dialog, and records the screen density. Each time the screen
 * resumes, it makes sure the default folders exist and, when the system folder is empty or the
 * installed version code is newer than the stored one, runs unZip on a background task. That task
 * copies the bundled raw zip to a temporary file and extracts its entries to external storage.
 * When extraction finishes, the visible level tabs are rebuilt and the new version is stored.
 */
package com.prinotra.iot;

import android.app.AlertDialog;
import android.content.Context;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.iot.util.Dir;
import com.prinotra.iot.util.ZipResourceFileCustom;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.viewpagerindicator.TabPageIndicator;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HomeActivity extends FragmentActivity {
	private FragmentAdapter mAdapter;
	ViewPager mViewPager;
	TabPageIndicator mIndicator;
	/**
	 * These fragments are created once in onCreate, and FragmentAdapter hands out these same
	 * instances, so onPostExecute can refresh them directly.
	 */
	FragmentLevel1 mFragmentLevel1;
	FragmentLevel2 mFragmentLevel2;
	FragmentLevelCustom mFragmentLevelCustom;

	/**
	 * Twelve example folder names; mExampleImages lists twelve drawables in the same numbered
	 * order.
	 */
	public static final String[] mExampleFolders = {
		"example_01",
		"example_02",
		"example_03",
		"example_04",
		"example_05",
		"example_06",
		"example_07",
		"example_08",
		"example_09",
		"example_10",
		"example_11",
		"example_12",
	};

	final int[] mExampleImages = {
		R.drawable.img_lesson_01,
		R.drawable.img_lesson_02,
		R.drawable.img_lesson_03,
		R.drawable.img_lesson_04,
		R.drawable.img_lesson_05,
		R.drawable.img_lesson_06,
		R.drawable.img_lesson_07,
		R.drawable.img_lesson_08,
		R.drawable.img_lesson_09,
		R.drawable.img_lesson_10,
		R.drawable.img_lesson_11,
		R.drawable.img_lesson_12,
	};

	public static String TITLEBAR_HEIGHT_PREF = "titlebarHeight";
	public static int TITLEBAR_HEIGHT_VALUE = 35;

	SharedPreferences mPref;
	/**
	 * APP_VERSION is only a fallback version code for when the package's own info cannot be read.
	 * NOTICE_VERSION is compared with the stored "pref_notice_version" to decide whether the
	 * notice dialog shows.
	 */
	final int APP_VERSION = 936, NOTICE_VERSION = -1;

	private boolean mIsBackKeyPressed = false;

	private int mVersionCode = 0;
	/**
	 * Set in onCreate when the installed version code is higher than "pref_version". It forces
	 * extraction in checkExample and is cleared only after an extraction that succeeds.
	 */
	private boolean mUpdated = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new CustomTitleBar(this, R.layout.list_view_fragment);

		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		mFragmentLevel1 = new FragmentLevel1();
		mFragmentLevel2 = new FragmentLevel2();
		mFragmentLevelCustom = new FragmentLevelCustom();
		mAdapter = new FragmentAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager)findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);

		mIndicator = (TabPageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// The tab is saved only once scrolling settles, not on every page event. The stored
			// value is the tab's label string, which onCreate compares against to restore the tab.
			@Override
			public void onPageScrollStateChanged(int arg0) {
				if(arg0 == android.support.v4.view.ViewPager.SCROLL_STATE_IDLE) {
					if(mViewPager.getCurrentItem() == 0) {
						mPref.edit().putString("pref_project_level", getString(R.string.level_1)).commit();
					} else if(mViewPager.getCurrentItem() == 1) {
						mPref.edit().putString("pref_project_level", getString(R.string.level_2)).commit();
					} else if(mViewPager.getCurrentItem() == 2) {
						mPref.edit().putString("pref_project_level", getString(R.string.level_custom)).commit();
					}
				}

			}
		});

		// Any stored value that matches neither the level 2 nor the custom label, including the
		// empty default, opens the first tab.
		String prevLevel = mPref.getString("pref_project_level", "");
		if(prevLevel.equals(getString(R.string.level_2))) {
			mViewPager.setCurrentItem(1);
		} else if (prevLevel.equals(getString(R.string.level_custom))) {
			mViewPager.setCurrentItem(2);
		} else {
			mViewPager.setCurrentItem(0);
		}
		// finish() only schedules the activity to close, so the rest of onCreate still runs after
		// a storage failure.
		try {
			Dir.makeDefaultDir();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_sdcard), Toast.LENGTH_SHORT).show();
			finish();
		}
		// equalsIgnoreCase returns false for a null argument, so a missing "pref_project_group"
		// skips creating the project folder.
		if(getString(R.string.label_smart_project_custom).equalsIgnoreCase(mPref.getString("pref_project_group", null))) {
			makeDirectory();
		}

		TextView setting = (TextView)findViewById(R.id.setting);
		setting.setVisibility(View.VISIBLE);
		setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
				startActivity(intent);
			}
		});

		// The banner shows until the user taps it once; that tap stores false, so it never appears
		// again.
		if(mPref.getBoolean("label_project_help", true)) {
			final TextView help = (TextView)findViewById(R.id.help);
			if(help != null) {
				help.setText(getString(R.string.label_project_description));
				help.setVisibility(View.VISIBLE);
				help.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						help.setVisibility(View.GONE);
						mPref.edit().putBoolean("label_project_help", false).commit();
					}
				});
			}
		}

		// If the package cannot be found, APP_VERSION stands in, so the update check below still
		// has a number to compare.
		try {
			mVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			mVersionCode = APP_VERSION;
		}

		if(mVersionCode > mPref.getInt("pref_version", 0)) {
			mUpdated = true;
		}

		// The flag is rewritten on every launch. With a stored notice version of 0, the notice
		// shows only when NOTICE_VERSION is greater than 0.
		if(NOTICE_VERSION > mPref.getInt("pref_notice_version", 0)) {
			mPref.edit().putBoolean("pref_display_notice", true).commit();
		} else {
			mPref.edit().putBoolean("pref_display_notice", false).commit();
		}

		if(mPref.getBoolean("pref_display_notice", false)) {
			View view = getLayoutInflater().inflate(R.layout.notice_popup, null);
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.displayAgain);
			// Checking the box stores the current NOTICE_VERSION, which makes the comparison above
			// false on later launches. Unchecking it stores nothing.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked) {
						mPref.edit().putInt("pref_notice_version", NOTICE_VERSION).commit();
					}
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.notice);
			builder.setView(view);
			final AlertDialog dialog = builder.show();
			dialog.setCanceledOnTouchOutside(false);
			Button close = (Button)view.findViewById(R.id.close);
			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});

		}

		// The density is stored on every launch, so "pref_dpi" follows the current display.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int densityDPI = dm.densityDpi;
		mPref.edit().putInt("pref_dpi", densityDPI).commit();

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			Dir.makeDefaultDir();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_sdcard), Toast.LENGTH_SHORT).show();
			finish();
		}

		// Runs on every resume, not only on the first launch, so deleted example files can be
		// restored when the user comes back.
		checkExample();

	}

	private void checkExample() {
		File temp = new File(ApplicationROBOTIS.SYSTEM_DIR);
		// && binds tighter than ||. Extraction runs when the system folder exists and is empty, or
		// whenever mUpdated is set. A folder that is missing or unreadable makes list() return
		// null, so then only mUpdated triggers extraction.
		if(temp.list() != null && temp.list().length <= 0 || mUpdated) {
			unZipXAPKZipFiles();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 상태바의 높이를 구한다.
		Rect rect = new Rect();
		try {
			Window window = getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			// For example, if the visible frame starts at 72 px and the content view's top is at
			// 168 px, the value stored under "titlebarHeight" is 96.
			int statusBarHeight = rect.top;
			int contentViewTop = window.findViewById(android.R.id.content).getTop();
			int titlebarHeight = contentViewTop - statusBarHeight;
			mPref.edit().putInt(TITLEBAR_HEIGHT_PREF, titlebarHeight).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// back key action
	@Override
	public void onBackPressed() {
		// The first press only arms the flag and shows a hint. mTimerHandler clears the flag 2000
		// ms later, so a second press within that window closes the screen.
		if (mIsBackKeyPressed == false) {
			mIsBackKeyPressed = true;
			Toast.makeText(getApplicationContext(), getString(R.string.back_button_message), Toast.LENGTH_SHORT).show();
			mTimerHandler.sendEmptyMessageDelayed(0, 2000);
		} else
			super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Maps pager positions 0 to 2 onto the three tab labels and fragments. getCount keeps the
	 * pager within that range, so the null default cases are not reached.
	 */
	class FragmentAdapter extends FragmentPagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch(position) {
			case 0:
				title = getString(R.string.level_1);
				break;
			case 1:
				title = getString(R.string.level_2);
				break;
			case 2:
				title = getString(R.string.level_custom);
				break;
			}
			return title;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch(position) {
				case 0:
					fragment = mFragmentLevel1;
					break;
				case 1:
					fragment = mFragmentLevel2;
					break;
				case 2:
					fragment = mFragmentLevelCustom;
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

	}

	/**
	 * Creates the folder for the project named in "pref_project_name"; on failure it shows the
	 * storage error and closes the screen, as onCreate does.
	 */
	private void makeDirectory() {
		try {
			Dir.makeDir(getApplicationContext(), mPref.getString("pref_project_name", null));
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_sdcard), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private Handler mTimerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			mIsBackKeyPressed = false;
		}
	};

	/**
	 * Extraction runs off the main thread; the start and completion toasts and the fragment
	 * refreshes run on the UI thread.
	 */
	void unZipXAPKZipFiles(){
		AsyncTask<Object, DownloadProgressInfo, Boolean> unzipTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
			@Override
			protected void onPreExecute() {
				Toast.makeText(getApplicationContext(), getString(R.string.project_example_loading_start), Toast.LENGTH_SHORT).show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// No targets and no force flag, so only entries that are missing from storage are
				// written and nothing is deleted first.
				return unZip(getApplicationContext(), null, false);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Toast.makeText(getApplicationContext(), getString(R.string.project_example_loading_done), Toast.LENGTH_SHORT).show();
				// A tab that the pager has not shown yet has no view; it builds its grid when shown.
				if(mFragmentLevel1 != null && mFragmentLevel1.getView() != null) {
					mFragmentLevel1.setLayout();
				}
				if(mFragmentLevel2 != null && mFragmentLevel2.getView() != null) {
					mFragmentLevel2.setLayout();
				}
				// The version is stored after extraction has succeeded, so a failed or interrupted
				// run repeats on the next resume.
				if(mUpdated && result) {
					mPref.edit().putInt("pref_version", mVersionCode).commit();
					mUpdated = false;
				}
				super.onPostExecute(result);
			}
		};
		unzipTask.execute(new Object());
	}

	/**
	 * Returns false only when the copied zip cannot be opened or an I/O error occurs during
	 * extraction. The temporary copy under SMART_DIR is deleted on both of those paths and after
	 * success. unzipTarget names System subfolders to wipe and, with forceUpdate, to re-extract. A
	 * null unzipTarget with forceUpdate rewrites every entry.
	 */
	public static boolean unZip(Context context, String[] unzipTarget, boolean forceUpdate){
		File fileResource = null;
		InputStream in = null;
		FileOutputStream out = null;

		//-------------------- Preparing --------------------
		fileResource = new File(ApplicationROBOTIS.SMART_DIR +"/"+ context.getPackageName());
		// Copies the raw resource to a real file because the zip reader below opens it by path.
		// Copy errors are only logged, so a missing or partial copy shows up as a failure to open
		// the zip.
		try {
			in = context.getResources().openRawResource(R.raw.iot);
			out = new FileOutputStream(fileResource);
			byte[] buff = new byte[1024];
			int read = 0;
			while ((read = in.read(buff)) > 0)
			{
				out.write(buff, 0, read);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The empty catches absorb close errors, including a null stream left over when
			// opening failed.
			try
			{
				in.close();
			} catch (Exception e)
			{

			}
			try
			{
				out.close();
			} catch (Exception e)
			{

			}
		}

		//-------------------- Loading resources --------------------
		// Retrieving resources of master version from APK
		ZipResourceFileCustom zipResource = null;
		try {
			zipResource = new ZipResourceFileCustom(fileResource.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			fileResource.delete();
			return false;
		}

		//-------------------- Exporting to external storage --------------------
		BufferedOutputStream bos = null;

		try {
			try
			{
				Dir.makeDefaultDir();
			} catch (Exception e)
			{
			}

			// Extracted files land under a "RoboPlus" folder on external storage, which is created
			// if missing.
			File path = new File(Environment.getExternalStorageDirectory() + File.separator +"RoboPlus"+ File.separator);
			if(!path.exists()) {
				File dirFile = new File(path.getAbsolutePath());
				dirFile.mkdirs();
			}
			// Entries are processed in the order defined by the ZipEntryRO comparison.
			List<ZipResourceFileCustom.ZipEntryRO> list = Arrays.asList(zipResource.getAllEntries());
			Collections.sort(list);

			// The named System subfolders are deleted whether or not forceUpdate is set, so
			// calling with targets but without forceUpdate removes them and then re-extracts only
			// the files found missing.
			if(unzipTarget != null) {
				for(String target:unzipTarget) {
					File dir = new File(ApplicationROBOTIS.SYSTEM_DIR + File.separator + target);
					try {
						Dir.deleteRecursive(dir);
					} catch(Exception e) {
					}
				}
			}
			for (ZipResourceFileCustom.ZipEntryRO entry : list) {
				String fileName = entry.mFileName;
				boolean unzip = false;

				// An entry stored with a "_hidden" suffix is handled under its plain name; the
				// suffix is added back below only when the gallery setting calls for it.
				String entryFileNameNormal = entry.mFileName;
				if(entryFileNameNormal.endsWith("_hidden")) {
					entryFileNameNormal = entryFileNameNormal.replace("_hidden", "");
				}
				String hiddenStr = "";
				// When gallery display is off, media under Image/Fg, Image/Bg, Audio and Video is
				// written with a "_hidden" suffix. For example, "IoT/Image/Bg/a.png" becomes
				// "a.png_hidden" in the same folder.
				if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.setting_image_display_in_gallery), false)) {
					if (entry.mFileName.indexOf("/Image/Fg/") >= 0 || entry.mFileName.indexOf("/Image/Bg/") >= 0 || entry.mFileName.indexOf("/Audio/") >= 0 || entry.mFileName.indexOf("/Video/") >= 0) {
						hiddenStr = "_hidden";
					}
				}

				// With targets, only entries whose name starts with "IoT/System/<target>" are
				// forced; for example, target "example_03" matches "IoT/System/example_03/...".
				if(forceUpdate) {
					unzip = true;
					if(unzipTarget != null) {
						unzip = false;
						for(String target:unzipTarget) {
							if(entry.mFileName.indexOf("IoT/System/"+target) == 0) {
								unzip = true;
								break;
							}
						}
					}
				} else {
					// Outside force mode, an entry is extracted only if neither its plain nor its
					// "_hidden" name exists. Changing the gallery setting therefore does not
					// rename or duplicate files that are already present.
					File file = new File(ApplicationROBOTIS.ROBOPLUS_DIR +File.separator+entryFileNameNormal+hiddenStr);
					if(file.getName().endsWith("_hidden")) {
						if(!file.exists()) {
							String filePath = file.getAbsolutePath();
							filePath = filePath.substring(0, filePath.length() - "_hidden".length());
							File file2 = new File(filePath);
							if(!file2.exists()) {
								unzip = true;
							}
						}
					} else {
						if(!file.exists()) {
							String filePath = file.getAbsolutePath() + "_hidden";
							File file2 = new File(filePath);
							if(!file2.exists()) {
								unzip = true;
							}
						}
					}
				}
				// Task files are filtered by the device language after the decisions above. For
				// "zh", only names ending in _cn.tsk or _cn.tskx are kept; for every other
				// language, only _kr.tsk and _kr.tskx are kept. Other file types are not affected.
				if (entry.mFileName.toLowerCase().endsWith(".tsk") || entry.mFileName.toLowerCase().endsWith(".tskx")) {
					String language = context.getResources().getConfiguration().locale.getLanguage();
					if ("zh".equalsIgnoreCase(language)) {
						if (!entry.mFileName.toLowerCase().endsWith("_cn.tsk") && !entry.mFileName.toLowerCase().endsWith("_cn.tskx")) {
							unzip = false;
						}
					} else if ("ko".equalsIgnoreCase(language)) {
						if (!entry.mFileName.toLowerCase().endsWith("_kr.tsk") && !entry.mFileName.toLowerCase().endsWith("_kr.tskx")) {
							unzip = false;
						}
					} else {
						if (!entry.mFileName.toLowerCase().endsWith("_kr.tsk") && !entry.mFileName.toLowerCase().endsWith("_kr.tskx")) {
							unzip = false;
						}
					}
				}

				if(unzip) {
					// Open the entry and log its compressed length
					DataInputStream is = new DataInputStream(zipResource.getInputStream(entry.mFileName));
					try {
						String log = entry.mCompressedLength+"";
						Log.v("assetfilediscripter", log);

						// Entries whose names end with the separator are folder entries and only
						// create a directory. mkdir creates just the last level, so its parent
						// must already exist.
						if (fileName.endsWith(File.separator)) {
							File virtualFile = new File(path + File.separator + fileName);
							virtualFile.mkdir();
						} else {
							// The stream is written under the adjusted name (plain name plus any
							// hidden suffix), not under the raw entry name.
							bos = new BufferedOutputStream(new FileOutputStream(path +File.separator+entryFileNameNormal+hiddenStr));
							byte[] buffer = new byte[1024];
							int len;

							while ((len = is.read(buffer)) != -1) {
								bos.write(buffer, 0, len);
							}
						}
					} finally {
						is.close();
						if(bos != null) {
							bos.close();
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			fileResource.delete();
			return false;
		}
		// Reached only when every entry was processed without an IOException.
		fileResource.delete();
		return true;
	}
}
