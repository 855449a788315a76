/*
 * Shows a compass heading in whole degrees from 0 to 359 by combining the accelerometer and
 * magnetic field sensors. Both sensors are registered on the same listener in onResume and removed
 * in onPause. onSensorChanged stores the latest reading of each in mGravity and mGeomagnetic. Once
 * both have arrived, it builds a rotation matrix and displays the azimuth. Until each sensor has
 * reported at least once, the value text stays blank.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.iot.util.CustomTitleBar;

/**
 * for Orientation Sensor
 */
public class SensorOrientationActivity extends Activity implements SensorEventListener {
  private CustomTitleBar mTitleBar;
  private TextView mValue;
  private SensorManager mSensorManager;
  private Sensor mAccelerometer;
  private Sensor mMagnetometer;

  /**
   * Latest accelerometer and magnetometer readings. Each stays null until the first event of its
   * type, which holds back the computation.
   */
  float[] mGravity;
  float[] mGeomagnetic;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
    mTitleBar.setTitle(R.string.sensor_orientation);

    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    LinearLayout layout = (LinearLayout) findViewById(R.id.root);
    layout.setGravity(Gravity.TOP);

    TextView labelOrientationDesc = new TextView(getApplicationContext());
    labelOrientationDesc.setText(getString(R.string.label_orientation_desc));
    labelOrientationDesc.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    labelOrientationDesc.setTextColor(Color.LTGRAY);

    layout.addView(labelOrientationDesc);

    LinearLayout valueLayout = new LinearLayout(getApplicationContext());
    valueLayout.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    valueLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    valueLayout.setOrientation(LinearLayout.VERTICAL);

    TextView label = new TextView(getApplicationContext());
    label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    label.setText(R.string.label_orientation);
    label.setTextColor(Color.LTGRAY);

    mValue = new TextView(getApplicationContext());
    mValue.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    mValue.setTextSize(25.f);
    mValue.setTextColor(Color.LTGRAY);

    valueLayout.addView(label);
    valueLayout.addView(mValue);

    layout.addView(valueLayout);
  }

  @Override
  protected void onResume() {
    // register this class as a listener for the accelerometer and magnetometer

    mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);

    super.onResume();
  }

  @Override
  protected void onPause() {
    //Unregister the sensor when the activity pauses.
    mSensorManager.unregisterListener(this);
    super.onPause();
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {

    // The values are copied because the framework may reuse the event's array, which would
    // otherwise change the stored readings between calls.
    float[] valuesClone = event.values.clone();

    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      mGravity = valuesClone;
    }

    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      mGeomagnetic = valuesClone;
    }


    // An event from either sensor triggers a recompute, using the other sensor's last stored
    // reading.
    if (mGravity != null && mGeomagnetic != null) {
      float R[] = new float[9];
      float I[] = new float[9];
      boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
      if (success) {
        float orientation[] = new float[3];
        SensorManager.getOrientation(R, orientation);

        float orientationVal = orientation[0]; // azimuth
        // The azimuth comes back in radians between -π and π. For example, -π/2 becomes -90
        // degrees, which the shift below turns into 270.
        orientationVal = (float) (orientationVal * (180 / Math.PI)); // orientation contains: azimuth, pitch and roll

        if (orientationVal < 0)
          orientationVal = orientationVal + 360;

        // The int cast truncates, so 359.7 shows as 359.
        mValue.setText(Integer.toString((int) orientationVal));
      }
    }
  }
}
