/*
 * Shows a grid of function entries taken from a string-array resource and opens the activity that
 * matches a tapped entry. Task and motion entries instead open a list dialog of files in the
 * application object's TASK or MOTION directory. Picks in those dialogs become Message objects for
 * mHandler, whose arg1 chooses among opening a file in an outside package's DirectlyLoadActivity,
 * creating a file from a template, or deleting one. mMsgCurrent carries the last chosen kind into
 * dialog callbacks that run later. The title bar can copy the current project through CopyTask,
 * and for custom-group projects it can also rename or delete it. Shared preferences hold the
 * project name and group, the filter state and a saved device address.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.prinotra.iot.util.CustomMediaScanner;
import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.iot.util.Dir;
import com.prinotra.iot.util.Utils;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.stickygridheaders.StickyGridHeadersGridView;
import com.prinotra.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;
import com.prinotra.ui.connection.DeviceListActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The class is both the grid's item listener and the title's click listener, so onItemClick and
 * onClick are wired by passing this.
 */
public class FunctionActivity extends Activity implements OnItemClickListener, View.OnClickListener {
	/** 그리드뷰 */
	private GridView mGridView;
	/**
	 * Adapter over mGridViewItemList with a header layout and an item layout; the filter listener
	 * refills that list and then calls notifyDataSetChanged on this adapter.
	 */
	private StickyGridHeadersSimpleArrayAdapter<?> mGridViewAdapter;
	/**
	 * Entries currently shown, after filtering; grid positions index into this list, as
	 * getFunctionActivity reads it.
	 */
	private List<FunctionRowModel> mGridViewItemList;
	
	/**
	 * When checked, only rows whose canAdd is true are listed; the state is stored as the string
	 * "true" or "false" under PREF_SHOW_FUNCTION_CAN_ADD.
	 */
	private CheckBox mFilter;

	CustomTitleBar mTitleBar;
	SharedPreferences mPref;
	CustomMediaScanner mCustomMediaScanner;

	/**
	 * Base names, without extension, of task files that the task list never shows; a new task in
	 * the example group also picks from this array by index, alongside
	 * HomeActivity.mExampleFolders.
	 */
	final String[] mExampleFiles = new String[] { "IoT_L2_1_Hello(p)_KR", "IoT_L2_2_MessageSignal(p)_KR",
			"IoT_L2_3_Fan(p)_KR", "IoT_L2_4_Lamp(p)_KR", "IoT_L2_5_DoorLock(p)_KR", "IoT_L2_6_WasteBasket(p)_KR",
			"IoT_L2_7_JukeBox(p)_KR", "IoT_L2_8_FlowerManagement(p)_KR", "IoT_L2_9_IntrusionDetector(p)_KR",
			"IoT_L2_10_CameraRemote(p)_KR", "IoT_L2_11_Blind(p)_KR", "IoT_L2_12_MedicineAlarm(p)_KR" };
	/**
	 * Base names hidden from the task list unless the stored admin level is 5.
	 */
	final String[] mAnswerFiles = new String[] { "IoT_L2_1_Hello_KR", "IoT_L2_2_MessageSignal_KR", "IoT_L2_3_Fan_KR",
			"IoT_L2_4_Lamp_KR", "IoT_L2_5_DoorLock_KR", "IoT_L2_6_WasteBasket_KR", "IoT_L2_7_JukeBox_KR",
			"IoT_L2_8_FlowerManagement_KR", "IoT_L2_9_IntrusionDetector_KR", "IoT_L2_10_CameraRemote_KR",
			"IoT_L2_11_Blind_KR", "IoT_L2_12_MedicineAlarm_KR" };

	/**
	 * Values carried in Message.arg1 for mHandler: task kinds are 0 to 2 and motion kinds 10 to
	 * 12, so the handler's switch can share one case body between a task kind and its motion twin.
	 */
	private final int MSG_SHOW_TASK = 0;
	private final int MSG_NEW_TASK = 1;
	private final int MSG_DELETE_TASK = 2;
	private final int MSG_SHOW_MOTION = 10;
	private final int MSG_NEW_MOTION = 11;
	private final int MSG_DELETE_MOTION = 12;
	private final String PREF_SHOW_FUNCTION_CAN_ADD = "pref_show_function_can_add";
	
	/**
	 * Last message kind chosen. Dialog callbacks run after the message is handled and no longer
	 * see it, so they read this field to tell a task from a motion; it must be set before each
	 * message whose dialog checks it.
	 */
	private int mMsgCurrent = MSG_SHOW_TASK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This default-preferences store is read throughout for pref_project_name,
		// pref_project_group and the filter key.
		mPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		mTitleBar = new CustomTitleBar(this, R.layout.home_grid);
		// With no stored project name the title falls back to the app name, and so does every
		// later lookup of the name.
		mTitleBar.setTitle(mPref.getString("pref_project_name", getString(R.string.app_name)));

