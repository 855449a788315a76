/*
 * Shows a title-less dialog that runs Android speech recognition and animates a microphone with
 * volume dots while it listens. show() builds a fresh SpeechRecognizer wired to the listener, and
 * the listener's callbacks drive the screen through mHandler. READY shows the prompt, END shows a
 * spinner and queues FINISH, and FINISH closes the dialog three seconds later. The listener stores
 * the recognized candidate strings in resultList, which callers collect with getResultList(); that
 * call also empties the list. dismiss() destroys the recognizer and drops every queued message.
 */
package com.prinotra.iot;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 음성 입력을 위해 음성 입력 화면에 대한 처리 - START
 */
@SuppressLint("NewApi")
public class CustomRecognizerDialog extends Dialog {

	/**
	 * Recreated on every show(), so each listening session has its own recognizer; reShow() and
	 * dismiss() destroy the previous one.
	 */
	private SpeechRecognizer mRecognizer;
	private ArrayList<String> resultList;
	private int MARGIN = 10;
	private ProgressBar mProgress;
	private TextView mProgressText;
	/**
	 * Three dots on each side of the microphone. Index 0 sits next to it and higher indexes lie
	 * further out, so setVolumeImg grows the bars outward.
	 */
	private ImageView mLeftVolume[];
	private ImageView mRightVolume[];
	/**
	 * Set by any volume callback. onError uses it to tell an ERROR_NO_MATCH after total silence,
	 * which restarts listening, from one that comes after sound was heard.
	 */
	private boolean mRmsChanged = false;

    private final int READY = 0;
    private final int END = 1;
    private final int FINISH = 2;
    
