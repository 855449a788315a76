/*
 * Turns the camera flash on and off from a toggle button, through a 1x1 CameraView placed at the
 * front of the layout. onResume opens camera 0. onPause turns the flash off and releases the
 * camera, so the camera is held only while the screen is visible.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.prinotra.iot.util.CustomTitleBar;

/**
 * 플래시를 켜고 끌 수 있는 토글버튼이 있는 액티비티
 */
public class FlashActivity extends Activity {
	ToggleButton mButton;
	Camera mCamera; // 디바이스에 접근하기 위한 카메라
	CameraView mCameraView; // 카메라 프리뷰를 화면에 출력하기 위한 서피스 뷰
	LinearLayout mLayout;
	CustomTitleBar mTitleBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
		mTitleBar.setTitle(R.string.flash);

		mLayout = (LinearLayout) findViewById(R.id.root);
		
		mButton = new ToggleButton(getApplicationContext());
		mButton.setBackgroundResource(R.drawable.gradient_white);

		mButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// With no camera view or no flash, the toggle is reset and disabled, and a notice
				// is shown.
				if (mCameraView == null || !mCameraView.hasFlash()) {
					mButton.setChecked(false);
					mButton.setEnabled(false);
					Toast.makeText(getApplicationContext(), getString(R.string.not_support_the_device), Toast.LENGTH_LONG).show();
				} else {
					if (isChecked) {
						mCameraView.setFlash(true);
					} else {
						mCameraView.setFlash(false);
					}
				}

			}
		});

		mLayout.addView(mButton);

		// 1x1 크기의 카메라 뷰를 레이아웃 맨 앞에 넣는다
		mCameraView = new CameraView(this, false);
		mLayout.addView(mCameraView, 0);
		mCameraView.setLayoutParams(new LayoutParams(1, 1));

	}
	
	@Override
	protected void onResume() {
		try {
			// A failed open disables the toggle, so flash requests cannot reach a camera that is
			// not open.
			mCameraView.openCamera(0);
		} catch (Exception e) {
			e.printStackTrace();
			mButton.setEnabled(false);
			Toast.makeText(getApplicationContext(), getString(R.string.not_support_the_device), Toast.LENGTH_LONG).show();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unchecking fires the listener, which turns the flash off before the camera is released.
		// If the toggle is already unchecked, nothing fires.
		mButton.setChecked(false);
		mCameraView.releaseCamera();
	}
}
