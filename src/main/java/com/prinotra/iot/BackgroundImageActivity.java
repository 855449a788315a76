/*
 * Lists background images by setting the media type before the parent's onCreate runs, then titles
 * the screen.
 */
package com.prinotra.iot;

import android.os.Bundle;

public class BackgroundImageActivity extends MediaListActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setMediaType(MEDIA_TYPE_BG_IMAGE);
		super.onCreate(savedInstanceState);
		mTitleBar.setTitle(R.string.background_image);
	}
}
