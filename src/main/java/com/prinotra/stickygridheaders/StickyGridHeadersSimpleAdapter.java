package com.prinotra.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter whose items are grouped under headers: consecutive items with equal header ids form
 * one group.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
	/**
	 * Must not return null: ids are compared with equals.
	 */
	String getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);
}
