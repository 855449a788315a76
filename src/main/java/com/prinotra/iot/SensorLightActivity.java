/*
 * Shows the current illuminance from the device's default light sensor as a rounded number under a
 * label. The listener is registered in onResume and removed in onPause, so readings arrive only
 * while the activity is in the foreground. During that time, onSensorChanged replaces the text on
 * every light event.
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
 * for Light Sensor
 */
public class SensorLightActivity extends Activity implements SensorEventListener {
  private CustomTitleBar mTitleBar;
  private TextView mValueLight;
  private SensorManager mSensorManager;
  private Sensor mSensorLight;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
    mTitleBar.setTitle(R.string.sensor_light);

    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    mSensorLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

    LinearLayout layout = (LinearLayout) findViewById(R.id.root);
    TextView labelLight = new TextView(getApplicationContext());
    labelLight.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    labelLight.setText(R.string.label_light);
    labelLight.setTextColor(Color.LTGRAY);

    mValueLight = new TextView(getApplicationContext());
    mValueLight.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    mValueLight.setTextSize(25.f);
    // The text shows 0 until the first sensor event arrives.
    mValueLight.setText("0");
    mValueLight.setTextColor(Color.LTGRAY);

    layout.addView(labelLight);
    layout.addView(mValueLight);
  }

  @Override
  protected void onResume() {
    // register this class as a listener for the light sensor
    mSensorManager.registerListener(this, mSensorLight, SensorManager.SENSOR_DELAY_GAME);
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
    if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
      // The first value of a light event is illuminance in lux; rounding shows 152.6 as 153.
      mValueLight.setText("" + Math.round(event.values[0]));
    }
  }
}