    /**
     * Bound to the looper of the thread that created the dialog; view changes from show() and from
     * the listener go through these messages.
     */
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case READY:
				mProgress.setVisibility(View.GONE);
				mProgressText.setText(getContext().getString(R.string.label_input_order));
				break;
			case END:
				mProgress.setVisibility(View.VISIBLE);
				mProgressText.setText(getContext().getString(R.string.label_recognizing));
				// Closes the dialog 3000 ms after the spinner appears. onResults removes only
				// pending END messages, so a FINISH already queued here still fires.
				sendEmptyMessageDelayed(FINISH, 3000);
				break;
			case FINISH:
				dismiss();
				break;
			default:
				break;
			}
    	}
    };

	public CustomRecognizerDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede setting the content, because the window throws if a feature is requested
		// after content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		resultList = new ArrayList<String>();

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		LinearLayout resultLayout = new LinearLayout(getContext());
		resultLayout.setGravity(Gravity.CENTER);

		setContentView(resultLayout);
		LinearLayout resultInLayout = new LinearLayout(getContext());
		resultInLayout.setLayoutParams(params);
		resultInLayout.setGravity(Gravity.CENTER);
		resultInLayout.setOrientation(LinearLayout.VERTICAL);
		
		/**
		 * 하얀 마이크를 완전히 가리도록 progressbar를 넣는다.
		 */

		mLeftVolume = new ImageView[3];
		mRightVolume = new ImageView[3];

		LinearLayout volumeLayout = new LinearLayout(getContext());
		volumeLayout.setLayoutParams(params);
		volumeLayout.setGravity(Gravity.CENTER);
		
		// Dots start INVISIBLE rather than GONE, so the row keeps its full width while none is
		// lit.
		for (int i = 0; i < 3; i++) {
			ImageView leftDotImage = new ImageView(getContext());
			leftDotImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_dot));
			leftDotImage.setVisibility(View.INVISIBLE);

			ImageView rightDotImage = new ImageView(getContext());
			rightDotImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_dot));
			rightDotImage.setVisibility(View.INVISIBLE);
			
			mLeftVolume[i] = leftDotImage;
			mRightVolume[i] = rightDotImage;
		}
		// Left dots are added in reverse so that index 0 ends up beside the microphone, mirroring
		// the right side, which is added in forward order below.
		for (int i = mLeftVolume.length - 1; i >= 0; i--) {
			volumeLayout.addView(mLeftVolume[i]);
		}

		FrameLayout mic_layout = new FrameLayout(getContext());
		mic_layout.setLayoutParams(params);

		ImageView mic = new ImageView(getContext());
		mic.setImageDrawable(getContext().getResources().getDrawable(R.drawable.img_microphone));
		mic.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		mic_layout.addView(mic);

		FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		progressParams.gravity = Gravity.CENTER;

		mProgress = new ProgressBar(getContext());
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
		mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		mProgress.setLayoutParams(progressParams);
		// The spinner is stacked over the microphone in the same FrameLayout; READY hides it and
		// END shows it.
		mic_layout.addView(mProgress);
		volumeLayout.addView(mic_layout);

		for (int i = 0; i < mRightVolume.length; i++) {
			volumeLayout.addView(mRightVolume[i]);
		}

		mProgressText = new TextView(getContext());
		mProgressText.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		mProgressText.setText(getContext().getString(R.string.label_input_order));
		mProgressText.setGravity(Gravity.CENTER);

		resultInLayout.addView(mProgressText);
		resultInLayout.addView(volumeLayout);
		resultLayout.addView(resultInLayout);
	}

	@SuppressLint("SdCardPath")
	@Override
	public void show() {
		// Reset so that an ERROR_NO_MATCH in this new session restarts listening only if no volume
		// callback arrives.
		mRmsChanged = false;
		// Posted rather than applied directly. On the first show() the views exist only after
		// super.show() runs onCreate, and a message sent on the dialog's thread is handled after
		// this method returns.
		mHandler.sendEmptyMessage(READY);
		Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
		i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 100);
		i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
		mRecognizer.setRecognitionListener(listener);
		// Without an available recognition service the dialog still opens, but nothing listens, so
		// it stays on the prompt until it is dismissed.
		if (SpeechRecognizer.isRecognitionAvailable(getContext())) {
			mRecognizer.startListening(i);
		}
		super.show();
	}

	/**
	 * 일정 시간안에 음성을 시작하지 않아 다시 음성 인식을 실행하는 경우 호출된다.
	 */
	private void reShow() {
		if (mRecognizer != null) {
			try {
				mRecognizer.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		show();
	}

	/**
	 * 음성 인식이 끝난 뒤 dialog를 종료한다.
	 */
	@Override
	public void dismiss() {
		mRmsChanged = false;
		if (mRecognizer != null) {
			try {
				mRecognizer.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Clears every queued message so that a pending END or FINISH cannot act on a dialog that
		// is already closed.
		mHandler.removeMessages(READY);
		mHandler.removeMessages(END);
		mHandler.removeMessages(FINISH);
		try {
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private RecognitionListener listener = new RecognitionListener() {
		// -1 means not tracking, 0 means ready and waiting for loud input, and a positive value is
		// the time in ms when loud input began.
		long speechTime = -1;
		// Milliseconds of speech that must pass before a quiet reading ends listening.
		int interval = 1000;
		
		@Override
		public void onResults(Bundle results) {
			resultList.clear();
			if (results != null) {
				resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			}
			mHandler.removeMessages(END);
		}
		
		@Override
		public void onRmsChanged(float rmsdB) {
			mRmsChanged = true;
			// Each 5 dB is one dot, truncated toward zero. 12.4 dB gives 2 and lights two dots per
			// side. Readings under 5 dB, including negative ones, give 0 and hide all the dots.
			int volume = (int) (rmsdB / 5.0f);
			setVolumeImg(volume);
			// A volume of 2 or more (10 dB and up) counts as speaking. The start time is recorded
			// only once, on the first loud reading after onReadyForSpeech.
			if (volume >= 2) {
				if (speechTime == 0) {
					speechTime = Calendar.getInstance().getTimeInMillis();
				}
			} else if (speechTime > 0) {
				long now = Calendar.getInstance().getTimeInMillis();
				if (now - speechTime >= interval) {
					onEndOfSpeech();
					speechTime = -1;
				}
			}
		}
		
		@Override
		public void onReadyForSpeech(Bundle params) {
			speechTime = 0;
			resultList.clear();
			mHandler.sendEmptyMessage(READY);
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}

		@Override
		public void onEndOfSpeech() {
			// Reached both from the recognizer and from the silence check in onRmsChanged.
			// Resetting speechTime keeps that check from firing a second time.
			mRecognizer.stopListening();
			speechTime = -1;
			mHandler.sendEmptyMessage(END);
		}

		@Override
		public void onError(int error) {
			// Only two error codes are acted on; any other leaves the dialog as it is.
			switch (error) {
			default:
				if (error == SpeechRecognizer.ERROR_AUDIO) {
					dismiss();
				}
				// No match and no volume callback at all means nothing was heard, so listening
				// restarts with a new recognizer instead of closing.
				if (error == SpeechRecognizer.ERROR_NO_MATCH && !mRmsChanged) {
					reShow();
				}
				break;
			}
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onBeginningOfSpeech() {

		}
	};
	
	private void setVolumeImg(int amountOfVolume) {
		// Lights dots 0 through amountOfVolume-1 on both sides. 2 shows the two inner dots; 3 or
		// more shows all three.
		for (int i = 0; i < 3; i++) {
			if (i < amountOfVolume) {
				mLeftVolume[i].setVisibility(View.VISIBLE);
				mRightVolume[i].setVisibility(View.VISIBLE);
			} else {
				mLeftVolume[i].setVisibility(View.INVISIBLE);
				mRightVolume[i].setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * 음성 인식 결과를 반환한다.
	 * @return 음성 인식 결과
	 */
	public ArrayList<String> getResultList(){
		// Copies before clearing, so the caller keeps the results and a second call returns an
		// empty list.
		ArrayList<String> result = (ArrayList<String>) resultList.clone();
		resultList.clear();
		return result;
	}
}
/** 음성 입력을 위해 음성 입력 화면에 대한 처리 - END */
