/*
 * Callback contract receiving the index of a clicked side navigation item.
 */
package com.prinotra.sideNavigation;

public interface ISideNavigationCallback {
	public void onSideNavigationItemClick(int index);

}