		// Only a project whose group equals the custom label, ignoring case, gets renaming on
		// title tap and the delete menu; a null group never matches, because
		// equalsIgnoreCase(null) returns false.
		if (getString(R.string.label_smart_project_custom).equalsIgnoreCase(mPref.getString("pref_project_group", null))) {
			mTitleBar.setTitleIcon();
			mTitleBar.getTitle().setOnClickListener(this);
			mTitleBar.getMenu().setText(R.string.project_delete);
			mTitleBar.getMenu().setTextColor(Color.RED);
			mTitleBar.getMenu().setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The name is read at click time rather than captured, so after a rename or
					// copy the current name is passed.
					showDeleteProjectDialog(mPref.getString("pref_project_name", getString(R.string.app_name)));
				}

			});
		}

		// Copy is offered for every group; showCopyProjectDialog itself turns away groups other
		// than custom and example.
		mTitleBar.getMenu2().setText(R.string.project_copy);
		mTitleBar.getMenu2().setTextColor(Color.BLUE);
		mTitleBar.getMenu2().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				showCopyProjectDialog(mPref.getString("pref_project_name", getString(R.string.app_name)));
			}

		});

		mGridView = (StickyGridHeadersGridView) findViewById(R.id.asset_grid);
		mGridView.setOnItemClickListener(this);

		mGridViewItemList = new ArrayList<FunctionRowModel>();

		// Stored as a string, not a boolean; a missing key gives "false", so on first run every
		// function is listed.
		boolean isChecked = Boolean.parseBoolean(mPref.getString(PREF_SHOW_FUNCTION_CAN_ADD, "false"));
		String[] strList = this.getResources().getStringArray(R.array.functions);
		FunctionRowModel row;
		for (String str : strList) {
			// Each resource string becomes a FunctionRowModel, and its canAdd field decides
			// whether the filter keeps it.
			row = new FunctionRowModel(-1, str);
			if (isChecked) {
				if (row.canAdd)
					mGridViewItemList.add(row);
			} else {
				mGridViewItemList.add(row);
			}	
			// Writes the filter state back so that the key exists after the first run, holding the
			// value read above.
			mPref.edit().putString(PREF_SHOW_FUNCTION_CAN_ADD, Boolean.toString(isChecked)).commit();
		}

		LinearLayout filterLayout = (LinearLayout) findViewById(R.id.filterLayout);
		filterLayout.setVisibility(View.VISIBLE);
		mFilter = (CheckBox) findViewById(R.id.filter);
		mFilter.setVisibility(View.VISIBLE);
		mFilter.setChecked(isChecked);
		mFilter.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The list is cleared and refilled in place under the same rule as onCreate, the
				// new checkbox state is stored, and the adapter is told to redraw.
				mGridViewItemList.clear();
				String[] strList = FunctionActivity.this.getResources().getStringArray(R.array.functions);
				FunctionRowModel row;
				for (String str : strList) {
					row = new FunctionRowModel(-1, str);
					if (isChecked) {
						if (row.canAdd)
							mGridViewItemList.add(row);
					} else {
						mGridViewItemList.add(row);
					}
					mPref.edit().putString(PREF_SHOW_FUNCTION_CAN_ADD, Boolean.toString(isChecked)).commit();
				}
				mGridViewAdapter.notifyDataSetChanged();
			}

		});
		

		mGridViewAdapter = new StickyGridHeadersSimpleArrayAdapter<FunctionRowModel>(getApplicationContext()
				.getApplicationContext(), mGridViewItemList, R.layout.home_header, R.layout.home_item);

		mGridView.setAdapter(mGridViewAdapter);

		// Used after a rename or copy to scan the new project directory.
		mCustomMediaScanner = new CustomMediaScanner(this.getApplicationContext(),
				CustomMediaScanner.WAITING_LIMIT_TIME);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGridView != null) {
			// Column count is chosen on every resume from the display size: width below height
			// gives 3, anything else 6. For example 1080x1920 gives 3, while 1920x1080 or a square
			// display gives 6.
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display.getWidth() < display.getHeight())
				mGridView.setNumColumns(3);
			else
				mGridView.setNumColumns(6);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// getFunctionActivity returns null for the task, motion and motion-offset entries, which
		// open their own dialog or activity, and for any title it does not know, so nothing more
		// is launched here.
		Class<?> extActivity = getFunctionActivity(position);		
		if (extActivity != null) {
			Intent callIntent = new Intent(this.getApplicationContext(), extActivity);			
			startActivity(callIntent);
		}
	}	

	/**
	 * Maps the tapped entry's title to an activity class by comparing it, ignoring case, with
	 * string resources in a fixed order; the first match wins. The task, motion and motion-offset
	 * titles are handled inside this method and leave the result null.
	 */
	private Class<?> getFunctionActivity(int position) {
		Class<?> extActivity = null;
		// Position comes from the grid and indexes the filtered list, so the same position can
		// mean different entries depending on the filter.
		String title = mGridViewItemList.get(position).functionName;		
		if (getString(R.string.face_detect).equalsIgnoreCase(title)) {
			extActivity = VisionFaceDetectActivity.class;
		} else if (getString(R.string.color_detect).equalsIgnoreCase(title)) {
			extActivity = VisionColorDetectActivity.class;
		} else if (getString(R.string.movement_detect).equalsIgnoreCase(title)) {
			extActivity = VisionMovementDetectActivity.class;
		} else if (getString(R.string.line_detect).equalsIgnoreCase(title)) {
			extActivity = VisionLineFollowertActivity.class;
		} else if (getString(R.string.background_image).equalsIgnoreCase(title)) {
			extActivity = BackgroundImageActivity.class;
		} else if (getString(R.string.foreground_image).equalsIgnoreCase(title)) {
			extActivity = ForegroundImageActivity.class;
		} else if (getString(R.string.text).equalsIgnoreCase(title)) {
			extActivity = TextListActivity.class;
		} else if (getString(R.string.number).equalsIgnoreCase(title)) {
			extActivity = NumberActivity.class;
		} else if (getString(R.string.shape).equalsIgnoreCase(title)) {
			extActivity = ShapeListActivity.class;
		} else if (getString(R.string.play_video).equalsIgnoreCase(title)) {
			extActivity = VideoActivity.class;
		} else if (getString(R.string.play_audio).equalsIgnoreCase(title)) {
			extActivity = AudioActivity.class;
		} else if (getString(R.string.camera_record).equalsIgnoreCase(title)) {
			extActivity = CameraRecordActivity.class;
		} else if (getString(R.string.camera_capture).equalsIgnoreCase(title)) {
			extActivity = CameraCaptureActivity.class;
		} else if (getString(R.string.tts).equalsIgnoreCase(title)) {
			extActivity = TextToSpeechListActivity.class;
		} else if (getString(R.string.stt).equalsIgnoreCase(title)) {
			extActivity = SpeechToTextListActivity.class;
		} else if (getString(R.string.musical_instrument).equalsIgnoreCase(title)) {
			extActivity = MusicalInstrumentListActivity.class;
		} else if (getString(R.string.sensor_shake).equalsIgnoreCase(title)) {
			extActivity = SensorShakeActivity.class;
		} else if (getString(R.string.sensor_light).equalsIgnoreCase(title)) {
			extActivity = SensorLightActivity.class;
		} else if (getString(R.string.sensor_magnetic_field).equalsIgnoreCase(title)) {
			extActivity = SensorMagneticFieldActivity.class;
		} else if (getString(R.string.sensor_slope).equalsIgnoreCase(title)) {
			extActivity = SensorSlopeActivity.class;
		} else if (getString(R.string.sensor_orientation).equalsIgnoreCase(title)) {
			extActivity = SensorOrientationActivity.class;
		} else if (getString(R.string.sensor_decibel).equalsIgnoreCase(title)) {
			extActivity = SensorDecibelActivity.class;
		} else if (getString(R.string.touch).equalsIgnoreCase(title)) {
			extActivity = TouchActivity.class;
		} else if (getString(R.string.gesture).equalsIgnoreCase(title)) {
			extActivity = GestureListActivity.class;
		} else if (getString(R.string.volume).equalsIgnoreCase(title)) {
			extActivity = VolumeActivity.class;
		} else if (getString(R.string.vibration).equalsIgnoreCase(title)) {
			extActivity = VibrationActivity.class;
		} else if (getString(R.string.flash).equalsIgnoreCase(title)) {
			extActivity = FlashActivity.class;
		} else if (getString(R.string.installed_app).equalsIgnoreCase(title)) {
			extActivity = AppListActivity.class;
		} else if (getString(R.string.timer).equalsIgnoreCase(title)) {
			extActivity = TimerActivity.class;
		} else if (getString(R.string.time).equalsIgnoreCase(title)) {
			extActivity = TimeActivity.class;
		} else if (getString(R.string.statusbar).equalsIgnoreCase(title)) {
			extActivity = StatusbarListActivity.class;
		} else if (getString(R.string.sms).equalsIgnoreCase(title)) {
			extActivity = SmsListActivity.class;
		} else if (getString(R.string.gmail).equalsIgnoreCase(title)) {
			extActivity = GmailActivity.class;
		} else if (getString(R.string.setting).equalsIgnoreCase(title)) {
			extActivity = SettingActivity.class;
		} else if (getString(R.string.m_task).equalsIgnoreCase(title)) {
			final File folder = new File(((ApplicationROBOTIS) getApplicationContext()).TASK);
			// Keeps .tsk and .tskx files in any letter case. Example names are always hidden; at
			// admin level 5 answer names are shown, otherwise they are hidden too. For example
			// "IoT_L2_3_Fan_KR.tskx" appears only at level 5, "IoT_L2_3_Fan(p)_KR.tsk" never
			// appears, and "MyTask.TSKX" always appears.
			final File[] files = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.getName().toLowerCase().endsWith(".tskx")
							|| pathname.getName().toLowerCase().endsWith(".tsk")) {
						for (int i = 0; i < mExampleFiles.length; i++) {
							// The name without its extension is compared ignoring case, so both
							// .tsk and .tskx copies of a listed name are hidden.
							if (Utils.stripExtension(pathname.getName()).equalsIgnoreCase(mExampleFiles[i])) {
								return false;
							}
						}

						if (mPref.getInt("pref_admin_level", 0) == 5) {
							return true;
						}

						for (int i = 0; i < mAnswerFiles.length; i++) {
							if (Utils.stripExtension(pathname.getName()).equalsIgnoreCase(mAnswerFiles[i])) {
								return false;
							}
						}
						return true;
					} else {
						return false;
					}

				}
			});

			// File.listFiles returns null when the folder is missing or cannot be read; an error
			// toast is shown and null is returned, so nothing is launched.
			if (files == null) {
				Toast.makeText(this.getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
				return extActivity;
			}

			// Files sort by path name, which orders the rows by file name within this one folder.
			Arrays.sort(files);

			// Row 0 is reserved for the "new task" entry, so file i sits in row i+1, and both
			// click handlers subtract 1. With two files the array is [new, a, b], and tapping row
			// 2 yields files[1].
			String[] fileNames = new String[files.length + 1];
			for (int i = 1; i <= files.length; i++) {
				fileNames[i] = files[i - 1].getName();
			}
			fileNames[0] = getApplicationContext().getString(R.string.new_task);
			Builder builder = new Builder(this);
			builder.setTitle(getApplicationContext().getString(R.string.delete_with_long_click));
			builder.setItems(fileNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message msg = new Message();
					// Row 0 asks for a new file and carries no path; any other row sends the
					// chosen file's absolute path to be opened.
					if (which == 0) {
						msg.arg1 = MSG_NEW_TASK;
					} else {
						msg.arg1 = MSG_SHOW_TASK;
						msg.obj = files[which - 1].getAbsolutePath();
					}
					mMsgCurrent = msg.arg1;
					mHandler.sendMessage(msg);
				}
			});

			final AlertDialog alertDialog = builder.create();
			// The long-click listener is attached once the dialog is shown, on the dialog's own
			// list view; it adds deletion to the plain click above.
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					ListView lv = alertDialog.getListView();
					lv.setOnItemLongClickListener(new OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							Message msg = new Message();
							// Row 0 is the new-entry row and not a file, so it only shows a toast.
							// Returning true consumes the long click, so the normal click does not
							// also fire for the same touch.
							if (position == 0) {
								Toast.makeText(getApplicationContext(),
										getApplicationContext().getString(R.string.task_cant_be_deleted),
										Toast.LENGTH_SHORT).show();
							} else {
								msg.arg1 = MSG_DELETE_TASK;
								mMsgCurrent = msg.arg1;
								msg.obj = files[position - 1].getAbsolutePath();
								mHandler.sendMessage(msg);
								// The list is closed because a separate confirmation dialog
								// follows, and its files array would not reflect the deletion.
								alertDialog.dismiss();
							}
							return true;
						}
					});
				}
			});
			alertDialog.show();
		} else if (getString(R.string.m_motion).equalsIgnoreCase(title)) {
			final File folder = new File(((ApplicationROBOTIS) getApplicationContext()).MOTION);
			final File[] files = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Motion files are matched only on the .mtnx extension, in any letter case,
					// with no names hidden.
					if (pathname.getName().toLowerCase().endsWith(".mtnx")) {
						return true;
					} else {
						return false;
					}
				}
			});

			if (files == null) {
				Toast.makeText(this.getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
				return extActivity;
			}

			Arrays.sort(files);

			// Same row layout as the task list: row 0 is "new motion" and file i is row i+1.
			String[] fileNames = new String[files.length + 1];
			for (int i = 1; i <= files.length; i++) {
				fileNames[i] = files[i - 1].getName();
			}
			fileNames[0] = getApplicationContext().getString(R.string.new_motion);
			Builder builder = new Builder(this);
			builder.setTitle(getApplicationContext().getString(R.string.delete_with_long_click));
			builder.setItems(fileNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message msg = new Message();
					if (which == 0) {
						msg.arg1 = MSG_NEW_MOTION;
					} else {
						msg.arg1 = MSG_SHOW_MOTION;
						msg.obj = files[which - 1].getAbsolutePath();
					}
					mMsgCurrent = msg.arg1;
					mHandler.sendMessage(msg);
				}
			});
			final AlertDialog alertDialog = builder.create();
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					ListView lv = alertDialog.getListView();
					lv.setOnItemLongClickListener(new OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							Message msg = new Message();
							if (position == 0) {
								Toast.makeText(getApplicationContext(),
										getApplicationContext().getString(R.string.motion_cant_be_deleted),
										Toast.LENGTH_SHORT).show();
							} else {
								msg.arg1 = MSG_DELETE_MOTION;
								mMsgCurrent = msg.arg1;
								msg.obj = files[position - 1].getAbsolutePath();
								mHandler.sendMessage(msg);
								alertDialog.dismiss();
							}

							return true;
						}
					});
				}
			});
			alertDialog.show();
		} else if (getString(R.string.motion_offset).equalsIgnoreCase(title)) {			

			// The extra sent to MotionOffsetActivity is the custom label itself for custom-group
			// projects and the stored project name otherwise, which may be null.
			String project;
			if (getString(R.string.label_smart_project_custom).equalsIgnoreCase(mPref.getString("pref_project_group", null))) {
				project = getString(R.string.label_smart_project_custom);
			} else {
				project = mPref.getString("pref_project_name", null);
			}
			
			// Reads from the same default-preferences store as mPref; a null address means no
			// device has been saved yet.
			String address = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("extra_device_address", null);			
			// With no saved device address, device selection opens first. The request code must
			// match the case in onActivityResult, which then opens MotionOffsetActivity.
			if (address == null) {
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.no_connection_history),
						Toast.LENGTH_SHORT).show();
				Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);				
				startActivityForResult(serverIntent, DeviceListActivity.REQ_CODE);			
			} else {				
				Intent callIntent = new Intent(this.getApplicationContext(), MotionOffsetActivity.class);
				// SINGLE_TOP stops a second copy being stacked when MotionOffsetActivity is
				// already on top.
				callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				callIntent.putExtra("project", project);
				startActivity(callIntent);
			}
		}

		return extActivity;
	}

	/**
	 * Handler made in a field initializer with no Looper argument, so it uses the looper of the
	 * thread that constructs the activity, and messages are handled there. It dispatches on
	 * msg.arg1 and reports every message as handled.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Intent intent;
			Uri marketLaunch;
			switch (msg.arg1) {
			// The show cases send ACTION_VIEW to an explicit component in an outside package, with
			// the path from msg.obj as data. arg2 equal to 1 adds the "new" extra for a file just
			// made from a template.
			case MSG_SHOW_TASK:
			case MSG_SHOW_MOTION:
				try {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if (msg.arg1 == MSG_SHOW_TASK)
						intent.setComponent(new ComponentName("com.prinotra.task2",
								"com.prinotra.task2.DirectlyLoadActivity"));
					else
						intent.setComponent(new ComponentName("com.prinotra.motion",
								"com.prinotra.motion.DirectlyLoadActivity"));
					intent.putExtra("packageName", getPackageName());
					if (msg.arg2 == 1)
						intent.putExtra("new", true);
					intent.setData(Uri.parse(msg.obj.toString()));
					intent.putExtra("fixOpenPath", true);
					// NEW_TASK is needed because the intent is started from the application
					// context, which is not an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				} catch (Exception e) {
					if (msg.arg1 == MSG_SHOW_TASK)
						marketLaunch = Uri.parse("market://details?id=com.prinotra.task2");
					else
						marketLaunch = Uri.parse("market://details?id=com.prinotra.motion");

					intent = new Intent(Intent.ACTION_VIEW, marketLaunch);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
					if (msg.arg1 == MSG_SHOW_TASK)
						Toast.makeText(
								getApplicationContext(),
								getApplicationContext().getString(R.string.m_task_link_message),
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getApplicationContext(),
								getApplicationContext().getString(R.string.m_motion_link_message), Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_NEW_TASK:
			case MSG_NEW_MOTION:
				// Both new cases ask for a name in this dialog, and the confirm handler reads
				// mMsgCurrent to tell a task from a motion.
				final EditText fileName = new EditText(getApplicationContext());
				fileName.setBackgroundColor(Color.WHITE);
				fileName.setHintTextColor(Color.LTGRAY);
				fileName.setTextColor(Color.BLACK);
				AlertDialog.Builder builder = new AlertDialog.Builder(FunctionActivity.this);
				if (msg.arg1 == MSG_NEW_TASK)
					builder.setTitle(R.string.input_new_task_name);
				else
					builder.setTitle(R.string.input_new_motion_name);
				builder.setView(fileName);
				builder.setPositiveButton(getApplicationContext().getString(R.string.label_confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {													
								// Only space characters are removed for this check, so a name made
								// only of spaces closes the dialog without any message.
								if (fileName.getText().toString().replaceAll(" ", "").length() > 0) {
									File file = null;
									boolean inNeedsClose = false;
									InputStream in = null;
									boolean outNeedsClose = false;
									FileOutputStream out = null;
									try {
										// The typed name is used as it stands: "Door" becomes TASK
										// + "/Door.tskx" for a task or MOTION + "/Door.mtnx" for a
										// motion.
										if (mMsgCurrent == MSG_NEW_TASK) {
											file = new File(((ApplicationROBOTIS) getApplicationContext().getApplicationContext()).TASK
													+ "/" + fileName.getText().toString() + ".tskx");
										} else {
											file = new File(((ApplicationROBOTIS) getApplicationContext().getApplicationContext()).MOTION
													+ "/" + fileName.getText().toString() + ".mtnx");
										}

										// An existing file is never overwritten; a toast is shown
										// and the handler returns before anything is opened.
										if (file.exists()) {
											Toast.makeText(getApplicationContext(),
													getApplicationContext().getString(R.string.file_exist),
													Toast.LENGTH_LONG).show();
											return;
										} else {
											// 샘플을 샘플에 복사하는 경우 파일복사 수행
											if (getString(R.string.label_smart_project_example)
													.equalsIgnoreCase(mPref.getString("pref_project_group", null))
													&& mMsgCurrent == MSG_NEW_TASK) {
												String exampleName = null;
												// This relies on HomeActivity.mExampleFolders and
												// mExampleFiles being parallel arrays. The folder at
												// index i that ends the current PROJECT_DIR selects
												// the example task at the same index.
												for (int i = 0; i < HomeActivity.mExampleFolders.length; i++) {
													if (((ApplicationROBOTIS) getApplicationContext()).PROJECT_DIR != null &&
															((ApplicationROBOTIS) getApplicationContext()).PROJECT_DIR.endsWith(ApplicationROBOTIS.SYSTEM_DIR + "/" + HomeActivity.mExampleFolders[i])) {
														exampleName = mExampleFiles[i];
														break;
													}														
												}
												if (exampleName != null) {														
													// For example, if PROJECT_DIR ends in SYSTEM_DIR +
													// "/" + HomeActivity.mExampleFolders[2], exampleName
													// becomes "IoT_L2_3_Fan(p)_KR.tskx" and is read from
													// the TASK folder. With no match the raw sample_task
													// resource is used.
													if (!exampleName.endsWith(".tskx"))
														exampleName += ".tskx";
													
													File exampleFile = new File(((ApplicationROBOTIS) getApplicationContext().getApplicationContext()).TASK + "/" + exampleName );
													Log.i("ROBOTIS", "1."+exampleFile.getAbsolutePath());
													in = new FileInputStream(exampleFile);
												} else {
													in = getResources().openRawResource(R.raw.sample_task);
												}
											} else if (mMsgCurrent == MSG_NEW_TASK) {
												in = getResources().openRawResource(R.raw.sample_task);
											} else {
												in = getResources().openRawResource(R.raw.sample_motion);
											}
											// These flags record which streams were opened, so the
											// finally block closes only those.
											inNeedsClose = true;
											// If the source cannot be opened or this file cannot
											// be created, the catch blocks below do nothing; no
											// file then exists, and the check after the finally
											// block shows the error toast.
											out = new FileOutputStream(file);
											outNeedsClose = true;
											// Copies in 1024-byte chunks until read reports the
											// end of the stream.
											byte[] buff = new byte[1024];
											int read = 0;
											while ((read = in.read(buff)) > 0) {
												out.write(buff, 0, read);
											}
										}
									} catch (Resources.NotFoundException e) {
									} catch (FileNotFoundException e) {
									} catch (IOException e) {
										// A copy broken off midway leaves no file to open.
										file.delete();
									} finally {
										if (inNeedsClose) {
											try {
												in.close();
											} catch (Exception e) {
											}
										}
										if (outNeedsClose) {
											try {
												out.close();
											} catch (Exception e) {
											}
										}
									}
									// Success is judged only by whether the file exists
									// afterwards; a partly written file has been deleted.
									if (file.exists()) {
										// An example-group task opens without arg2, so no "new"
										// extra is sent; a task or motion made from a template
										// sets arg2 to 1. obj holds the File, which the handler
										// turns into a path string.
										Message msg = new Message();
										if (getString(R.string.label_smart_project_example)
												.equalsIgnoreCase(mPref.getString("pref_project_group", null))
												&& mMsgCurrent == MSG_NEW_TASK) {
											msg.arg1 = MSG_SHOW_TASK;
										} else if (mMsgCurrent == MSG_NEW_TASK) {
											msg.arg1 = MSG_SHOW_TASK;
											msg.arg2 = 1;
										} else {
											msg.arg1 = MSG_SHOW_MOTION;
											msg.arg2 = 1;
										}
										// mMsgCurrent now holds the show kind, matching the
										// message about to be handled.
										mMsgCurrent = msg.arg1;
										msg.obj = file.getAbsoluteFile();
										mHandler.sendMessage(msg);
									} else {
										// Reached when no file exists after the attempt, such as a
										// name the file system will not accept or a missing
										// source.
										if(mMsgCurrent==MSG_NEW_TASK){
											Toast.makeText(
												getApplicationContext(),
												getApplicationContext().getString(R.string.error_new_task_name),
												Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(
													getApplicationContext(),
													getApplicationContext().getString(R.string.error_new_motion_name),
													Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						});

				// A null listener makes Cancel simply close the dialog.
				builder.setNegativeButton(getApplicationContext().getString(R.string.label_cancel), null);
				AlertDialog newDialog = builder.create();
				newDialog.show();
				break;
			case MSG_DELETE_TASK:
			case MSG_DELETE_MOTION:
				// Deletion is confirmed in a dialog titled with the file name; Cancel leaves the
				// file in place.
				final File file = new File(msg.obj.toString());
				AlertDialog.Builder delBuilder = new Builder(FunctionActivity.this);
				delBuilder.setTitle(file.getName());
				delBuilder.setPositiveButton(getApplicationContext().getString(R.string.label_delete),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// File.delete returns false when the file cannot be removed. The
								// toast text is chosen by mMsgCurrent, which the long click set to
								// the delete kind.
								if (file.delete()) {
									if (mMsgCurrent == MSG_DELETE_TASK)
										Toast.makeText(getApplicationContext(),
												getApplicationContext().getString(R.string.task_deleted),
												Toast.LENGTH_LONG).show();
									else
										Toast.makeText(getApplicationContext(),
												getApplicationContext().getString(R.string.motion_deleted),
												Toast.LENGTH_LONG).show();
								} else {
									if (mMsgCurrent == MSG_DELETE_TASK) {
										Toast.makeText(getApplicationContext(),
												getApplicationContext().getString(R.string.task_cant_be_deleted),
												Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(getApplicationContext(),
												getApplicationContext().getString(R.string.motion_cant_be_deleted),
												Toast.LENGTH_LONG).show();
									}
								}
							}
						});

				delBuilder.setNegativeButton(getApplicationContext().getString(R.string.label_cancel), null);
				AlertDialog dialog = delBuilder.create();
				dialog.show();
				break;
			}
			// Every message, including an unknown arg1, is reported as handled.
			return true;
		}
	});
	
	/**
	 * Deletes the named project through Dir.deleteDir. On success the activity finishes, since its
	 * project is gone; any exception shows an error toast and the activity stays open.
	 */
	private void showDeleteProjectDialog(final String projectName) {
		Builder builder = new Builder(FunctionActivity.this);
		builder.setTitle(getString(R.string.project_delete));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Dir.deleteDir(getApplicationContext(), projectName);
					Toast.makeText(getApplicationContext(), getString(R.string.project_deleted), Toast.LENGTH_SHORT)
							.show();
					finish();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_project_delete),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		builder.setNegativeButton("Cancel", null);
		AlertDialog dialog = builder.create();
		// Tapping outside the dialog cancels it, just as Cancel does.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Asks for a new project name with the current name as hint. A blank name, or one equal to the
	 * hint ignoring case (so "robot" against "Robot"), is rejected. The destination is always
	 * CUSTOM_DIR plus the new name and must not exist yet; the copy runs in CopyTask.
	 */
	private void showCopyProjectDialog(final String projectName) {
		final EditText editText = new EditText(getApplicationContext());
		editText.setHint(projectName);
		editText.setBackgroundColor(Color.WHITE);
		editText.setHintTextColor(Color.LTGRAY);
		editText.setTextColor(Color.BLACK);
		AlertDialog.Builder builder = new AlertDialog.Builder(FunctionActivity.this);
		builder.setTitle(R.string.project_copy);
		builder.setView(editText);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String srcProject = mPref.getString("pref_project_name", getString(R.string.app_name));
				String destProject = editText.getText().toString();

				if ("".equalsIgnoreCase(destProject.replaceAll(" ", ""))
						|| destProject.equalsIgnoreCase(editText.getHint().toString())) {
					Toast.makeText(getApplicationContext(), R.string.error_project_copy, Toast.LENGTH_SHORT).show();
				} else {
					File destDir = new File(ApplicationROBOTIS.CUSTOM_DIR + "/" + destProject);
					if (destDir.exists()) {
						Toast.makeText(getApplicationContext(), R.string.error_project_copy_exist, Toast.LENGTH_SHORT).show();
					} else {
						if (getString(R.string.label_smart_project_custom).equalsIgnoreCase(mPref.getString("pref_project_group", null))) {
							// In the custom group the source is the current project's folder under
							// CUSTOM_DIR, named by the stored project name.
							new CopyTask().execute(ApplicationROBOTIS.CUSTOM_DIR + "/" + srcProject, ApplicationROBOTIS.CUSTOM_DIR + "/" + destProject);
						} else if (getString(R.string.label_smart_project_example).equalsIgnoreCase(mPref.getString("pref_project_group", null))) {
							try {
								// In the example group the source is taken from the application
								// object's PROJECT_NAME under SYSTEM_DIR, not from the stored
								// name; a null value shows the invalid-source toast.
								srcProject = ((ApplicationROBOTIS)getApplication()).PROJECT_NAME;
								if (srcProject != null) {
									new CopyTask().execute(ApplicationROBOTIS.SYSTEM_DIR + "/" + srcProject, ApplicationROBOTIS.CUSTOM_DIR + "/" + destProject);
								} else {
									Toast.makeText(getApplicationContext(), getString(R.string.error_project_copy_invalid_src_project), Toast.LENGTH_SHORT).show();
								}
							} catch (Resources.NotFoundException e) {
								Toast.makeText(getApplicationContext(), getString(R.string.error_project_copy_invalid_src_project), Toast.LENGTH_SHORT).show();
							}
						} else {
							// Any other group, or no group at all, cannot be copied.
							Toast.makeText(getApplicationContext(), getString(R.string.error_project_copy_invalid_src_project), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		builder.setNegativeButton("Cancel", null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Only the title view is handled; it gets this listener only for custom-group projects,
		// from onCreate or after a copy.
		if (v.getId() == mTitleBar.getTitle().getId()) {
			final EditText editText = new EditText(getApplicationContext());
			editText.setHint(mPref.getString("pref_project_name", getString(R.string.app_name)));
			editText.setBackgroundColor(Color.WHITE);
			editText.setHintTextColor(Color.LTGRAY);
			editText.setTextColor(Color.BLACK);
			AlertDialog.Builder builder = new AlertDialog.Builder(FunctionActivity.this);
			builder.setTitle(R.string.project_rename);
			builder.setView(editText);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override				
				public void onClick(DialogInterface dialog, int which) {
					String srcProject = mPref.getString("pref_project_name", getString(R.string.app_name));
					String destProject = editText.getText().toString();					
					// Same rules as copying: a blank name or the current name, ignoring case, is
					// rejected, and an existing destination folder is refused.
					if ("".equalsIgnoreCase(destProject.replaceAll(" ", ""))
							|| destProject.equalsIgnoreCase(editText.getHint().toString())) {
						Toast.makeText(getApplicationContext(), R.string.error_project_rename, Toast.LENGTH_SHORT).show();
					} else {
						File destDir = new File(ApplicationROBOTIS.CUSTOM_DIR + "/" + destProject);
						if (destDir.exists()) {
							Toast.makeText(getApplicationContext(), R.string.error_project_rename_exist, Toast.LENGTH_SHORT).show();
						} else {
							File src = new File(ApplicationROBOTIS.CUSTOM_DIR + "/" + srcProject);
							// File.renameTo returns false when the move fails, and the project is
							// left as it was. After a successful rename, a failure in any later
							// step shows project_rename_ok_but_error, because the folder has
							// already moved.
							if (src.renameTo(new File(ApplicationROBOTIS.CUSTOM_DIR + "/" + destProject))) {
								try {
									// Switches the application to the renamed folder before the
									// name is stored, so PROJECT_DIR, scanned below, refers to the
									// new path.
									Dir.changeDir(getApplicationContext(), destProject, getString(R.string.label_smart_project_custom));
									mPref.edit().putString("pref_project_name", destProject).commit();
									mTitleBar.setTitle(mPref.getString("pref_project_name", getString(R.string.app_name)));											
									mCustomMediaScanner.scan(new File(((ApplicationROBOTIS) getApplicationContext()).PROJECT_DIR));					
									Toast.makeText(getApplicationContext(), getString(R.string.project_changed), Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), getString(R.string.project_rename_ok_but_error),
											Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										getString(R.string.error_project_rename_invalid_src_project),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});

			builder.setNegativeButton("Cancel", null);
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The request code used when DeviceListActivity is launched from the motion-offset entry.
		case DeviceListActivity.REQ_CODE:
			// Only a successful device selection goes on to MotionOffsetActivity, using the same
			// project rule as getFunctionActivity; a cancelled selection does nothing.
			if (resultCode == Activity.RESULT_OK) {		
				String project;
				if (getString(R.string.label_smart_project_custom).equalsIgnoreCase(mPref.getString("pref_project_group", null))) {
					project = getString(R.string.label_smart_project_custom);
				} else {
					project = mPref.getString("pref_project_name", null);
				}
				Intent callIntent = new Intent(this.getApplicationContext(), MotionOffsetActivity.class);
				callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				callIntent.putExtra("project", project);
				startActivity(callIntent);				
			}
			break;			
		}
		// The superclass is called for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies a project folder and then switches to the copy. params[0] is the source path and
	 * params[1] the destination. onPreExecute holds the current screen orientation and shows a 0%
	 * dialog; doInBackground totals the source size and then copies, publishing byte counts;
	 * onPostExecute releases the orientation, closes the dialog and makes the copy the current
	 * custom project.
	 */
	private class CopyTask extends AsyncTask<String, String, Void> {		
		/**
		 * Both totals count bytes. Progress is reported as mReadLength / mTotalLength.
		 */
		long mReadLength = 0, mTotalLength = 0;
		/**
		 * Progress dialog, created in onPreExecute and updated and dismissed on the main thread.
		 */
		private AlertDialog dialog;
		/**
		 * Set in doInBackground; copyRecursive uses their names to rewrite each path.
		 */
		File mSrcFolder, mDestFolder;

		/**
		 * Rewrites each path by replacing the source root, SYSTEM_DIR or CUSTOM_DIR plus the
		 * source name, with CUSTOM_DIR plus the destination name. For example
		 * SYSTEM_DIR/Fan/img/a.png copied to "MyFan" becomes CUSTOM_DIR/MyFan/img/a.png. The root
		 * is picked by whether the path contains SYSTEM_DIR at all.
		 */
		public void copyRecursive(File file) {
			File outFile;
			if (file.isDirectory()) {
				if (file.getAbsolutePath().indexOf(ApplicationROBOTIS.SYSTEM_DIR) >= 0) {
					outFile = new File(file.getAbsolutePath().replace(ApplicationROBOTIS.SYSTEM_DIR + "/" + mSrcFolder.getName(), ApplicationROBOTIS.CUSTOM_DIR + "/" + mDestFolder.getName()));
					// Each directory is made before its children are visited, so parent folders
					// exist before files are written into them; mkdir does not create missing
					// parents.
					outFile.mkdir();
				} else {
					outFile = new File(file.getAbsolutePath().replace(ApplicationROBOTIS.CUSTOM_DIR + "/" + mSrcFolder.getName(), ApplicationROBOTIS.CUSTOM_DIR + "/" + mDestFolder.getName()));
					outFile.mkdir();
				}
				for (File child : file.listFiles())	copyRecursive(child);
			} else {
				if (file.getAbsolutePath().indexOf(ApplicationROBOTIS.SYSTEM_DIR) >= 0) {
					outFile = new File(file.getAbsolutePath().replace(ApplicationROBOTIS.SYSTEM_DIR + "/" + mSrcFolder.getName(), ApplicationROBOTIS.CUSTOM_DIR + "/" + mDestFolder.getName()));
				} else {
					outFile = new File(file.getAbsolutePath().replace(ApplicationROBOTIS.CUSTOM_DIR + "/" + mSrcFolder.getName(), ApplicationROBOTIS.CUSTOM_DIR + "/" + mDestFolder.getName()));
				}	
												
				// Both streams are closed by try-with-resources. A failing file is logged and
				// skipped, and the copy goes on with the rest; mReadLength grows only by bytes
				// actually written.
				try (FileInputStream fis = new FileInputStream(file);
						FileOutputStream fos = new FileOutputStream(outFile)) {
					byte[] buf = new byte[1024];
					int len;
					while ((len = fis.read(buf)) > 0) {
						fos.write(buf, 0, len);						
						mReadLength += len;
						// Counts travel as float strings; for example 512 and 2048 give 25 in
						// onProgressUpdate.
						this.publishProgress(Float.toString(mReadLength), Float.toString(mTotalLength));
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Releases the orientation held since onPreExecute, so the screen can rotate again.
			FunctionActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			dialog.setMessage(String.format(getString(R.string.completing_task_percent), 100));
			dialog.setCancelable(true);
			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String projectGroup = getString(R.string.label_smart_project_custom);
			try {
				// The copy always lands in CUSTOM_DIR, so the app is switched to it in the custom
				// group whatever the source group was.
				Dir.changeDir(getApplicationContext(), mDestFolder.getName(), projectGroup);
				mPref.edit().putString("pref_project_name", mDestFolder.getName()).commit();
				mTitleBar.setTitle(mPref.getString("pref_project_name", getString(R.string.app_name)));

				// Sets up the same custom-project title controls as onCreate does for the custom
				// group, so rename and delete now work on the copy.
				mTitleBar.setTitleIcon();
				mTitleBar.getTitle().setOnClickListener(FunctionActivity.this);
				mTitleBar.getMenu().setText(R.string.project_delete);
				mTitleBar.getMenu().setTextColor(Color.RED);
				mTitleBar.getMenu().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showDeleteProjectDialog(mPref.getString("pref_project_name",
								getString(R.string.app_name)));
					}

				});

				mCustomMediaScanner.scan(new File(((ApplicationROBOTIS) getApplicationContext()).PROJECT_DIR));
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.project_changed),
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				// The folder was copied but switching to it failed, so the message says the copy
				// succeeded with an error.
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getString(R.string.project_copy_ok_but_error),
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Holds the current screen orientation for the length of the copy: rotation 0 maps to
			// portrait, 90 to landscape, 180 to reverse portrait and 270 to reverse landscape.
			int rotation = FunctionActivity.this.getWindowManager().getDefaultDisplay().getRotation();
			switch (rotation) {
			case Surface.ROTATION_0:
				FunctionActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Surface.ROTATION_90:
				FunctionActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Surface.ROTATION_180:
				FunctionActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_270:
				FunctionActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			}
			dialog = new AlertDialog.Builder(FunctionActivity.this).create();
			dialog.setMessage(String.format(getString(R.string.completing_task_percent), 0));
			// Not cancelable, so the progress dialog stays up until onPostExecute dismisses it.
			dialog.setCancelable(false);
			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onProgressUpdate(String... values) {			
			// Percent is the bytes read divided by the total, times 100, truncated: 1536 of 4096
			// gives 37.5, shown as 37. An empty source writes no bytes, so this is never called
			// with a zero total.
			dialog.setMessage(String.format(getString(R.string.completing_task_percent),
					(int) ((Float.parseFloat(values[0]) / Float.parseFloat(values[1])) * 100)));

		}

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is the source folder and params[1] the destination; new File never returns
			// null, so the check below always passes.
			mSrcFolder = new File(params[0]);
			mDestFolder = new File(params[1]);

			if (mSrcFolder != null && mDestFolder != null) {
				// The total is measured before copying so that every progress update has its
				// denominator.
				mTotalLength = getFolderSize(mSrcFolder);				
				copyRecursive(mSrcFolder);				
			}

			return null;
		}

		/**
		 * Sums the lengths of all plain files below f, recursing into subfolders; directories add
		 * nothing of their own. For example a folder holding a 100-byte file and a subfolder with
		 * a 50-byte file gives 150.
		 */
		public long getFolderSize(File f) {
			long size = 0;
			for (File file : f.listFiles()) {
				if (file.isFile()) {
					size += file.length();
				} else {
					size += getFolderSize(file);
				}
			}
			return size;
		}
	}

}
