/*
 * Shows a full-screen camera preview with a zoom slider, a button that switches between back and
 * front cameras, and a capture button. The camera is opened in onCreate, reopened in onResume and
 * released in onPause, and the chosen camera id survives restarts through the saved-instance
 * bundle. When started with the boolean extra startActivityForResult, capture saves the image, a
 * background thread polls until the saved file decodes, and the activity returns the path as
 * savedFilePath with RESULT_OK. Otherwise capture(true) is called and the activity stays open.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.iot.util.CustomTitleBar;

public class CameraCaptureActivity extends Activity {
	
	CameraView mCameraView;
	
	Activity mActivity;
	/**
	 * Id of the camera in use, toggled by the switch button and written out in
	 * onSaveInstanceState.
	 */
	int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	LinearLayout mLayout;
	CustomTitleBar mTitleBar;
	
	SurfaceHolder mHolder;
	Camera mCamera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		// Restores the camera chosen before a restart; it is opened below, so the zoom range is
		// its own.
		if( savedInstanceState != null )
			mCameraId = savedInstanceState.getInt( "cameraId", Camera.CameraInfo.CAMERA_FACING_BACK );
		
		mTitleBar = new CustomTitleBar(CameraCaptureActivity.this, R.layout.preview_empty);
		mTitleBar.setTitle( R.string.camera_capture );
		
		mLayout = (LinearLayout)findViewById(R.id.root);
		mCameraView = new CameraView(mActivity, false);
		
		// finish() only schedules closing, so the rest of onCreate still runs after a failed open.
		if( !mCameraView.openCamera( mCameraId ) )
			finish();

		final TextView curValue = new TextView(getApplicationContext());
		// The label starts at zoom 0, matching the seek bar's initial progress.
		curValue.setText(String.format(getString(R.string.zoom_description), 0));
		curValue.setGravity(Gravity.CENTER);
		
		final SeekBar seekbar = new SeekBar(getApplicationContext());
		seekbar.setProgressDrawable( getResources().getDrawable(R.drawable.seekbar_progress) );
		// The slider range follows the open camera's maximum zoom and is reset whenever the camera
		// changes.
		seekbar.setMax(mCameraView.getMaxZoom());
		seekbar.setPadding(20, 0, 20, 0);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				curValue.setText(String.format(getString(R.string.zoom_description), progress));
				// Each slider move is applied directly as the camera zoom level.
				mCameraView.setZoom(progress);
			}
		});
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.weight = 1;
		final TextView minValue = new TextView(getApplicationContext());
		minValue.setLayoutParams(param);
		minValue.setText("0");
		minValue.setGravity(Gravity.LEFT);
		
		final TextView maxValue = new TextView(getApplicationContext());
		maxValue.setLayoutParams(param);
		maxValue.setText(mCameraView.getMaxZoom() + "");
		maxValue.setGravity(Gravity.RIGHT);
		
		ImageView change = new ImageView(getApplicationContext());
		change.setImageResource(R.drawable.camera_mode);
		change.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zoom goes back to 0 before switching, since the other camera may have a smaller
				// zoom range.
				seekbar.setProgress(0);
				if( mCameraId != Camera.CameraInfo.CAMERA_FACING_BACK ) {
					mCameraView.openCamera( Camera.CameraInfo.CAMERA_FACING_BACK );
					mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				}
				else {
					mCameraView.openCamera( Camera.CameraInfo.CAMERA_FACING_FRONT );
					mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
				}
				
				// The max label and slider range are refreshed from the newly opened camera.
				maxValue.setText(mCameraView.getMaxZoom() + "");
				seekbar.setMax(mCameraView.getMaxZoom());
			}
		});
		
		LinearLayout btnLayout = new LinearLayout(getApplicationContext());
		btnLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		btnLayout.addView(change);
		btnLayout.setWeightSum(1);
		
		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		linearLayout.setPadding(20, 0, 20, 0);
		linearLayout.addView(minValue);
		linearLayout.addView(maxValue);
		
		Button btnStart = new Button(getApplicationContext());
		btnStart.setBackgroundResource(R.drawable.gradient_white);
		btnStart.setText("CAPTURE");
		// Alpha 200 of 255 leaves the button partly see-through over the preview.
		btnStart.getBackground().setAlpha(200);
		
		btnStart.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the result extra, capture(true) handles the shot and the activity stays
				// open.
				if( !getIntent().getBooleanExtra( "startActivityForResult", false ))
					mCameraView.capture( true );
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.completing_task_wait), Toast.LENGTH_SHORT).show();
					// Disabled so a second tap can't start another capture while the poll runs.
					v.setEnabled(false);
					mCameraView.capture(false, true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Polls up to 25 times at 200 ms, about 5 seconds, for the saved file
							// to appear and decode; after that the current path is returned, even
							// if still null.
							for( int index = 0; index < 25; index++ ) {
								try {
									Thread.sleep(200);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								if( mCameraView.mSavedfilePath != null ){
									// check if saved file is correct
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									Bitmap bm = BitmapFactory.decodeFile( mCameraView.mSavedfilePath, options );
									// Calculate inSampleSize
									options.inSampleSize = calculateInSampleSize( options, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight() );

									// Lowers the sample size by one, e.g. 3 to 2, so the test
									// decode is a little larger than screen scale.
									if( options.inSampleSize > 1 )
										options.inSampleSize--;

									// Decode bitmap with inSampleSize set
									options.inJustDecodeBounds = false;
									bm = BitmapFactory.decodeFile( mCameraView.mSavedfilePath, options );
									// A decoded bitmap means the file is readable; it is recycled
									// at once because only the check was needed.
									if ( bm != null ) {
										bm.recycle();
										break;
									}
								}
							}
							
							// Runs on the polling thread, so setResult and finish are called from
							// here rather than the UI thread.
							Intent retIntent = new Intent();
							retIntent.putExtra("savedFilePath", mCameraView.mSavedfilePath);
							setResult(Activity.RESULT_OK, retIntent);
							finish();
						}
					}).start();
				}
			}
		});
		
		LinearLayout actionLayout = new LinearLayout(getApplicationContext());
		actionLayout.setOrientation( LinearLayout.VERTICAL );
		actionLayout.setGravity(Gravity.BOTTOM);
		actionLayout.addView(curValue);
		actionLayout.addView(seekbar);
		actionLayout.addView(linearLayout);
		actionLayout.addView(btnStart);
		
		FrameLayout frame = new FrameLayout( getApplicationContext() );
		frame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		frame.addView(mCameraView);
		frame.addView(btnLayout);
		frame.addView(actionLayout);
		
		mLayout.addView(frame);
		
		if( !getIntent().getBooleanExtra( "startActivityForResult", false ))
			Toast.makeText(getApplicationContext(), getString(R.string.camera_capture_description), Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onResume() {
		// Reopens the last chosen camera; any id other than front falls back to the back camera.
		if( !mCameraView.openCamera( ( mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK ) ) )
			finish();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Released here and reopened in onResume, so the camera is held only while the activity is
		// in front.
		mCameraView.releaseCamera();
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate so the same camera reopens after a restart.
		outState.putInt( "cameraId", mCameraId );
		super.onSaveInstanceState(outState);
	}
	
	// To resize bitmap image
	public int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight ) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// 1 means full size; e.g. a 4000x3000 image against a 1080x1920 request gives
		// round(3.70)=4 and round(1.56)=2, and the smaller, 2, is chosen.
		int inSampleSize = 1;

		if( height > reqHeight || width > reqWidth ) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
}
