/*
 * Shows a live camera preview for movement detection, with a zoom slider and a front/back camera
 * switch built in code inside the layout found by R.id.root. mCameraId and mColorIndex survive
 * recreation through onSaveInstanceState and the restore at the start of onCreate. onCreate builds
 * the views, onResume opens the camera and passes the color index to CameraView, and onPause
 * releases the camera. The color index is never changed here, so it stays at its RGB default or at
 * the restored value.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.prinotra.iot.db.ControlTable;
import com.prinotra.iot.util.CustomTitleBar;

public class VisionMovementDetectActivity extends Activity {

	LinearLayout mLayout;
	CameraView mCameraView;
    CustomTitleBar mTitleBar;

    int mCameraId = CameraInfo.CAMERA_FACING_BACK;
    /**
     * Unlike the line follower, which lets the user pick a color, this screen keeps the RGB index
     * for the whole session.
     */
    int mColorIndex = ControlTable.COLORS.RGB.index;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Both keys are always saved together, so getInt's fallback of 0 for colorIndex only
            // matters when the key is missing.
            mCameraId = savedInstanceState.getInt("cameraId", CameraInfo.CAMERA_FACING_BACK);
            mColorIndex = savedInstanceState.getInt("colorIndex");
        }

        mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
        mTitleBar.setTitle(R.string.movement_detect);
        mLayout = (LinearLayout)findViewById(R.id.root);
        mCameraView = new CameraView(this, mColorIndex, false);

        // Any id other than FRONT opens the back camera, and a failed open finishes the activity.
        if(!mCameraView.openCamera(mCameraId == CameraInfo.CAMERA_FACING_FRONT ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK))
            finish();

        CameraDataView cameraDataView = new CameraDataView(getApplicationContext(), true);
        cameraDataView.setFunction(CameraDataView.FUNCTION_MOVEMENT_DETECT);

        final TextView curValue = new TextView(getApplicationContext());
        curValue.setText(String.format(getString(R.string.zoom_description), 0));
        curValue.setGravity(Gravity.CENTER);

        final SeekBar seekbar = new SeekBar(getApplicationContext());
        seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
        // The slider range comes from the maximum zoom of whichever camera is currently open.
        seekbar.setMax(mCameraView.getMaxZoom());
        seekbar.setPadding(20, 0, 20, 0);
        seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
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

        // Both labels share this weighted params object, which splits the row and puts 0 at the
        // left and the maximum at the right.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;

        TextView minValue = new TextView(getApplicationContext());
        minValue.setLayoutParams(params);
        minValue.setText("0");
        minValue.setGravity(Gravity.LEFT);

        TextView maxValue = new TextView(getApplicationContext());
        maxValue.setLayoutParams(params);
        maxValue.setText(mCameraView.getMaxZoom() + "");
        maxValue.setGravity(Gravity.RIGHT);

        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setPadding(20, 0, 20, 0);
        linearLayout.addView(minValue);
        linearLayout.addView(maxValue);

        LinearLayout zoomLayout = new LinearLayout(getApplicationContext());
        zoomLayout.setOrientation(LinearLayout.VERTICAL);
        zoomLayout.setGravity(Gravity.CENTER | Gravity.BOTTOM);
        zoomLayout.addView(curValue);
        zoomLayout.addView(seekbar);
        zoomLayout.addView(linearLayout);

        LinearLayout bottomLayout = new LinearLayout(getApplicationContext());
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setGravity(Gravity.CENTER | Gravity.BOTTOM);
        bottomLayout.addView(zoomLayout);

        ImageView change = new ImageView(getApplicationContext());
        change.setImageResource(R.drawable.camera_mode);
        change.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        change.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress goes back to 0 before the other camera opens, so the label resets
                // through the listener (unless progress was already 0).
                seekbar.setProgress(0);
                if(mCameraId != CameraInfo.CAMERA_FACING_BACK) {
                    mCameraView.openCamera(CameraInfo.CAMERA_FACING_BACK);
                    mCameraId = CameraInfo.CAMERA_FACING_BACK;
                } else {
                    mCameraView.openCamera(CameraInfo.CAMERA_FACING_FRONT);
                    mCameraId = CameraInfo.CAMERA_FACING_FRONT;
                }

                // The new camera's maximum zoom may differ, so the label and slider range are
                // updated after the switch.
                maxValue.setText("" + mCameraView.getMaxZoom());
                seekbar.setMax(mCameraView.getMaxZoom());
            }
        });

        LinearLayout btnLayout = new LinearLayout(getApplicationContext());
        btnLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        btnLayout.addView(change);

        // The preview is added first so the data overlay, switch button and zoom controls are
        // drawn on top of it.
        FrameLayout frame = new FrameLayout(getApplicationContext());
        frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frame.addView(mCameraView);
        frame.addView(cameraDataView);
        frame.addView(btnLayout);
        frame.addView(bottomLayout);

        mLayout.addView(frame);
    }

    /**
     * The camera opens on every return to the foreground, matching releaseCamera in onPause. The
     * stored color index is then handed to CameraView again.
     */
    protected void onResume() {
        if(!mCameraView.openCamera(mCameraId == CameraInfo.CAMERA_FACING_FRONT ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK))
            finish();
        mCameraView.setColorIndex(mColorIndex);
        super.onResume();
    }

    protected void onPause() {
        mCameraView.releaseCamera();
        super.onPause();
    }

    /**
     * Saves the two values that onCreate restores under the same keys.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("cameraId", mCameraId);
        outState.putInt("colorIndex", mColorIndex);
        super.onSaveInstanceState(outState);
    }
}
