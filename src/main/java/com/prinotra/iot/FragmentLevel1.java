/*
 * Builds a grid of project tiles and opens the project the user picks. setLayout rebuilds the grid
 * each time the view is created or resumed. For the example group it keeps only the fixed example
 * folders that exist on disk; otherwise it lists the custom directory. Each tile and edit button
 * carries a Tag whose mode tells onClick whether to run the project (after Bluetooth and
 * device-address checks) or open it for editing. changeDir selects the project's directory and
 * stores its shown title in preferences, which setLayout reads back to outline the current
 * project, and the "new project" tile opens a dialog that creates a folder on dismissal.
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

public class FragmentLevel1 extends Fragment implements View.OnClickListener{

	/**
	 * Attached to tiles and edit buttons so onClick knows which project was touched and whether to
	 * run or edit it; projectName holds the folder name, not the shown title.
	 */
	class Tag{
		public static final int MODE_RUN = 0;
		public static final int MODE_EDIT = 1;
		int mode;
		String projectName;
		
		public Tag(int mode, String projectName) {
			this.mode = mode;
			this.projectName = projectName;
		}
	}
	
	private Context mContext;
	View mRootView;
	SharedPreferences mPref;
	
	String mGroupName;
	/**
	 * Parallel lists: index i of the folders matches index i of the images, so setLayout removes
	 * from both at the same index to keep them aligned.
	 */
	ArrayList<String> mExampleFolders = new ArrayList<String>();
	ArrayList<Integer> mExampleImages = new ArrayList<Integer>();
	
	/**
	 * Resets both lists to all six examples; setLayout calls this first because its filtering
	 * removes entries in place.
	 */
	public void initProjectList(){
		mExampleFolders.clear();
		mExampleFolders.add("example_01");
		mExampleFolders.add("example_02");
		mExampleFolders.add("example_03");
		mExampleFolders.add("example_04");
		mExampleFolders.add("example_05");
		mExampleFolders.add("example_06");
		
		mExampleImages.clear();
		mExampleImages.add(R.drawable.img_lesson_01);
		mExampleImages.add(R.drawable.img_lesson_02);
		mExampleImages.add(R.drawable.img_lesson_03);
		mExampleImages.add(R.drawable.img_lesson_04);
		mExampleImages.add(R.drawable.img_lesson_05);
		mExampleImages.add(R.drawable.img_lesson_06);
	}
	
	@Override
	public void onAttach(Activity activity) {
		mContext = activity.getApplicationContext();
		mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The group is fixed here to the example label, which setLayout, changeDir and the
		// highlight check all compare against.
		mGroupName = getString(R.string.label_smart_project_example);
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The grid is also rebuilt on resume, so projects created or selected elsewhere show up;
		// the root is cleared before each rebuild.
		setLayout();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.list_view_level,null);
		setLayout();
		return mRootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Returning from the device picker with a selection goes straight to SmartActivity,
        // completing the run that onClick put off when no device address was stored.
        case DeviceListActivity.REQ_CODE:
            if (resultCode == Activity.RESULT_OK) {
            	Intent intent = new Intent(mContext, SmartActivity.class);
            	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			startActivity(intent);
            }
            break;
        } 
    }
	
	public void setLayout(){

    	initProjectList();
    	
    	ArrayList<String> projectList = new ArrayList<String>();
    	// Here the folder list on disk only filters the examples. Walking from the end lets
    	// remove(i) work without shifting indices not yet visited: if example_03 is missing, both
    	// lists drop index 2 and later tiles keep their matching images. The final list holds only
    	// surviving examples, without the "new project" entry that getProjectList prepends.
    	if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)){
    		projectList = getProjectList(ApplicationROBOTIS.SYSTEM_DIR);
    		
    		for(int i=mExampleFolders.size()-1; i>=0; i--){
    			if(projectList.indexOf(mExampleFolders.get(i)) < 0){
    				mExampleFolders.remove(i);
    				mExampleImages.remove(i);
    			}
    		}
    		
    		projectList.clear();
    		projectList.addAll(mExampleFolders);
    	}else{
    		// Custom projects come back sorted, with the "new project" entry first.
    		projectList = getProjectList(ApplicationROBOTIS.CUSTOM_DIR);
    	}
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int winWidth = dm.widthPixels;
        int winHeight = dm.heightPixels;
        // Tiles are half the shorter screen side: 1920x1080 in landscape gives 540 px tiles in
        // three columns, and 1080x1920 in portrait gives 540 px tiles in two columns.
        int size = 0;
        if(winWidth>winHeight){
        	size = winHeight/2;
        }else{
        	size = winWidth/2;
        }
        
        int colCount = 0;
        if(winWidth>winHeight){
        	colCount = 3;
        }else{
        	colCount = 2;
        }
        
        // The count is a float so the division isn't truncated; 7 items over 3 columns gives
        // ceil(2.33) = 3 rows, the last with one real tile and two empty frames.
        float itemCount = projectList.size();
        int rowCount =(int)Math.ceil(itemCount / colCount);
        ((LinearLayout)mRootView.findViewById(R.id.root)).removeAllViews();
        for(int i=0; i<rowCount; i++){
        	//Horizontal list
	        LinearLayout rowLayout = new LinearLayout(mContext);
	        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
	        LinearLayout.LayoutParams paramsStepButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	        // One params object is shared by every frame in the row; weight 1 spreads the frames
	        // evenly, while width and height ask for the square size.
	        paramsStepButtonLayout.weight = 1f;
	        paramsStepButtonLayout.width = size;
	        paramsStepButtonLayout.height = size;
	        paramsStepButtonLayout.setMargins(10, 10, 10, 10);
	        
	        for(int j=0; j<colCount; j++){
	        	String title = "";
	        	//Vertical list
		        FrameLayout frameLayout = new FrameLayout(mContext);
		        frameLayout.setLayoutParams(paramsStepButtonLayout);
	        	
		        //-------- Button area --------
		        LinearLayout stepLayout = new LinearLayout(mContext);
		        stepLayout.setOrientation(LinearLayout.VERTICAL);
		        stepLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		        
				TextView stepTitle = new TextView(mContext);
				stepTitle.setTextColor(Color.WHITE);
		        ImageView stepImage = new ImageView(mContext);
		        stepImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				stepImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Cells past the end of the list still get a frame and empty title and image
				// views, but no text, tag or click listener, so they pad the grid without reacting
				// to touches.
				if(itemCount>i*colCount+j){
					if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)){
						// The title is the string resource named after the folder. Prefixing and
						// then splitting on "/" gives the whole resource text only when it has no
						// slash; otherwise only the part before its first slash is kept.
						String titleTemp = getString(R.string.label_smart_project_example) + "/" + getString(getResources().getIdentifier(mExampleFolders.get(i*colCount+j), "string", mContext.getPackageName()));
				        title = titleTemp.split("/")[1];
						stepTitle.setText(title);
						stepImage.setImageResource(mExampleImages.get(i*colCount+j));
						stepImage.setBackgroundColor(Color.WHITE);
						stepImage.getBackground().setAlpha(215);
						stepLayout.setTag(new Tag(Tag.MODE_RUN, mExampleFolders.get(i*colCount+j)));
					}else{
						title = projectList.get(i*colCount+j);
						stepTitle.setText(title);
						stepImage.setImageResource(R.drawable.img_lesson_custom);
						stepLayout.setTag(new Tag(Tag.MODE_RUN, title));
					}
					stepLayout.setOnClickListener(this);
				}
		        stepLayout.addView(stepTitle);
		        stepLayout.addView(stepImage);
		        frameLayout.addView(stepLayout);
		        //-------------------------------
		        
		        //-------- Edit button area --------
				if(!getString(R.string.project_new).equalsIgnoreCase(title)){
					LinearLayout empty = new LinearLayout(mContext);
					empty.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
					empty.setPadding(10, 10, 10, 10);
					if(itemCount>i*colCount+j){
						// The edit button is half a tile wide and a quarter high, e.g. 270x135 px
						// on a 540 px tile.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size/2, size/4);
						Button btnEdit = new Button(mContext);
						btnEdit.setLayoutParams(params);
						btnEdit.setText(R.string.label_edit);
						btnEdit.setBackgroundColor(Color.BLACK);
						btnEdit.getBackground().setAlpha(150);
						btnEdit.setTextColor(Color.LTGRAY);
						Tag tag = null;
						if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)){
							tag = new Tag(Tag.MODE_EDIT, mExampleFolders.get(i*colCount+j));
						}else{
							tag = new Tag(Tag.MODE_EDIT, title);
						}
						btnEdit.setTag(tag);
						btnEdit.setOnClickListener(this);
						empty.addView(btnEdit);
					}
					frameLayout.addView(empty);
				}
		        //----------------------------------
		        
		        rowLayout.addView(frameLayout);
		        
		        // Outlines the tile whose title and group match the stored preferences;
		        // String.valueOf turns a missing preference into the text "null", so the
		        // comparison doesn't throw.
		        if(title.equalsIgnoreCase(String.valueOf(mPref.getString("pref_project_name", null))) && mGroupName.equalsIgnoreCase(String.valueOf(mPref.getString("pref_project_group", null)))){
		        	stepLayout.setBackgroundResource(R.drawable.border_yellow_bold);
		        }else{
		        	stepLayout.setBackgroundResource(R.drawable.border_none_bold);
		        }
	        }
	        ((LinearLayout)mRootView.findViewById(R.id.root)).addView(rowLayout);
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
		// Only views that got a Tag in setLayout have this listener, so the cast holds for every
		// tile and button that can be clicked.
		int mode = ((Tag)v.getTag()).mode;
		String projectName = ((Tag)v.getTag()).projectName;
		
		if(mode == Tag.MODE_RUN){
			if(getString(R.string.project_new).equalsIgnoreCase(projectName)){
				showAddProjectDialog();
			}else{
				// The directory is switched before any Bluetooth check, so a run that ends in the
				// device picker or the enable request still leaves this project selected.
				changeDir(projectName);
				
				Intent intent;
				if(BTConnection.isEnableBluetooth()){
			        // A stored device address is taken as an earlier connection; without one the
			        // picker opens, and the launch resumes in onActivityResult.
			        String address = PreferenceManager.getDefaultSharedPreferences(mContext).getString("extra_device_address", null);
			        if(address == null){
			        	Toast.makeText(mContext, getString(R.string.no_connection_history), Toast.LENGTH_SHORT).show();
			        	Intent serverIntent = new Intent(mContext, DeviceListActivity.class);
				        startActivityForResult(serverIntent, DeviceListActivity.REQ_CODE);
				        return;
			        }
					intent = new Intent(mContext, SmartActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				} else {
				    // With Bluetooth off, the system enable request is shown instead of the
				    // project, and the user must tap the tile again.
				    intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				    Toast.makeText(mContext, getString(R.string.enable_bluetooth_then_run_again), Toast.LENGTH_LONG).show();
				}
				startActivity(intent);
	        }
		}else{
			// Edit mode handles the "new project" name the same way, but otherwise opens
			// FunctionActivity without any Bluetooth check.
			if(getString(R.string.project_new).equalsIgnoreCase(projectName)){
				showAddProjectDialog();
			}else{
				changeDir(projectName);
				
				Intent intent = new Intent(mContext, FunctionActivity.class);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Example projects store the title taken from their string resource, the same text setLayout
	 * shows, so the highlight check matches. Custom projects store the folder name, which is also
	 * their title. On any exception, such as a missing resource, the stack trace is printed and
	 * the stored name keeps its old value.
	 */
	public void changeDir(String projectName){
		try{
			String projectGroup = getString(R.string.label_smart_project_custom);
			if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)){
				projectGroup = getString(R.string.label_smart_project_example);
				
				Dir.changeDir(mContext, projectName, projectGroup);
				String titleTemp = getString(R.string.label_smart_project_example) + "/" + getString(getResources().getIdentifier(projectName, "string", mContext.getPackageName()));
				mPref.edit().putString("pref_project_name", titleTemp.split("/")[1]).commit();
			}else{
				Dir.changeDir(mContext, projectName, projectGroup);
				mPref.edit().putString("pref_project_name", projectName).commit();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog has no buttons: Enter or a touch outside closes it, and every dismissal tries to
	 * create a project from the trimmed text.
	 */
	private void showAddProjectDialog() {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_edittext, null);
		final EditText editText = (EditText)view.findViewById(R.id.text);
		editText.setWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.project_new));
        builder.setView(view);

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		/* When the dialog is dismissed, create the entered project */
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
            	String newProjectName = editText.getText().toString().trim();
            	// Blank input is ignored, so closing without typing creates nothing.
            	if(newProjectName.length()>0){
            		try{
            			ArrayList<String> projectList = new ArrayList<String>();
            			File customDir = new File(ApplicationROBOTIS.CUSTOM_DIR);
            			// Duplicates are found by an exact, case-sensitive match against existing
            			// custom folder names; if the listing fails, the catch shows the generic
            			// error toast.
            			for(File file : customDir.listFiles()){
            				if(file.isDirectory()){
            					projectList.add(file.getName());
            				}
            			}
            			if(projectList.contains(newProjectName)){
            				Toast.makeText(mContext, getString(R.string.project_exist), Toast.LENGTH_SHORT).show();
            				return;
            			}
						Dir.makeDir(mContext, newProjectName);
	            		Toast.makeText(mContext, getString(R.string.project_added), Toast.LENGTH_SHORT).show();
	            		// The grid is rebuilt at once after the folder is created.
	            		setLayout();
            		}catch(Exception e){
            			Toast.makeText(mContext, getString(R.string.error_project_new), Toast.LENGTH_SHORT).show();
            		}
            	}
            }
        });
        /* When enter key is clicked */
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
	            boolean isDone = false;
		    	// Acts only on key release, so one Enter press dismisses once; returning true
		    	// consumes the event.
		    	if (KeyEvent.KEYCODE_ENTER == keyCode  && KeyEvent.ACTION_UP == event.getAction()) {
		            dialog.dismiss();
		    		isDone = true;
		        }
		        return isDone;
	    	}
	    });
		dialog.show();
	}
	
	/**
	 * Returns the subdirectory names sorted, with the "new project" label inserted at index 0
	 * after sorting so it always comes first. If the directory can't be listed, the stack trace is
	 * printed and the list is returned without that label.
	 */
	private ArrayList<String> getProjectList(String startDir) {
		ArrayList<String> projectList = new ArrayList<String>();
		try {
			File fileDir = new File(startDir);
			File[] listFile = fileDir.listFiles();
			for(File file : listFile){
				if(file.isDirectory()){
					projectList.add(file.getName());
				}
			}
			
			Collections.sort(projectList);
			projectList.add(0, getString(R.string.project_new));
			return projectList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return projectList;
	}
}
