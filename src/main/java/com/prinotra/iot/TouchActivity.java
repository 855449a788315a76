/*
 * Builds a five-by-five grid of numbered cells and highlights whichever cell is being pressed.
 * onCreate fills the root layout with five weighted rows of five weighted cells, each tagged with
 * its one-based row and column and registered with this activity as its touch listener. onTouch
 * then walks the same row-then-cell hierarchy to reset every border before marking the pressed
 * cell.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.prinotra.iot.util.CustomTitleBar;

public class TouchActivity extends Activity implements OnTouchListener {

	CustomTitleBar mTitleBar;

	LinearLayout mLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
		mTitleBar.setTitle(R.string.touch);

		mLayout = (LinearLayout) findViewById(R.id.root);

		int position = 1;
		// The outer index is the row and the inner one the column, so labels count row by row:
		// indexX 1 and indexY 2 give label 8 and tag Point(2,3).
		for (int indexX = 0; indexX < 5; indexX++) {
			LinearLayout linearLayout = new LinearLayout(getApplicationContext());
			// One weight-1 params object serves the rows and the cells, so rows split the height
			// evenly and cells split each row's width.
			LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			param.weight = 1;
			linearLayout.setLayoutParams(param);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			for (int indexY = 0; indexY < 5; indexY++) {
				TextView textView = new TextView(getApplicationContext());
				textView.setTextColor(Color.LTGRAY);
				textView.setLayoutParams(param);
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				textView.setText("" + position++);
				textView.setBackgroundResource(R.drawable.border_white);
				textView.setTag(new Point(indexX + 1, indexY + 1));
				textView.setOnTouchListener(this);
				linearLayout.addView(textView);
			}
			mLayout.addView(linearLayout);
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// All 25 cells are cleared first, so only one cell stays yellow. The casts expect
			// mLayout's first five children to be the rows added in onCreate.
			for (int indexX = 0; indexX < 5; indexX++) {
				LinearLayout linearLayout = (LinearLayout) mLayout.getChildAt(indexX);
				for (int indexY = 0; indexY < 5; indexY++) {
					TextView textView = (TextView) linearLayout.getChildAt(indexY);
					textView.setBackgroundResource(R.drawable.border_white);
				}
			}
			((TextView) v).setBackgroundResource(R.drawable.border_yellow);
			break;

		case MotionEvent.ACTION_UP:
			((TextView) v).setBackgroundResource(R.drawable.border_white);
			break;

		}
		// Consumes the gesture, so the cell also gets ACTION_UP.
		return true;
	}
}
