/*
 * Shows the media list for the foreground image type, under its own title.
 */
package com.prinotra.iot;

import android.os.Bundle;

public class ForegroundImageActivity extends MediaListActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setMediaType(MEDIA_TYPE_FG_IMAGE);
		super.onCreate(savedInstanceState);
		mTitleBar.setTitle(R.string.foreground_image);
	}
}
