/*
 * Builds in code a seconds picker that goes up to 18 hours. It has a SeekBar with its range
 * labels, a line describing the value, and four buttons that step the value by 1 or 10. Every
 * change, whether from dragging or from the buttons, passes through the seek bar listener, which
 * splits the seconds into hours, minutes and seconds for the description. Nothing else stores or
 * uses the value; it lives only in the seek bar.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.prinotra.iot.util.CustomTitleBar;

public class TimerActivity extends Activity {
	CustomTitleBar mTitleBar;
	/**
	 * 18 hours in seconds: 18*60*60 = 64800. It is both the seek bar's maximum and its right-hand
	 * label.
	 */
	private static final int MAX_VALUE = (18 * 60 * 60);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
		mTitleBar.setTitle(R.string.timer);
		
		LinearLayout root = (LinearLayout) findViewById(R.id.root);
			
		final TextView curValue = new TextView(getApplicationContext());
		// The format string takes four numbers: total seconds, hours, minutes and seconds. All
		// four are zero at the start.
		curValue.setText(String.format(getString(R.string.timer_description), 0, 0, 0, 0));
		curValue.setGravity(Gravity.CENTER);
		curValue.setTextColor(Color.LTGRAY);
		
		final SeekBar seekbar = new SeekBar(getApplicationContext());
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		seekbar.setMax(MAX_VALUE);
		seekbar.setPadding(20, 0, 20, 0);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				// Example: 3725 gives hours 3725/3600 = 1, seconds 3725%60 = 5 and minutes
				// (3725-3600-5)/60 = 2.
				int hours = progress / 3600;
				int seconds = progress % 60;
				int minutes = (progress - hours * 60 * 60 - seconds) / 60;
				curValue.setText(String.format(getString(R.string.timer_description), progress, hours, minutes, seconds));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		// One weight-1 params object is shared by the labels and the buttons, so each takes an
		// equal share of its row's width.
		LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		TextView minValue = new TextView(getApplicationContext());
		minValue.setLayoutParams(layoutParams);
		minValue.setText("0");
		minValue.setGravity(Gravity.LEFT);
		minValue.setTextColor(Color.LTGRAY);
		
		TextView maxValue = new TextView(getApplicationContext());
		maxValue.setLayoutParams(layoutParams);
		maxValue.setText(Integer.toString(MAX_VALUE));
		maxValue.setGravity(Gravity.RIGHT);
		maxValue.setTextColor(Color.LTGRAY);
		
		// Row with 0 on the left and the maximum on the right, padded to line up with the seek
		// bar.
		LinearLayout seekbarValue = new LinearLayout(getApplicationContext());
		seekbarValue.setPadding(20, 0, 20, 0);
		seekbarValue.addView(minValue);
		seekbarValue.addView(maxValue);
		
		final Button prev1 = new Button(getApplicationContext());
		prev1.setBackgroundResource(R.drawable.gradient_white);
		prev1.setText("-1");
		prev1.setLayoutParams(layoutParams);
		prev1.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The SeekBar keeps progress within 0..MAX_VALUE, so a step past either end stays
				// at that end.
				seekbar.setProgress(seekbar.getProgress()-1);
			}
		});
		
		final Button next1 = new Button(getApplicationContext());
		next1.setBackgroundResource(R.drawable.gradient_white);
		next1.setText("+1");
		next1.setLayoutParams(layoutParams);
		next1.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				seekbar.setProgress(seekbar.getProgress()+1);
			}
		});
		
		final Button prev2 = new Button(getApplicationContext());
		prev2.setBackgroundResource(R.drawable.gradient_white);
		prev2.setText("-10");
		prev2.setLayoutParams(layoutParams);
		prev2.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				seekbar.setProgress(seekbar.getProgress()-10);
			}
		});
		
		final Button next2 = new Button(getApplicationContext());
		next2.setBackgroundResource(R.drawable.gradient_white);
		next2.setText("+10");
		next2.setLayoutParams(layoutParams);
		next2.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				seekbar.setProgress(seekbar.getProgress()+10);
			}
		});
		
		LinearLayout buttonSet = new LinearLayout(getApplicationContext());
		buttonSet.setPadding(20, 0, 20, 0);
		buttonSet.addView(prev2);
		buttonSet.addView(prev1);
		buttonSet.addView(next1);
		buttonSet.addView(next2);
		
		root.addView(curValue);
		root.addView(seekbar);
		root.addView(seekbarValue);
		root.addView(buttonSet);
	}
}
