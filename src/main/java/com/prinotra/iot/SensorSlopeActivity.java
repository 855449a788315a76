/*
 * Shows how far the device is tilted up, down, left and right, in whole degrees from 0 to 90,
 * using both the accelerometer and the magnetometer. onCreate builds a cross of four readouts
 * beneath a checkbox that locks the screen orientation. Both sensors report to the same
 * onSensorChanged, which keeps the latest reading of each. Once both exist, it derives orientation
 * angles, clamps them and assigns them to the four readouts according to the current screen
 * rotation. Listening starts in onResume and stops in onPause.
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
import android.view.Gravity;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.prinotra.iot.util.CustomTitleBar;

public class SensorSlopeActivity extends Activity implements SensorEventListener {

	private CustomTitleBar mTitleBar;
	
	private SensorManager mSensorManager;
	
	private TextView mValueU;
	private TextView mValueD;
	private TextView mValueL;
	private TextView mValueR;
	private CheckBox mFixOrientation;
	
	
	private Sensor mAccelerometer;
	private Sensor mMagnetometer;	
	/**
	 * Latest accelerometer and magnetometer readings; each stays null until its sensor delivers
	 * its first event.
	 */
	float[] mGravity;
	float[] mGeomagnetic;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTitleBar = new CustomTitleBar(this,R.layout.preview_empty);
		mTitleBar.setTitle(R.string.sensor_slope);
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.root);
		// Keeps the option bar at the top, while the readouts below fill the remaining space.
		layout.setGravity(Gravity.TOP);
		
		LinearLayout optionLayout = new LinearLayout( getApplicationContext() );
		optionLayout.setGravity(Gravity.CENTER);
		
		mFixOrientation = new CheckBox( getApplicationContext() );
		mFixOrientation.setText( getString(R.string.label_fix_orientation) );
		mFixOrientation.setTextColor(Color.LTGRAY);
		
		// The same orientation lock as the shake screen: checking it fixes the current
		// orientation, and unchecking it releases the lock.
		mFixOrientation.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked){
			        switch (getResources().getConfiguration().orientation) {
			        case Configuration.ORIENTATION_PORTRAIT:
			        	
			        	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO){
			        		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			        	}else{
			        		
				        	int rotation = getWindowManager().getDefaultDisplay().getRotation();
		
				            // Portrait reported with rotation 90 or 180 is locked as reverse
				            // portrait.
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
			
				            // Landscape with rotation 0 or 90 is locked as normal landscape; any
				            // other rotation is locked as reverse landscape.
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
		
		
		optionLayout.addView(mFixOrientation);
		optionLayout.setBackgroundColor(Color.DKGRAY);
		
		layout.addView(optionLayout);
		
		
		LinearLayout valueLayout = new LinearLayout( getApplicationContext() );
		// Filling the parent with centred gravity places the cross in the middle of the space
		// below the option bar.
		valueLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		valueLayout.setGravity(Gravity.CENTER);
		valueLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView labelU = new TextView( getApplicationContext() );
		labelU.setGravity(Gravity.CENTER);
		labelU.setText(R.string.label_up_value);
		labelU.setTextColor( Color.LTGRAY );
		
		mValueU = new TextView( getApplicationContext() );
		mValueU.setGravity(Gravity.CENTER);
		mValueU.setTextSize(25);
		mValueU.setTextColor( Color.LTGRAY );
		
		TextView labelL = new TextView( getApplicationContext() );
		labelL.setGravity(Gravity.CENTER);
		labelL.setText(R.string.label_left_value);
		labelL.setTextColor( Color.LTGRAY );
		
		mValueL = new TextView( getApplicationContext() );
		mValueL.setGravity(Gravity.CENTER);
		mValueL.setTextSize(25);
		mValueL.setTextColor( Color.LTGRAY );
		
		LinearLayout valueLayoutL = new LinearLayout( getApplicationContext() );
		// The 50-pixel right padding here and the left padding on the right column keep the left
		// and right readouts apart.
		valueLayoutL.setPadding(0, 0, 50, 0);
		valueLayoutL.setGravity(Gravity.CENTER);
		valueLayoutL.setOrientation(LinearLayout.VERTICAL);
		valueLayoutL.addView(labelL);
		valueLayoutL.addView(mValueL);
		
		
		TextView labelR = new TextView( getApplicationContext() );
		labelR.setGravity(Gravity.CENTER);
		labelR.setText(R.string.label_right_value);
		labelR.setTextColor( Color.LTGRAY );
		
		mValueR = new TextView( getApplicationContext() );
		mValueR.setGravity(Gravity.CENTER);
		mValueR.setTextSize(25);
		mValueR.setTextColor( Color.LTGRAY );
		
		LinearLayout valueLayoutR = new LinearLayout( getApplicationContext() );
		valueLayoutR.setPadding(50, 0, 0, 0);
		valueLayoutR.setGravity(Gravity.CENTER);
		valueLayoutR.setOrientation(LinearLayout.VERTICAL);
		valueLayoutR.addView(labelR);
		valueLayoutR.addView(mValueR);
		
		LinearLayout valueLayoutLR = new LinearLayout( getApplicationContext() );
		valueLayoutLR.setGravity(Gravity.CENTER);
		valueLayoutLR.setOrientation(LinearLayout.HORIZONTAL);
		valueLayoutLR.addView(valueLayoutL);
		valueLayoutLR.addView(valueLayoutR);
		
		TextView labelD = new TextView( getApplicationContext() );
		labelD.setGravity(Gravity.CENTER);
		labelD.setText(R.string.label_down_value);
		labelD.setTextColor( Color.LTGRAY );
		
		mValueD = new TextView( getApplicationContext() );
		mValueD.setGravity(Gravity.CENTER);
		mValueD.setTextSize(25);
		mValueD.setTextColor( Color.LTGRAY );
		
		// Up on top, the left/right row in the middle and down at the bottom form the cross.
		valueLayout.addView(labelU);
		valueLayout.addView(mValueU);
		valueLayout.addView(valueLayoutLR);
		valueLayout.addView(labelD);
		valueLayout.addView(mValueD);
		
		
		layout.addView(valueLayout);
	}

	@Override
	protected void onResume() {
		// Both sensors feed this one listener; onSensorChanged tells their events apart by sensor
		// type.
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
		super.onResume();
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);
		super.onPause();
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {

		// A copy is stored because the framework can reuse the event's array for later events,
		// which would silently overwrite the cached reading.
		float[] valuesClone = event.values.clone();
		
		if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
			mGravity = valuesClone;
		}

		if(event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD){
			mGeomagnetic = valuesClone;
		}

		// Nothing is shown until each sensor has reported at least once.
		if(mGravity!=null&&mGeomagnetic!=null){
			 
            // Get the rotation matrix
            float[] R = new float[9];
            float[] I = new float[9];
            // When no rotation matrix can be computed, such as in free fall, nothing is updated
            // and the readouts keep their last values.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
   
            if (success) {
            	float[] orientation = new float[3];
            	// The orientation array holds azimuth, pitch and roll in radians; only pitch
            	// (index 1) and roll (index 2) are used.
            	SensorManager.getOrientation(R, orientation);
   
            	// Conversion factor; for example, 0.5 rad becomes about 28.6 degrees.
            	final double radiansToDegrees = 180/Math.PI;
            	
            	float lrVal = orientation[1];
            	float udVal = orientation[2];
            	
            	lrVal = (float) (lrVal * radiansToDegrees);
            	udVal = (float) (udVal * radiansToDegrees);
            	
            	// Pitch already lies within ±90 degrees, while roll can reach ±180, so this clamp
            	// mostly limits roll; a roll of 120 is shown as 90.
            	if( lrVal>90 ){
            		lrVal = 90;
            	}else if( lrVal<-90 ){
            		lrVal = -90;
            	}
            	
            	if( udVal>90 ){
            		udVal = 90;
            	}else if( udVal<-90 ){
            		udVal = -90;
            	}
            	
            	// Each angle's sign chooses one of two opposite readouts: that readout gets the
            	// magnitude and the other gets 0. The (int) cast truncates toward zero. With
            	// rotation 0, a pitch of -30.7 gives (int) -30, so up shows 30 and down shows 0.
            	switch( getWindowManager().getDefaultDisplay().getRotation() ){
            	case Surface.ROTATION_0:
                		mValueU.setText( Integer.toString( (int)lrVal<0 ? (int)lrVal*(-1) : 0 ));
                		mValueD.setText( Integer.toString( (int)lrVal>0 ? (int)lrVal : 0 ));
                		mValueL.setText( Integer.toString( (int)udVal>0 ? (int)udVal : 0 ));
                		mValueR.setText( Integer.toString( (int)udVal<0 ? (int)udVal*(-1) : 0 ));
        			break;
            	// Rotated 90 degrees, roll drives up/down and pitch drives left/right, because the
            	// screen's axes are swapped relative to the device.
            	case Surface.ROTATION_90:
            			mValueU.setText( Integer.toString( (int)udVal<0 ? (int)udVal*(-1) : 0 ));
                		mValueD.setText( Integer.toString( (int)udVal>0 ? (int)udVal : 0 ));
                		mValueL.setText( Integer.toString( (int)lrVal<0 ? (int)lrVal*(-1) : 0 ));
                		mValueR.setText( Integer.toString( (int)lrVal>0 ? (int)lrVal : 0 ));
            		break;
            	// Upside down, every sign is reversed from rotation 0.
            	case Surface.ROTATION_180:
            			mValueU.setText( Integer.toString( (int)lrVal>0 ? (int)lrVal : 0 ));
                		mValueD.setText( Integer.toString( (int)lrVal<0 ? (int)lrVal*(-1) : 0 ));
                		mValueL.setText( Integer.toString( (int)udVal<0 ? (int)udVal*(-1) : 0 ));
                		mValueR.setText( Integer.toString( (int)udVal>0 ? (int)udVal : 0 ));
            		break;
            	// Rotation 270 reverses the sign mapping used for rotation 90.
            	case Surface.ROTATION_270:
            			mValueU.setText( Integer.toString( (int)udVal>0 ? (int)udVal : 0 ));
                		mValueD.setText( Integer.toString( (int)udVal<0 ? (int)udVal*(-1) : 0 ));
                		mValueL.setText( Integer.toString( (int)lrVal>0 ? (int)lrVal : 0 ));
                		mValueR.setText( Integer.toString( (int)lrVal<0 ? (int)lrVal*(-1) : 0 ));
            		break;
            	}
            	
            }
        }
		
	}

	/**
	 * Accuracy changes are ignored; readings are used as delivered.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
