/*
 * Builds a camera recording screen in code, stacking a CameraView preview under a camera-switch
 * button and a bottom panel with a zoom seek bar, its range labels and a START/STOP toggle. The
 * chosen camera id lives in mCameraId, is kept across recreation through the saved instance state,
 * and decides which camera onResume reopens. The camera is released in onPause and reopened in
 * onResume, and the zoom bar's range is read from whichever camera is open after every switch.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.iot.util.CustomTitleBar;

public class CameraRecordActivity extends Activity{

	Activity mActivity;
	LinearLayout mLayout;
	CameraView mCameraView;
	CustomTitleBar mTitleBar;

	int mCameraId = 0;
	boolean mRecord = false;
	SurfaceHolder mHolder;
	Camera mCamera;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;

		// On first launch there is no bundle, so the default id 0 stands; after recreation the id
		// written by onSaveInstanceState is restored.
		if(savedInstanceState != null)
			mCameraId = savedInstanceState.getInt("cameraId", 0);


		mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
		mTitleBar.setTitle(R.string.camera_record);

		mLayout = (LinearLayout)findViewById(R.id.root);
		mCameraView = new CameraView(mActivity, false);

		//*CAMERA SETTING*//
		if(!mCameraView.openCamera(mCameraId))	//set the chosen camera, so the zoom range below is its own
			finish();

		final TextView curValue = new TextView(getApplicationContext());
		curValue.setText(String.format(getString(R.string.zoom_description), 0));
		curValue.setGravity(Gravity.CENTER);

		final SeekBar seekbar = new SeekBar(getApplicationContext());
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		seekbar.setMax(mCameraView.getMaxZoom());
		seekbar.setPadding(20, 0, 20, 0);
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
				curValue.setText(String.format(getString(R.string.zoom_description), progress));
				mCameraView.setZoom(progress);
			}
		});

		// One params object, weight 1, is shared by both range labels so they split the row
		// equally, with min pinned left and max pinned right.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		TextView minValue = new TextView(getApplicationContext());
		minValue.setLayoutParams(params);
		minValue.setText("0");
		minValue.setGravity(Gravity.LEFT);

		final TextView maxValue = new TextView(getApplicationContext());
		maxValue.setLayoutParams(params);
		maxValue.setText(""+mCameraView.getMaxZoom());
		maxValue.setGravity(Gravity.RIGHT);
		//*ETC*//
		final ImageView change = new ImageView(getApplicationContext());
		change.setImageResource(R.drawable.camera_mode);
		change.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting progress first zooms the current camera back to 0 and keeps the
				// progress inside the new camera's range, which may be smaller.
				seekbar.setProgress(0);
				// Toggles between ids 0 and 1; any id other than 0 goes to 0.
				if(mCameraId!=0){
					mCameraView.openCamera(0);
					mCameraId = 0;
				} else {
					mCameraView.openCamera(1);
					mCameraId = 1;
				}
				// The label and the bar maximum must be refreshed after opening, since getMaxZoom
				// now reports the newly opened camera.
				maxValue.setText(""+mCameraView.getMaxZoom());
				seekbar.setMax(mCameraView.getMaxZoom());
			}
		});

		LinearLayout btnLayout = new LinearLayout(getApplicationContext());
		btnLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		btnLayout.addView(change);
		btnLayout.setWeightSum(1);
		//*ACTION*//
		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		linearLayout.setPadding(20, 0, 20, 0);
		linearLayout.addView(minValue);
		linearLayout.addView(maxValue);

		final Button btnStart = new Button(getApplicationContext());
		btnStart.setBackgroundResource(R.drawable.gradient_white);
		btnStart.setText("START");
		btnStart.getBackground().setAlpha(200);

		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped before record is called, so record receives the new state:
				// true starts, false stops.
				mRecord = !mRecord;

				mCameraView.record(mRecord);
				if(mRecord) {
					// The switch button is hidden while recording, so the camera cannot be changed
					// in the middle of a recording.
					change.setVisibility(View.INVISIBLE);
					((Button) v).setText("STOP");
				} else {
					change.setVisibility(View.VISIBLE);
					((Button) v).setText("START");
				}
			}
		});


		LinearLayout actionLayout = new LinearLayout(getApplicationContext());
		actionLayout.setOrientation(LinearLayout.VERTICAL);
		actionLayout.setGravity(Gravity.BOTTOM);
		actionLayout.addView(curValue);
		actionLayout.addView(seekbar);
		actionLayout.addView(linearLayout);
		actionLayout.addView(btnStart);

		// FrameLayout draws children in the order added, so the preview is at the back and the
		// switch button and bottom-aligned action panel sit over it.
		FrameLayout frame = new FrameLayout(getApplicationContext());
		frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		frame.addView(mCameraView);
		frame.addView(btnLayout);
		frame.addView(actionLayout);
		mLayout.addView(frame);

		Toast.makeText(getApplicationContext(), getString(R.string.camera_record_description), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		// Maps any id other than 1 to camera 0, e.g. 0 reopens 0 and 1 reopens 1; if opening fails
		// the activity is closed.
		if(!mCameraView.openCamera((mCameraId!=1)? 0 : 1))
			finish();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Releasing here pairs with the reopen in onResume, so the camera is not held while the
		// activity is paused.
		mCameraView.releaseCamera();
		super.onPause();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved under the same key that onCreate reads back.
		outState.putInt("cameraId", mCameraId);
		super.onSaveInstanceState(outState);
	}
}
