/*
 * Measures how hard the device is shaken from accelerometer readings, shows that value, and
 * vibrates whenever it rises above a threshold the user picks on a seek bar. onCreate builds every
 * widget in code and adds it to the root layout, which is looked up after the title bar is
 * created. onResume registers this activity for accelerometer events and onPause unregisters it.
 * onSensorChanged turns each sample into a speed, averages a five-slot history, clamps it,
 * compares it with the seek bar's progress and updates the display.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.prinotra.iot.util.CustomTitleBar;

public class SensorShakeActivity extends Activity implements SensorEventListener {

	private CustomTitleBar mTitleBar;
	
	/**
	 * Starting threshold; it sets both the seek bar's first progress and the first text of the
	 * threshold label.
	 */
	private final int DEFAULT_VALUE = 80;
	/**
	 * Upper bound used three ways: the seek bar's maximum, the right-hand scale label, and the
	 * clamp on the averaged speed.
	 */
	private static final int MAX_VALUE = 255;
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	
	/**
	 * Starts at 0, so the first event's gap is the whole epoch time in milliseconds, which passes
	 * the 50 ms test and yields a stored speed of about 0.
	 */
	private long mLastTime;
	private float mSpeed;
	/**
	 * Ring buffer of the latest five speeds, all zero at start, so the displayed average climbs
	 * gradually over the first samples.
	 */
	private float[] mSpeeds = new float[5];
	private float mLastX;
	private float mLastY;
	private float mLastZ;
	/**
	 * Index of the last slot written; it is advanced before writing, so the first sample lands in
	 * slot 1 and the index wraps from 4 back to 0.
	 */
	private int count = 0;
	
	private TextView mValueShake;
	private SeekBar mSeekbar;
	private CheckBox mFixOrientation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitleBar = new CustomTitleBar(this,R.layout.preview_empty);
		mTitleBar.setTitle(R.string.sensor_shake);
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.root);
		
		mFixOrientation = new CheckBox( getApplicationContext() );
		mFixOrientation.setLayoutParams( new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT) );
		mFixOrientation.setText( getString(R.string.label_fix_orientation) );
		mFixOrientation.setTextColor(Color.LTGRAY);
		
		// Checking the box locks the screen to its current orientation; unchecking hands
		// orientation back to the system.
		mFixOrientation.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
			        switch (getResources().getConfiguration().orientation) {
			        case Configuration.ORIENTATION_PORTRAIT:
			        	
			        	// On versions before FROYO the display rotation is not read, and only
			        	// plain portrait is requested.
			        	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO){
			        		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			        	}else{
			        		
				        	int rotation = getWindowManager().getDefaultDisplay().getRotation();
		
				            // A portrait configuration reported with rotation 90 or 180 is treated
				            // as upside down, so reverse portrait is locked.
				            if( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180 ) {
				                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				            }else{
				            	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
				            }
			        	}
			        	
			        	break;
			        case Configuration.ORIENTATION_LANDSCAPE:
			        	
			        	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO){
			        		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			        	}else{
				        	int rotation = getWindowManager().getDefaultDisplay().getRotation();
			
				            // In landscape, rotation 0 or 90 keeps normal landscape; any other
				            // rotation locks reverse landscape.
				            if( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ) {
				                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				            }else{
				                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				            }
			        	}
			        	break;
			        }
				}else{
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}});
		
		LinearLayout fixLayout = new LinearLayout( getApplicationContext() );
		fixLayout.setGravity(Gravity.CENTER);
		fixLayout.setBackgroundColor(Color.DKGRAY);
		fixLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		fixLayout.addView(mFixOrientation);
		
		
		final TextView curSetValue = new TextView( getApplicationContext() );
		curSetValue.setText( String.format(getString(R.string.volume_description),0) );
		curSetValue.setGravity(Gravity.CENTER);
		// Shows the default threshold, matching the seek bar's starting progress.
		curSetValue.setText( String.format(getString(R.string.shake_description),DEFAULT_VALUE) );
		curSetValue.setTextColor( Color.LTGRAY );
		
		mSeekbar = new SeekBar( getApplicationContext() );
		mSeekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		mSeekbar.setMax(MAX_VALUE);
		mSeekbar.setPadding(20, 0, 20, 0);
		mSeekbar.setProgress(DEFAULT_VALUE);
		mSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Only the label is updated here; onSensorChanged reads the threshold straight
				// from the seek bar, so no separate field is needed.
				curSetValue.setText( String.format(getString(R.string.shake_description),progress) );
			}
		});
		
		// Weight 1 on the shared params makes the "0" and maximum labels split their row evenly,
		// pushing them to opposite edges.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		
		TextView minValue = new TextView( getApplicationContext() );
		minValue.setLayoutParams(params);
		minValue.setText("0");
		minValue.setGravity(Gravity.LEFT);
		minValue.setTextColor( Color.LTGRAY );
		
		TextView maxValue = new TextView( getApplicationContext() );
		maxValue.setLayoutParams(params);
		maxValue.setText(""+MAX_VALUE);
		maxValue.setGravity(Gravity.RIGHT);
		maxValue.setTextColor( Color.LTGRAY );
		
		LinearLayout linearLayout = new LinearLayout( getApplicationContext() );
		linearLayout.setPadding(20, 0, 20, 0);
		linearLayout.addView(minValue);
		linearLayout.addView(maxValue);
		
		LinearLayout valueLayout = new LinearLayout( getApplicationContext() );
		valueLayout.setLayoutParams(params);
		valueLayout.setGravity(Gravity.CENTER);
		valueLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView labelShake = new TextView( getApplicationContext() );
		labelShake.setGravity(Gravity.CENTER);
		labelShake.setText(R.string.label_shake_cur_value);
		labelShake.setTextColor( Color.LTGRAY );
		
		mValueShake = new TextView( getApplicationContext() );
		mValueShake.setGravity(Gravity.CENTER);
		mValueShake.setTextSize(25);
		mValueShake.setTextColor( Color.LTGRAY );
		
		valueLayout.addView(labelShake);
		valueLayout.addView(mValueShake);
		
		// The order of these calls sets the vertical order of the screen from top to bottom.
		layout.addView(fixLayout);
		layout.addView(valueLayout);
		layout.addView(curSetValue);
		layout.addView(mSeekbar);
		layout.addView(linearLayout);
	}
	
	protected void onResume() {
		// Registered only while resumed; the matching unregister in onPause stops events while the
		// activity is not in the foreground.
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		super.onResume();
	};

	protected void onPause() {
		mSensorManager.unregisterListener(this);
		super.onPause();
	};

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
			
			long currentTime = System.currentTimeMillis();
			long gapOfTime = currentTime-mLastTime;
			
			// Samples closer than 50 ms apart are not stored, which keeps gapOfTime above 50 and
			// the division bounded. The average below is still recomputed on every event.
			if(gapOfTime>50){
				mLastTime = currentTime;
				count++;
				if(count>=mSpeeds.length){
					count=0;
				}
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				// Speed is the absolute change in the summed axes per millisecond, scaled by 500;
				// a change from 9.8 to 14.8 over 100 ms gives 5/100*500 = 25.
				mSpeeds[count] = Math.round(Math.abs(x+y+z - mLastX - mLastY - mLastZ)/gapOfTime*500);
				// The raw values are kept so the next stored sample measures its change from this
				// one.
				mLastX = event.values[0];
				mLastY = event.values[1];
				mLastZ = event.values[2];
			}
			
			// The average is rebuilt from all five slots on every event; for example {0,25,40,0,0}
			// gives 13.
			mSpeed = 0;
			for(int i=0;i<mSpeeds.length;i++){
				mSpeed+=mSpeeds[i];
			}
			mSpeed = (mSpeed/mSpeeds.length);
			
			if(mSpeed>MAX_VALUE){
				mSpeed = MAX_VALUE;
			}
			
			// The vibration fires again on each event while the average stays above the threshold.
			if(mSpeed>mSeekbar.getProgress()){
				Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibe.vibrate(100);
			}
			
			// Rounded so the screen shows a whole number.
			mValueShake.setText(""+Math.round(mSpeed));
			
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

}
