/*
 * Reuses the text list but speaks an item aloud when its row is tapped, instead of opening the
 * preview. The speech engine is created in onCreate, and onDestroy stops it and shuts it down.
 */
package com.prinotra.iot;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechListActivity extends TextListActivity {
	TextToSpeech mTts;
	HashMap<String, String> mParams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitleBar.setTitle(R.string.tts);
		
		mParams = new HashMap<String, String>();
		// The same utterance id is passed with every speak call.
		mParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");

		mTts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

						public void onUtteranceCompleted(String uttId) {

						}

					});

					// Tries the device locale first and falls back to US English when its voice
					// data is missing or the language is not supported.
					int ttsLang = mTts.setLanguage(Locale.getDefault());

					if (ttsLang == TextToSpeech.LANG_MISSING_DATA
							|| ttsLang == TextToSpeech.LANG_NOT_SUPPORTED) {
						mTts.setLanguage(Locale.US);
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.tts_not_supported), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Stops any current speech first. QUEUE_FLUSH also drops anything still queued.
		mTts.stop();
		mTts.speak(getList().get(position).text, TextToSpeech.QUEUE_FLUSH, mParams);
	}
	
	@Override
	protected void onDestroy() {
		// Speech is stopped and the engine released before the activity itself is destroyed.
		mTts.stop();
		mTts.shutdown();
		super.onDestroy();
	}
}
