/*
 * Holds the three views of one saved-app row, looking each up by id on first request and caching
 * it, so a recycled row skips repeated findViewById calls.
 */
package com.prinotra.iot;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class AppRowWrapper {
	TextView itemNo = null;
	ImageView thumbnailImage = null;
	TextView title = null;
	View base = null;
	
	AppRowWrapper(View base) {
		this.base = base;
	}
	
	public TextView getItemNo() {
		if (itemNo == null) {
			itemNo = (TextView) base.findViewById(R.id.itemNo);
		}        				
		return itemNo;
	}
	
	public ImageView getThumbnailImage() {
		if (thumbnailImage == null) {
			thumbnailImage = (ImageView) base.findViewById(R.id.thumbnailImage);
		}        				
		return thumbnailImage;
	}
	
	public TextView getTitle() {
		if (title == null) {
			title = (TextView) base.findViewById(R.id.title);
		}
		return title;
	}
}
