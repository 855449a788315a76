/*
 * Builds a grid of project tiles in a fragment and starts the chosen project. setLayout picks the
 * source by mGroupName: for the example group it keeps the hard-coded example folders that also
 * exist in ApplicationROBOTIS.SYSTEM_DIR; otherwise it lists directories under
 * ApplicationROBOTIS.CUSTOM_DIR with a new-project entry first. Each filled tile and Edit button
 * carries a Tag, which onClick reads to run or edit the project after changeDir selects its
 * directory and stores its name in the default SharedPreferences. Running needs Bluetooth on and a
 * stored device address, or it goes through the system enable request or DeviceListActivity first.
 * The new-project entry opens a dialog that creates a directory and rebuilds the grid.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.iot.util.Dir;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.ui.connection.DeviceListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FragmentLevel2 extends Fragment implements View.OnClickListener {
	/**
	 * Click payload set on each filled tile (MODE_RUN) and each Edit button (MODE_EDIT).
	 * projectName is the example folder name in the example group, and the directory name or
	 * new-project label otherwise.
	 */
	class Tag {
		public static final int MODE_RUN = 0;
		public static final int MODE_EDIT = 1;

		int mode;
		String projectName;

		public Tag(int mode, String projectName) {
			this.mode = mode;
			this.projectName = projectName;
		}
	}

	View mRootView;
	String mGroupName;
	private Context mContext;
	SharedPreferences mPref;

	/**
	 * Kept index-aligned with mExampleImages: setLayout removes from both at the same index, so
	 * entry i of each list describes the same example.
	 */
	ArrayList<String> mExampleFolders = new ArrayList<String>();
	ArrayList<Integer> mExampleImages = new ArrayList<Integer>();

	/**
	 * Resets both lists to the full six-entry example set. setLayout calls this on every rebuild
	 * because it filters these lists in place.
	 */
	public void initProjectList() {
		mExampleFolders.clear();
		mExampleFolders.add("example_07");
		mExampleFolders.add("example_08");
		mExampleFolders.add("example_09");
		mExampleFolders.add("example_10");
		mExampleFolders.add("example_11");
		mExampleFolders.add("example_12");

		mExampleImages.clear();
		mExampleImages.add(R.drawable.img_lesson_07);
		mExampleImages.add(R.drawable.img_lesson_08);
		mExampleImages.add(R.drawable.img_lesson_09);
		mExampleImages.add(R.drawable.img_lesson_10);
		mExampleImages.add(R.drawable.img_lesson_11);
		mExampleImages.add(R.drawable.img_lesson_12);
	}

	@Override
	public void onAttach(Activity activity) {
		// The application context is used for views, toasts and intents. mGroupName is set here to
		// the example label, and setLayout, onClick and changeDir branch on comparing against that
		// label.
		mContext = activity.getApplicationContext();
		mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mGroupName = getString(R.string.label_smart_project_example);

		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		setLayout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent. setLayout fills its R.id.root container here and again on
		// each onResume, clearing the container first, so added projects and the highlight stay
		// current.
		mRootView = inflater.inflate(R.layout.list_view_level, null);
		setLayout();
		return mRootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// DeviceListActivity.REQ_CODE matches the device picker started in onClick. After a device
		// is chosen, the run continues into SmartActivity.
		if (requestCode == DeviceListActivity.REQ_CODE && resultCode == Activity.RESULT_OK) {
			// changeDir already ran in onClick before the picker opened, so only the launch
			// remains here.
			Intent intent = new Intent(mContext, SmartActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	public void setLayout() {
		initProjectList();

		ArrayList<String> projectList = new ArrayList<String>();

		if (getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)) {
			// If mode is example, keep only the examples present in the system directory
			projectList = getProjectList(ApplicationROBOTIS.SYSTEM_DIR);

			// Walks backwards so removing index i does not shift entries not yet checked. It
			// removes from both lists so titles and images stay aligned. Example: if only
			// example_07 and example_09 exist, both lists shrink to those two, in that order.
			for (int i = mExampleFolders.size() - 1; i >= 0; i--) {
				if (projectList.indexOf(mExampleFolders.get(i)) < 0) {
					mExampleFolders.remove(i);
					mExampleImages.remove(i);
				}
			}
			// The list from getProjectList, including its new-project entry at index 0, is
			// replaced by the surviving folders, so the example group shows no new-project tile.
			projectList.clear();
			projectList.addAll(mExampleFolders);
		} else {
			// Project list for custom(normal) projects
			projectList = getProjectList(ApplicationROBOTIS.CUSTOM_DIR);
		}

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int winWidth = dm.widthPixels;
		int winHeight = dm.heightPixels;

		// Tile side is half the shorter screen side; for example, 1080x1920 gives 540.
		int size = (winWidth > winHeight) ? winHeight / 2 : winWidth / 2;

		// Three columns in landscape, two otherwise. Rows round up, so 5 projects in portrait give
		// xMax 2 and yMax 3, with the last slot left blank.
		int xMax = (winWidth > winHeight) ? 3 : 2;
		int yMax = (int) Math.ceil((float) projectList.size() / xMax);

		((LinearLayout) mRootView.findViewById(R.id.root)).removeAllViews();
		for (int i = 0; i < yMax; i++) {
			LinearLayout rowLayout = new LinearLayout(mContext);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			// One LayoutParams object is shared by every frame in the row.
			LinearLayout.LayoutParams paramsStepButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			paramsStepButtonLayout.weight = 1;
			paramsStepButtonLayout.width = size;
			paramsStepButtonLayout.height = size;
			paramsStepButtonLayout.setMargins(10, 10, 10, 10);

			for (int j = 0; j < xMax; j++) {
				// Stays empty for slots past the end of the list. Such slots get no Tag, listener
				// or Edit button, only the blank overlay.
				String title = "";
				FrameLayout frameLayout = new FrameLayout(mContext);
				frameLayout.setLayoutParams(paramsStepButtonLayout);

				LinearLayout stepLayout = new LinearLayout(mContext);
				stepLayout.setOrientation(LinearLayout.VERTICAL);
				stepLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

				TextView stepTitle = new TextView(mContext);
				stepTitle.setTextColor(Color.WHITE);

				ImageView stepImage = new ImageView(mContext);
				stepImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				stepImage.setScaleType(ScaleType.FIT_CENTER);

				// i * xMax + j maps the grid cell to a list position in row-major order; for
				// example, row 1, column 2 with xMax 3 is position 5.
				if (projectList.size() > i * xMax + j) {
					if (getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)) {
						// Each example folder name needs a string resource of the same name for
						// its title. split takes the text after the first slash, which is that
						// resource text unless the label contains a slash; any slash inside the
						// resource text cuts it short.
						String titleTemp = getString(R.string.label_smart_project_example) + "/" + getString(getResources().getIdentifier(mExampleFolders.get(i * xMax + j), "string", mContext.getPackageName()));
						title = titleTemp.split("/")[1];

						// Make title
						stepTitle.setText(title);
						// Make image
						stepImage.setImageResource(mExampleImages.get(i * xMax + j));
						stepImage.setBackgroundColor(Color.WHITE);
						stepImage.getBackground().setAlpha(215);
						// The Tag carries the folder name rather than the display title, because
						// changeDir resolves the title again from the folder name.
						stepLayout.setTag(new Tag(Tag.MODE_RUN, mExampleFolders.get(i * xMax + j)));
					} else {
						title = projectList.get(i * xMax + j);
						stepTitle.setText(title);
						stepImage.setImageResource(R.drawable.img_lesson_custom);
						stepLayout.setTag(new Tag(Tag.MODE_RUN, title));
					}

					stepLayout.setOnClickListener(this);
				}

				stepLayout.addView(stepTitle);
				stepLayout.addView(stepImage);

				frameLayout.addView(stepLayout);
				// The new-project tile gets no overlay and no Edit button. Blank slots get the
				// overlay but no button.
				if (getString(R.string.project_new).equalsIgnoreCase(title) == false) {

					LinearLayout empty = new LinearLayout(mContext);
					empty.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
					empty.setPadding(10, 10, 10, 10);

					if (projectList.size() > i * xMax + j) {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size / 2, size / 4);
						Button btnEdit = new Button(mContext);
						btnEdit.setLayoutParams(params);
						btnEdit.setText(R.string.label_edit);
						btnEdit.setBackgroundColor(Color.BLACK);
						btnEdit.getBackground().setAlpha(150);
						btnEdit.setTextColor(Color.LTGRAY);

						Tag tag;
						if (getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)) {
							tag = new Tag(Tag.MODE_EDIT, mExampleFolders.get(i * xMax + j));
						} else {
							tag = new Tag(Tag.MODE_EDIT, title);
						}
						btnEdit.setTag(tag);

						btnEdit.setOnClickListener(this);
						empty.addView(btnEdit);
					}

					frameLayout.addView(empty);
				}

				rowLayout.addView(frameLayout);

				// Highlights the tile whose title and group match the stored pref_project_name and
				// pref_project_group, ignoring case. String.valueOf turns a missing preference
				// into the text null rather than throwing. For examples, the stored name is the
				// display title written by changeDir, so the title is compared, not the folder
				// name.
				if (title.equalsIgnoreCase(String.valueOf(mPref.getString("pref_project_name", null))) && mGroupName.equalsIgnoreCase(String.valueOf(mPref.getString("pref_project_group", null)))) {
					stepLayout.setBackgroundResource(R.drawable.border_yellow_bold);
				} else {
					stepLayout.setBackgroundResource(R.drawable.border_none_bold);
				}
			}
			((LinearLayout) mRootView.findViewById(R.id.root)).addView(rowLayout);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisible()) {
		}
	}

	@Override
	public void onClick(View v) {
		// Every view given this listener has a Tag set in setLayout, so the cast holds.
		int mode = ((Tag) v.getTag()).mode;
		String projectName = ((Tag) v.getTag()).projectName;

		if (mode == Tag.MODE_RUN) {
			if (getString(R.string.project_new).equalsIgnoreCase(projectName)) {
				showAddProjectDialog();
			} else {
				// The directory is selected and the name saved before the Bluetooth checks. This
				// lets a later return from the device picker launch SmartActivity directly.
				changeDir(projectName);

				if (BTConnection.isEnableBluetooth() == true) {
					SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);
					// Lastly connected device address
					String deviceAddress = preference.getString("extra_device_address", null);
					// With no stored address, the picker is started for a result, and
					// onActivityResult continues the launch.
					if (deviceAddress == null) {
						Toast.makeText(mContext, getString(R.string.no_connection_history), Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(mContext, DeviceListActivity.class);
						startActivityForResult(intent, DeviceListActivity.REQ_CODE);
						return;
					}
				} else {
					// When Bluetooth is off, the system enable request is shown and the click
					// ends. The user must tap the tile again once Bluetooth is on.
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					Toast.makeText(mContext, getString(R.string.enable_bluetooth_then_run_again), Toast.LENGTH_LONG).show();
					startActivity(intent);
					return;
				}

				// SINGLE_TOP reuses a SmartActivity already at the top of the task instead of
				// stacking another.
				Intent intent = new Intent(mContext, SmartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		} else { // MODE_EDIT
			if (getString(R.string.project_new).equalsIgnoreCase(projectName)) {
				showAddProjectDialog();
			} else {
				// Editing selects the directory the same way as running but needs no Bluetooth.
				changeDir(projectName);

				Intent intent = new Intent(mContext, FunctionActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Selects the project's directory through Dir.changeDir and stores a name for the highlight in
	 * setLayout: the display title for examples, the directory name for custom projects. Any
	 * exception is printed and swallowed, leaving the stored name unchanged, and callers still go
	 * on to start the next activity.
	 */
	public void changeDir(String projectName) {
		try {
			String projectGroup = getString(R.string.label_smart_project_custom);
			if (getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)) {
				projectGroup = getString(R.string.label_smart_project_example);
				Dir.changeDir(mContext, projectName, projectGroup);

				// The title is derived the same way as in setLayout, so the stored value equals
				// the tile title.
				String titleTemp = getString(R.string.label_smart_project_example) + "/" + getString(getResources().getIdentifier(projectName, "string", mContext.getPackageName()));
				String title = titleTemp.split("/")[1];
				// commit writes synchronously, so the value is in place before the next activity
				// starts.
				mPref.edit().putString("pref_project_name", title).commit();
			} else {
				Dir.changeDir(mContext, projectName, projectGroup);
				mPref.edit().putString("pref_project_name", projectName).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The dialog has no buttons. Dismissing it, by Enter, by touching outside or by back, triggers
	 * the creation attempt.
	 */
	private void showAddProjectDialog() {
		// Inflate layout
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_edittext, null);
		final EditText editText = (EditText) view.findViewById(R.id.text);
		editText.setWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());

		// Create builder and set title
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.project_new));
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				String newProjectName = editText.getText().toString().trim();
				// Blank or whitespace-only input does nothing.
				if (newProjectName.length() > 0) {
					try {
						ArrayList<String> projectList = new ArrayList<String>();
						File file = new File(ApplicationROBOTIS.CUSTOM_DIR);
						// The duplicate check lists CUSTOM_DIR whatever the current group. If that
						// directory cannot be listed, listFiles returns null and the loop throws
						// into the catch below, which shows the error toast.
						for (File currentFile : file.listFiles()) {
							if (currentFile.isDirectory()) {
								projectList.add(currentFile.getName());
							}
						}

						// This is an exact, case-sensitive match against existing directory names,
						// so names that differ only in case pass the check.
						if (projectList.contains(newProjectName) == true) {
							Toast.makeText(mContext, getString(R.string.project_exist), Toast.LENGTH_SHORT).show();
							return;
						}

						// The grid is rebuilt after Dir.makeDir so that a new entry can appear.
						Dir.makeDir(mContext, newProjectName);
						Toast.makeText(mContext, getString(R.string.project_added), Toast.LENGTH_SHORT).show();

						// Refresh UI
						setLayout();
					} catch (Exception e) {
						Toast.makeText(mContext, getString(R.string.error_project_new), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-up event on the "enter" button
				if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
					// Perform action on key press
					dialog.dismiss();

					return true;
				}
				return false;
			}
		});

		dialog.show();
	}

	/**
	 * Get project list from project directory. Only directories are listed.
	 * Results are sorted in ascending order, with the new-project entry first.
	 * 
	 * @return Sorted project list
	 */
	private ArrayList<String> getProjectList(String pathString) {
		// If listing fails, the exception is printed and the partial list is returned. That list
		// may be empty and lack the new-project entry, which is added only after sorting succeeds.
		ArrayList<String> projectList = new ArrayList<String>();

		try {
			File file = new File(pathString);
			for (File currentFile : file.listFiles()) {
				if (currentFile.isDirectory()) {
					projectList.add(currentFile.getName());
				}
			}

			// Natural String order is case-sensitive, so upper-case names sort before lower-case
			// ones.
			Collections.sort(projectList);

			projectList.add(0, getString(R.string.project_new));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return projectList;
	}
}
