package com.prinotra.sideNavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A side menu that the menu key shows and hides.
 */
public class SideNavigationView extends LinearLayout {

	public SideNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Flips between shown and gone; GONE also hands the menu's space back to the rest of the
	 * layout.
	 */
	public void toggleMenu() {
		setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
	}
}
