/*
 * Shows a 0 to 20 slider with a live label and a preview button that sets the music stream volume
 * to the slider value. The volume changes only when the button is pressed, not while dragging.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.prinotra.iot.util.CustomTitleBar;

public class VolumeActivity extends Activity {

	/**
	 * This is both the slider's maximum and the number printed under its right end.
	 */
	private static final int MAX_VALUE = 20;
	
	CustomTitleBar mTitleBar;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
		mTitleBar.setTitle(R.string.volume);

		LinearLayout layout = (LinearLayout) findViewById(R.id.root);

		final TextView curValue = new TextView(getApplicationContext());
		// The label starts at 0 to match the slider's initial progress.
		curValue.setText(String.format(getString(R.string.volume_description), 0));
		curValue.setGravity(Gravity.CENTER);
		curValue.setTextColor(Color.LTGRAY);

		final SeekBar seekbar = new SeekBar(getApplicationContext());
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		seekbar.setMax(MAX_VALUE);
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
				curValue.setText(String.format(getString(R.string.volume_description), progress));
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;

		TextView minValue = new TextView(getApplicationContext());
		minValue.setLayoutParams(params);
		minValue.setText("0");
		minValue.setGravity(Gravity.LEFT);
		minValue.setTextColor(Color.LTGRAY);

		TextView maxValue = new TextView(getApplicationContext());
		maxValue.setLayoutParams(params);
		maxValue.setText("" + MAX_VALUE);
		maxValue.setGravity(Gravity.RIGHT);
		maxValue.setTextColor(Color.LTGRAY);

		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		linearLayout.setPadding(20, 0, 20, 0);
		linearLayout.addView(minValue);
		linearLayout.addView(maxValue);

		Button button = new Button(getApplicationContext());
		button.setBackgroundResource(R.drawable.gradient_white);
		button.setText(R.string.preview);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The slider position, from 0 to MAX_VALUE, is used directly as the stream
					// volume index.
					int value = seekbar.getProgress();
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// FLAG_SHOW_UI makes the system show its volume panel when the level is
					// applied.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
				} catch (NumberFormatException e) {
				}
			}
		});

		layout.addView(curValue);
		layout.addView(seekbar);
		layout.addView(linearLayout);
		layout.addView(button);
	}
}
