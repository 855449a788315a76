/*
 * Turns the phone into a peripheral for a master device: read and write instructions arrive as int
 * arrays and act on a shared control table held by mSmart. Write instructions start the camera,
 * draw on screen, play audio, video, speech and MIDI notes, vibrate, launch apps or send mail, and
 * record each new state back into the table. Sensor, microphone, touch, SMS, status-bar, speech
 * and gesture callbacks keep writing their latest readings into the same table, and read
 * instructions answer from it. Instructions reach the handlers either on the main thread or on a
 * looper thread started in onCreate. onCreate must finish before any instruction is handled,
 * because it builds the media and text lists, views and players those handlers use.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.MotionEventCompat;
import android.telephony.SmsMessage;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.prinotra.gestures.IGestureRecognitionListener;
import com.prinotra.gestures.IGestureRecognitionService;
import com.prinotra.gestures.classifier.Distribution;
import com.prinotra.iot.db.ControlTable;
import com.prinotra.iot.db.DBHelper;
import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.iot.util.Mail;
import com.prinotra.iot.util.MicrophoneInput;
import com.prinotra.iot.util.MicrophoneInputListener;
import com.prinotra.iot.util.MidiMaker;
import com.prinotra.iot.util.Utils;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.Dynamixel.PKT;
import com.prinotra.ui.connection.DeviceListActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Single activity that plays every role the control table needs: it listens to touch on the
 * overlay view, to the accelerometer, magnetometer and light sensors, to microphone frames, and
 * acts as the Handler callback for instructions and mail status.
 */
public class SmartActivity_old extends Activity implements View.OnTouchListener, SensorEventListener, MicrophoneInputListener, Handler.Callback {

	private Activity mActivity;
	private Smart mSmart;

	BTConnectionDialog mBTConnectionDialog;
	private ConnectToDevice mConnectToDevice;

	// layout
	private RelativeLayout mRootLayout;
	private DisplayView mDisplayView;  // FG, shape, number, text
	private VideoView mVideoView;
	private CameraView mCameraView;
	private TextView mDebugView;
	private TextView mPrintView;
	private ScrollView mPrintScrollView;
	private LinearLayout mDebugLayout;
	/**
	 * mPrintValue collects every printed number, and mPrintValuePrev holds what the print view
	 * last showed, so onDraw only calls setText and scrolls when something new was appended.
	 */
	private String mPrintValue, mPrintValuePrev;
	private int mScreenWidth, mScreenHeight;
	/**
	 * Cleared while a finger is on the screen so a new print line does not yank the scroll view
	 * away from where the user is reading; set again on ACTION_UP or ACTION_CANCEL.
	 */
	private boolean mCanScroll = true;
	private boolean mCanCamera = true;
	private boolean mCanFlashOn = false;
	/**
	 * Colour index used by line detection, set by CT_SET_DETECT_COLOR to 2 to 5 or to UNKNOWN, and
	 * reapplied when the camera function switches to line detection.
	 */
	private int mCameraColorIndex = ControlTable.COLORS.UNKNOWN.index;
	/**
	 * Camera ids for "back" and "front" as requested by CT_CAMERA_DIRECTION; onCreate swaps them
	 * when the camera reported for the back-facing id is not actually back-facing.
	 */
	private int mCameraFacingBackId = 0, mCameraFacingFrontId = 1;
	/**
	 * True only when this activity stopped the microphone on purpose (pause, recording, voice
	 * input), so handleReadInstruction does not restart it behind those features.
	 */
	private boolean mSoundMeterStopped = false;

	/**
	 * Bit flags taken from the four CT_DEBUG bytes; bit i enables line i of the debug text in
	 * onDraw (0 vision, 1 shake, up to 10 status bar).
	 */
	private BitSet mBitSet;

	// sensor
	private SensorManager mSensorManager;
	private Sensor mSensorAccelerometer;
	private Sensor mSensorMagnetometer;
	private Sensor mSensorLight;

	/**
	 * Time of the last accelerometer sample that was used, so shake speed is computed only when
	 * more than 50 ms have passed.
	 */
	private long mLastTime;
	private float mLastX;
	private float mLastY;
	private float mLastZ;
	/**
	 * Packet lengths that decide how many parameter bytes follow the address: a longer array than
	 * WRITE_BYTE_LENGTH carries a second byte, longer than WRITE_WORD_LENGTH carries third and
	 * fourth; missing bytes fall back to 0 or the table default.
	 */
	private int WRITE_BYTE_LENGTH = 13;
	private int WRITE_WORD_LENGTH = 14;
	float[] mGravity;
	float[] mGeomagnetic;
	/**
	 * Ring of the last five shake speeds; their mean is the shake value, which damps single
	 * spikes.
	 */
	private float[] mSpeeds = new float[5];
	private float mSpeed;
	private int mSpeedIndex = 0;

	// sound
	private MicrophoneInput mSoundMeter;
	/**
	 * Microphone settings passed to MicrophoneInput before it is started in onResume.
	 */
	private int mSampleRate = 8000;
	private int mAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;

	/**
	 * Exponential smoothing weight: each new frame contributes 10% and the previous smoothed RMS
	 * keeps 90%.
	 */
	double mAlpha = 0.9;
	/**
	 * Scale factor 2500 / 10^(90/20), about 0.0791, applied to the smoothed RMS before taking
	 * 20·log10, so an RMS of about 1000 gives roughly 38 dB.
	 */
	double mGain = 2500.0 / Math.pow(10, 90.0 / 20);

	/**
	 * Smoothed RMS carried between audio frames; mRmsdB is the last computed level, or -20 for a
	 * silent frame.
	 */
	double mRmsSmoothed;
	double mRmsdB;

	// data
	private ArrayList<MediaRowModel> mBgList;
	private ArrayList<MediaRowModel> mFgList;
	private ArrayList<MediaRowModel> mAudioList;
	private ArrayList<MediaRowModel> mVideoList;
	private ArrayList<TextRowModel> mTextList;
	private ArrayList<TextRowModel> mPhoneNumberList;
	private ArrayList<AppRowModel> mAppList;
	/**
	 * mBackgroundBitmap is drawn full screen behind everything; mFgAuto is drawn over the detected
	 * face position in onDraw.
	 */
	private Bitmap mBackgroundBitmap, mFgAuto;

	// tts
	private HashMap<String, String> mTtsParams;
	private TextToSpeech mTts; 

	// sound play
	private MediaPlayer mPlayerAudio1;
	private MediaPlayer mPlayerAudio2;
	private MediaPlayer mPlayerMusicalInstrument;

	// vibrator
	private Vibrator mVibrator;
	private BroadcastReceiver mSmsReceiver;
	private BroadcastReceiver mStatusbarReceiver;
	private BroadcastReceiver mBluetoothReceiver;
	/**
	 * Set when the Bluetooth link drops or the connect task fails; while true the back key exits
	 * without asking.
	 */
	private boolean mIsDisconnected = false;

	// timer
	private Calendar mTimer;

	// gmail model attach image
	private String mGmailAttachedFilePath = "";

	// message handler
	private Thread mDeviceReadThread;
	/**
	 * Instructions arrive through one of four handlers: the two Main handlers run on the UI thread
	 * with this activity as callback, the two Looper handlers run on mDeviceReadThread; all four
	 * are handed to mSmart.
	 */
	private Handler mDeviceWriteHandlerMain;
	private Handler mDeviceWriteHandlerLooper;
	private Handler mDeviceReadHandlerMain;
	private Handler mDeviceReadHandlerLooper;

	// voice recognition 
	private CustomRecognizerDialog mRecognizerDialog;

	// gmail
	private Handler mGmailHandler;
	/**
	 * Most recently started mail task, which a later CT_SEND_GMAIL with an invalid attach type
	 * cancels; mProcessGmailTaskList holds all running tasks so onDestroy can cancel them.
	 */
	private ProcessGmailTask mProcessGmailTask;
	private ArrayList<ProcessGmailTask> mProcessGmailTaskList;


	////// Recognition Service ///////
	IGestureRecognitionService recognitionService;
	/**
	 * Name of the gesture set the recognition service classifies against once bound.
	 */
	public static final String TRAINING_SET = "Smart";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: handlers and the looper thread go to mSmart first, the lists are
		// loaded before views and receivers use them, and the connect task starts last.
		super.onCreate(savedInstanceState);
		mActivity = this;
		mSmart = new Smart(this);

		// title bar
		CustomTitleBar titleBar = new CustomTitleBar(this, R.layout.smart);
		titleBar.getTitle().setTextColor(Color.WHITE);

		// Keeps the screen on for as long as the activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mRootLayout = (RelativeLayout)findViewById(R.id.root);

		// message handler
		mDeviceReadHandlerMain = new Handler(this);
		// Both Main handlers use this activity's handleMessage, which tells them apart by
		// msg.getTarget().
		mSmart.setReadHandlerMain(mDeviceReadHandlerMain);
		mDeviceWriteHandlerMain = new Handler(this);
		mSmart.setWriteHandlerMain(mDeviceWriteHandlerMain);

		// Starts the looper thread that creates the Looper handlers; those fields stay null until
		// the thread has run.
		mDeviceReadThread = new Thread(messageRunnable);
		mDeviceReadThread.start();

		// gmail
		mGmailHandler = new Handler(this);

