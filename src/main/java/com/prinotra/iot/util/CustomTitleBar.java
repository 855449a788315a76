/*
 * Sets up a custom title bar for an activity: the constructor picks a theme, inflates the layout
 * under a custom title and shows either the logo or the title label, depending on the activity
 * class. The setters and getters then look up the title and menu views by id on each call rather
 * than caching them. onKey turns a menu key press into a side menu toggle.
 */
package com.prinotra.iot.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotra.iot.HomeActivity;
import com.prinotra.iot.R;
import com.prinotra.iot.SmartActivity;
import com.prinotra.sideNavigation.SideNavigationView;

public class CustomTitleBar implements View.OnKeyListener {
	Activity mActivity;

	SideNavigationView sideNavigationView;

	public CustomTitleBar(Activity activity, int layout) {
		mActivity = activity;
		// The theme is set before init runs setContentView, so the views are inflated with this
		// theme.
		if (SmartActivity.class.equals(mActivity.getClass())) {
			mActivity.setTheme(R.style.Theme_smart_whiteLine);
		}
		init(layout);
	}

	private void init(int layout) {
		// Android only accepts requestWindowFeature before setContentView, and setFeatureInt only
		// after it, so these three calls must stay in this order.
		mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		mActivity.setContentView(layout);
		mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		TextView title = (TextView) mActivity.findViewById(R.id.titleLabel);
		ImageView img = (ImageView)mActivity.findViewById(R.id.logo);
		try {
			if (HomeActivity.class.equals(mActivity.getClass())){
				img.setVisibility(View.VISIBLE);
			} else if(SmartActivity.class.equals(mActivity.getClass())){
				title.setVisibility(View.VISIBLE);
			}  else {
				title.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Shows the app name until a caller sets another title.
		setTitle(-1);
	}

	public void setTitle(int resId) {
		try {
			TextView title = (TextView) mActivity.findViewById(R.id.titleLabel);
			// Any negative id selects app_name; for example, setTitle(-1) shows the app name.
			title.setText(resId < 0 ? R.string.app_name : resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTitle(String name) {
		try {
			TextView title = (TextView) mActivity.findViewById(R.id.titleLabel);
			title.setText(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTitleIcon() {
		//Rename icon set
		Drawable img = mActivity.getResources().getDrawable(R.drawable.ic_rename);
		TextView title = (TextView) mActivity.findViewById(R.id.titleLabel);
		title.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
	}

	public TextView getTitle() {
		return (TextView) mActivity.findViewById(R.id.titleLabel);
	}

	/**
	 * The menu view is made visible as a side effect of fetching it, so callers that only want to
	 * read it will also show it.
	 */
	public TextView getMenu() {
		TextView menu = (TextView) mActivity.findViewById(R.id.titleMenu);
		menu.setVisibility(View.VISIBLE);
		return menu;
	}

	public TextView getMenu2() {
		TextView menu = (TextView) mActivity.findViewById(R.id.titleMenu2);
		menu.setVisibility(View.VISIBLE);
		return menu;
	}

	/**
	 * Only a menu key down is handled and returns true; any other key or action returns false, so
	 * it is passed on.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				sideNavigationView.toggleMenu();
				return true;
			}
		}
		return false;
	}
}
