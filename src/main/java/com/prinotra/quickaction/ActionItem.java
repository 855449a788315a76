package com.prinotra.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup; the icon may be null.
 */
public class ActionItem {
	/**
	 * Handed back to the listener, whatever position the item has.
	 */
	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
