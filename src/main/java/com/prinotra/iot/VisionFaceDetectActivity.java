/*
 * Shows a live camera preview with a face detection overlay, a zoom slider, a camera switch icon
 * and a button toggling the overlay's auto display option. The camera is opened in onCreate so
 * that the zoom range is known while the controls are built. It is reopened in onResume and
 * released in onPause. Only the camera id is kept in the saved-state bundle. The zoom slider and
 * the switch icon share the seek bar and the max label, and the toggle state is pushed into a
 * static setting that onDestroy turns back off.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinotra.iot.db.ControlTable;
import com.prinotra.iot.util.CustomTitleBar;

public class VisionFaceDetectActivity extends Activity {

	CustomTitleBar mTitleBar;
	LinearLayout mLayout;

	CameraView mCameraView;
	int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Local copy of the auto display toggle. It is not saved in the bundle, so each new instance
	 * starts off, which matches the reset done in onDestroy.
	 */
	boolean mAutoDisplayFg = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mCameraId = savedInstanceState.getInt("cameraId", Camera.CameraInfo.CAMERA_FACING_BACK);
		}
		mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
		mTitleBar.setTitle(R.string.face_detect);

		mLayout = (LinearLayout) findViewById(R.id.root);

		// Fixed RGB color index; this screen keeps no color choice in its state.
		mCameraView = new CameraView(this, ControlTable.COLORS.RGB.index, false);

		// Ids other than front fall back to back. The screen finishes if the camera cannot be
		// opened, since the zoom controls below read its range.
		if (!mCameraView.openCamera(mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
			finish();
		}
		final CameraDataView cameraDataView = new CameraDataView(getApplicationContext(), true);
		// Static call, so face detection mode is set for the class rather than for cameraDataView.
		CameraDataView.setFunction(CameraDataView.FUNCTION_FACE_DETECT);

		final TextView curValue = new TextView(getApplicationContext());
		curValue.setText(String.format(getString(R.string.zoom_description), 0));
		curValue.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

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

		Button autoDisplayFg = new Button(getApplicationContext());
		autoDisplayFg.setBackgroundResource(R.drawable.gradient_white);
		autoDisplayFg.setText(R.string.auto_display_fg_on_face_detection);
		autoDisplayFg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAutoDisplayFg = !mAutoDisplayFg;
				// Flips the local flag and passes it through the static setter, so the flag and
				// the overlay's setting change together.
				CameraDataView.autoDisplayFg(mAutoDisplayFg);
			}
		});

		ImageView change = new ImageView(getApplicationContext());
		change.setImageResource(R.drawable.camera_mode);
		change.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When progress was nonzero, zeroing the slider first runs its listener. That
				// resets the label and the old camera's zoom before switching.
				seekbar.setProgress(0);
				if (mCameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
					mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
					mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				} else {
					mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
					mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
				}
				// Refreshed after the switch because the newly opened camera may have a different
				// maximum zoom.
				maxValue.setText("" + mCameraView.getMaxZoom());
				seekbar.setMax(mCameraView.getMaxZoom());
			}
		});

		LinearLayout btnLayout = new LinearLayout(getApplicationContext());
		// Vertical, so the auto display button sits above the camera switch icon.
		btnLayout.setOrientation(LinearLayout.VERTICAL);
		btnLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		btnLayout.addView(autoDisplayFg);
		btnLayout.addView(change);

		FrameLayout frame = new FrameLayout(getApplicationContext());
		frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Later children draw on top: preview, overlay, buttons, then zoom controls.
		frame.addView(mCameraView);
		frame.addView(cameraDataView);
		frame.addView(btnLayout);
		frame.addView(zoomLayout);
		mLayout.addView(frame);

	}

	@Override
	protected void onResume() {
		if (!mCameraView.openCamera(mCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT)) {
			finish();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		mCameraView.releaseCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Turns the static auto display setting off so it does not stay on after this screen is
		// gone.
		CameraDataView.autoDisplayFg(false);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("cameraId", mCameraId);
		super.onSaveInstanceState(outState);
	}

}
