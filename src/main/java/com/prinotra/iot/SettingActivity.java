/*
 * Builds the settings screen from a preference resource and routes each row tap, by its key, to a
 * dialog or another screen: accessibility settings, the Bluetooth device list, a gesture distance
 * slider, example restore, gallery visibility, media scan and a hidden admin toggle. Choices are
 * stored in the default shared preferences. Restoring examples fills mProjectsToInit from a
 * multi-choice dialog. unZipXAPKZipFiles then extracts those folders on a background task behind a
 * progress dialog, and a completed-download callback starts the same extraction. An intent extra
 * keyed by SETTING can open one of three targets directly when the screen is created.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.prinotra.iot.util.CustomContentResolver;
import com.prinotra.iot.util.CustomMediaScanner;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.ui.connection.DeviceListActivity;

import java.io.File;
import java.util.ArrayList;

public class SettingActivity extends PreferenceActivity implements OnPreferenceClickListener, IDownloaderClient {
	/**
	 * Slider value used when no gesture distance has been saved yet; it lies inside the slider
	 * range 0..30.
	 */
	static final int DEFAULT_GESTURE_DISTANCE = 15;
	public static final String SETTING = "Setting";
	PreferenceScreen mBluetoothPreference;
	PreferenceScreen mGestureDistancePreference;
	PreferenceScreen mInitExamplePreference;
	PreferenceScreen mImageDisplayPreference;
	PreferenceScreen mMediaScanPreference;
	PreferenceScreen mVersionPreference;
	Activity mActivity;
	IStub mDownloaderClientStub;
	/**
	 * Folder names of the examples to extract; rebuilt on each confirm of the restore dialog and
	 * read by the background unzip task.
	 */
	ArrayList<String> mProjectsToInit;
	CustomMediaScanner mCustomMediaScanner;
	/**
	 * Progress dialog of the most recent unzip task, kept as a field so onDestroy can dismiss it.
	 */
	ProgressDialog mDlg;
	final int REQ_EXPLORER = 0;
	/**
	 * Taps on the version row, counted only within this activity instance and reset to 0 each time
	 * the admin level is toggled.
	 */
	int mAdminClickCount = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this call comes before
		// super.onCreate and addPreferencesFromResource; the custom title layout is attached right
		// after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		mActivity = this;

		TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
		titleLabel.setVisibility(View.VISIBLE);
		titleLabel.setText(R.string.setting);
		// Each key looked up below must exist in this resource, because every result is used
		// without a null check.
		addPreferencesFromResource(R.xml.setting);

		mInitExamplePreference = (PreferenceScreen) findPreference(getString(R.string.setting_init_example));
		mInitExamplePreference.setOnPreferenceClickListener(this);
		
		mGestureDistancePreference = (PreferenceScreen) findPreference(getString(R.string.setting_gesture_distance));
		mGestureDistancePreference.setOnPreferenceClickListener(this);

		mBluetoothPreference = (PreferenceScreen) findPreference(getString(R.string.setting_bluetooth));
		mBluetoothPreference.setOnPreferenceClickListener(this);
		
		mImageDisplayPreference = (PreferenceScreen)findPreference(getString(R.string.setting_image_display_in_gallery));
		mImageDisplayPreference.setOnPreferenceClickListener(this);
		
		mMediaScanPreference = (PreferenceScreen)findPreference(getString(R.string.setting_media_scan));
		mMediaScanPreference.setOnPreferenceClickListener(this);

		mVersionPreference = (PreferenceScreen) findPreference(getString(R.string.setting_version));
		mVersionPreference.setOnPreferenceClickListener(this);

		// The SETTING extra lets another screen open one target directly; an absent or unmatched
		// value just shows the list.
		if (getIntent() != null) {
			if (getString(R.string.setting_accessibility_service).equals(
					getIntent().getStringExtra(SETTING))) {
				openAccessibilityService();
			} else if (getString(R.string.setting_gesture_distance).equals(getIntent().getStringExtra(SETTING))) {
				showGestureDistanceSettingDialog();
			} else if (getString(R.string.setting_bluetooth).equals(getIntent()
					.getStringExtra(SETTING))) {
				openBTDeviceList();
			}
		}

		mProjectsToInit = new ArrayList<String>();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshed on every resume so the version row shows the installed package's versionName;
		// a lookup failure is only logged and leaves the summary unchanged.
		try {
			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getString(R.string.setting_version));
			preferenceScreen.setSummary(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Disconnect your client when not needed
		if (mDownloaderClientStub != null) {
			// Errors from disconnecting are caught and dropped so pausing does not fail on them.
			try {
				mDownloaderClientStub.disconnect(this);
			} catch (Exception ex) {

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The unzip task may outlive this screen; its later dismiss is then a no-op.
		if (mDlg != null) {
			mDlg.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the explorer request is handled; on RESULT_OK the chosen path goes to
		// CustomContentResolver with this activity as context.
		if (requestCode == REQ_EXPLORER) {
			if (resultCode == Activity.RESULT_OK) {
				String path = data.getStringExtra(ExplorerActivity.RET_STRING_PATH);				
				new CustomContentResolver().start(SettingActivity.this, path);
			}
		}		
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Dispatches on the preference key string; a key that matches no branch falls through to
		// the return.
		if (preference.getKey().equals(
				getString(R.string.setting_accessibility_service))) {
			openAccessibilityService();
		} else if (preference.getKey().equals(getString(R.string.setting_gesture_distance))) {
			showGestureDistanceSettingDialog();
		} else if (preference.getKey().equals(getString(R.string.setting_bluetooth))) {
			openBTDeviceList();
		} else if (preference.getKey().equals(getString(R.string.setting_init_example))) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Display names and exampleFolders are index-aligned: checking the third item selects
			// folder example_03.
			final String[] items = { getString(R.string.example_01),
					 getString(R.string.example_02),
					 getString(R.string.example_03),
					 getString(R.string.example_04),
					 getString(R.string.example_05),
					 getString(R.string.example_06),
					 getString(R.string.example_07),
					 getString(R.string.example_08),
					 getString(R.string.example_09),
					 getString(R.string.example_10),
					 getString(R.string.example_11),
					 getString(R.string.example_12) }; 
			
			final String[] exampleFolders = { "example_01",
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
											  "example_12" };

			// All false at first, so the dialog opens with nothing checked; the listener below
			// keeps the array in step with the checkboxes.
			final boolean[] checkedItems = new boolean[items.length];

			builder.setMultiChoiceItems(items, checkedItems,
					new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							checkedItems[which] = isChecked;
						}
					});

			builder.setPositiveButton(R.string.label_init,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cleared first so an earlier selection does not carry over; if
							// nothing is checked the list stays empty and no extraction starts.
							mProjectsToInit.clear();
							for (int i = 0; i < checkedItems.length; i++) {
								if (checkedItems[i]) {
									mProjectsToInit
											.add(exampleFolders[i]);
								}
							}

							if (mProjectsToInit.size() > 0)
								unZipXAPKZipFiles();
						}
					});

			builder.setNegativeButton(R.string.label_cancel, null);
			builder.show();
		} else if ( preference.getKey().equals(getString(R.string.setting_image_display_in_gallery)) ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final String[] items = { getString(R.string.setting_image_display_in_gallery_off),
									 getString(R.string.setting_image_display_in_gallery_on) };
			
			// The stored boolean maps to a row index: false selects row 0 (off), true selects row
			// 1 (on).
			int checkedItem = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.setting_image_display_in_gallery), false)?1:0;
			
			builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// The scanner is created once and reused; stop() halts a scan still running
					// before the new one starts.
					if ( mCustomMediaScanner == null ) {
						mCustomMediaScanner = new CustomMediaScanner(SettingActivity.this.mActivity, true, CustomMediaScanner.WAITING_LIMIT_TIME );
					}
					mCustomMediaScanner.stop();
					
					// Row 0 means hide; any other row means show.
					boolean display = (which == 0)?false:true;
					
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(getString(R.string.setting_image_display_in_gallery), display).commit();
					
					// Files are renamed before the media store is changed, so the rescan below
					// sees the new names.
					doImageDisplayInGallery(new File(ApplicationROBOTIS.SMART_DIR), display );
					if ( display == false ) {
						// When hiding, media rows whose path lies under SMART_DIR are deleted from
						// the image, audio and video tables, except those inside Recorded or
						// Captured folders, which stay listed.
						String where = MediaStore.Files.FileColumns.DATA + " LIKE '%" + ApplicationROBOTIS.SMART_DIR + "/%' AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE '%/Recorded/%' AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE '%/Captured/%'";
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);
						getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, null);
						getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, null);						
					}
					// The whole SMART_DIR tree is rescanned after either change.
					mCustomMediaScanner.scan(new File(ApplicationROBOTIS.SMART_DIR));
				}
			} );
			
			AlertDialog alert = builder.show();
			alert.setCanceledOnTouchOutside(true);
		} else if ( preference.getKey().equals(getString(R.string.setting_media_scan)) ) {
			startActivityForResult(new Intent(this, ExplorerActivity.class), REQ_EXPLORER );
		} else if ( preference.getKey().equals(getString(R.string.setting_version)) ) {
			// Hidden toggle: five taps flip pref_admin_level between 0 and 5. For example, at
			// level 0 the fifth tap stores 5, resets the count and shows the on toast; five more
			// taps store 0 again.
			mAdminClickCount++;

			if ( PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("pref_admin_level", 0) == 5 ) {
				if ( mAdminClickCount >= 5 ) {
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("pref_admin_level", 0).commit();
					mAdminClickCount = 0;					
					Toast.makeText(getApplicationContext(), getString(R.string.setting_version_admin_off), Toast.LENGTH_SHORT).show();
				}
			} else {
				if ( mAdminClickCount >= 5 ) {
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("pref_admin_level", 5).commit();
					mAdminClickCount = 0;
					Toast.makeText(getApplicationContext(), getString(R.string.setting_version_admin_on), Toast.LENGTH_SHORT).show();					
				}
			}			
		}
		// Returning false for every key leaves the framework's own click handling of the
		// preference in place.
		return false;
	}

	private void showGestureDistanceSettingDialog() {

		final TextView description = new TextView(getApplicationContext());

		final SeekBar seekbar = new SeekBar(getApplicationContext());
		// The stored value is the raw progress 0..30, with no scaling.
		seekbar.setMax(30);
		
		seekbar.setPadding(0,10,0,10);
		
		int current = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(getString(R.string.setting_gesture_distance), DEFAULT_GESTURE_DISTANCE);
		seekbar.setProgress(current);
		
		final TextView currentValue = new TextView(getApplicationContext());
		
		description.setText(getString(R.string.setting_gesture_distance_description));
		description.setTextColor(Color.LTGRAY);
		
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
								
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Updates the label while dragging; the value is saved only when the dialog
				// closes.
				currentValue.setText(String.format(getString(R.string.label_current_value), progress));
			}
		});
	
		currentValue.setTextColor(Color.LTGRAY);
		currentValue.setText(String.format(getString(R.string.label_current_value), seekbar.getProgress()));
		
		LinearLayout layout = new LinearLayout(getApplicationContext());
		
		layout.setPadding(10, 10, 10, 10);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		layout.addView(description);
		layout.addView(seekbar);
		layout.addView(currentValue);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.setting_gesture_distance));
		builder.setView(layout);

		AlertDialog alertDialog = builder.create();
		// The dialog has no buttons, so whichever way it is dismissed, the slider's progress is
		// stored.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(getString(R.string.setting_gesture_distance), seekbar.getProgress()).commit();
			}
		});
		
		alertDialog.show();		
	}
	
	private void openAccessibilityService() {
		Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		startActivity(intent);
	}

	private void openBTDeviceList() {
		Intent intent = new Intent(getApplicationContext(),
				DeviceListActivity.class);
		startActivity(intent);
	}

	/**
	 * Extracts the folders in mProjectsToInit; the list is read on the background thread, so it
	 * must not change while the task runs.
	 */
	void unZipXAPKZipFiles() {
		AsyncTask<Object, DownloadProgressInfo, Boolean> unzipTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the work starts; a second task overwrites the
				// field, so onDestroy dismisses only the latest dialog.
				mDlg = new ProgressDialog(SettingActivity.this);
				mDlg.setMessage(getString(R.string.project_example_loading_start));
				mDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// Passes the selected folder names as an array, plus a true flag, to
				// HomeActivity.unZip; the Boolean result is not checked below, so the done toast
				// appears either way.
				return HomeActivity.unZip(getApplicationContext(),
						mProjectsToInit
								.toArray(new String[mProjectsToInit.size()]),
						true);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				mDlg.dismiss();
				Toast.makeText(getApplicationContext(),
						getString(R.string.project_example_loading_done),
						Toast.LENGTH_SHORT).show();
				super.onPostExecute(result);
			}
		};
		// The argument is unused; doInBackground reads the field instead.
		unzipTask.execute(new Object());		
	}
	
	@Override
	public void onServiceConnected(Messenger m) {
		// Wraps the service messenger in a proxy and hands that service this client's own
		// messenger.
		IDownloaderService remoteService = DownloaderServiceMarshaller
				.CreateProxy(m);
		remoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// A completed download starts extraction of whatever mProjectsToInit holds at that moment;
		// other states are ignored.
		switch (newState) {
		case STATE_DOWNLOADING:
			Toast.makeText(getApplicationContext(),
					getString(R.string.project_example_download_start),
					Toast.LENGTH_SHORT).show();
			break;
		case STATE_COMPLETED:
			unZipXAPKZipFiles();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
	}
	
	/**
	 * Depth-first: children are handled before the node itself, so a directory is renamed only
	 * after its contents. Only entries whose parent name ends with Bg, Fg, Audio or Video are
	 * renamed.
	 */
	public void doImageDisplayInGallery(File fileOrDirectory, boolean display) {		
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	        	doImageDisplayInGallery(child, display);
	        }
	    } 
	    
	    if ( fileOrDirectory.getParent().endsWith("Bg") || fileOrDirectory.getParent().endsWith("Fg") || fileOrDirectory.getParent().endsWith("Audio") || fileOrDirectory.getParent().endsWith("Video") ) {
			if ( display == true ) {
				// Showing strips the suffix: ".../Bg/a.png_hidden" becomes ".../Bg/a.png" by
				// cutting the last seven characters.
				if ( fileOrDirectory.getName().endsWith("_hidden")) {
					String newName = fileOrDirectory.getAbsolutePath();
					newName = newName.substring(0,newName.length()-"_hidden".length());
					fileOrDirectory.renameTo(new File(newName));					
				}
			} else {
				// Hiding appends the suffix once; names already ending in _hidden are left alone,
				// so repeated calls do not stack suffixes.
				if ( fileOrDirectory.getName().endsWith("_hidden") == false ) {
					fileOrDirectory.renameTo(new File(fileOrDirectory.getAbsolutePath() + "_hidden"));
				}
			}			
		}
	}
	
}