		// audio player
		mPlayerAudio1 = new MediaPlayer();
		// When a sound finishes on its own, the matching table entry is reset so the master sees
		// playback has ended.
		mPlayerAudio1.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mSmart.resetValue(ControlTable.CT_PLAY_AUDIO_1);

			}
		});
		mPlayerAudio2 = new MediaPlayer();
		mPlayerAudio2.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mSmart.resetValue(ControlTable.CT_PLAY_AUDIO_2);

			}
		});

		// The instrument player owns three entries (scale, octave, item); all are reset together
		// when the note ends.
		mPlayerMusicalInstrument = new MediaPlayer();
		mPlayerMusicalInstrument.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE);
				mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE);
				mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_ITEM);
			}
		});

		// tts
		mTtsParams = new HashMap<String, String>();
		// An utterance id is needed for the completion listener below to fire, which is what
		// resets CT_TTS.
		mTtsParams.put("utteranceId", "1");
		mTts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

						@Override
						public void onUtteranceCompleted(String utteranceId) {
							mSmart.resetValue(ControlTable.CT_TTS);
						}
					});

					// Tries the device locale first and falls back to US English when its data is
					// missing or unsupported.
					int result = mTts.setLanguage(Locale.getDefault());
					if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
						result = mTts.setLanguage(Locale.US);  // default
					}
					// setReady(true) is only reached when speech initialised; on failure a toast
					// is shown and ready is not set here.
					mSmart.setReady(true);
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.tts_not_supported), Toast.LENGTH_SHORT).show();
				}
			}
		});

		// vibrator
		mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

		// incoming sms
		mSmsReceiver = new BroadcastReceiver() {

			// Builds one message from all PDUs, maps the sender to a phone-list item number and
			// the body to a text-list item number, and writes both into the table; unmatched
			// values stay 200.
			@Override
			public void onReceive(Context context, Intent intent) {
				String callerID = null;
				String msgBody = null;
				int callerID_index = 200;
				int msgBody_index = 200;
				Bundle bundle = intent.getExtras();   
				if (bundle != null) { 
					// A long SMS arrives as several PDUs; the first gives the sender and the rest
					// are appended to the body in order.
					Object[] pdus = (Object[]) bundle.get("pdus");         
					SmsMessage[] msgs = new SmsMessage[pdus.length]; 
					if (msgs != null && msgs.length > 0) {
						msgs[0] = SmsMessage.createFromPdu((byte[])pdus[0]);  
						callerID = msgs[0].getDisplayOriginatingAddress();
						msgBody = msgs[0].getDisplayMessageBody();
						for (int i = 1; i < pdus.length; i++) { msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]); msgBody += msgs[i].getDisplayMessageBody(); }
						if (callerID != null) { callerID = getNumberOnly(callerID); }
						// When the display address has no digits, the raw originating address is
						// tried instead.
						if (callerID == null || callerID.length() < 1) {
							callerID = msgs[0].getOriginatingAddress();
							if (callerID != null) { callerID = getNumberOnly(callerID); }
						}
					}
					if (callerID != null && callerID.length() > 0) {
						for (int i = 0; i < mPhoneNumberList.size(); i++) {
							if (callerID.equals(mPhoneNumberList.get(i).text)) { 
								callerID_index = mPhoneNumberList.get(i).itemNo;
								break;
							}
						}
					}
					// Text item 200 always holds the latest incoming text: the previous item 200
					// is removed and the new body appended at the end of the list.
					if (msgBody != null && msgBody.length() > 0) {
						for (TextRowModel textModel : mTextList) {
							if (textModel.itemNo == 200) { mTextList.remove(textModel); break; }
						}
						mTextList.add(new TextRowModel(-1, 200, msgBody, "", ""));
						// The first case-insensitive match wins, so if a stored text equals the
						// message its own item number is reported; otherwise the search ends on
						// the appended entry and returns 200.
						for (int i = 0; i < mTextList.size(); i++) {
							if (msgBody.equalsIgnoreCase(mTextList.get(i).text)) { 
								msgBody_index = mTextList.get(i).itemNo;
								break;
							}
						}
					}
					// Both values are written even when nothing matched, so the master sees 200
					// for an unknown sender or text.
					mSmart.setValue(ControlTable.CT_SMS_NUMBER, callerID_index);
					mSmart.setValue(ControlTable.CT_SMS_CONTEXT, msgBody_index);
				}

			}
		};
		IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		IntentFilter intentFilterAPI19 = new IntentFilter("android.intent.action.DATA_SMS_RECEIVED"); 
		intentFilterAPI19.addDataScheme("sms"); 
		intentFilterAPI19.addDataAuthority("localhost", null);
		registerReceiver(mSmsReceiver, intentFilter, android.Manifest.permission.BROADCAST_SMS, null);
		registerReceiver(mSmsReceiver, intentFilterAPI19, android.Manifest.permission.BROADCAST_SMS, null);

		// statusbar
		mStatusbarReceiver = new BroadcastReceiver() {

			// Same item-200 scheme as SMS: the broadcast's "msg" extra replaces text item 200,
			// then the first case-insensitive match in mTextList decides the reported number.
			@Override
			public void onReceive(Context context, Intent intent) {
				String msg = intent.getStringExtra("msg");
				int msg_index = 200;
				for (TextRowModel textModel : mTextList) {
					if (textModel.itemNo == 200) { mTextList.remove(textModel); break; }
				}
				mTextList.add(new TextRowModel(-1, 200, msg, "", ""));
				for (TextRowModel textModel : mTextList) {
					if (msg.equalsIgnoreCase(textModel.text)) { 
						msg_index = textModel.itemNo;
						break;
					}
				}
				mSmart.setValue(ControlTable.CT_STATUSBAR_CONTEXT, msg_index);
			}
		};
		IntentFilter intentFilterStat = new IntentFilter("com.prinotra.iot.ACTION_ACCESSIBILITY");
		registerReceiver(mStatusbarReceiver, intentFilterStat);

		// bluetooth
		IntentFilter btIntentFilter = new IntentFilter();
		btIntentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
		mBluetoothReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the ACL disconnect action is registered, so this marks the link as lost and
				// tells the user.
				if("android.bluetooth.device.action.ACL_DISCONNECTED".equalsIgnoreCase(intent.getAction())){
					Toast.makeText(getApplicationContext(), R.string.disconnected, Toast.LENGTH_LONG).show();
					mIsDisconnected = true;
				}
			}
		};  
		registerReceiver(mBluetoothReceiver, btIntentFilter);

		// sensor
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// Sensors are looked up here but their listeners are registered later, after the views
		// exist.
		mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mSensorLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

		// sound
		mSoundMeter = new MicrophoneInput(this);
		// Sample rate and source must be set before start(), which onResume calls.
		mSoundMeter.setSampleRate(mSampleRate);
		mSoundMeter.setAudioSource(mAudioSource);

		//bind to service
		Intent gestureRecognitionService = new Intent("com.prinotra.iot.gestures.GESTURE_RECOGNIZER");
		// Binding triggers serviceConnection, which puts the service into classification mode and
		// registers the gesture listener.
		bindService(gestureRecognitionService, serviceConnection, Context.BIND_AUTO_CREATE);

		// initialize lists
		mBgList = new ArrayList<MediaRowModel>();
		mFgList = new ArrayList<MediaRowModel>();
		mAudioList = new ArrayList<MediaRowModel>();
		mVideoList = new ArrayList<MediaRowModel>();
		mTextList = new ArrayList<TextRowModel>();
		mPhoneNumberList = new ArrayList<TextRowModel>();
		mAppList = new ArrayList<AppRowModel>();
		// Each list is filled from the database ordered by item number; on a database error the
		// activity finishes.
		initMediaRowModelList(mBgList, MediaListActivity.MEDIA_TYPE_BG_IMAGE);
		initMediaRowModelList(mFgList, MediaListActivity.MEDIA_TYPE_FG_IMAGE);
		initMediaRowModelList(mAudioList, MediaListActivity.MEDIA_TYPE_AUDIO);
		initMediaRowModelList(mVideoList, MediaListActivity.MEDIA_TYPE_VIDEO);
		initTextRowModelList(mTextList, "text");
		initTextRowModelList(mPhoneNumberList, "phone");
		initAppRowModelList(mAppList, "app");

		// video
		LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Shared full-screen, centred parameters reused for the display view and the touch view.
		layoutParams.gravity = Gravity.CENTER;  
		mVideoView = (VideoView) findViewById(R.id.video);
		// When a video ends it is hidden, CT_PLAY_VIDEO reset and the camera preview shown again
		// if a camera exists.
		mVideoView.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mVideoView.stopPlayback();
				mVideoView.setVisibility(TextView.GONE);
				mSmart.resetValue(ControlTable.CT_PLAY_VIDEO);
				if (mCanCamera) { mCameraView.setVisibility(TextView.VISIBLE); }
			}
		});

		// display
		mDisplayView = new DisplayView(getApplicationContext());
		mDisplayView.setLayoutParams(layoutParams);
		mRootLayout.addView(mDisplayView);

		// debug or print
		mDebugLayout = new LinearLayout(getApplicationContext());
		// One vertical column holding the debug text above the scrollable print text.
		mDebugLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mDebugLayout.setOrientation(LinearLayout.VERTICAL);
		mRootLayout.addView(mDebugLayout);
		// debug
		mDebugView = new TextView(getApplicationContext());
		mDebugView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mDebugView.setBackgroundColor(Color.TRANSPARENT);
		mDebugView.setTextColor(Color.rgb(187, 69, 19)); 
		mDebugLayout.addView(mDebugView);
		// print
		mPrintValue = ""; mPrintValuePrev = ""; 
		// Print output lives in a ScrollView without a scrollbar; onDraw scrolls it to the bottom
		// when new text arrives.
		mPrintView = new TextView(getApplicationContext());
		mPrintView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mPrintView.setBackgroundColor(Color.TRANSPARENT);
		mPrintScrollView = new ScrollView(getApplicationContext());
		mPrintScrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mPrintScrollView.setBackgroundColor(Color.TRANSPARENT);
		// The touch view catches all touches, so onTouch forwards each event to this scroll view
		// to keep it scrollable.
		mPrintScrollView.setVerticalScrollBarEnabled(false);
		mPrintScrollView.addView(mPrintView);
		mDebugLayout.addView(mPrintScrollView);

		// touch
		LinearLayout mTouchView = new LinearLayout(getApplicationContext());
		mTouchView.setLayoutParams(layoutParams);
		mTouchView.setOrientation(LinearLayout.VERTICAL);
		mTouchView.setBackgroundColor(Color.TRANSPARENT);
		// Transparent layer covering the screen whose only job is to deliver touches to onTouch.
		mTouchView.setOnTouchListener(this);
		mRootLayout.addView(mTouchView);

		// camera
		mCameraView = new CameraView(mActivity, true);
		try { 
			if (mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK) == false) {
				mCanCamera = false;
				finish();
			}
			// Decides which camera id acts as "back" for CT_CAMERA_DIRECTION 1 and which as
			// "front" for 2.
			if (CameraView.getCameraInfoFacing(Camera.CameraInfo.CAMERA_FACING_BACK) 
					== Camera.CameraInfo.CAMERA_FACING_BACK) { 
				mCameraFacingBackId = Camera.CameraInfo.CAMERA_FACING_BACK;
				mCameraFacingFrontId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			}
			else {
				mCameraFacingBackId = Camera.CameraInfo.CAMERA_FACING_FRONT;
				mCameraFacingFrontId = Camera.CameraInfo.CAMERA_FACING_BACK;	
			}			
		} catch (Exception e) {
			mCanCamera = false; 
			e.printStackTrace();
		}
		if (mCanCamera) {
			// The preview starts at 1x1 pixel at the bottom of the stack; CT_CAMERA_DIRECTION 1 or
			// 2 later enlarges it to full screen.
			mCameraView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			mRootLayout.addView(mCameraView, 0);
			if (mCameraView.hasFlash()) { mCanFlashOn = true; }
			else { 
				mCanFlashOn = false; 
			}
		}

		// voice recognition
		mRecognizerDialog = new CustomRecognizerDialog(this);
		// On dismiss the recognised phrases are matched against mTextList, the matching item
		// number goes to CT_VOICE_INPUT_RESULT, CT_VOICE_INPUT is cleared and the microphone meter
		// restarted.
		mRecognizerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// First pass: a phrase matches a text item when both are equal ignoring case and
				// all spaces, so "turn left" matches "TurnLeft".
				ArrayList<String> resultList = mRecognizerDialog.getResultList();
				boolean found = false;
				for (String str: resultList) {
					for (int i = 0; i < mTextList.size(); i++) {
						if (str.trim().replace(" ", "").equalsIgnoreCase(mTextList.get(i).text.trim().replace(" ", ""))) {
							mSmart.setValue(ControlTable.CT_VOICE_INPUT_RESULT, mTextList.get(i).itemNo);
							found = true;
							break;
						}
					}
					if (found) { break; }
				}
				// Second pass: an item's etc field is a comma-separated list of aliases; wrapping
				// both sides in commas keeps "go" from matching inside "gone", e.g. etc "go, move"
				// becomes ",go,move," which contains ",go,".
				if (!found) {
					for (String str: resultList) {
						for (int i = 0; i < mTextList.size(); i++) {
							if (mTextList.get(i).etc != null) {
								String str2 = "," + mTextList.get(i).etc.trim().replace(" ", "") + ",";
								if (str2.indexOf("," + str.trim().replace(" ", "") + ",") >= 0) {
									mSmart.setValue(ControlTable.CT_VOICE_INPUT_RESULT, mTextList.get(i).itemNo);
									found = true;
									break;
								}
							}
						}
						if (found) { break; }
					}
				}
				// With no match the result is reset rather than left at an older value.
				if (!found) { mSmart.resetValue(ControlTable.CT_VOICE_INPUT_RESULT); }
				mSmart.resetValue(ControlTable.CT_VOICE_INPUT);
				// Voice input stopped the meter when the dialog opened, so it is restarted here.
				mSoundMeter.start();
				mSoundMeterStopped = false;
			}
		});

		// data view
		CameraDataView.init(getApplicationContext());

		// sensor
		mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		// SENSOR_DELAY_GAME gives frequent updates; shake samples are still thinned to one per 50
		// ms in onSensorChanged.
		mSensorManager.registerListener(this, mSensorMagnetometer, SensorManager.SENSOR_DELAY_GAME);  
		mSensorManager.registerListener(this, mSensorLight, SensorManager.SENSOR_DELAY_GAME);

		// connect
		mConnectToDevice = new ConnectToDevice();
		// Connection runs in an AsyncTask with a progress dialog; the address comes from
		// preferences inside the task.
		mConnectToDevice.execute("", null, null);

		// gmail
		mProcessGmailTaskList = new ArrayList<ProcessGmailTask>();
	}

	@Override
	protected void onResume() {
		// Usable height is the display height minus the title-bar height stored in preferences;
		// grid areas and the background rectangle use these values.
		mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		mScreenHeight = getWindowManager().getDefaultDisplay().getHeight() 
				- PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.TITLEBAR_HEIGHT_PREF, HomeActivity.TITLEBAR_HEIGHT_VALUE);
		mSmart.resetValue(ControlTable.CT_RUN_APP);
		mSoundMeter.start();
		mSoundMeterStopped = false;
		if (mCameraView != null && mCanCamera) { 
			if (mCameraView.mCamera != null) { mCameraView.openCamera(mCameraView.mCameraId); }
		}
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Sizes and detection data are recomputed for the new display, then the orientation the
		// master last requested is reapplied.
		mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		mScreenHeight = getWindowManager().getDefaultDisplay().getHeight()
				- PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.TITLEBAR_HEIGHT_PREF, HomeActivity.TITLEBAR_HEIGHT_VALUE);
		CameraDataView.init(getApplicationContext());
		mRootLayout.setLayoutParams(new FrameLayout.LayoutParams(mScreenWidth, mScreenHeight));
		mVideoView.getHolder().setFixedSize(mScreenWidth, mScreenHeight);
		mVideoView.requestLayout();

		// 1 portrait, 2 landscape, anything else lets the system choose.
		int screenRotate = mSmart.getData(ControlTable.CT_PHONE_ORIENTATION).currentValue;
		if (screenRotate == 1) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (screenRotate == 2) { 
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else {
				// For landscape, a display at rotation 0 or 90 gets normal landscape and one at
				// 180 or 270 gets reverse landscape, so the screen does not flip over.
				int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
				if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else {
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
		}
		else {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		// The camera is reopened after the change and the stored zoom reapplied.
		if (mCanCamera) {
			mCameraView.openCamera(mCameraView.mCameraId);
			mCameraView.setZoom(mSmart.getData(ControlTable.CT_CAMERA_ZOOM).currentValue);
		}
		// Moves every drawn item to the centre of its area for the new screen size.
		mDisplayView.rePos();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		// Only a running meter is stopped, and the flag records that the stop was deliberate.
		if (mSoundMeter.isRunning()) {
			mSoundMeter.stop();
			mSoundMeterStopped = true;
		}
		if (mCameraView != null) { mCameraView.releaseCamera(); }
		super.onPause();
	}

	@Override
	public void onBackPressed() { 
		// Once disconnected, back exits straight away; otherwise the user must confirm leaving.
		if (mIsDisconnected) {
			super.onBackPressed();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.exit_smart_activity_title);
			builder.setMessage(R.string.exit_smart_activity_description);

			builder.setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});
			builder.setNegativeButton(R.string.label_cancel, null);
			builder.show();
		}
	}

	// answers read requests from the master device
	private void handleReadInstruction(int[] data) {
		// Parameters start with a little-endian address, e.g. bytes 0x2A, 0x01 give 0x012A = 298;
		// an address with no table entry, or whose lookup throws, is ignored.
		int address = data[PKT.PARAMETER.idx] | data[PKT.PARAMETER.idx + 1] << 8;
		int length  = data[PKT.PARAMETER.idx + 2];  // = 1(BYTE), 2(WORD)

		ControlTable.Data writeData;

		try { writeData = mSmart.getData(address); }
		catch (Exception e) { return; }
		if (writeData == null) { return; }

		// A decibel reading of 0 while the meter should be running suggests it stalled, so each
		// read restarts it.
		if (mSmart.getData(ControlTable.CT_SENSOR_DECIBEL).currentValue == 0 && !mSoundMeterStopped) {
			mSoundMeter.stop();
			mSoundMeter.start();
		}

		// Most addresses just echo the stored value; the cases below refresh the value from a live
		// source before answering.
		switch (writeData.address) {
		case ControlTable.CT_PHONE_ORIENTATION: 
		case ControlTable.CT_CAMERA_DIRECTION:
		case ControlTable.CT_CAMERA_ZOOM:
		case ControlTable.CT_CAMERA_FUNCTION:
		case ControlTable.CT_SET_DETECT_COLOR:
		case ControlTable.CT_CAMERA_RECORD:
		case ControlTable.CT_CAMERA_CAPTURE:
		case ControlTable.CT_DISPLAY_BG:
		case ControlTable.CT_DISPLAY_FG_ITEM:
		case ControlTable.CT_DISPLAY_FG_AREA:
		case ControlTable.CT_DISPLAY_FG_AUTO:
		case ControlTable.CT_DISPLAY_SHAPE_ITEM:
		case ControlTable.CT_DISPLAY_SHAPE_AREA:
		case ControlTable.CT_DISPLAY_SHAPE_SIZE:
		case ControlTable.CT_DISPLAY_SHAPE_COLOR:
		case ControlTable.CT_DISPLAY_TEXT_ITEM:
		case ControlTable.CT_DISPLAY_TEXT_AREA:
		case ControlTable.CT_DISPLAY_TEXT_SIZE:
		case ControlTable.CT_DISPLAY_TEXT_COLOR:
		case ControlTable.CT_DISPLAY_NUMBER_ITEM:
		case ControlTable.CT_DISPLAY_NUMBER_AREA:
		case ControlTable.CT_DISPLAY_NUMBER_SIZE:
		case ControlTable.CT_DISPLAY_NUMBER_COLOR:
		case ControlTable.CT_TTS:
		case ControlTable.CT_MUSICAL_INSTRUMENT_SCALE:
		case ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE:
		case ControlTable.CT_MUSICAL_INSTRUMENT_ITEM:
		case ControlTable.CT_PLAY_AUDIO_1:
		case ControlTable.CT_PLAY_VIDEO:
		case ControlTable.CT_VOICE_INPUT:
		case ControlTable.CT_VOICE_INPUT_RESULT:
		case ControlTable.CT_SENSOR_SHAKE:
		case ControlTable.CT_SENSOR_SLOPE_L:
		case ControlTable.CT_SENSOR_SLOPE_R:
		case ControlTable.CT_SENSOR_SLOPE_U:
		case ControlTable.CT_SENSOR_SLOPE_D:
		case ControlTable.CT_SENSOR_LIGHT:
		case ControlTable.CT_SENSOR_MAGNETIC_FIELD:
		case ControlTable.CT_SENSOR_ORIENTATION:
		case ControlTable.CT_SENSOR_DECIBEL:
		case ControlTable.CT_TOUCH_AREA_1:
		case ControlTable.CT_SMS_NUMBER:
		case ControlTable.CT_SMS_CONTEXT:
		case ControlTable.CT_STATUSBAR_CONTEXT:
		case ControlTable.CT_VIBRATION:
		case ControlTable.CT_FLASH:
		case ControlTable.CT_RUN_APP:
		case ControlTable.CT_PLAY_AUDIO_2:
		case ControlTable.CT_TOUCH_AREA_2:
		case ControlTable.CT_PLAY_VIDEO_PAUSE:
		case ControlTable.CT_SEND_GMAIL:
		case ControlTable.CT_GESTURE:
			mSmart.sendStatusPacket(address, length, writeData, false); 
			break;
		case ControlTable.CT_FACE_DETECT_AREA: 
		case ControlTable.CT_MOVEMENT_DETECT_AREA: 
		case ControlTable.CT_LINE_DETECT_AREA: 
			// Detection areas and colour are read from CameraDataView's latest results at the time
			// of the request.
			mSmart.setValue(writeData.address, CameraDataView.mDetectedArea);
			mSmart.sendStatusPacket(address, length, writeData, false); 
			break;
		case ControlTable.CT_DETECTED_COLOR: 
			mSmart.setValue(writeData.address, CameraDataView.mDetectedColorIndex);
			mSmart.sendStatusPacket(address, length, writeData, false); 
			break;
		case ControlTable.CT_VOLUME: // volume
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Reports the current music-stream volume, which the user may have changed with the
			// hardware keys.
			mSmart.setValue(writeData.address, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			mSmart.sendStatusPacket(address, length, writeData, false); 
			break;
		case ControlTable.CT_TIMER: // timer
			// CT_TIMER answers the seconds left: 0 when no timer is set or it has expired,
			// otherwise the remaining whole seconds.
			if (mTimer == null) { mSmart.resetValue(writeData.address); }
			else {
				if (mTimer.before(Calendar.getInstance())) { mSmart.resetValue(writeData.address); }
				else { 
					// E.g. a deadline 299.6 s away gives (int)(299600 / 1000) = 299.
					int seconds = (int)((mTimer.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000); 
					mSmart.setValue(ControlTable.CT_TIMER, seconds); 
				}
			}
			mSmart.sendStatusPacket(address, length, writeData, false); 
			break;
		case ControlTable.CT_CURRENT_TIME: // time of day in minutes
			Calendar cal = Calendar.getInstance();
			// Minutes since midnight, e.g. 14:35 gives 14·60 + 35 = 875.
			mSmart.setValue(ControlTable.CT_CURRENT_TIME, (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE));
			mSmart.sendStatusPacket(address, length, writeData, false); 
			break;
		default: break;
		}
	}

	// applies write requests from the master device
	private void handleWriteInstruction(int[] data) {
		// Most cases compare the new value with the stored one and break when equal, so a master
		// resending the same value does not restart sounds, videos or the camera.
		int address = data[PKT.PARAMETER.idx] | data[PKT.PARAMETER.idx + 1] << 8;
		Log.i("ROBOTIS", "## " + address);

		ControlTable.Data writeData;

		try { writeData = mSmart.getData(address); }
		catch (Exception e) { return; }
		if (writeData == null) { return; }

		switch (writeData.address) {
		case ControlTable.CT_DEBUG: // debug view flags
			try {
				// The four bytes form a little-endian number whose bits select debug lines, e.g.
				// bytes 1, 2, 0, 0 give 1 + 2·256 = 513.
				long result = 0;
				int item[] = new int[4];
				item[0] = data[PKT.PARAMETER.idx + 2];
				item[1] = data.length > WRITE_BYTE_LENGTH ? data[PKT.PARAMETER.idx + 3]: 0;
				item[2] = data.length > WRITE_WORD_LENGTH ? data[PKT.PARAMETER.idx + 4] : 0;
				item[3] = data.length > WRITE_WORD_LENGTH ? data[PKT.PARAMETER.idx + 5] : 0;

				// Only when any of the four stored bytes differs is the bit set rebuilt and the
				// four entries updated.
				if (mSmart.getData(address + 0).currentValue != item[0] 
						|| mSmart.getData(address + 1).currentValue != item[1]
								|| mSmart.getData(address + 2).currentValue != item[2]
										|| mSmart.getData(address + 3).currentValue != item[3]) {
					result += item[0];
					result += item[1] * 256L;
					result += item[2] * 65536L;
					result += item[3] * 16777216L;

					mBitSet = Utils.convert(result);

					mSmart.setValue(address + 0, item[0]);
					mSmart.setValue(address + 1, item[1]);
					mSmart.setValue(address + 2, item[2]);
					mSmart.setValue(address + 3, item[3]);
				}
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_PHONE_ORIENTATION: // screen orientation
			// Orientation changes are refused while recording so the recording is not disturbed.
			if (mSmart.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 1) { break; }
			try {
				// Same codes as onConfigurationChanged: 1 portrait, 2 landscape, anything else
				// unspecified (stored as 0).
				int screenRotate = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == screenRotate) { break; }
				if (screenRotate == 1) {
					setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mSmart.setValue(address, 1);
				}
				else if (screenRotate == 2) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					else {
						int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
						if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						else {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						}
					}
					mSmart.setValue(address, 2);
				}
				else {
					setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					mSmart.setValue(address, 0);
				}
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_CAMERA_DIRECTION: // camera start
			// Camera direction changes are ignored without a camera or while recording.
			if (!mCanCamera) { break; }
			if (mSmart.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 1) { break; }
			try {
				// 1 opens the back camera, 2 the front one, any other value shrinks the preview
				// back to 1x1; zoom is reset first because a new direction starts unzoomed.
				int cameraID = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == cameraID) { break; }
				mSmart.resetValue(ControlTable.CT_CAMERA_ZOOM);
				if (cameraID == 1 || cameraID == 2) { 
					if (cameraID == 1 ) {
						if (mCameraView.mCameraId != mCameraFacingBackId) { 
							mCameraView.openCamera(mCameraFacingBackId); 
						}
					} else {
						if (mCameraView.mCameraId != mCameraFacingFrontId) { 
							mCameraView.openCamera(mCameraFacingFrontId); 
						}
					}
					// Layout params are only replaced when they differ, avoiding a needless
					// relayout.
					if (mCameraView.getLayoutParams().height != RelativeLayout.LayoutParams.MATCH_PARENT
							&& mCameraView.getLayoutParams().width != RelativeLayout.LayoutParams.MATCH_PARENT) { 
						mCameraView.setLayoutParams(new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					}
				}
				else {
					if (mCameraView.getLayoutParams().height != 1
							&& mCameraView.getLayoutParams().width != 1) { 
						mCameraView.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
					}
				}
				mSmart.setValue(address, cameraID);				
			} catch (Exception e) { e.printStackTrace(); }
			break;
		case ControlTable.CT_CAMERA_ZOOM: // camera zoom
			if (!mCanCamera) { break; }
			try {
				if (mCameraView == null) { break; }
				// Zoom is stored before it is applied to the camera.
				int zoom = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == zoom) { break; }
				mSmart.setValue(address, zoom);
				mCameraView.setZoom(zoom);
			} catch (Exception e) { e.printStackTrace(); }
			break;
		case ControlTable.CT_CAMERA_FUNCTION: // vision method
			if (!mCanCamera) { break; }
			try { 
				// Each vision function also sets the colour mode: none uses UNKNOWN, face,
				// movement and colour detection use RGB, line detection uses the colour chosen by
				// CT_SET_DETECT_COLOR.
				int method = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == method) { break; }

				if (method == CameraDataView.FUNCTION_NULL) { 
					mCameraView.setColorIndex(ControlTable.COLORS.UNKNOWN.index);
					CameraDataView.setFunction(CameraDataView.FUNCTION_NULL);
				}
				else if (method == CameraDataView.FUNCTION_FACE_DETECT) { 
					mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
					CameraDataView.setFunction(CameraDataView.FUNCTION_FACE_DETECT);
				}
				else if (method == CameraDataView.FUNCTION_MOVEMENT_DETECT) { 
					mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
					CameraDataView.setFunction(CameraDataView.FUNCTION_MOVEMENT_DETECT);
				}
				else if (method == CameraDataView.FUNCTION_COLOR_DETECT) { 
					mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
					CameraDataView.setFunction(CameraDataView.FUNCTION_COLOR_DETECT);
				}
				else if (method == CameraDataView.FUNCTION_LINE_DETECT) {
					mCameraView.setColorIndex(mCameraColorIndex);
					CameraDataView.setFunction(CameraDataView.FUNCTION_LINE_DETECT);
				}
				mSmart.setValue(address, method);
			} catch (Exception e) { e.printStackTrace(); }
			break;
		case ControlTable.CT_SET_DETECT_COLOR: // camera color
			if (!mCanCamera) { break; }
			try {
				if (mCameraView == null) { break; }
				int color = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == color) { break; }
				// Only colour indices 2 to 5 are kept; any other value becomes UNKNOWN, yet the
				// raw value is what gets stored at the address.
				switch (color) {
				case 2:
				case 3:
				case 4:
				case 5:
					mCameraColorIndex = color;
					break;
				default: mCameraColorIndex = ControlTable.COLORS.UNKNOWN.index;
				}
				mCameraView.setColorIndex(mCameraColorIndex);
				mSmart.setValue(address, color);
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_CAMERA_RECORD: // video record
			if (mCanCamera) {
				try {
					if (mCameraView != null) {
						int request = data[PKT.PARAMETER.idx + 2];
						if (mSmart.getData(address).currentValue == request) { break; }

						// Starting a recording stops the sound meter and marks it stopped on
						// purpose; stopping restarts the meter only if record(false) reports
						// success, and the entry returns to 0 either way.
						if (request == 1) {
							if (mSmart.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 0) {
								mSoundMeter.stop();
								mSoundMeterStopped = true;
								mCameraView.record(true);
								mSmart.setValue(ControlTable.CT_CAMERA_RECORD, request);
							}
						}
						else if (mSmart.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 1) {
							if (mCameraView.record(false)) { 
								mSoundMeter.start();
								mSoundMeterStopped = false;
							}
							mSmart.setValue(ControlTable.CT_CAMERA_RECORD, 0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// continues into the image capture request below

		case ControlTable.CT_CAMERA_CAPTURE: // image capture
			if (mCanCamera) { 
				try {
					if (mCameraView != null) {
						int request = data[PKT.PARAMETER.idx + 2];
						// After a recording request falls through, this compares against the
						// record address, so an unchanged value ends the case here.
						if (mSmart.getData(address).currentValue == request) { break; }
						if (request == 1) {
							// A capture request is stored only when capture() reports success; the
							// debug flag is passed to it.
							if (mCameraView.capture(isShowDebugView(), mSmart)) { 
								mSmart.setValue(ControlTable.CT_CAMERA_CAPTURE, request);
							}
						}
						else { mSmart.setValue(ControlTable.CT_CAMERA_CAPTURE, 0); }
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
			break;

		case ControlTable.CT_DISPLAY_BG: // background image
			try {
				// An unknown item number clears the background and resets the entry; a known one
				// loads its bitmap on first use and keeps it for later.
				int index = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == index) { break; }

				MediaRowModel mediaModel = getMediaModel(index, mBgList);
				if (mediaModel != null) {
					if (index != mSmart.getData(ControlTable.CT_DISPLAY_BG).currentValue) {
						if (mediaModel.bitmap == null) { mediaModel.setBitmap(); }
						mBackgroundBitmap = mediaModel.bitmap;
						mSmart.setValue(ControlTable.CT_DISPLAY_BG, index);
					}
				}
				else { mBackgroundBitmap = null; mSmart.resetValue(ControlTable.CT_DISPLAY_BG); }
				// Invalidating the root redraws the display view, whose onDraw paints the
				// background bitmap.
				mRootLayout.invalidate();
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_DISPLAY_FG_ITEM: // foreground image
			try {
				// X is the screen area, Y the foreground item number, and size comes from the
				// packet or the table default.
				int X = data[PKT.PARAMETER.idx + 2];
				int Y = 0, size;
				if (data.length > WRITE_BYTE_LENGTH) { Y = data[PKT.PARAMETER.idx + 3]; }
				if (data.length > WRITE_WORD_LENGTH) { size = data[PKT.PARAMETER.idx + 4]; } 
				else { size = mSmart.getData(address+2).defaultValue; }
				if (mSmart.getData(address).currentValue == X
						&& mSmart.getData(address+1).currentValue == Y
						&& mSmart.getData(address+2).currentValue == size) { break; }

				// The bitmap is decoded lazily at the screen density so addItem can attach it to
				// the drawing.
				MediaRowModel mediaModel = getMediaModel(Y, mFgList);
				if (mediaModel != null) {
					if (mediaModel.bitmap == null) {
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						mediaModel.setBitmap(dm.densityDpi); 
					}
				}

				// addItem records area, item and size in the table and replaces anything already
				// drawn in that area.
				mDisplayView.addMediaItem(MediaListActivity.MEDIA_TYPE_FG_IMAGE, Y, X, size);
				mDisplayView.invalidate();
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_DISPLAY_FG_AUTO: // foreground image auto matching
			try {
				// Selects the picture drawn over the detected face; an unknown item clears it.
				int index = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == index) { break; }

				MediaRowModel mediaModel = getMediaModel(index, mFgList);
				if (mediaModel != null) {
					// setBitmap() runs on every change, so the bitmap is reloaded even if already
					// present.
					mediaModel.setBitmap(); 
					mFgAuto = mediaModel.bitmap;
				}
				else { mFgAuto = null; }
				mSmart.setValue(address, index);
				mDisplayView.invalidate();
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_DISPLAY_SHAPE_ITEM: // foreground shape
			try {
				// X is the area, Y the shape item number, which also indexes SHAPE_TYPE_ARRAY to
				// choose circle, rectangle or triangle.
				int X = data[PKT.PARAMETER.idx + 2];
				int Y = 0, size, color;
				if (data.length > WRITE_BYTE_LENGTH) { Y = data[PKT.PARAMETER.idx + 3]; }
				if (data.length > WRITE_WORD_LENGTH) { size = data[PKT.PARAMETER.idx + 4]; } 
				else { size = mSmart.getData(address+2).defaultValue; }
				if (data.length > WRITE_WORD_LENGTH) { color = data[PKT.PARAMETER.idx + 5]; } 
				else { color = mSmart.getData(address+3).defaultValue; }
				if (mSmart.getData(address).currentValue == X
						&& mSmart.getData(address+1).currentValue == Y
						&& mSmart.getData(address+2).currentValue == size
						&& mSmart.getData(address+3).currentValue == color) { break; }

				// A new Paint per shape, since each DisplayData keeps its own colour.
				Paint paint = new Paint(); 
				mDisplayView.addShapeItem(ShapeListActivity.SHAPE_TYPE, Y, X, paint, size, color, ShapeListActivity.SHAPE_TYPE_ARRAY[Y]);
				mDisplayView.invalidate();
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_DISPLAY_TEXT_ITEM: // foreground text
			try {
				int X = data[PKT.PARAMETER.idx + 2];
				int Y = 0, size, color;
				if (data.length > WRITE_BYTE_LENGTH) { Y = data[PKT.PARAMETER.idx + 3]; }
				if (data.length > WRITE_WORD_LENGTH) { size = data[PKT.PARAMETER.idx + 4]; } 
				else { size = mSmart.getData(address+2).defaultValue; }
				if (data.length > WRITE_WORD_LENGTH) { color = data[PKT.PARAMETER.idx + 5]; } 
				else { color = mSmart.getData(address+3).defaultValue; }

				// the received message (item 200) is always redrawn
				if (Y != 200 && mSmart.getData(address).currentValue == X
						&& mSmart.getData(address+1).currentValue == Y
						&& mSmart.getData(address+2).currentValue == size
						&& mSmart.getData(address+3).currentValue == color) { break; }

				Paint paint = new Paint(); 
				// An item number missing from the text list draws an empty string, still taking up
				// its area.
				TextRowModel textModel = getTextModel(Y, mTextList);
				if (textModel != null) {
					mDisplayView.addTextItem(TextListActivity.TEXT_TYPE, Y, X, paint, size, color, textModel.text);
				}
				else {
					mDisplayView.addTextItem(TextListActivity.TEXT_TYPE, Y, X, paint, size, color, "");
				}
				mDisplayView.invalidate();
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_DISPLAY_NUMBER_ITEM: // foreground number
			try {
				int X = data[PKT.PARAMETER.idx + 2];
				int Y = 0, size, color;
				if (data.length > WRITE_BYTE_LENGTH) { Y = data[PKT.PARAMETER.idx + 3]; }
				if (data.length > WRITE_WORD_LENGTH) { size = data[PKT.PARAMETER.idx + 4]; } 
				else { size = mSmart.getData(address+2).defaultValue; }
				if (data.length > WRITE_WORD_LENGTH) { color = data[PKT.PARAMETER.idx + 5]; } 
				else { color = mSmart.getData(address+3).defaultValue; }
				if (mSmart.getData(address).currentValue == X
						&& mSmart.getData(address+1).currentValue == Y
						&& mSmart.getData(address+2).currentValue == size
						&& mSmart.getData(address+3).currentValue == color) { break; }

				Paint paint = new Paint(); 
				// For numbers the value itself (Y) is drawn as text, e.g. Y = 42 shows "42" in
				// area X.
				mDisplayView.addTextItem(TextListActivity.NUMBER_TYPE, Y, X, paint, size, color, Integer.toString(Y));
				mDisplayView.invalidate();
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_TTS: // tts
			try {
				int id = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == id) { break; }

				// Any speech in progress is stopped first; 0 stops speaking and resets, a positive
				// id speaks that text item.
				mTts.stop();
				if (id == 0) { mSmart.resetValue(ControlTable.CT_TTS); }
				else if (id > 0) { 
					// QUEUE_FLUSH drops anything still queued; the parameter map carries the
					// utterance id the completion listener needs.
					mTts.speak(getTextModel(id, mTextList).text, TextToSpeech.QUEUE_FLUSH, mTtsParams);
					mSmart.setValue(ControlTable.CT_TTS, id);
				}
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_MUSICAL_INSTRUMENT_SCALE: // musical instrument
			try {
				// Scale, octave and pitch come from up to three bytes, missing ones from the table
				// defaults; a pitch of 0 silences the instrument.
				int scale = data[PKT.PARAMETER.idx + 2];
				int octave, pitch;
				if (data.length > WRITE_BYTE_LENGTH) { octave = data[PKT.PARAMETER.idx + 3]; } 
				else { octave = mSmart.getData(address + 1).defaultValue; }
				if (data.length > WRITE_WORD_LENGTH) { pitch = data[PKT.PARAMETER.idx + 4]; } 
				else { pitch = mSmart.getData(address + 2).defaultValue; }
				if (mSmart.getData(address).currentValue == scale
						&& mSmart.getData(address+1).currentValue == octave
						&& mSmart.getData(address+2).currentValue == pitch) { break; }

				// The player is reset before each note so it can take a new data source.
				mPlayerMusicalInstrument.reset();
				if (pitch == 0) { 
					mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE);
					mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE);
					mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_ITEM);
				}
				else if (pitch > 0) {
					// The note is written as a MIDI file in the cache directory and played from
					// its file descriptor; the same file name is overwritten for every note.
					File tempMidi = new File(getCacheDir(), "tmp.mid");
					tempMidi.deleteOnExit();
					FileOutputStream fos = new FileOutputStream(tempMidi);
					fos.write(MidiMaker.createMidiByte(pitch, octave, scale));
					fos.close();
					// The data source is set from the descriptor while the stream is open; the
					// finally block closes the stream afterwards.
					FileInputStream fis = new FileInputStream(tempMidi);
					try {
						mPlayerMusicalInstrument.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mPlayerMusicalInstrument.setDataSource(fis.getFD());
					} finally { fis.close(); }
					mPlayerMusicalInstrument.prepare();
					mPlayerMusicalInstrument.start();
					mSmart.setValue(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE, scale);
					mSmart.setValue(ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE, octave);
					mSmart.setValue(ControlTable.CT_MUSICAL_INSTRUMENT_ITEM, pitch);
				}
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_PLAY_AUDIO_1: // audio 1
			try {
				int id = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == id) { break; }

				// Same pattern for both audio channels: reset, then 0 stops and resets, a positive
				// id plays that audio item; completion resets the entry again.
				mPlayerAudio1.reset();
				if (id == 0) { mSmart.resetValue(ControlTable.CT_PLAY_AUDIO_1); }
				else if (id > 0) { 
					mPlayerAudio1.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayerAudio1.setDataSource(getMediaModel(id, mAudioList).path);
					mPlayerAudio1.prepare();
					mPlayerAudio1.start();
					mSmart.setValue(ControlTable.CT_PLAY_AUDIO_1, id);
				}
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_PLAY_AUDIO_2: // audio 2
			try {
				int id = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == id) { break; }

				mPlayerAudio2.reset();
				if (id == 0) { mSmart.resetValue(ControlTable.CT_PLAY_AUDIO_2); }
				else if (id > 0) { 
					mPlayerAudio2.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayerAudio2.setDataSource(getMediaModel(id, mAudioList).path);
					mPlayerAudio2.prepare();
					mPlayerAudio2.start();
					mSmart.setValue(ControlTable.CT_PLAY_AUDIO_2, id);
				}
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_PLAY_VIDEO: // video
			try {
				int id = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == id) { break; }

				// Any playing video is stopped and hidden before acting on the new id.
				mVideoView.stopPlayback();
				mVideoView.setVisibility(TextView.GONE);				

				if (id == 0) { 
					if (mCanCamera) { mCameraView.setVisibility(TextView.VISIBLE); }
					mSmart.resetValue(ControlTable.CT_PLAY_VIDEO); 

				}
				else if (id > 0) { 
					// While a video plays the camera preview is hidden; id 0 shows the preview
					// again.
					if (mCanCamera) { mCameraView.setVisibility(TextView.GONE); }
					mVideoView.setVisibility(TextView.VISIBLE);	
					mVideoView.setVideoPath(getMediaModel(id, mVideoList).path);
					mVideoView.start();
					mSmart.setValue(ControlTable.CT_PLAY_VIDEO, id);
				}
				mVideoView.invalidate();
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_VOICE_INPUT: // voice recognition start
			try {
				int id = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == id) { break; }

				// 0 closes the recogniser dialog if open and restarts the meter; any other value
				// opens it after stopping the meter, since both use the microphone.
				if (id == 0) { 
					if (mRecognizerDialog.isShowing()) { 
						mRecognizerDialog.dismiss(); 
						mSoundMeter.start();
						mSoundMeterStopped = false;
					}
					mSmart.resetValue(ControlTable.CT_VOICE_INPUT); }
				else { 
					if (!mRecognizerDialog.isShowing()) {
						mSoundMeter.stop();
						mSoundMeterStopped = true;
						mRecognizerDialog.show(); 
					} 
					mSmart.setValue(ControlTable.CT_VOICE_INPUT, 1);
				}
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_VOICE_INPUT_RESULT: // voice result
			try {
				int id = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == id) { break; }

				// Lets the master set or clear the voice result directly; negative values are
				// ignored.
				if (id >= 0) {
					mSmart.setValue(ControlTable.CT_VOICE_INPUT_RESULT, id); 
				}
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_VOLUME: // volume
			try {
				int value = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == value) { break; }

				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Flag 1 is AudioManager.FLAG_SHOW_UI, so the system volume panel appears only
				// while debug view is on.
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, isShowDebugView() ? 1 : 0);
				mSmart.setValue(ControlTable.CT_VOLUME, value);
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_SMS_NUMBER: // sms
			try {
				int index1, index2, id1, id2;
				// Sets the reported SMS sender and text numbers directly; the second byte defaults
				// to the table default, and negative values are skipped.
				index1 = id1 = data[PKT.PARAMETER.idx + 2];
				if (data.length > WRITE_BYTE_LENGTH) { index2 = id2 = data[PKT.PARAMETER.idx + 3]; } 
				else { index2 = id2 = mSmart.getData(address + 1).defaultValue; }
				if (mSmart.getData(address).currentValue == index1  && mSmart.getData(address + 1).currentValue == index2) { break; }
				if (id1 >= 0) {	mSmart.setValue(ControlTable.CT_SMS_NUMBER, id1); }
				if (id2 >= 0) {	mSmart.setValue(ControlTable.CT_SMS_CONTEXT, id2); }
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_SMS_CONTEXT: // sms text
			try {
				int id = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == id) { break; }
				if (id >= 0) {	mSmart.setValue(ControlTable.CT_SMS_CONTEXT, id); }
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_STATUSBAR_CONTEXT: // statusbar
			try {
				int id = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == id) { break; }
				if (id >= 0) {	mSmart.setValue(ControlTable.CT_STATUSBAR_CONTEXT, id); }
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_TIMER: // timer
			try {
				// Two bytes give up to 65535 seconds, e.g. 0x2C, 0x01 → 300; the entry itself is
				// not set here because read requests compute the remaining time from mTimer.
				int seconds = data[PKT.PARAMETER.idx + 2] | data[PKT.PARAMETER.idx + 3] << 8;
				if (mSmart.getData(address).currentValue == seconds) { break; }
				// 0 resets the entry; mTimer keeps its old deadline, which read requests then
				// compare with the clock.
				if (seconds == 0) { mSmart.resetValue(ControlTable.CT_TIMER); }
				else {
					mTimer = Calendar.getInstance();					
					mTimer.add(Calendar.SECOND, seconds);
				}
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_VIBRATION: // vibrator
			try {
				int value = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == value) { break; }
				if (value == 0) { mVibrator.cancel(); mSmart.resetValue(ControlTable.CT_VIBRATION); }
				else {
					// The value is in tens of milliseconds, e.g. 30 vibrates 300 ms and a 300 ms
					// countdown then resets CT_VIBRATION.
					mVibrator.vibrate(value * 10); 
					mSmart.setValue(ControlTable.CT_VIBRATION, value);
					CountDownTimer countDown = new CountDownTimer(value * 10, value * 10) {

						@Override
						public void onTick(long millisUntilFinished) { }

						@Override
						public void onFinish() {
							mSmart.resetValue(ControlTable.CT_VIBRATION);
						}
					};
					countDown.start();
				}
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_FLASH: // camera flash
			// Flash writes are ignored when the camera reported no flash.
			if (!mCanFlashOn) { break; }
			try {
				int value = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == value) { break; }
				if (value == 1) {
					if (mCanCamera) { mCameraView.setFlash(true); }
					mSmart.setValue(ControlTable.CT_FLASH, 1);
				}
				else { 
					if (mCanCamera) { mCameraView.setFlash(false); }
					mSmart.resetValue(ControlTable.CT_FLASH);
				}
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_RUN_APP: // app start
			try {
				int id = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == id) { break; }

				// 0 broadcasts the SmartActivity action and resets the entry; a positive id
				// launches that app's package in a new task, with a toast when it cannot be
				// started.
				if (id == 0) { 
					Intent i = new Intent("com.prinotra.iot.SmartActivity");
					sendBroadcast(i);
					mSmart.resetValue(ControlTable.CT_RUN_APP);
				}
				else {
					try {
						PackageManager manager = getPackageManager();
						Intent i = manager.getLaunchIntentForPackage(getAppModel(id, mAppList).packageName);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						mSmart.setValue(ControlTable.CT_RUN_APP, id);
					} catch (Exception e) { 
						Toast.makeText(getApplicationContext(), getString(R.string.activity_can_not_be_run), Toast.LENGTH_SHORT).show(); 
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_PLAY_VIDEO_PAUSE: // video pause
			try {
				int pause = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == pause) { break; }
				// 0 resumes the video and resets; a positive value pauses and stores the value.
				if (pause == 0) { mVideoView.start(); mSmart.resetValue(ControlTable.CT_PLAY_VIDEO_PAUSE); }
				else if (pause > 0) { mVideoView.pause();	mSmart.setValue(ControlTable.CT_PLAY_VIDEO_PAUSE, pause); }
				mVideoView.invalidate();
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_SEND_GMAIL: // gmail
			try {
				int attachType = data[PKT.PARAMETER.idx + 2];
				// Attach types 1 (latest capture) and 2 (latest recording) send mail; any other
				// value resets the entry and cancels the last task, clearing the remembered path
				// when cancel succeeds.
				if (attachType != 1 && attachType != 2) { 
					mSmart.setValue(ControlTable.CT_SEND_GMAIL, 0);
					if (mProcessGmailTask != null) {
						if (mProcessGmailTask.cancel(true)) { 
							try { mProcessGmailTaskList.remove(mProcessGmailTaskList.indexOf(mProcessGmailTask)); } 
							catch (Exception e) { e.printStackTrace(); }
							mGmailAttachedFilePath = ""; 
						}
					}
					break; 
				}

				File dir = null;
				if (attachType == 1) { dir = new File(((ApplicationROBOTIS)getApplicationContext()).CAPTURED); }
				else if (attachType == 2) { dir = new File(((ApplicationROBOTIS)getApplicationContext()).RECORDED);  }
				if (dir == null) { break; }

				// Names are sorted and the last one taken; an empty or unreadable folder sends
				// nothing.
				String[] filenames = dir.list(); 
				if (filenames == null) { break; }
				Arrays.sort(filenames);
				if (filenames.length <= 0) { break; }
				String fileName = filenames[filenames.length - 1];
				String filePath = dir.getAbsolutePath() + "/" + fileName;

				// The same file is not mailed twice in a row; the path is cleared again when
				// sending fails, allowing a retry.
				if (filePath.equals(mGmailAttachedFilePath)) { break; }
				else { mGmailAttachedFilePath = filePath; }

				// 1 marks sending in progress; mGmailHandler later overwrites it with the task's
				// status code.
				mSmart.setValue(ControlTable.CT_SEND_GMAIL, 1);
				mProcessGmailTask = new ProcessGmailTask();
				mProcessGmailTask.execute(filePath, fileName, null);
				mProcessGmailTaskList.add(mProcessGmailTask);

			} catch (Exception e) { mSmart.setValue(ControlTable.CT_SEND_GMAIL, 0); e.printStackTrace(); }
			break;

		case ControlTable.CT_PRINT: // print value
		case ControlTable.CT_PRINTLN: // print value with line break
			try {
				int item[] = new int[4];
				long result = 0;
				// Up to four bytes form one little-endian number, e.g. 10, 1, 0, 0 give 10 + 256 =
				// 266.
				item[0] = data[PKT.PARAMETER.idx + 2];
				item[1] = data.length > WRITE_BYTE_LENGTH ? data[PKT.PARAMETER.idx + 3]: 0;
				item[2] = data.length > WRITE_WORD_LENGTH ? data[PKT.PARAMETER.idx + 4] : 0;
				item[3] = data.length > WRITE_WORD_LENGTH ? data[PKT.PARAMETER.idx + 5] : 0;
				result += item[0];
				result += item[1] * 256L;
				result += item[2] * 65536L;
				result += item[3] * 16777216L;
				// CT_PRINT appends four spaces after the number, CT_PRINTLN a newline; onDraw
				// shows the grown text.
				mPrintValue += result + (address == ControlTable.CT_PRINT ? "    " : "\n");
				// The bytes are stored under the CT_PRINTLN addresses whichever of the two was
				// written.
				mSmart.setValue(ControlTable.CT_PRINTLN, item[0]);
				mSmart.setValue(ControlTable.CT_PRINTLN_EXP_1, item[1]);
				mSmart.setValue(ControlTable.CT_PRINTLN_EXP_2, item[2]);
				mSmart.setValue(ControlTable.CT_PRINTLN_EXP_3, item[3]);
			} catch (Exception e) { e.printStackTrace(); }
			break;

		case ControlTable.CT_GESTURE: // gesture
			try {
				int distance = data[PKT.PARAMETER.idx + 2];
				if (mSmart.getData(address).currentValue == distance) { break; }
				// Negative gesture values are ignored; the gesture listener also writes this entry
				// when recognition succeeds.
				if (distance < 0) { break; }
				mSmart.setValue(ControlTable.CT_GESTURE, distance);
			} catch (Exception e) { e.printStackTrace(); }
			break;

		default: 
			break;
		}
	}

	public MediaRowModel getMediaModel(int itemNo, ArrayList<MediaRowModel> mediaList) {
		// Linear search returning the first entry with that item number, or null when none has it;
		// getTextModel and getAppModel below follow the same rule.
		MediaRowModel mediaModel = null;
		for (MediaRowModel model: mediaList) {
			if (model.itemNo == itemNo) {
				mediaModel = model;
				break;
			}
		}
		return mediaModel;
	}

	public TextRowModel getTextModel(int itemNo, ArrayList<TextRowModel> textList) {
		TextRowModel textModel = null;
		for (TextRowModel model: textList) {
			if (model.itemNo == itemNo) {
				textModel = model;
				break;
			}
		}
		return textModel;
	}

	public AppRowModel getAppModel(int itemNo, ArrayList<AppRowModel> appList) {
		AppRowModel appModel = null;
		for (AppRowModel model: appList) {
			if (model.itemNo == itemNo) {
				appModel = model;
				break;
			}
		}
		return appModel;
	}

	@Override
	public void onDestroy() {
		// Teardown releases everything onCreate acquired: the connection, the looper thread,
		// players, speech, receivers, camera, bitmaps, mail tasks, sensors and the gesture
		// service.
		mSmart.stop();

		mDeviceReadThread.interrupt();
		// Quitting the looper ends Looper.loop() in messageRunnable so the read thread can finish.
		if (mDeviceReadHandlerLooper != null) { mDeviceReadHandlerLooper.getLooper().quit(); }
		if (mPlayerAudio1 != null) { mPlayerAudio1.release(); }
		if (mPlayerAudio2 != null) { mPlayerAudio2.release(); }
		if (mPlayerMusicalInstrument != null) { mPlayerMusicalInstrument.release(); }
		if (mTts != null) { mTts.shutdown(); }
		if (mSmsReceiver != null) { unregisterReceiver(mSmsReceiver); }
		if (mStatusbarReceiver != null) { unregisterReceiver(mStatusbarReceiver); }
		if (mBluetoothReceiver != null) {unregisterReceiver(mBluetoothReceiver);}
		if (mCanCamera) { mCameraView.releaseCamera(); }
		// Cached image bitmaps are recycled and dropped so their memory is freed at once.
		for (MediaRowModel mediaModel: mBgList) { if (mediaModel.bitmap != null) { mediaModel.bitmap.recycle(); mediaModel.bitmap = null; } }
		for (MediaRowModel mediaModel: mFgList) { if (mediaModel.bitmap != null) { mediaModel.bitmap.recycle(); mediaModel.bitmap = null; } }
		for (ProcessGmailTask processGmailTask: mProcessGmailTaskList) { processGmailTask.cancel(true); }
		mSensorManager.unregisterListener(this);

		// The gesture listener is unregistered before unbinding; failures are only logged so
		// teardown continues.
		try {
			recognitionService.unregisterListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
		} catch(Exception e) {
			e.printStackTrace();
		}
		recognitionService = null;
		unbindService(serviceConnection);

		super.onDestroy();
	}


	public void initMediaRowModelList(ArrayList<MediaRowModel> mediaList, String type) {
		try {
			// Reads the media table rows of one type in item-number order into mediaList.
			DBHelper dbHelper = new DBHelper(getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDB();

			// Selection is built by string concatenation from the type argument, which comes from
			// MediaListActivity's type constants.
			String selection = "type" + "=" + "'" + type + "'";
			String sortOrder = "item_no" + " ASC";
			String[] columns = null;
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("media");
			Cursor c = qb.query(db, columns, selection, null, null, null, sortOrder);
			if (c != null) {
				while (c.moveToNext()) {
					int id = c.getInt(c.getColumnIndex("_id"));
					int itemNo = c.getInt(c.getColumnIndex("item_no"));
					String path = c.getString(c.getColumnIndex("path"));
					String fileName = c.getString(c.getColumnIndex("file_name"));
					String mediaType = c.getString(c.getColumnIndex("type"));
					int dpi = c.getInt(c.getColumnIndex("dpi"));
					String description = c.getString(c.getColumnIndex("descripton"));
					String etc = c.getString(c.getColumnIndex("etc"));
					// For each media kind the file name plus "_hidden" is tried first in the app's
					// folder for that kind, and the plain name is used only when that file does
					// not exist.
					if (MediaListActivity.MEDIA_TYPE_AUDIO.equals(mediaType)) { 
						path = ((ApplicationROBOTIS)getApplicationContext()).AUDIO + "/" + fileName + "_hidden";
						if (!new File(path).exists()) {
							path = ((ApplicationROBOTIS)getApplicationContext()).AUDIO + "/" + fileName;
						}
					}
					else if (MediaListActivity.MEDIA_TYPE_VIDEO.equals(mediaType)) { 
						path = ((ApplicationROBOTIS)getApplicationContext()).VIDEO + "/" + fileName + "_hidden";
						if (!new File(path).exists()) {
							path = ((ApplicationROBOTIS)getApplicationContext()).VIDEO + "/" + fileName;
						}
					}
					else if (MediaListActivity.MEDIA_TYPE_BG_IMAGE.equals(mediaType)) { 
						path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_BG + "/" + fileName + "_hidden";
						if (!new File(path).exists()) {
							path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_BG + "/" + fileName;
						}
					}
					else if (MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(mediaType)) { 
						path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_FG + "/" + fileName + "_hidden";
						if (!new File(path).exists()) {
							path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_FG + "/" + fileName;
						}
					}
					mediaList.add(new MediaRowModel(id, itemNo, path, fileName, mediaType, dpi, description, etc));
				}
				c.close();
			}
			db.close();
		}
		catch (Exception e) {
			// Any database error shows a toast and finishes the activity, since later handlers
			// depend on these lists.
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void initTextRowModelList(ArrayList<TextRowModel> textList, String tableName) {
		try {
			DBHelper dbHelper = new DBHelper(getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDB();

			String columnIndexItemNo = "item_no";
			// The "text" table keeps its string in the text column; any other table (here "phone")
			// keeps it in phone_no.
			String columnIndexText = tableName.equals("text") ? "text" : "phone_no";
			String columnIndexEtc = "etc";
			String columnIndexType = "type";

			String selection = null;
			String sortOrder = "item_no" + " ASC";
			String[] columns = null;
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(tableName);
			// All rows are read, ordered by item number, so lookups by item number find the
			// earliest entry first.
			Cursor c = qb.query(db, columns, selection, null, null, null, sortOrder);
			if (c != null) {
				while (c.moveToNext()) {
					int id = c.getInt(c.getColumnIndex("_id"));
					int itemNo = c.getInt(c.getColumnIndex(columnIndexItemNo));
					String text = c.getString(c.getColumnIndex(columnIndexText));
					String type = c.getString(c.getColumnIndex(columnIndexType));
					String etc = c.getString(c.getColumnIndex(columnIndexEtc));
					textList.add(new TextRowModel(id, itemNo, text, type, etc));
				}
				c.close();
			}
			db.close();
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void initAppRowModelList(ArrayList<AppRowModel> appList, String tableName) {
		// Same loading pattern as the text lists, giving item number, title and package name for
		// CT_RUN_APP.
		try {
			DBHelper dbHelper = new DBHelper(getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDB();
			String columnIndexItemNo = "item_no";
			String columnIndexTitle = "title";
			String columnIndexPackageName = "package_name";
			String columnIndexEtc = "etc";

			String selection = null; 
			String sortOrder = "item_no" + " ASC";
			String[] columns = null;
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(tableName);
			Cursor c = qb.query(db, columns, selection, null, null, null, sortOrder);
			if (c != null) {
				while (c.moveToNext()) {
					int id = c.getInt(c.getColumnIndex("_id"));
					int itemNo = c.getInt(c.getColumnIndex(columnIndexItemNo));
					String title = c.getString(c.getColumnIndex(columnIndexTitle));
					String packageName = c.getString(c.getColumnIndex(columnIndexPackageName));
					String etc = c.getString(c.getColumnIndex(columnIndexEtc));
					appList.add(new AppRowModel(id, itemNo, title, packageName, etc));
				}
				c.close();
			}
			db.close();
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * One drawn item: its area number, item number, centre point computed from the area for the
	 * current screen size, paint, size, colour index, and either a bitmap, a shape name or a text.
	 */
	class DisplayData {
		int pos, itemNo;
		Point point;
		Paint paint;
		int size, colorIndex;
		Bitmap bitmap;
		String shape;
		String text;		

		public DisplayData(int itemNo, int pos, Paint paint, int size, int colorIndex, Bitmap bitmap, String shape, String text) {
			this.pos = pos; this.itemNo = itemNo;
			// The point is derived now and recomputed by DisplayView.rePos after a configuration
			// change.
			this.point = getCenterPositionFromArea(pos);
			this.paint = paint; this.size = size; this.colorIndex = colorIndex;
			this.bitmap = bitmap; this.shape = shape; this.text = text;
		}

	}

	/**
	 * Holds what the master asked to draw, one map per kind keyed by screen area, and paints them
	 * all in onDraw along with the background, face overlay, debug text and print text.
	 */
	class DisplayView extends View {

		/**
		 * Keyed by area, so each area holds at most one item of each kind.
		 */
		HashMap<Integer, DisplayData> fgMap;
		HashMap<Integer, DisplayData> textMap;
		HashMap<Integer, DisplayData> numberMap;
		HashMap<Integer, DisplayData> shapeMap;

		public DisplayView(Context context) {
			super(context);
			fgMap = new HashMap<Integer, DisplayData>();
			textMap = new HashMap<Integer, DisplayData>();
			numberMap = new HashMap<Integer, DisplayData>();
			shapeMap = new HashMap<Integer, DisplayData>();
		}

		public void rePos() {

			// Each entry's key equals its pos, so looking it up by data.pos updates the same
			// entry.
			for (DisplayData data : fgMap.values()) { fgMap.get(data.pos).point = getCenterPositionFromArea(data.pos); }
			for (DisplayData data : textMap.values()) { textMap.get(data.pos).point = getCenterPositionFromArea(data.pos); }
			for (DisplayData data : numberMap.values()) { numberMap.get(data.pos).point = getCenterPositionFromArea(data.pos); }
			for (DisplayData data : shapeMap.values()) { shapeMap.get(data.pos).point = getCenterPositionFromArea(data.pos); }
		}

		public void addMediaItem(String type, int itemNo, int pos, int size) {
			// Images need no paint or colour; the bitmap is looked up in addItem.
			addItem(type, itemNo, pos, null, size, 0, null, null);
		}

		public void addShapeItem(String type, int itemNo, int pos, Paint paint, int size, int colorIndex, String shape) {
			// Colour index is turned into an ARGB value before the item is stored.
			paint.setColor(ControlTable.COLORS.getValue(colorIndex));
			addItem(type, itemNo, pos, paint, size, colorIndex, shape, null);
		}

		public void addTextItem(String type, int itemNo, int pos, Paint paint, int size, int colorIndex, String text) {
			paint.setColor(ControlTable.COLORS.getValue(colorIndex));
			// Text size is the raw size value in pixels passed to Paint.
			paint.setTextSize(size);
			addItem(type, itemNo, pos, paint, size, colorIndex, null, text);
		}

		public void addItem(String type, int itemNo, int pos, Paint paint, int size, int colorIndex, String shape, String text) {
			// The type decides which map is used and the first of four consecutive table
			// addresses: area, item, size, colour.
			HashMap<Integer, DisplayData> map = null;
			int address = -1;

			if (MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(type)) { 
				map = fgMap;
				address = ControlTable.CT_DISPLAY_FG_ITEM;
			}
			else if (ShapeListActivity.SHAPE_TYPE.equals(type)) { 
				map = shapeMap;
				address = ControlTable.CT_DISPLAY_SHAPE_ITEM;
			}
			else if (TextListActivity.TEXT_TYPE.equals(type)) { 
				map = textMap; 
				address = ControlTable.CT_DISPLAY_TEXT_ITEM;
			}
			else if (TextListActivity.NUMBER_TYPE.equals(type)) { 
				map = numberMap; 
				address = ControlTable.CT_DISPLAY_NUMBER_ITEM;
			}
			// An unknown type is ignored.
			if (map == null) { return; }

			// Area 0 with item 0 clears every item of this kind and resets the four entries; area
			// 0 with any other item does nothing.
			if (pos == 0) { 
				if (itemNo == 0) {
					mSmart.resetValue(address++);
					mSmart.resetValue(address++);
					mSmart.resetValue(address++);
					mSmart.resetValue(address++);
					map.clear();
				}
			}
			else {
				// An item already in this area is removed and its four entries reset; address is
				// then moved back by 4 so new values go to the same entries.
				if (map.containsKey(pos)) {
					mSmart.resetValue(address++);
					mSmart.resetValue(address++);
					mSmart.resetValue(address++);
					mSmart.resetValue(address++);
					map.remove(pos);
					address -= 4;
				}

				// Numbers are drawn when size is positive, so the number 0 can be shown; other
				// kinds need a positive item number, and item 0 just erases the area.
				if (TextListActivity.NUMBER_TYPE.equals(type)) { 
					if (size > 0) {
						mSmart.setValue(address++, pos);
						mSmart.setValue(address++, itemNo);
						mSmart.setValue(address++, size);
						mSmart.setValue(address++, colorIndex);
						map.put(pos, new DisplayData(itemNo, pos, paint, size, colorIndex, null, shape, text));
					}
				} 
				else if (itemNo > 0) {
					mSmart.setValue(address++, pos);
					mSmart.setValue(address++, itemNo);
					mSmart.setValue(address++, size);
					mSmart.setValue(address++, colorIndex);

					// Foreground images take their bitmap from mFgList, which
					// handleWriteInstruction loaded just before.
					if (MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(type)) {
						MediaRowModel mediaModel = getMediaModel(itemNo, mFgList);
						map.put(pos, new DisplayData(itemNo, pos, paint, size, colorIndex, mediaModel.bitmap, shape, text));
					}
					else {
						map.put(pos, new DisplayData(itemNo, pos, paint, size, colorIndex, null, shape, text));
					}
				}
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {

			// Draw order sets stacking: background, shapes, images, face overlay, text, numbers,
			// then the debug and print views.
			if (mBackgroundBitmap != null) { 
				Rect rect = new Rect(0, 0, mScreenWidth, mScreenHeight);
				canvas.drawBitmap(mBackgroundBitmap, null, rect, null);
			}

			DisplayData data;
			if (!shapeMap.isEmpty()) {
				// Areas are visited from 255 down to 1, so an item in a lower-numbered area is
				// painted later and lies on top.
				for (int i = 255; i >= 1; i = i - 1) {
					try {
						data = shapeMap.get(i);
						if (data != null) {
							if (ShapeListActivity.SHAPE_TYPE_CIRCLE.equals(data.shape)) {
								// Size is the radius for circles and half the side for squares.
								canvas.drawCircle(data.point.x, data.point.y, data.size, data.paint);
							}
							else if (ShapeListActivity.SHAPE_TYPE_RECTANGLE.equals(data.shape)) {
								canvas.drawRect(
										data.point.x - data.size, data.point.y - data.size
										, data.point.x + data.size, data.point.y + data.size, data.paint);
							}
							else if (ShapeListActivity.SHAPE_TYPE_TRIANGLE.equals(data.shape)) {
								// Colours are given for six vertices but only three vertex
								// coordinates follow; the vertex count passed is the length of
								// triVert.
								int[] triColor = {ControlTable.COLORS.getValue(data.colorIndex)
										, ControlTable.COLORS.getValue(data.colorIndex)
										, ControlTable.COLORS.getValue(data.colorIndex)
										, Color.BLACK, Color.BLACK, Color.BLACK};
								// Triangle pointing up: base corners size to left and right and
								// size/2 below the centre, apex size above it.
								float[] triVert = {
										data.point.x - (data.size), data.point.y + (data.size/2)
										, data.point.x + (data.size), data.point.y + (data.size/2)
										, data.point.x, data.point.y - (data.size)};
								canvas.drawVertices(Canvas.VertexMode.TRIANGLES, triVert.length, triVert, 0, null, 0, triColor, 0, null, 0, 0, data.paint);
							}
						}
					} catch (Exception e) { e.printStackTrace(); break; }
				}
			}

			// Any exception in a layer stops drawing the rest of that layer for this frame only.
			if (!fgMap.isEmpty()) {
				for (int i = 255; i >= 1; i = i - 1) {
					try {
						data = fgMap.get(i);
						if (data != null) {
							Rect rect;
							// Size 1 to 10 enlarges the bitmap by that factor, e.g. a 100 px wide
							// bitmap at size 3 spans 300 px.
							if (1 <= data.size && data.size <= 10) {
								int rate = (data.size);
								rect = new Rect(
										data.point.x - (data.bitmap.getWidth() / 2) * rate, data.point.y - (data.bitmap.getHeight() / 2) * rate
										, data.point.x + (data.bitmap.getWidth() / 2) * rate, data.point.y + (data.bitmap.getHeight() / 2) * rate);
							}
							else if (11 <= data.size && data.size <= 20) {
								// Size 11 to 20 shrinks it by size − 10, e.g. size 12 halves a 100
								// px wide bitmap to 50 px.
								int rate = (data.size - 10);
								rect = new Rect(
										data.point.x - (data.bitmap.getWidth() / 2) / rate, data.point.y - (data.bitmap.getHeight() / 2) / rate
										, data.point.x + (data.bitmap.getWidth() / 2) / rate, data.point.y + (data.bitmap.getHeight() / 2) / rate);
							}
							else {
								// Any other size draws the bitmap at its own pixel size.
								rect = new Rect(
										data.point.x - (data.bitmap.getWidth() / 2), data.point.y - (data.bitmap.getHeight() / 2)
										, data.point.x + (data.bitmap.getWidth() / 2), data.point.y + (data.bitmap.getHeight() / 2));
							}
							canvas.drawBitmap(data.bitmap, null, rect, null);
						}
					} catch (Exception e) { e.printStackTrace(); break; }
				}
			}  

			if (mFgAuto != null) {
				// Scale comes from the detected eye distance, and the image is centred on the
				// detected object's midpoint; only rateItemImage.x is used, so width and height
				// keep their proportion.
				PointF rateItemImage = CameraDataView.calculateInSampleSize(
						mFgAuto, CameraDataView.mEyesDistance, CameraDataView.mEyesDistance);

				Rect rectItemImage = new Rect(
						(int)(CameraDataView.mObjMidPoint.x - (mFgAuto.getWidth() / 2) * rateItemImage.x)
						, (int)(CameraDataView.mObjMidPoint.y - (mFgAuto.getHeight() / 2) * rateItemImage.x)
						, (int)(CameraDataView.mObjMidPoint.x + (mFgAuto.getWidth() / 2) * rateItemImage.x)
						, (int)(CameraDataView.mObjMidPoint.y + (mFgAuto.getHeight() / 2) * rateItemImage.x));

				// Drawn only while a detection point with both coordinates positive exists.
				if (CameraDataView.mObjMidPoint.x > 0 && CameraDataView.mObjMidPoint.y > 0) {
					canvas.drawBitmap(mFgAuto, null, rectItemImage, null);
				} 
			} 

			Rect rect; 
			if (!textMap.isEmpty()) {
				for (int i = 255; i >= 1; i = i - 1) {
					try {
						data = textMap.get(i);
						if (data != null) {
							// Horizontal centring uses the summed glyph widths and vertical
							// centring the text-bounds height, so the string's middle lands on the
							// area centre.
							float sum = 0;
							float[] widths = new float[data.text.length()];
							rect = new Rect();
							data.paint.getTextBounds(data.text, 0, data.text.length(), rect);
							data.paint.getTextWidths(data.text, widths);
							for (float width : widths) { sum += width; }
							// rect.top is negative above the baseline, so |bottom + top| gives the
							// text height less twice the descender, which is then halved to offset
							// the baseline.
							float height = Math.abs(rect.bottom + rect.top);
							canvas.drawText(data.text, (float)data.point.x - (sum / 2), (float)data.point.y + (height / 2), data.paint);
						}
					} catch (Exception e) { e.printStackTrace(); break; }
				}
			}

			// Numbers are laid out exactly like text but from their own map.
			if (!numberMap.isEmpty()) {
				for (int i = 255; i >= 1; i = i - 1) {
					try {
						data = numberMap.get(i);
						if (data != null) {
							float sum = 0;
							float[] widths = new float[data.text.length()];
							rect = new Rect();
							data.paint.getTextBounds(data.text, 0, data.text.length(), rect);
							data.paint.getTextWidths(data.text, widths);
							for (float width : widths) { sum += width; }
							float height = Math.abs(rect.bottom + rect.top);
							canvas.drawText(data.text, (float)data.point.x - (sum / 2), (float)data.point.y + (height / 2), data.paint);
						}
					} catch (Exception e) { e.printStackTrace(); break; }
				}
			}

			// Debug text is rebuilt every frame from the current table values, one line per set
			// bit of mBitSet.
			String printString = "";
			if (isShowDebugView()) {
				// mBitSet is only set by a CT_DEBUG write, and isShowDebugView is true only once
				// such a write stored a non-zero byte.
				for (int i = 0; i < mBitSet.length(); i++) {
					if (mBitSet.get(i) == true) {
						switch (i) {
						case 0: // vision
							printString += String.format(getString(R.string.debug_vision), CameraDataView.mDetectedArea, CameraDataView.mDetectedColorIndex);
							break;
						case 1: // shake
							printString += String.format(getString(R.string.debug_sensor_shake), mSmart.getData(ControlTable.CT_SENSOR_SHAKE).currentValue);
							break;
						case 2: // slope
							printString += String.format(getString(R.string.debug_sensor_slope), 
									mSmart.getData(ControlTable.CT_SENSOR_SLOPE_U).currentValue, mSmart.getData(ControlTable.CT_SENSOR_SLOPE_D).currentValue
									, mSmart.getData(ControlTable.CT_SENSOR_SLOPE_R).currentValue, mSmart.getData(ControlTable.CT_SENSOR_SLOPE_L).currentValue);
							break;
						case 3: // light
							printString += String.format(getString(R.string.debug_sensor_light), mSmart.getData(ControlTable.CT_SENSOR_LIGHT).currentValue);
							break;
						case 4: // magnetic field
							printString += String.format(getString(R.string.debug_sensor_magnetic_field), mSmart.getData(ControlTable.CT_SENSOR_MAGNETIC_FIELD).currentValue);
							break;
						case 5: // orientation
							printString += String.format(getString(R.string.debug_sensor_orientation), mSmart.getData(ControlTable.CT_SENSOR_ORIENTATION).currentValue);
							break;
						case 6: // decibel
							printString += String.format(getString(R.string.debug_sensor_decibel), mSmart.getData(ControlTable.CT_SENSOR_DECIBEL).currentValue);
							break;
						case 7: // touch area
							printString += String.format(getString(R.string.debug_touch_area), mSmart.getData(ControlTable.CT_TOUCH_AREA_1).currentValue, mSmart.getData(ControlTable.CT_TOUCH_AREA_2).currentValue);
							break;
						case 8: // voice input
							printString += String.format(getString(R.string.debug_voice_input), mSmart.getData(ControlTable.CT_VOICE_INPUT_RESULT).currentValue);
							break;
						case 9: // sms
							printString += String.format(getString(R.string.debug_sms), mSmart.getData(ControlTable.CT_SMS_NUMBER).currentValue, mSmart.getData(ControlTable.CT_SMS_CONTEXT).currentValue);
							break;
						case 10: // status bar
							printString += String.format(getString(R.string.debug_status_bar), mSmart.getData(ControlTable.CT_STATUSBAR_CONTEXT).currentValue);
							break;
						default: break;
						}
					}
				}
			}
			mDebugView.setText(printString);

			// The print view is updated only when text was appended, and scrolled to the end
			// unless the user is touching the screen.
			if (!mPrintValuePrev.equals(mPrintValue)) {
				mPrintView.setText(mPrintValue); mPrintValuePrev = mPrintValue;
				if (mCanScroll) { mPrintScrollView.fullScroll(ScrollView.FOCUS_DOWN); }
			}
			super.onDraw(canvas);
			// Asking for another frame from inside onDraw keeps the view redrawing continuously,
			// which is how sensor debug text and the face overlay follow live values.
			invalidate();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Auto-scrolling of the print view is paused for the duration of a touch.
		mCanScroll = false;
		switch(MotionEventCompat.getActionMasked(event)) {
		case MotionEvent.ACTION_DOWN: {
			int pointerIndex = MotionEventCompat.getActionIndex(event);
			// The first finger's grid area goes to CT_TOUCH_AREA_1.
			mSmart.setValue(ControlTable.CT_TOUCH_AREA_1, 
					getAreaFromPoint( new PointF(
							MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex) ) ) );
			break;
		}
		case MotionEvent.ACTION_MOVE: 
			// While moving, pointer 0 feeds area 1, and pointer 1 feeds area 2 when two or more
			// fingers are down; with one finger area 2 is reset.
			if (event.getPointerCount() == 1) { 
				mSmart.setValue(ControlTable.CT_TOUCH_AREA_1, 
						getAreaFromPoint( new PointF(
								MotionEventCompat.getX(event, 0), MotionEventCompat.getY(event, 0) ) ) );
				mSmart.resetValue(ControlTable.CT_TOUCH_AREA_2); 
			}
			else if (event.getPointerCount() > 1) {
				mSmart.setValue(ControlTable.CT_TOUCH_AREA_1, 
						getAreaFromPoint( new PointF(
								MotionEventCompat.getX(event, 0), MotionEventCompat.getY(event, 0) ) ) );
				mSmart.setValue(ControlTable.CT_TOUCH_AREA_2, 
						getAreaFromPoint( new PointF(
								MotionEventCompat.getX(event, 1), MotionEventCompat.getY(event, 1) ) ) );
			}
			break;
		case MotionEvent.ACTION_UP: 
		case MotionEvent.ACTION_CANCEL: 
			// Lifting the last finger clears area 1 and allows scrolling again.
			mSmart.resetValue(ControlTable.CT_TOUCH_AREA_1); mCanScroll = true; break;
		case MotionEvent.ACTION_POINTER_DOWN: { // two finger touch					
			int pointerIndex = MotionEventCompat.getActionIndex(event);
			// A second finger going down sets area 2; lifting it resets area 2.
			mSmart.setValue(ControlTable.CT_TOUCH_AREA_2, 
					getAreaFromPoint( new PointF(
							MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex) ) ) );
			break; 
		}
		case MotionEvent.ACTION_POINTER_UP: 
			mSmart.resetValue(ControlTable.CT_TOUCH_AREA_2); break;
		default: break;
		}
		// Every event is passed on to the print scroll view so it can still be scrolled by hand.
		mPrintScrollView.dispatchTouchEvent(event);

		// Returning true keeps receiving the rest of the gesture.
		return true;
	}

	private Point[] getCenterPositionsByArea() {
		Point[] positions = new Point[ControlTable.GRID_SIZE];
		// Splits width and height into GRID_SIZE equal cells each; positions[i] holds the centre x
		// of column i and the centre y of row i, sharing one array for both axes.
		int cellWidth = mScreenWidth / positions.length; int cellHeight = mScreenHeight / positions.length;
		for (int i = 0; i < positions.length; i++) {
			positions[i] = new Point();
			// Integer division drops leftover pixels, so the last column and row can end a little
			// short of the screen edge.
			positions[i].x = cellWidth * i + (cellWidth / 2);
			positions[i].y = cellHeight * i + (cellHeight / 2);
		}
		return positions;
	}

	private Point getCenterPositionFromArea(int id) {
		Point position;
		// Area 255 is a special case that maps to the fixed point (255, 255) instead of a grid
		// cell.
		if (id == 255) { position = new Point(255, 255); }
		else {
			Point[] positions = getCenterPositionsByArea();
			// Areas count from 1 row by row: area 1 is the top-left cell and area GRID_SIZE + 1
			// starts the second row.
			int indexY = (((id - 1) / ControlTable.GRID_SIZE));
			int indexX = (((id - 1) % ControlTable.GRID_SIZE));
			position = new Point(positions[indexX].x, positions[indexY].y);	
		}
		return position;
	}

	private int getAreaFromPoint(PointF position) {
		int x, y;
		int area = 0;
		// Inverse of getCenterPositionFromArea: row·GRID_SIZE + column + 1, so a touch in the
		// first cell of the second row gives GRID_SIZE + 1.
		int cellWidth = mScreenWidth / ControlTable.GRID_SIZE; int cellHeight = mScreenHeight / ControlTable.GRID_SIZE;
		y = (int)(position.y / (cellHeight));
		area = (y * ControlTable.GRID_SIZE); 
		x = (int)(position.x / (cellWidth));
		// A touch past the last full cell, in the leftover pixels, yields a column or row index
		// equal to GRID_SIZE.
		area = area + x + 1;
		return area;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Values are cloned because mGravity and mGeomagnetic keep these arrays after the event
		// returns.
		float[] values = event.values.clone();

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long curTime = System.currentTimeMillis();
			long gappedTime = curTime - mLastTime;
			// Shake speed uses only samples more than 50 ms apart; the gap is in milliseconds.
			if (gappedTime > 50) {
				mLastTime = curTime;
				// The ring index advances before writing, so the five slots are filled in turn.
				if (++mSpeedIndex >= mSpeeds.length) { mSpeedIndex = 0; }
				float x = values[0];
				float y = values[1];
				float z = values[2];
				// Change in the summed axes per millisecond times 500, e.g. a sum rising from 9.8
				// to 15.8 over 60 ms gives 6 / 60 · 500 = 50.
				float speed = Math.abs(x + y + z - mLastX - mLastY - mLastZ) / gappedTime * 500;
				mSpeeds[mSpeedIndex] = Math.round(speed);
				mLastX = values[0];
				mLastY = values[1];
				mLastZ = values[2];
				mSpeed = 0;
				// The mean of the five stored speeds, capped at 255, is written as
				// CT_SENSOR_SHAKE.
				for (int i = 0; i < mSpeeds.length; i++) { mSpeed += mSpeeds[i]; }
				mSpeed = mSpeed / mSpeeds.length;
				if (mSpeed > 255) mSpeed = 255;
				mSmart.setValue(ControlTable.CT_SENSOR_SHAKE, Math.round(mSpeed));
			}

		}

		// The latest accelerometer and magnetometer readings are kept so orientation can be
		// computed whenever either changes.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = values;
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = values;
		}

		if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			float I[] = new float[9];
			// Rotation matrix from gravity and magnetic field; it fails when the readings cannot
			// define one, and then no slope or orientation is written.
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
			if (success) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);
				float pitch = orientation[1];  // Left-Right Rotation
				float roll = orientation[2];   // Up-Down Rotation
				float azimuth = orientation[0];

				// Radians to degrees: 57.2957… is 180/π.
				pitch = (float) (pitch * 57.29577951308232);
				roll = (float) (roll * 57.29577951308232);

				// Which tilt counts as up, down, left or right depends on how the display is
				// rotated, so each rotation maps pitch and roll to the four slopes differently.
				switch (getWindowManager().getDefaultDisplay().getRotation()) {

				case Surface.ROTATION_0:
					// Each slope reports only its own direction in whole degrees and 0 otherwise,
					// e.g. a pitch of −20° sets U to 20 and D to 0.
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_U, Math.round(((int)pitch < 0) ? (int)pitch * -1 : 0));
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_D, Math.round(((int)pitch > 0) ? (int)pitch : 0));
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_L, Math.round(((int)roll > 0) ? (int)roll : 0));
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_R, Math.round(((int)roll < 0) ? (int)roll * -1 : 0));
					break;
				case Surface.ROTATION_90:
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_U, Math.round(((int)roll < 0) ? (int)roll * -1 : 0));
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_D, Math.round(((int)roll > 0) ? (int)roll : 0));
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_L, Math.round(((int)pitch < 0) ? (int)pitch * -1 : 0));
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_R, Math.round(((int)pitch > 0) ? (int)pitch : 0));
					break;
				case Surface.ROTATION_180:
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_U, Math.round(((int)pitch > 0) ? (int)pitch : 0));
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_D, Math.round(((int)pitch < 0) ? (int)pitch * -1 : 0));
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_L, Math.round(((int)roll < 0) ? (int)roll * -1 : 0));
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_R, Math.round(((int)roll > 0) ? (int)roll : 0));
					break;
				case Surface.ROTATION_270:
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_U, Math.round(((int)roll > 0) ? (int)roll : 0));
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_D, Math.round(((int)roll < 0) ? (int)roll * -1 : 0));
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_L, Math.round(((int)pitch > 0) ? (int)pitch : 0));
					mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_R, Math.round(((int)pitch < 0) ? (int)pitch * -1 : 0));
					break;
				default: break;
				}

				azimuth = (float) (azimuth * 57.29577951308232);  // radians to degrees
				// Azimuth is moved from −180..180 into 0..360, e.g. −90° becomes 270.
				if (azimuth < 0) { azimuth += 360; }
				mSmart.setValue(ControlTable.CT_SENSOR_ORIENTATION, Math.round(azimuth));
			}
		}

		if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			// The light sensor's first value, rounded to an integer.
			mSmart.setValue(ControlTable.CT_SENSOR_LIGHT, Math.round(values[0]));    
		}

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// Field strength is the length of the three-axis vector, e.g. (30, 40, 0) gives 50.
			double magnetic = Math.sqrt((Math.pow(values[0], 2)	+ Math.pow(values[1], 2) + Math.pow(values[2], 2)));
			mSmart.setValue(ControlTable.CT_SENSOR_MAGNETIC_FIELD, (int)(Math.round(magnetic)));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	/**
	 * Computes the RMS of the frame, smooths it with mAlpha, converts it to decibels with mGain
	 * and writes 20 + dB as CT_SENSOR_DECIBEL, so an all-zero frame maps to 0.
	 */
	@Override
	public void processAudioFrame(short[] audioFrame) {

		// analyze sound frame and get decibel
		double rms = 0.0;
		// sum the squares
		for (int i = 0; i < audioFrame.length; i++) { rms += audioFrame[i] * audioFrame[i]; }

		// rms normalize dividing by frame count.
		rms /= audioFrame.length;

		// root mean square
		rms = Math.sqrt(rms);

		// Only non-silent frames update the smoothed RMS; a silent frame sets −20 dB without
		// touching the smoothed value.
		if (rms > 0.0) {
			// smooth
			mRmsSmoothed = (mRmsSmoothed * mAlpha) + (1.0 - mAlpha) * rms;
			// convert to dB
			mRmsdB = 20.0 * Math.log10(mGain * mRmsSmoothed);
		}
		else { mRmsdB = -20.0; }

		// Writes unless the stored value is already 0 and this frame is silent, so silence writes
		// 0 once, e.g. dB 37.96 gives round(57.96) = 58.
		if (mSmart.getData(ControlTable.CT_SENSOR_DECIBEL).currentValue != 0 || mRmsdB != -20) {
			mSmart.setValue(ControlTable.CT_SENSOR_DECIBEL, (int)(Math.round(20 + mRmsdB)));
		}
	}

	/**
	 * Only the two Main handlers and mGmailHandler use this activity as callback; the Looper
	 * handlers override handleMessage themselves and do not reach here.
	 */
	@Override public boolean handleMessage(Message msg) {
		if (msg.getTarget() == mDeviceWriteHandlerMain || msg.getTarget() == mDeviceWriteHandlerLooper) {
			handleWriteInstruction((int[])msg.obj);
		}
		else if (msg.getTarget() == mDeviceReadHandlerMain || msg.getTarget() == mDeviceWriteHandlerLooper)  {
			handleReadInstruction((int[])msg.obj);
		}
		else if (msg.getTarget() == mGmailHandler) { 
			// Mail status codes: 0 error, 1 sending, 2 success, 3 failure; toasts appear only in
			// debug mode.
			switch(msg.what) {
			case 0: // error
				break;
			case 1: // sending
				if (isShowDebugView()) { Toast.makeText(getApplicationContext(), R.string.send_gmail_ing, Toast.LENGTH_SHORT).show(); }
				break;
			case 2: // success
				if (isShowDebugView()) { Toast.makeText(getApplicationContext(), R.string.send_gmail_ok, Toast.LENGTH_SHORT).show(); }
				break;
			case 3: // failure
				if (isShowDebugView()) { Toast.makeText(getApplicationContext(), R.string.send_gmail_error, Toast.LENGTH_SHORT).show(); }
				break;
			} 
			// Whatever the code, it is stored as CT_SEND_GMAIL so the master can read the outcome.
			mSmart.setValue(ControlTable.CT_SEND_GMAIL, msg.what);
			return true;
		}
		// False lets the Handler pass unhandled messages on.
		return false;
	}

	/**
	 * Body of mDeviceReadThread: creates the two Looper handlers on this thread, hands them to
	 * mSmart, and blocks in Looper.loop() until onDestroy quits the looper.
	 */
	private Runnable messageRunnable = new Runnable() {

		@Override
		public void run() {
			// Looper.prepare() must run before the handlers are created so they bind to this
			// thread's queue.
			Looper.prepare();
			mDeviceReadHandlerLooper = new Handler() {
				@Override public void handleMessage(Message msg) { handleReadInstruction((int[])msg.obj); }
			};
			mSmart.setReadHandlerLooper(mDeviceReadHandlerLooper);
			mDeviceWriteHandlerLooper = new Handler() {
				@Override public void handleMessage(Message msg) { handleWriteInstruction((int[])msg.obj); }
			};
			mSmart.setWriteHandlerLooper(mDeviceWriteHandlerLooper);
			Looper.loop();
		}
	};

	/**
	 * Debug view is on when any of the four CT_DEBUG bytes is non-zero.
	 */
	private boolean isShowDebugView() {
		if (mSmart.getData(ControlTable.CT_DEBUG).currentValue != 0
				|| mSmart.getData(ControlTable.CT_DEBUG_EXP_1).currentValue != 0
				|| mSmart.getData(ControlTable.CT_DEBUG_EXP_2).currentValue != 0
				|| mSmart.getData(ControlTable.CT_DEBUG_EXP_3).currentValue != 0) { 
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the device list starts a fresh connection attempt with the newly chosen
		// device.
		if (requestCode == DeviceListActivity.REQ_CODE) {
			mConnectToDevice = new ConnectToDevice();
			mConnectToDevice.execute("", null, null);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a connecting dialog, opens the connection through mSmart on a worker thread, then
	 * either closes the dialog or switches it to retry and device-choice buttons.
	 */
	private class ConnectToDevice extends AsyncTask<String, Void, Void> {
		private BTConnectionDialog dialog;
		/**
		 * Written in doInBackground and read in onPostExecute.
		 */
		private boolean mConnected;

		@Override
		protected void onPreExecute() {
			mConnected = false;
			dialog = new BTConnectionDialog(SmartActivity_old.this);
			dialog.setMessage(getString(R.string.connecting));
			dialog.setCanceledOnTouchOutside(false);
			// Retry starts a new task; choosing a device stops the application's connection
			// service, cancels this task and opens the device list.
			dialog.setOnClickListener(new BTConnectionDialog.OClickListener() {

				@Override
				public void onRetryClick(View view) {
					try { dialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
					mConnectToDevice = new ConnectToDevice();
					mConnectToDevice.execute("", null, null);
				}

				@Override
				public void onDeviceClick(View view) {
					if (mActivity.getApplication() != null) {
						((ApplicationROBOTIS)mActivity.getApplication()).unbindService();
						((ApplicationROBOTIS)mActivity.getApplication()).onTerminate();
					}
					if (mConnectToDevice != null) { mConnectToDevice.cancel(true); }
					Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
					startActivityForResult(intent, DeviceListActivity.REQ_CODE);
					try { dialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
				}
			});
			// Cancelling the dialog leaves the activity.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
			try {
				dialog.show();
				// Buttons stay disabled until the attempt has finished.
				dialog.setButtonsEnable(false);
			} catch (Exception e) { e.printStackTrace(); }
		}

		@Override
		protected Void doInBackground(String... params) {
			// The device address is read from preferences on the worker thread and passed to
			// mSmart.start, which reports success.
			String address = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("extra_device_address", null);
			mConnected = mSmart.start(address);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed attempt counts as disconnected, so back then exits without confirmation.
			mIsDisconnected = !mConnected;
			if (dialog.isShowing()) {
				if (!mConnected) {
					dialog.setMessage(getString(R.string.cant_connect));
					dialog.setButtonsEnable(true);
					dialog.stopSpin();
				}
				else {
					// Once connected the window goes full screen before the dialog is dismissed.
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					try { dialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
					Toast.makeText(getApplicationContext(), getString(R.string.connected), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Mails one file from the account stored in preferences, posting status codes to mGmailHandler
	 * and removing itself from mProcessGmailTaskList when done.
	 */
	private class ProcessGmailTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try { 
				// Code 1 first so the master sees "sending" while the mail is built and sent.
				mGmailHandler.sendEmptyMessage(1);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Account name and password are decoded from preferences; the name gets
				// "@gmail.com" appended.
				Mail m = new Mail(Mail.decode(pref.getString("pref_data_1", null)) + "@gmail.com", 
						Mail.decode(pref.getString("pref_data_2", null)));
				String targetAddress = Mail.decode(pref.getString("pref_data_3", null));
				// Without a stored recipient the mail goes to the sender's own address.
				if (targetAddress == null || targetAddress.length() < 1) {
					targetAddress = Mail.decode(pref.getString("pref_data_1", null));
				}
				String[] toArr = {targetAddress + "@gmail.com"}; 
				m.setTo(toArr);
				m.setFrom(Mail.decode(pref.getString("pref_data_1", null)) + "@gmail.com");
				m.setSubject(getString(R.string.send_gmail_title));
				m.setBody(getString(R.string.send_gmail_body));
				// params[0] is the file path and params[1] the name shown for the attachment;
				// without a name the path is used.
				if (params != null) {
					if (params[0] != null) {
						if (params[1] == null) { m.addAttachment(params[0], params[0]); }
						else { m.addAttachment(params[0], params[1]); }
					}
				}
				// A send reporting false posts 0, an exception posts 3; both clear the remembered
				// path so the same file can be sent again.
				if(m.send()) { mGmailHandler.sendEmptyMessage(2); }
				else { mGmailHandler.sendEmptyMessage(0); mGmailAttachedFilePath = ""; }
			} catch (Exception e) { 
				mGmailHandler.sendEmptyMessage(3); 
				mGmailAttachedFilePath = ""; 
				e.printStackTrace(); 
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Removes this task from the running list; failures are only logged.
			try { mProcessGmailTaskList.remove(mProcessGmailTaskList.indexOf(this)); } catch (Exception e) { e.printStackTrace(); }
			super.onPostExecute(result);
		}
	}

	// string filter
	private String getNumberOnly(String phoneNumber) {
		// Keeps only the digits, e.g. "+1 (234) 567" becomes "1234567"; null gives an empty
		// string.
		String numberOnly = "";
		if (phoneNumber != null) {
			for (int i = 0; i < phoneNumber.length(); i++) {
				try { if (Character.isDigit(phoneNumber.charAt(i))) { numberOnly += phoneNumber.charAt(i); } }
				catch (Exception e) { }
			}
		}
		return numberOnly;
	}

	/////////// GESTURERECOGNITION SERVICE /////////
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		// On binding, the service gets the app's database folder, is switched to classification
		// with TRAINING_SET and receives the gesture listener; onServiceDisconnected only drops
		// the reference.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			recognitionService = IGestureRecognitionService.Stub.asInterface(service); 

			try {
				recognitionService.setActiveDir(((ApplicationROBOTIS)getApplicationContext()).DB);
				recognitionService.startClassificationMode(TRAINING_SET);
				recognitionService.registerListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
			} catch(RemoteException e) {
				e.printStackTrace();
			}                            
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			recognitionService = null;
		}
	};

	/**
	 * Binder stub the recognition service calls back; only onGestureRecognized does anything.
	 */
	IBinder gestureListenerStub = new IGestureRecognitionListener.Stub() {

		@Override
		public void onTrainingSetDeleted(String arg0) throws RemoteException {

		}

		@Override
		public void onGestureRecognized(final Distribution distribution) throws RemoteException {

			// Callbacks arrive on a binder thread, so the table update is moved to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// A gesture counts only when its best distance is at or below the preference
					// threshold; its identifier must parse as an integer, which becomes
					// CT_GESTURE.
					if((int)distribution.getBestDistance() <= pref.getInt(getString(R.string.setting_gesture_distance), SettingActivity.DEFAULT_GESTURE_DISTANCE))
						mSmart.setValue(ControlTable.CT_GESTURE,
								Integer.parseInt(distribution.getBestIdentifier()));
				}
			});
		}

		@Override
		public void onGestureLearned(String arg0) throws RemoteException {

		}
	};

}
