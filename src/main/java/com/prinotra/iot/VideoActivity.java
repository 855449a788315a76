/*
 * Video list screen: selects the video media type before the parent's onCreate runs, then sets the
 * title.
 */
package com.prinotra.iot;

import android.os.Bundle;

public class VideoActivity extends MediaListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setMediaType(MediaListActivity.MEDIA_TYPE_VIDEO);
		super.onCreate(savedInstanceState);
		mTitleBar.setTitle(R.string.play_video);
	}
}
