/*
 * Builds, entirely in code, an untitled dimmed dialog with a progress spinner beside a message and
 * two buttons, retry and select device. A caller may set the message before or after the dialog is
 * shown: setMessage stores the text and also pushes it to the view once onCreate has made it.
 * startSpin and stopSpin replace the progress bar at index 0 of the progress row with one using
 * the animated or the static drawable, so they need onCreate to have run first. Button clicks go
 * to the OClickListener set through setOnClickListener, routed by view id.
 */
package com.prinotra.iot;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class BTConnectionDialog extends Dialog implements View.OnClickListener {

	private LinearLayout mProgressLayout;
	private ProgressBar mProgress;
	private TextView mText;
	private String mString;
	private Button mBtnRetry, mBtnDevice;
	/**
	 * Pixels used for the side margins, the spinner padding and the gap above the buttons.
	 */
	private int MARGIN = 20;
	
	public BTConnectionDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		LayoutParams lpWindow = new LayoutParams();
	    lpWindow.flags = LayoutParams.FLAG_DIM_BEHIND;
	    lpWindow.dimAmount = 0.8f;
	    getWindow().setAttributes(lpWindow);
		
		LinearLayout root = new LinearLayout( getContext() );
	    root.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		root.setGravity( Gravity.CENTER );
		root.setOrientation(LinearLayout.VERTICAL);
		setContentView( root );
		
		// The progress row is the display width minus MARGIN on each side, e.g. 720 - 40 = 680
		// pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getWindow().
                getWindowManager().getDefaultDisplay().getWidth() - MARGIN*2, LayoutParams.WRAP_CONTENT);
		mProgressLayout = new LinearLayout( getContext() );
		mProgressLayout.setLayoutParams(params);
		mProgressLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		mProgress = new ProgressBar(getContext());
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
		mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		
		mText = new TextView(getContext());
		mText.setPadding(0, 0, MARGIN, 0);
		// mString may already hold a message set before the dialog was first shown.
		mText.setText(mString);
		
		mProgressLayout.addView(mProgress, 0);
		mProgressLayout.addView(mText);
		
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 on both buttons splits the row evenly between them.
		btnParams.weight = 1;
		
		LinearLayout buttonLayout = new LinearLayout( getContext() );
		buttonLayout.setPadding(0, MARGIN, 0, 0);
		buttonLayout.setBackgroundColor( Color.DKGRAY );
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		mBtnRetry = new Button( getContext() );
		// Ids 0 and 1 are what onClick compares to tell the two buttons apart.
		mBtnRetry.setId(0);
		mBtnRetry.setText(getContext().getString(R.string.retry));
		mBtnRetry.setLayoutParams(btnParams);
		mBtnRetry.setOnClickListener( this );
		
		mBtnDevice = new Button( getContext() );
		mBtnDevice.setId(1);
		mBtnDevice.setText(getContext().getString(R.string.select_device));
		mBtnDevice.setLayoutParams(btnParams);
		mBtnDevice.setOnClickListener( this );

		buttonLayout.addView(mBtnRetry);
		buttonLayout.addView(mBtnDevice);
		
		root.addView( mProgressLayout );
		root.addView( buttonLayout );
	}

	public void setMessage(String string){
		mString = string;
		if (mText != null)
			mText.setText(mString);
	}
	
	public void startSpin(){
		// Relies on the progress bar sitting at index 0, which onCreate and both spin methods
		// keep.
		mProgressLayout.removeViewAt(0);
		mProgress = new ProgressBar(getContext());
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
		mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		mProgressLayout.addView(mProgress, 0);
	}
	
	public void stopSpin(){
		mProgressLayout.removeViewAt(0);
		mProgress = new ProgressBar(getContext());
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress));
		mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		
		mProgressLayout.addView(mProgress, 0);
	}
	
	public void setButtonsEnable( boolean enabled ) {
		// Does nothing if called before onCreate has created the buttons.
		if( mBtnRetry == null || mBtnDevice == null )
			return;
		
		mBtnRetry.setEnabled( enabled );
		mBtnDevice.setEnabled( enabled );
	}
	
	public interface OClickListener{
		public void onRetryClick(View view);
		public void onDeviceClick(View view);
	}
	
	private OClickListener listener;
	
	public void setOnClickListener(OClickListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are dropped while no listener is set.
		if( listener != null ) {
			if( v.getId() == mBtnRetry.getId() )
				listener.onRetryClick(v);
			else if( v.getId() == mBtnDevice.getId() )
				listener.onDeviceClick(v);
		}
	}
}
