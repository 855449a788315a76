/*
 * Shows one number worked out from the linear-acceleration sensor, under a label that onCreate
 * adds to the root layout. onResume registers for events at game rate and onPause unregisters.
 * Each event turns the x, y and z readings into a magnitude in cm/s². updateVelocity then
 * multiplies the magnitude stored at the event before by the seconds since that event, and the
 * rounded result is written to the screen. The float fields and lastUpdate carry state from one
 * event to the next.
 */
package com.prinotra.iot.sample;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.iot.R;
import com.prinotra.iot.util.CustomTitleBar;

public class SensorSpeedActivity extends Activity implements SensorEventListener {
	private CustomTitleBar mTitleBar;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private TextView mValueSpeed;

	// Handler
	Handler handler = new Handler();

	/**
	 * Magnitude in cm/s² from the event before the latest one; updateVelocity multiplies this by
	 * elapsed time, so the shown value lags the sensor by one event.
	 */
	float appliedAcceleration = 0.0f;
	float currentAcceleration = 0.0f;
	float velocity = 0.0f;
	
	// Previous update in ms
	long lastUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Init titlebar
		mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
		mTitleBar.setTitle(R.string.sensor_speed);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		// Linear acceleration is the platform reading with gravity removed, so a device at rest
		// reads near zero on every axis.
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

		LinearLayout llRoot = (LinearLayout)findViewById(R.id.root);
		
		LinearLayout llValue = new LinearLayout(getApplicationContext());
		llValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		llValue.setGravity(Gravity.CENTER);	
		llValue.setOrientation(LinearLayout.VERTICAL);
		TextView tvLabelSpeed = new TextView(getApplicationContext());
		tvLabelSpeed.setGravity(Gravity.CENTER);
		tvLabelSpeed.setText(R.string.label_speed_value);
		
		
		mValueSpeed = new TextView(getApplicationContext());
		mValueSpeed.setGravity(Gravity.CENTER);		
		mValueSpeed.setTextSize(25);
		llValue.addView(tvLabelSpeed);
		llValue.addView(mValueSpeed);
		
		llRoot.addView(llValue);

	}
	
	protected void updateGUI() {
        
        handler.post(new Runnable(){
        	public void run(){
        		mValueSpeed.setText(velocity+"");
        	}
        });
    }

	@Override
	protected void onResume() {
        // Registered here and unregistered in onPause, so no sensor events arrive while the
        // activity is paused. The first interval after a pause starts here, not before it.
        lastUpdate = System.currentTimeMillis();
        // Events from a listener registered without a Handler arrive on the main thread, which is
        // why onSensorChanged can set the TextView directly.
        mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_GAME);
        super.onResume();
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);		
		super.onPause();		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Set a calibration variable
		double calibration = Double.NaN;
		
		if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
			// Convert m/s^2 to cm/s^2
			float x = event.values[0]*100;
			float y = event.values[1]*100;
			float z = event.values[2]*100;
			
			// Calculate magnitude
			double a = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));

			if (calibration != Double.NaN){
				updateVelocity();
				// Comes after updateVelocity so that call still uses the previous magnitude, held
				// in appliedAcceleration, before this one is stored.
				currentAcceleration = (float)a;
			}
				
			
			mValueSpeed.setText(String.valueOf(Math.round(velocity)));
		}
	}
	
	/**
	 * Worked example: with appliedAcceleration 50 cm/s² and 20 ms since the last event, v = 50 ×
	 * 0.02 = 1.0 cm/s. The result replaces velocity rather than adding to it. lastUpdate is reset
	 * here, so the next interval starts at this event.
	 */
	private void updateVelocity(){
		// Get the current time
		long actualTime = System.currentTimeMillis();
		
		// Store the value of time difference
		long timeDiff = actualTime - lastUpdate;
		
		// Reset last update
		lastUpdate = actualTime;
		
		// Compute velocity
		float v = appliedAcceleration * ((float)timeDiff/1000);
		
		// Copy old acceleration
		appliedAcceleration = currentAcceleration;
		
		// Stick the velocity
		velocity = v;
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
