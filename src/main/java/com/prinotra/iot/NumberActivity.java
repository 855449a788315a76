/*
 * Shows a titled screen whose only content is a centered light-gray description text, added at
 * runtime to the root layout.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.iot.util.CustomTitleBar;

public class NumberActivity extends Activity {
	CustomTitleBar mTitleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
    	mTitleBar.setTitle(R.string.number);

    	LinearLayout layout = (LinearLayout) findViewById(R.id.root);
    	// Built with the application context, so the activity's theme does not style this view.
    	TextView textview = new TextView(getApplicationContext());
        textview.setGravity(Gravity.CENTER);
        textview.setText(R.string.number_description);
        textview.setTextColor(Color.LTGRAY);
    	layout.addView(textview);


	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
