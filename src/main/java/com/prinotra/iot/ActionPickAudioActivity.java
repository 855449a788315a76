package com.prinotra.iot;

import android.app.Activity;

/**
 * Picks an audio file of the phone for the audio list.
 */
public class ActionPickAudioActivity extends Activity {
}
