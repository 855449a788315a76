/*
 * Shows project folders as a grid of tiles and opens the chosen project. setLayout lists
 * subdirectories of CUSTOM_DIR, or SYSTEM_DIR filtered through mExampleFolders when mGroupName
 * equals the example label, and rebuilds the grid. Each tile and Edit button carries a Tag that
 * onClick reads. Choosing a project saves it through changeDir, then starts SmartActivity (run) or
 * FunctionActivity (edit). The "new" entry opens a dialog that creates a folder and redraws the
 * grid. onAttach must run first, since setLayout relies on mContext, mPref and mGroupName.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.iot.util.Dir;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.ui.connection.DeviceListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FragmentLevelCustom extends Fragment implements View.OnClickListener{

	View mRootView;
	private Context mContext;
	SharedPreferences mPref;
	String mGroupName;
	
	ArrayList<String> mExampleFolders = new ArrayList<String>();
	ArrayList<Integer> mExampleImages = new ArrayList<Integer>();
	
	//내부 클래스 선언 
	class Tag{
		public static final int MODE_RUN = 0;
		public static final int MODE_EDIT = 1;
		
		int mode;
		String projectName;
		public Tag(int mode, String projectName) {
			super();
			this.mode = mode;
			this.projectName = projectName;
		}	
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The context, preferences and group name set here are read by every later setLayout and
		// onClick call.
		mContext = activity.getApplicationContext();
		mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mGroupName = getString(R.string.label_smart_project_custom);

		super.onAttach(activity);
	}
	
	public void initProjectList(){
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The grid is redrawn on every resume, so the highlight follows a project chosen in
		// another screen and new folders appear.
		setLayout();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.list_view_level, null);

		setLayout();
		
		return mRootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// DeviceListActivity.REQ_CODE comes from the device picker started in onClick; after a
		// device is chosen the project starts right away.
		case DeviceListActivity.REQ_CODE:
			// A cancelled device pick does nothing, and the user has to tap the project again.
			if(resultCode == Activity.RESULT_OK){
				Intent i = new Intent(mContext,SmartActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
			break;
		}
	}
	
	public void setLayout() {
		initProjectList();

		ArrayList<String> projects= new ArrayList<String>();

		if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)){
			projects = getProjectList(ApplicationROBOTIS.SYSTEM_DIR);
			// The loop walks backwards so a removal doesn't shift entries not yet checked. Both
			// parallel lists lose the same index, so folder i still matches image i.
			for(int i=mExampleFolders.size()-1; i >= 0; i--){
				if(projects.indexOf(mExampleFolders.get(i)) < 0){
					mExampleFolders.remove(i);
					mExampleImages.remove(i);
				}
			}
			// The list from getProjectList is replaced, so example mode shows only surviving
			// mExampleFolders entries and drops the leading "new" entry.
			projects.clear();
			projects.addAll(mExampleFolders);
		}else{
			projects = getProjectList(ApplicationROBOTIS.CUSTOM_DIR);
		}

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int buttonWidth = 0;
		int layoutWidth = dm.widthPixels;
		int layoutHeight = dm.heightPixels;
		// Tiles are half the shorter screen side, e.g. 1080x1920 gives 540 px in either
		// orientation.
		if(layoutWidth > layoutHeight) {
			buttonWidth = (layoutHeight / 2);
		} else {
			buttonWidth = (layoutWidth / 2);
		}
		
		int colsInLayout = 2;
		if(layoutWidth > layoutHeight) {
			colsInLayout = 3;
		}
		
		int childSize = projects.size();
		// Rows are rounded up. For example, 5 projects in 2 columns give 3 rows, and the last row
		// has one empty cell.
		int rowsInLayout = (int)Math.ceil((double)childSize / (double)colsInLayout) ;
		LinearLayout lLayout = (LinearLayout) mRootView.findViewById(R.id.root);
		// Old tiles are removed first, so repeated calls from onCreateView and onResume don't
		// stack grids.
		lLayout.removeAllViews();
        
		String projectName = "";
		// One horizontal row per colsInLayout projects; unused cells stay empty
		for (int i = 0; i < rowsInLayout; i++) {
			LinearLayout stepButtonLayout = new LinearLayout(mContext);
			stepButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams paramsStepButtonLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,	LinearLayout.LayoutParams.MATCH_PARENT
			);
			paramsStepButtonLayout.weight = 1;
			
			// One params object is shared by every cell in the row and fixes each cell to a
			// buttonWidth square.
			paramsStepButtonLayout.width = buttonWidth;
			paramsStepButtonLayout.height = buttonWidth;
			paramsStepButtonLayout.setMargins(10, 10, 10, 10);
			
			for (int j = 0; j < colsInLayout; j++) {				
				// The name is reset for each cell, so an empty cell keeps "" and is never taken
				// for the "new" entry or the saved project.
				projectName = "";
				FrameLayout parent = new FrameLayout(mContext);
				parent.setLayoutParams(paramsStepButtonLayout);
				
				LinearLayout stepLayout = new LinearLayout(mContext);
				stepLayout.setOrientation(LinearLayout.VERTICAL);
				stepLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
				
				TextView stepTitle = new TextView(mContext);
				stepTitle.setTextColor(Color.WHITE);
				
				ImageView stepImage = new ImageView(mContext);
				stepImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				stepImage.setScaleType(ScaleType.FIT_CENTER);
				

				// Cells map row-major to the list: with 3 columns, row 1 column 2 is index 5. A
				// cell past the end stays blank and gets no Tag or listener.
				if(childSize > i*colsInLayout+j){
					if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)){
						projectName = getString(R.string.label_smart_project_example)+"/";
						// The folder name is looked up as a string resource name. Splitting on "/"
						// and taking [1] keeps the resolved text up to its first slash as the
						// title.
						projectName += getString(getResources().getIdentifier(mExampleFolders.get(i*colsInLayout+j), "string", mContext.getPackageName()));
						
						projectName = projectName.split("/")[1];
						stepTitle.setText(projectName);
						stepImage.setImageResource(mExampleImages.get(i*colsInLayout+j));
						stepImage.setBackgroundColor(Color.WHITE);
						// 215 of 255 alpha leaves the white backing slightly see-through.
						stepImage.getBackground().setAlpha(215);
						// The Tag keeps the folder name, not the display title, because changeDir
						// resolves the resource itself.
						stepLayout.setTag(new Tag(Tag.MODE_RUN,mExampleFolders.get(i*colsInLayout+j)));
						
					}else{
						projectName = projects.get(i*colsInLayout+j);
						stepTitle.setText(projectName);
						stepImage.setImageResource(R.drawable.img_lesson_custom);
						stepLayout.setTag(new Tag(Tag.MODE_RUN,projectName));
					}
					
					stepLayout.setOnClickListener(this);
				}
				
				stepLayout.addView(stepTitle);
				stepLayout.addView(stepImage);		
				parent.addView(stepLayout);
				
				// The "new" tile gets no Edit layer. Blank cells get an empty one.
				if(!getString(R.string.project_new).equalsIgnoreCase(projectName)) {
					LinearLayout editLayout = new LinearLayout(mContext);
					editLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
					editLayout.setPadding(10, 10, 10, 10);
					
					if(childSize > i*colsInLayout+j){
						// Edit button is half the tile wide and a quarter high, e.g. 270x135 for a
						// 540 px tile.
						LayoutParams paramsEdit = new LayoutParams(buttonWidth/2, buttonWidth/4);
						Button btnEdit = new Button(mContext);
						btnEdit.setLayoutParams(paramsEdit);
						btnEdit.setText(R.string.label_edit);
						btnEdit.setBackgroundColor(Color.BLACK);
						btnEdit.getBackground().setAlpha(150);
						btnEdit.setTextColor(Color.LTGRAY);
						
						if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)){
							btnEdit.setTag(new Tag(Tag.MODE_EDIT,mExampleFolders.get(i*colsInLayout+j)));
						}else{
							btnEdit.setTag(new Tag(Tag.MODE_EDIT,projectName));
						}
						btnEdit.setOnClickListener(this);
						editLayout.addView(btnEdit);
					}
					parent.addView(editLayout);
				}
				stepButtonLayout.addView(parent);
				
				// String.valueOf turns a missing preference into "null" instead of throwing. The
				// tile is outlined only when both the saved name and the saved group match.
				if(projectName.equalsIgnoreCase(String.valueOf(mPref.getString("pref_project_name", null))) && mGroupName.equalsIgnoreCase(String.valueOf(mPref.getString("pref_project_group", null)))) {
					stepLayout.setBackgroundResource(R.drawable.border_yellow_bold);
				} else {
					stepLayout.setBackgroundResource(R.drawable.border_none_bold);
				}
			}
			lLayout.addView(stepButtonLayout);
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisible()){
		}
	}

	@Override
	public void onClick(View v) {
		int mode = ((Tag)v.getTag()).mode;
		String projectName = ((Tag)v.getTag()).projectName;
		if(mode == Tag.MODE_RUN){
			if(getString(R.string.project_new).equalsIgnoreCase(projectName)){
				showAddProjectDialog();
			}else{
				// The project is saved before the Bluetooth checks, so it stays selected even if
				// the launch below doesn't happen.
				changeDir(projectName);
				Intent i = null; 
				// With Bluetooth off, the system enable request is shown instead and the user must
				// tap again. With no saved device address, the picker opens and onActivityResult
				// starts SmartActivity.
				if(BTConnection.isEnableBluetooth()){
					String deviceAddress = PreferenceManager.getDefaultSharedPreferences(mContext).getString("extra_device_address", null);
					if(deviceAddress == null){
						Toast.makeText(mContext, getString(R.string.no_connection_history), Toast.LENGTH_SHORT).show();
						i = new Intent(mContext, DeviceListActivity.class);
						startActivityForResult(i, DeviceListActivity.REQ_CODE);
						return;
					}
					i = new Intent(mContext,SmartActivity.class);
					// SINGLE_TOP reuses a SmartActivity already on top instead of stacking a
					// second one.
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}else{
					i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					Toast.makeText(mContext, getString(R.string.enable_bluetooth_then_run_again), Toast.LENGTH_LONG).show();
				}
				startActivity(i);
			}
		}else{			
			if(getString(R.string.project_new).equalsIgnoreCase(projectName)){
				showAddProjectDialog();
			}else{
				changeDir(projectName);
				Intent i = new Intent(mContext, FunctionActivity.class);
				startActivity(i);			
			}
		}	
	}
	
	/**
	 * Example projects store their resolved display title as pref_project_name, and custom ones
	 * store the folder name; both match what setLayout compares. Any exception is only printed.
	 */
	public void changeDir(String projectName) {
		try{
			String projectGroup = getString(R.string.label_smart_project_custom); 
			
			if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)){
				projectGroup = getString(R.string.label_smart_project_example);
				Dir.changeDir(mContext, projectName, projectGroup);
				
				String temp = getString(R.string.label_smart_project_example)+"/";
				temp += getString(getResources().getIdentifier(projectName, "string", mContext.getPackageName()));
				
				Editor e = mPref.edit();
				e.putString("pref_project_name", temp.split("/")[1]);
				// commit writes synchronously, so the name is saved before onClick starts the next
				// activity.
				e.commit();
				
			}else{
				Dir.changeDir(mContext, projectName, projectGroup);
				
				Editor e = mPref.edit();
				e.putString("pref_project_name", projectName);
				e.commit();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The name is read when the dialog is dismissed, whether by Enter, an outside touch or back. A
	 * blank or whitespace-only name does nothing.
	 */
	private void showAddProjectDialog()
	{
		View projectNameInputView = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_edittext, null);
		final EditText text = (EditText)projectNameInputView.findViewById(R.id.text);
		text.setWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());
		
		AlertDialog.Builder popDialog = new AlertDialog.Builder(getActivity());
		popDialog.setTitle(getString(R.string.project_new));
		popDialog.setView(projectNameInputView);
		
		final AlertDialog dialog = popDialog.create();
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface paramDialogInterface) {
				String name = text.getText().toString().trim();
				if(name.length() > 0) {
					try {
						/////////////////////////list 갱신  
						ArrayList<String> projects= new ArrayList<String>();
						File customPath = new File(ApplicationROBOTIS.CUSTOM_DIR);
						// listFiles gives null when CUSTOM_DIR isn't a readable directory. The
						// resulting exception is caught and shown as the error toast.
						for(File f : customPath.listFiles()){
							if(f.isDirectory()){
								projects.add(f.getName());
							}
						}
						
						// The duplicate test is an exact, case-sensitive match on folder names.
						if(projects.contains(name)){
							Toast.makeText(mContext, getString(R.string.project_exist), Toast.LENGTH_SHORT).show();
						}else{
							Dir.makeDir(mContext, name);
							Toast.makeText(mContext, getString(R.string.project_added), Toast.LENGTH_SHORT).show();
							// Redraw so the new folder appears at once.
							setLayout();
						}
						
					} catch (Exception e) {
						Toast.makeText(mContext, getString(R.string.error_project_new), Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		});
		
		text.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release dismisses, so one Enter press doesn't act twice.
				if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Returns subdirectory names sorted case-sensitively, with the "new" entry put first. If
	 * listing fails, it returns what was collected, possibly empty and without "new".
	 */
	private ArrayList<String> getProjectList(String mainFolder){
		ArrayList<String> projects= new ArrayList<String>();
		try{
			File f = new File(mainFolder);
			for(File file:f.listFiles()){
				if(file.isDirectory()){
					projects.add(file.getName());
				}
			}
			Collections.sort(projects);
			//맨 처음에 뉴를 추가 
			projects.add(0, getString(R.string.project_new));
		}catch(Exception e){
			e.printStackTrace();
		}
		return projects;
	}
}
