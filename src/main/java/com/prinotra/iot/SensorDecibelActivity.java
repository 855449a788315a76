/*
 * Turns microphone frames into a smoothed sound level and shows it as a whole number.
 * MicrophoneInput is configured in onCreate and runs only between onResume and onPause. It hands
 * each frame to processAudioFrame, which keeps the running level in fields and posts the text
 * update to the value view.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.iot.util.MicrophoneInput;
import com.prinotra.iot.util.MicrophoneInputListener;

import java.text.DecimalFormat;

/**
 * for Decibel Sensor (MicrophoneInput)
 */
public class SensorDecibelActivity extends Activity implements MicrophoneInputListener {
  double mRmsSmoothed;  // Temporally filtered version of the RMS value
  double mRmsdB; // dB value of RMS
  double mAlpha;  // Coefficient of a first order low pass filter
  double mGain; // Gain calibration the sensor
  private MicrophoneInput mSoundMeter;
  private CustomTitleBar mTitleBar;
  private int mSampleRate = 8000;
  private int mAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
  private TextView mValueDecibel;

  public SensorDecibelActivity() {
    super();

    // Because mAlpha is 0.9, each new frame contributes a tenth to the smoothed value.
    mAlpha = 0.9;
    mGain = 2500.0 / Math.pow(10, 4.5);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
    mTitleBar.setTitle(R.string.sensor_decibel);
    mSoundMeter = new MicrophoneInput(this);
    mSoundMeter.setSampleRate(mSampleRate);
    mSoundMeter.setAudioSource(mAudioSource);

    LinearLayout layout = (LinearLayout) findViewById(R.id.root);
    layout.setGravity(Gravity.TOP);

    TextView labelDecibelDesc = new TextView(getApplicationContext());
    labelDecibelDesc.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    labelDecibelDesc.setText(R.string.label_decibel_desc);
    labelDecibelDesc.setTextColor(Color.LTGRAY);

    LinearLayout valueLayout = new LinearLayout(getApplicationContext());
    valueLayout.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    valueLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    valueLayout.setOrientation(LinearLayout.VERTICAL);

    TextView labelDecibel = new TextView(getApplicationContext());
    labelDecibel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    labelDecibel.setText(R.string.label_decibel);
    labelDecibel.setTextColor(Color.LTGRAY);

    mValueDecibel = new TextView(getApplicationContext());
    mValueDecibel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    mValueDecibel.setTextSize(25.f);
    mValueDecibel.setText("0");
    mValueDecibel.setTextColor(Color.LTGRAY);

    valueLayout.addView(labelDecibel);
    valueLayout.addView(mValueDecibel);

    layout.addView(labelDecibelDesc);
    layout.addView(valueLayout);
  }

  @Override
  protected void onResume() {
    mSoundMeter.start();
    super.onResume();
  }

  @Override
  protected void onPause() {
    mSoundMeter.stop();
    super.onPause();
  }

  @Override
  public void processAudioFrame(short[] audioFrame) {
    double rms = 0.0;

    for (int i = 0; i < audioFrame.length; i++) {
      rms += (audioFrame[i] * audioFrame[i]);
    }

    // Root mean square of the frame: for the samples 3 and 4, (9 + 16) / 2 = 12.5, whose square
    // root is about 3.54.
    rms = Math.sqrt(rms / audioFrame.length);

    if (rms > 0) {
      // Starting from 0, a first frame with RMS 1000 gives 0.9 * 0 + 0.1 * 1000 = 100, so the
      // reading rises gradually.
      mRmsSmoothed = mRmsSmoothed * mAlpha + (1 - mAlpha) * rms;
      mRmsdB = 20.0 * Math.log10(mGain * mRmsSmoothed);
    } else {
      // A silent frame sets the value -20 and leaves the smoothed value untouched; with the +20
      // offset below, it displays as 0.
      mRmsdB = -20;
    }

    // Posting is skipped only when the display already shows 0 and this frame is silent, which
    // avoids repeated identical updates.
    if (!("" + 0).equals(mValueDecibel.getText().toString()) || mRmsdB != -20) {
      mValueDecibel.post(new Runnable() {
        @Override
        public void run() {
          // The runnable reads mRmsdB when it runs, so it may show a later frame's value. The "##"
          // pattern prints a whole number.
          DecimalFormat df = new DecimalFormat("##");
          mValueDecibel.setText("" + df.format(20 + mRmsdB));
        }

      });
    }
  }
}
