/*
 * Sets the audio media type before the parent's onCreate runs, then titles the screen for audio
 * playback.
 */
package com.prinotra.iot;

import android.os.Bundle;

public class AudioActivity extends MediaListActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.setMediaType(MEDIA_TYPE_AUDIO);
		
        super.onCreate(savedInstanceState);
        
        mTitleBar.setTitle(R.string.play_audio);
    }
}
