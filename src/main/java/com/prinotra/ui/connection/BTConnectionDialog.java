/*
 * Untitled, dimmed dialog showing a progress indicator beside a message, with its views built in
 * code rather than from a layout. setMessage may be called before or after onCreate: the text is
 * stored and applied once the TextView exists. startSpin and stopSpin replace the child at index 0
 * of the progress row with a new ProgressBar using the animated or the static drawable, so both
 * need onCreate to have run first.
 */
package com.prinotra.ui.connection;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinotra.iot.R;

public class BTConnectionDialog extends Dialog implements View.OnClickListener{

	/**
	 * Pixel margin: the row is the screen width minus twice this, and it pads the progress bar on
	 * all sides and the text on its right.
	 */
	private int MARGIN = 20;
	private ProgressBar mProgress;
	private TextView mText;
	private String mString;
	
	private LinearLayout mProgressLayout;
	
	public BTConnectionDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, so it comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
    	// A fresh LayoutParams replaces the window attributes, with dimming behind the dialog at
    	// 0.8.
    	WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
    	
    	LinearLayout root = new LinearLayout(getContext());
		
		LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(rootLayoutParams);
		root.setGravity(Gravity.CENTER);
		root.setOrientation(LinearLayout.VERTICAL);
		
		setContentView(root);
		
		// For example, a 1080-pixel-wide display gives a 1040-pixel row.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getWindow().getWindowManager().getDefaultDisplay().getWidth()-MARGIN*2, ViewGroup.LayoutParams.WRAP_CONTENT );
		mProgressLayout = new LinearLayout(getContext());
		mProgressLayout.setLayoutParams(layoutParams);
		mProgressLayout.setGravity(Gravity.CENTER_VERTICAL);
		
    	mProgress = new ProgressBar(getContext());
    	mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
		mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		
		mText = new TextView(getContext());
		mText.setPadding(0, 0, MARGIN, 0);
		// Applies any message set before onCreate.
		mText.setText(mString);
				
		// The progress bar must stay at index 0 because startSpin and stopSpin replace exactly
		// that child.
		mProgressLayout.addView(mProgress, 0);
		mProgressLayout.addView(mText);
		
		LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		containerLayoutParams.weight = 1;

		root.addView(mProgressLayout);
	}
	
	@Override
	public void onClick(View arg0) {
		
	}
	
	public void setMessage(String string) {
		mString = string;
		// Before onCreate mText is null, so the text is only stored for onCreate to apply.
		if(mText != null)
			mText.setText(mString);
	}
	
	public void startSpin() {
		// Throws a NullPointerException if called before onCreate, since mProgressLayout is
		// created there.
		mProgressLayout.removeViewAt(0);
    	mProgress = new ProgressBar(getContext());
    	mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
		mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		mProgressLayout.addView(mProgress, 0);
	}
	
	public void stopSpin() {
		mProgressLayout.removeViewAt(0);

    	mProgress = new ProgressBar(getContext());
    	// The static ic_progress drawable takes the place of the spinning one to show the stopped
    	// state.
    	mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress));
		mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		mProgressLayout.addView(mProgress, 0);
	}
}
