/*
 * Shows the current time as minutes since midnight and as HH:mm, refreshed once a second while the
 * activity is in the foreground. mRunnable updates both views and reposts itself through mHandler
 * as long as mRun is true. onResume sets the flag and runs it at once; onPause clears it, so the
 * chain ends after at most one more run.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.iot.util.CustomTitleBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeActivity extends Activity {
	CustomTitleBar mTitleBar;

	TextView mTextViewMin;
	TextView mTextViewDate;
	Handler mHandler;
	
	String mDate = "";
	String mMin= "";
    boolean mRun = false;
	
	Runnable mRunnable = new Runnable() {
		public void run() {
			Calendar c = Calendar.getInstance();
			// Example: at 14:35 this is 14*60+35 = 875, shown as "875 mins", and the second line
			// reads "( 14:35 )".
			mMin = String.format("%d mins", (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE));
			mTextViewMin.setText(mMin);
			
			SimpleDateFormat sdf = new SimpleDateFormat("( HH:mm )");
			mDate = sdf.format(c.getTime());
			mTextViewDate.setText(mDate);
			
			if (mRun) {
				mHandler.postDelayed(mRunnable, 1000);
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
		mTitleBar.setTitle(R.string.time);
		
		mHandler = new Handler();
		
		LinearLayout root = (LinearLayout) findViewById(R.id.root);
		
		
		mTextViewMin = new TextView(getApplicationContext());
		mTextViewMin.setGravity(Gravity.CENTER);
		mTextViewMin.setTextSize(50);
		mTextViewMin.setText(mMin);
		mTextViewMin.setTextColor(Color.LTGRAY);
		
		root.addView(mTextViewMin);
		
		mTextViewDate = new TextView(getApplicationContext());
		mTextViewDate.setGravity(Gravity.CENTER);
		mTextViewDate.setTextSize(25);
		mTextViewDate.setText(mDate);
		mTextViewDate.setTextColor(Color.LTGRAY);
		
		root.addView(mTextViewDate);
	}
	
	@Override
	protected void onResume() {
		mRun = true;
		// Runs at once so the views are filled before the first one-second delay.
		mRunnable.run();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		mRun = false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
