/*
 * Shows a live camera preview with a color detection overlay, a zoom slider and an icon that
 * switches between the back and front cameras. The chosen camera and color index survive
 * recreation through the saved-state bundle. The camera is opened in onCreate so that the zoom
 * range is known while the controls are built. It is reopened with the color index reapplied in
 * onResume and released in onPause. The zoom slider and the switch icon share the seek bar and the
 * max label, which the switch refreshes for the newly opened camera.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinotra.iot.db.ControlTable;
import com.prinotra.iot.util.CustomTitleBar;

public class VisionColorDetectActivity extends Activity {

	CustomTitleBar mTitleBar;
	LinearLayout mLayout;

	CameraView mCameraView;

	int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Color index handed to CameraView. It is restored from saved state and reapplied on every
	 * resume.
	 */
	int mColorIndex = ControlTable.COLORS.RGB.index;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mCameraId = savedInstanceState.getInt("cameraId", Camera.CameraInfo.CAMERA_FACING_BACK);
			// No default is given, so a bundle without this key yields 0.
			mColorIndex = savedInstanceState.getInt("colorIndex");
		}

		mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
		mTitleBar.setTitle(R.string.color_detect);

		mLayout = (LinearLayout) findViewById(R.id.root);
		mCameraView = new CameraView(this, mColorIndex, false);

		// Any id other than front is treated as back. If the camera cannot be opened the screen
		// finishes, since later steps read the camera's zoom range.
		if (!mCameraView.openCamera(mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
			finish();
		}
		final CameraDataView cameraDataView = new CameraDataView(getApplicationContext(), true);
		// Static call, so the detection mode is set on the class as a whole rather than on the
		// cameraDataView instance.
		CameraDataView.setFunction(CameraDataView.FUNCTION_COLOR_DETECT);

		final TextView curValue = new TextView(getApplicationContext());
		curValue.setText(String.format(getString(R.string.zoom_description), 0));
		curValue.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		final SeekBar seekbar = new SeekBar(getApplicationContext());
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		// The slider runs from 0 to the camera's maximum zoom, and each progress step is passed
		// straight to setZoom.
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
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				curValue.setText(String.format(getString(R.string.zoom_description), progress));
				mCameraView.setZoom(progress);
			}
		});

		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.weight = 1;

		TextView minValue = new TextView(getApplicationContext());
		minValue.setLayoutParams(params);
		minValue.setText("0");
		minValue.setGravity(Gravity.LEFT);

		final TextView maxValue = new TextView(getApplicationContext());
		maxValue.setLayoutParams(params);
		maxValue.setText("" + mCameraView.getMaxZoom());
		maxValue.setGravity(Gravity.RIGHT);

		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		linearLayout.setPadding(20, 0, 20, 0);
		linearLayout.addView(minValue);
		linearLayout.addView(maxValue);

		LinearLayout zoomLayout = new LinearLayout(getApplicationContext());
		zoomLayout.setOrientation(LinearLayout.VERTICAL);
		zoomLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		zoomLayout.addView(curValue);
		zoomLayout.addView(seekbar);
		zoomLayout.addView(linearLayout);

		LinearLayout bottomLayout = new LinearLayout(getApplicationContext());
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		bottomLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		bottomLayout.addView(zoomLayout);

		ImageView change = new ImageView(getApplicationContext());
		change.setImageResource(R.drawable.camera_mode);
		change.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When progress was nonzero, resetting it to 0 first runs the change listener.
				// That zeroes the label and the old camera's zoom before the switch.
				seekbar.setProgress(0);
				if (mCameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
					mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
					mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				} else {
					mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
					mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
				}
				// The new camera may report a different maximum zoom, so the label and the slider
				// range are refreshed after it opens.
				maxValue.setText("" + mCameraView.getMaxZoom());
				seekbar.setMax(mCameraView.getMaxZoom());
			}
		});

		LinearLayout btnLayout = new LinearLayout(getApplicationContext());
		btnLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		btnLayout.addView(change);

		FrameLayout frame = new FrameLayout(getApplicationContext());
		frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// FrameLayout draws later children on top: the preview at the bottom, then the overlay,
		// the switch icon and the zoom controls.
		frame.addView(mCameraView);
		frame.addView(cameraDataView);
		frame.addView(btnLayout);
		frame.addView(bottomLayout);
		mLayout.addView(frame);

	}

	@Override
	protected void onResume() {
		// Reopens the camera released in onPause, finishing the screen if that fails.
		if (!mCameraView.openCamera(mCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT)) {
			finish();
		}
		mCameraView.setColorIndex(mColorIndex);
		super.onResume();
	}

	@Override
	protected void onPause() {
		mCameraView.releaseCamera();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("cameraId", mCameraId);
		outState.putInt("colorIndex", mColorIndex);
		super.onSaveInstanceState(outState);
	}

}
