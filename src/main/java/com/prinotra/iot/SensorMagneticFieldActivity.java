/*
 * Displays the strength of the magnetic field from the default magnetic sensor as one rounded
 * number. Registering in onResume and removing the listener in onPause limit updates to the time
 * the activity is in the foreground. Each event's three axis values are combined into a single
 * magnitude before display.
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
 * for Magnetic Field Sensor
 */
public class SensorMagneticFieldActivity extends Activity implements SensorEventListener {
  private CustomTitleBar mTitleBar;
  private TextView mValueMagneticField;
  private SensorManager mSensorManager;
  private Sensor mSensorMagnetic;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
    mTitleBar.setTitle(R.string.sensor_magnetic_field);

    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    mSensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    LinearLayout layout = (LinearLayout) findViewById(R.id.root);
    TextView labelMagneticField = new TextView(getApplicationContext());
    labelMagneticField.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    labelMagneticField.setText(R.string.label_magnetic_field);
    labelMagneticField.setTextColor(Color.LTGRAY);

    mValueMagneticField = new TextView(getApplicationContext());
    mValueMagneticField.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    mValueMagneticField.setTextSize(25.f);
    // The text shows 0 until the first sensor event arrives.
    mValueMagneticField.setText("0");
    mValueMagneticField.setTextColor(Color.LTGRAY);

    layout.addView(labelMagneticField);
    layout.addView(mValueMagneticField);
  }

  @Override
  protected void onResume() {
    // register this class as a listener for the magnetic field sensor
    mSensorManager.registerListener(this, mSensorMagnetic, SensorManager.SENSOR_DELAY_GAME);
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

    // Events from any other sensor type delivered to this listener are ignored.
    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      // This is the magnitude of the three-axis reading in microtesla, so it does not depend on
      // how the device is held. For example, the axes 30, 0 and 40 give sqrt(900 + 0 + 1600) = 50.
      double magneticField = Math.sqrt(Math.pow(event.values[0], 2) + Math.pow(event.values[1], 2) + Math.pow(event.values[2], 2));
      mValueMagneticField.setText("" + Math.round(magneticField));
    }
  }
}
