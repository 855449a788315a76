/*
 * Shows a live camera preview for line detection, with a zoom slider, four color buttons and a
 * front/back camera switch, all built in code and added to the layout found by R.id.root. The
 * chosen camera and color index are kept in mCameraId and mColorIndex. onSaveInstanceState stores
 * them and onCreate reads them back. onCreate builds the views, onResume opens the camera and
 * reapplies the color, and onPause releases the camera. A color click updates the field, the
 * CameraView and the button text together, so all three stay in step.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.prinotra.iot.db.ControlTable;
import com.prinotra.iot.util.CustomTitleBar;

public class VisionLineFollowertActivity extends Activity {

	LinearLayout mLayout;
    CameraView mCameraView;
    Button mBlack;
    Button mRed;
    Button mGreen;
    Button mBlue;
    CustomTitleBar mTitleBar;

    /**
     * Only the FRONT and BACK constants are ever assigned here, and every open call maps any value
     * other than FRONT to BACK.
     */
    int mCameraId = CameraInfo.CAMERA_FACING_BACK;
    /**
     * Starts at BLACK, which is why the BLACK button is given white text below as the initial
     * selection.
     */
    int mColorIndex = ControlTable.COLORS.BLACK.index;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys are written together in onSaveInstanceState, so getInt's default of 0 for
        // colorIndex only applies if that key is absent.
        if (savedInstanceState != null) {
            mCameraId = savedInstanceState.getInt("cameraId", CameraInfo.CAMERA_FACING_BACK);
            mColorIndex = savedInstanceState.getInt("colorIndex");
        }

        mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
        mTitleBar.setTitle(R.string.line_detect);
        mLayout = (LinearLayout)findViewById(R.id.root);
        mCameraView = new CameraView(this, mColorIndex, false);

        // A false result from openCamera finishes the activity.
        if(!mCameraView.openCamera(mCameraId == CameraInfo.CAMERA_FACING_FRONT ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK))
            finish();

        CameraDataView cameraDataView = new CameraDataView(getApplicationContext(), true);
        cameraDataView.setFunction(CameraDataView.FUNCTION_LINE_DETECT);

        final TextView curValue = new TextView(getApplicationContext());
        curValue.setText(String.format(getString(R.string.zoom_description), 0));
        curValue.setGravity(Gravity.CENTER);

        final SeekBar seekbar = new SeekBar(getApplicationContext());
        seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
        // The slider runs from 0 to the maximum zoom that CameraView reports for the open camera,
        // and it is reset whenever the camera is switched.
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

        // This one weighted params object is shared by the min/max labels and by the four color
        // buttons. Views in each row therefore split the spare width equally, two ways for the
        // labels and four ways for the buttons.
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

        mBlack = new Button(getApplicationContext());
        // BLACK starts with white text because it is the default selection, and the other buttons
        // start with black text.
        mBlack.setTextColor(Color.WHITE);
        mBlack.setBackgroundResource(R.drawable.gradient_white);
        mBlack.setText("BLACK");
        mBlack.getBackground().setAlpha(200);
        mBlack.setLayoutParams(params);
        mBlack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The field is updated first so that a later save or resume uses the same color
            	// that the view was given.
            	mColorIndex = ControlTable.COLORS.BLACK.index;
                mCameraView.setColorIndex(mColorIndex);
                setButtonTextColorOn(Color.BLACK);
            }
        });

        mRed = new Button(getApplicationContext());
        mRed.setTextColor(Color.BLACK);
        mRed.setBackgroundResource(R.drawable.gradient_white);
        mRed.setText("RED");
        mRed.getBackground().setAlpha(200);
        mRed.setLayoutParams(params);
        mRed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	mColorIndex = ControlTable.COLORS.RED.index;
                mCameraView.setColorIndex(mColorIndex);
                setButtonTextColorOn(Color.RED);
            }
        });

        mGreen = new Button(getApplicationContext());
        mGreen.setTextColor(Color.BLACK);
        mGreen.setBackgroundResource(R.drawable.gradient_white);
        mGreen.setText("GREEN");
        mGreen.getBackground().setAlpha(200);
        mGreen.setLayoutParams(params);
        mGreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	mColorIndex = ControlTable.COLORS.GREEN.index;
                mCameraView.setColorIndex(mColorIndex);
                setButtonTextColorOn(Color.GREEN);
            }
        });

        mBlue = new Button(getApplicationContext());
        mBlue.setTextColor(Color.BLACK);
        mBlue.setBackgroundResource(R.drawable.gradient_white);
        mBlue.setText("BLUE");
        mBlue.getBackground().setAlpha(200);
        mBlue.setLayoutParams(params);
        mBlue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	mColorIndex = ControlTable.COLORS.BLUE.index;
                mCameraView.setColorIndex(mColorIndex);
                setButtonTextColorOn(Color.BLUE);
            }
        });

        final LinearLayout colorLayout = new LinearLayout(getApplicationContext());
        colorLayout.setGravity(Gravity.CENTER | Gravity.BOTTOM);
        colorLayout.addView(mBlack);
        colorLayout.addView(mRed);
        colorLayout.addView(mGreen);
        colorLayout.addView(mBlue);

        LinearLayout bottomLayout = new LinearLayout(getApplicationContext());
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setGravity(Gravity.CENTER | Gravity.BOTTOM);
        bottomLayout.addView(zoomLayout);
        bottomLayout.addView(colorLayout);

        // Tapping this image toggles between the front and back cameras.
        ImageView change = new ImageView(getApplicationContext());
        change.setImageResource(R.drawable.camera_mode);
        change.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        change.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is reset before the switch, so the label and zoom go back to 0 through
                // the listener (if progress was not already 0) while the old camera is still open.
                seekbar.setProgress(0);
                if(mCameraId != CameraInfo.CAMERA_FACING_BACK) {
                    mCameraView.openCamera(CameraInfo.CAMERA_FACING_BACK);
                    mCameraId = CameraInfo.CAMERA_FACING_BACK;
                } else {
                    mCameraView.openCamera(CameraInfo.CAMERA_FACING_FRONT);
                    mCameraId = CameraInfo.CAMERA_FACING_FRONT;
                }

                // The newly opened camera may report a different maximum zoom, so both the label
                // and the slider range are refreshed.
                maxValue.setText("" + mCameraView.getMaxZoom());
                seekbar.setMax(mCameraView.getMaxZoom());
            }
        });

        LinearLayout btnLayout = new LinearLayout(getApplicationContext());
        btnLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        btnLayout.addView(change);

        // FrameLayout children stack in the order they are added: the preview is at the back, the
        // data overlay above it, then the switch button row at the top. bottomLayout fills the
        // frame, and its gravity pushes the zoom and color rows down to the bottom edge.
        FrameLayout frame = new FrameLayout(getApplicationContext());
        frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frame.addView(mCameraView);
        frame.addView(cameraDataView);
        frame.addView(btnLayout);
        frame.addView(bottomLayout);

        mLayout.addView(frame);
    }

    /**
     * This reopens the camera chosen in mCameraId each time the activity returns to the
     * foreground, pairing with releaseCamera in onPause. It then reapplies the color index and
     * highlights the matching button. An index matching none of the four leaves the button colors
     * as they were.
     */
    protected void onResume() {
        if(!mCameraView.openCamera(mCameraId == CameraInfo.CAMERA_FACING_FRONT ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK))
            finish();
        mCameraView.setColorIndex(mColorIndex);
        if(mColorIndex == ControlTable.COLORS.BLACK.index) {
        	setButtonTextColorOn(Color.BLACK);
        } else if(mColorIndex == ControlTable.COLORS.RED.index) {
        	setButtonTextColorOn(Color.RED);
        } else if(mColorIndex == ControlTable.COLORS.GREEN.index) {
        	setButtonTextColorOn(Color.GREEN);
        } else if(mColorIndex == ControlTable.COLORS.BLUE.index) {
        	setButtonTextColorOn(Color.BLUE);
        }
        super.onResume();
    }

    protected void onPause() {
        // The camera is released whenever the activity leaves the foreground, and onResume opens
        // it again.
        mCameraView.releaseCamera();
        super.onPause();
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("cameraId", mCameraId);
        outState.putInt("colorIndex", mColorIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * All four buttons are first reset to black text, then the one matching color turns white. For
     * example, Color.RED leaves only RED white, and any other color leaves all four black.
     */
    void setButtonTextColorOn(int color) {
        mBlack.setTextColor(Color.BLACK);
        mRed.setTextColor(Color.BLACK);
        mGreen.setTextColor(Color.BLACK);
        mBlue.setTextColor(Color.BLACK);

        if(Color.BLACK == color)
            mBlack.setTextColor(Color.WHITE);
        else if(Color.RED == color)
            mRed.setTextColor(Color.WHITE);
        else if(Color.GREEN == color)
            mGreen.setTextColor(Color.WHITE);
        else if(Color.BLUE == color)
            mBlue.setTextColor(Color.WHITE);
    }
}
