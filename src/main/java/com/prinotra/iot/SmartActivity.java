/*
 * Makes the phone answer a controller's read and write instructions over Bluetooth.
 * ConnectToDevice opens the link through Smart, which passes each instruction packet to a handler
 * on the main thread or on the messageRunnable looper thread; those handlers call
 * handleReadInstruction or handleWriteInstruction. Writes drive the screen, camera, audio, video,
 * speech, vibration, flash, app launch and mail, and store the new values in Smart's control
 * table. Reads refresh some live values and then answer with a status packet. Sensors, touch,
 * microphone, SMS, status-bar notices, gestures and voice recognition feed the same table, and
 * DisplayView draws whatever the writes placed.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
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
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.support.v4.view.MotionEventCompat;
import android.telephony.SmsMessage;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import com.prinotra.sdk.connection.Dynamixel;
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

public class SmartActivity extends Activity implements View.OnTouchListener, SensorEventListener, MicrophoneInputListener, Handler.Callback {

    /**
     * Name of the training set that the gesture service is put into classification mode with, once
     * the service binds in onServiceConnected.
     */
    public static final String TRAINING_SET = "Smart";

    /**
     * The activity itself, kept in a field so that the orientation code and the delayed camera
     * setup can refer to it from inside anonymous classes.
     */
    private Activity        mActivity;

    /**
     * Root of the layout. The display, debug/print and touch layers are added on top of it, and
     * the camera preview is inserted at index 0, beneath them all.
     */
    private RelativeLayout  mRootLayout;

    BTConnectionDialog      mBTConnectionDialog;

    /**
     * Hidden except while a video item plays. It is hidden again when playback completes or when a
     * write of 0 stops the video.
     */
    private VideoView       mVideoView;

    /**
     * Custom view that draws the background bitmap and every item placed through the display
     * registers. It also refreshes the debug and print text on each draw.
     */
    private DisplayView     mDisplayView;

    /**
     * Connection task. A new instance is created for every attempt, because an AsyncTask instance
     * can be executed only once.
     */
    private ConnectToDevice mConnectToDevice;
    /**
     * Most recent mail task; a write to the mail register with a value other than 1 or 2 cancels
     * this one.
     */
    private ProcessGmailTask mProcessGmailTask;
    /**
     * Full path of the file last given to a mail task. A request for that same newest file is
     * ignored until this is cleared, which happens on send failure, on an exception, or when a
     * cancel succeeds.
     */
    private String          mGmailAttachedFilePath = "";

    /**
     * Holds the control table and the link. Every register read or written in this class goes
     * through its getData, setValue and resetValue.
     */
    private Smart           mSmart;

    /**
     * Camera preview. It stays at 1x1 pixel unless a camera direction write of 1 or 2 expands it
     * to fill the root layout.
     */
    private CameraView      mCameraView;

    /**
     * Scroll container for the print text. Its scroll bar is hidden, and it scrolls only through
     * the touches that onTouch forwards to it.
     */
    private ScrollView      mPrintScrollView;
    private TextView        mPrintView;
    /**
     * Text built up from print writes. It is emptied before appending once it passes 300 lines or
     * 5000 characters.
     */
    private String          mPrintValue;
    /**
     * The value last copied into mPrintView. onDraw compares against it so that the text view is
     * set only when the buffer has changed.
     */
    private String          mPrintValuePrev;
    /**
     * False while a finger is on the screen. This stops onDraw from jumping the print view to the
     * bottom while the user is scrolling it by hand.
     */
    private boolean         mCanScroll = true;

    /**
     * Two separate players for the two audio registers, so two clips can sound at once. Each
     * player's completion resets only its own register.
     */
    private MediaPlayer     mPlayerAudio1;
    private MediaPlayer     mPlayerAudio2;
    /**
     * Plays the one-note MIDI file generated for each write to the musical instrument registers.
     */
    private MediaPlayer     mPlayerMusicalInstrument;

    /**
     * Set to false when the camera cannot be opened. Every camera-related write checks it before
     * touching mCameraView.
     */
    private boolean         mCanCamera = true;
    
    /**
     * Set from hasFlash once the camera has opened. Flash writes are dropped entirely while it is
     * false.
     */
    private boolean         mCanFlashOn = false;

    /**
     * Speech recognition dialog. Its dismiss listener matches the results against the text list
     * and restarts the sound meter.
     */
    private CustomRecognizerDialog mRecognizerDialog;

    /**
     * Item lists loaded from the database in onCreate. Writes refer to items by item number, which
     * getMediaModel, getTextModel and getAppModel look up in these lists.
     */
    private ArrayList<MediaRowModel> mBgList;
    private ArrayList<MediaRowModel> mFgList;
    private ArrayList<MediaRowModel> mAudioList;
    private ArrayList<MediaRowModel> mVideoList;
    private ArrayList<TextRowModel>  mTextList;
    /**
     * Phone-number rows. Their text field holds the digits-only number that an incoming SMS sender
     * is compared against.
     */
    private ArrayList<TextRowModel>  mPhoneNumberList;
    private ArrayList<AppRowModel>   mAppList;

    /**
     * Mail tasks that have started but not finished. Each removes itself in onPostExecute, and
     * onDestroy cancels any that remain.
     */
    private ArrayList<ProcessGmailTask> mProcessGmailTaskList;

    /**
     * Bitmap stretched over the whole drawing area before anything else is drawn; null means no
     * background.
     */
    private Bitmap          mBackgroundBitmap;
    /**
     * Foreground image drawn at the object midpoint reported by CameraDataView and scaled from its
     * eye distance; null turns it off.
     */
    private Bitmap          mFgAuto;

    /**
     * Color chosen through the detect-color register. It is applied to the camera when line
     * detection is selected, and it starts as UNKNOWN.
     */
    private int             mCameraColorIndex = ControlTable.COLORS.UNKNOWN.index;
    /**
     * Camera ids for the back and front directions. They are 0 and 1 until the delayed camera
     * setup checks which way camera 0 faces and swaps them if needed.
     */
    private int             mCameraFacingBackId = 0;
    private int             mCameraFacingFrontId = 1;
    private Sensor          mSensorAccelerometer;
    private Sensor          mSensorMagnetometer;
    private Sensor          mSensorLight;
    private SensorManager   mSensorManager;
    /**
     * Latest accelerometer and magnetometer readings. Orientation and slopes are computed only
     * after both have arrived at least once.
     */
    float[]                 mGravity;
    float[]                 mGeomagnetic;
    /**
     * State for the shake value: the time and axes of the last accepted accelerometer sample, and
     * the averaged speed written to the register.
     */
    private long            mLastTime;
    private float           mLastX;
    private float           mLastY;
    private float           mLastZ;
    private float           mSpeed;
    
    /**
     * Drawing area used by the grid mapping and the background rectangle: the display width, and
     * the display height minus the title bar height stored in preferences.
     */
    private int             mScreenWidth;
    private int             mScreenHeight;
    
    /**
     * Created on the main thread, so mail tasks can post status codes from their background thread
     * and have handleMessage apply them on the main thread.
     */
    private Handler         mGmailHandler;
    private TextToSpeech    mTts;
    /**
     * Holds an utterance id that is passed with every speak call. The utterance-completed listener
     * fires only for utterances that carry an id, and that listener is what resets the speech
     * register.
     */
    private HashMap<String, String> mTtsParams;
    
    /**
     * Bit flags taken from the four debug registers; a set bit n adds debug line n to the text
     * drawn in onDraw.
     */
    private BitSet          mBitSet;

    private LinearLayout    mDebugLayout;
    private TextView        mDebugView;

    /**
     * Connection dialog, shown while connecting and left open after a failure, when its retry and
     * device-list buttons become usable.
     */
    private BTConnectionDialog mBTconnectionDialog;

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mSmsReceiver;
    private BroadcastReceiver mStatusbarReceiver;

    //main thread and looper
    private Handler         mDeviceReadHandlerMain;
    private Handler         mDeviceWriteHandlerMain;
    /**
     * Handlers on the background read thread. They stay null until messageRunnable has run;
     * onDestroy quits that thread's looper through the read handler.
     */
    private Handler         mDeviceReadHandlerLooper;
    private Handler         mDeviceWriteHandlerLooper;

    /**
     * Runs messageRunnable. Its looper keeps the thread alive until onDestroy quits it.
     */
    private Thread          mDeviceReadThread;

    /**
     * True while the sound meter has been stopped on purpose (pause, recording, voice input), so
     * that handleReadInstruction does not restart it.
     */
    private boolean         mSoundMeterStopped = false;
    /**
     * Set by the ACL-disconnect broadcast and after every connection attempt. While it is true,
     * the back key exits without a confirmation dialog.
     */
    private boolean         mIsDisconnected = false;

    private BroadcastReceiver mBluetoothReceiver;
    private Vibrator        mVibrator;

    /**
     * The moment the timer register runs out. It is null until a nonzero timer write sets it, and
     * reads compute the remaining seconds from it.
     */
    private Calendar        mTimer;

    /**
     * Proxy to the gesture service. It is set on connect and cleared on disconnect and in
     * onDestroy.
     */
    IGestureRecognitionService recognitionService;
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            recognitionService = IGestureRecognitionService.Stub.asInterface(service);

            try {

                // The service is pointed at the app's gesture directory, then switched to
                // classification with this activity's training set. The listener stub is
                // registered last, so recognitions come back through onGestureRecognized.
                recognitionService.setActiveDir(((ApplicationROBOTIS)getApplicationContext()).DB);

                recognitionService.startClassificationMode(TRAINING_SET);
                recognitionService.registerListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));

            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            recognitionService = null;
        }
    };

    /**
     * Binder object the gesture service calls back. Only recognitions are acted on; learned and
     * deleted notices are ignored.
     */
    IBinder gestureListenerStub = new IGestureRecognitionListener.Stub() {


        @Override
        public void onGestureLearned(String gestureName) throws RemoteException {

        }

        @Override
        public void onGestureRecognized(final Distribution distribution) throws RemoteException {
            // Service callbacks arrive on a binder thread, so the register update is moved onto
            // the UI thread.
            SmartActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // A recognition counts only when its best distance, truncated to int, is at
                    // most the distance setting (default
                    // SettingActivity.DEFAULT_GESTURE_DISTANCE). The best identifier is then
                    // parsed as the gesture number written to the register.
                    if ((int)distribution.getBestDistance()<=(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())).getInt(getString(R.string.setting_gesture_distance), SettingActivity.DEFAULT_GESTURE_DISTANCE)) {
                        mSmart.setValue(ControlTable.CT_GESTURE, Integer.parseInt(distribution.getBestIdentifier()));
                    }
                }
            });
        }

        @Override
        public void onTrainingSetDeleted(String trainingSet) throws RemoteException {
        }

    };
    /**
     * Packet length thresholds for writes with more than one data byte. A packet longer than 13
     * entries carries a second data byte, and one longer than 14 carries the third and fourth;
     * missing bytes fall back to 0 or to a register default.
     */
    private int WRITE_BYTE_LENGTH = 13;
    private int WRITE_WORD_LENGTH = 14;
    /**
     * Ring of the last five instant shake speeds. mSpeedIndex is advanced before each write, so
     * the first accepted sample lands in slot 1.
     */
    private float[] mSpeeds = new float[5];
    private int mSpeedIndex = 0;
    private MicrophoneInput mSoundMeter;
    /**
     * Microphone settings for the sound meter: 8000 Hz from the voice-recognition audio source.
     */
    private int mSampleRate = 8000;
    private int mAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;

    /**
     * Exponential smoothing weight. Each frame keeps 90% of the previous smoothed RMS and adds 10%
     * of the new one, so a sudden sound takes several frames to show fully.
     */
    double mAlpha = 0.9;
    double mRmsSmoothed;
    double mRmsdB;
    /**
     * Gain applied to the smoothed RMS before taking decibels. 2500 / 10^(90/20) is about 0.0791,
     * which lowers every reading by about 22.0 dB.
     */
    double mGain = 2500.0 / Math.pow(10.0, 90 / 20.0);

    boolean connected = false;

    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        // Smart is built first because the handler setters below, and every listener registered
        // later, write into it.
        mSmart = new Smart(this);

        CustomTitleBar titleBar  = new CustomTitleBar(this, R.layout.smart);
        titleBar.getTitle().setTextColor(Color.WHITE);
        // Keeps the screen on for as long as this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Id View
        mRootLayout = (RelativeLayout) findViewById(R.id.root);

        //Thread and Looper
        mDeviceReadHandlerMain = new Handler(this);
        // These handlers are created with this activity as their callback, so messages Smart sends
        // to them are routed in handleMessage on the main thread.
        mSmart.setReadHandlerMain(mDeviceReadHandlerMain);

        mDeviceWriteHandlerMain = new Handler(this);
        mSmart.setWriteHandlerMain(mDeviceWriteHandlerMain);

        // The read thread creates its looper handlers asynchronously, so they may not exist yet
        // when onCreate returns.
        mDeviceReadThread = new Thread(messageRunnable);
        mDeviceReadThread.start();

        // Mail status messages are told apart from device messages in handleMessage by the handler
        // they target.
        mGmailHandler = new Handler(this);

        mPlayerAudio1 = new MediaPlayer();
        // When playback ends, the register goes back to its reset value, so a later read shows the
        // clip has finished.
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

        mPlayerMusicalInstrument = new MediaPlayer();
        mPlayerMusicalInstrument.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // All three note registers are reset together, because one write sets all three of
                // them.
                mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE);
                mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE);
                mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_ITEM);
            }

        });

        mTtsParams = new HashMap<String, String>();
        // The fixed id "1" is enough, because completion only has to reset one register whatever
        // was spoken.
        mTtsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");

        // Speech initializes asynchronously; onInit runs later and decides whether Smart becomes
        // ready.
        mTts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {

                if (status == TextToSpeech.SUCCESS) {
                    mTts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {

                        @Override
                        public void onUtteranceCompleted(String utteranceId) {
                            mSmart.resetValue(ControlTable.CT_TTS);
                        }

                    });

                    // The device locale is tried first; when its data is missing or the language
                    // is not supported, US English is used instead.
                    int result = mTts.setLanguage(Locale.getDefault());

                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        mTts.setLanguage(Locale.US);
                    }

                    // Smart is marked ready only after speech has initialized. On failure it stays
                    // unready, and the only sign is a toast.
                    mSmart.setReady(true);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.tts_not_supported), Toast.LENGTH_SHORT).show();
                }

            }

        });

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        mBluetoothReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Any ACL disconnect broadcast, whatever device it names, marks the link as lost.
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
                    Toast.makeText(getApplicationContext(), R.string.disconnected, Toast.LENGTH_LONG).show();
                    mIsDisconnected = true;
                }
            }

        };
        registerReceiver(mBluetoothReceiver, bluetoothFilter);

        // An SMS from a listed number puts that number's item in 10320 and the item of the text it
        // carries in 10321; the text itself becomes text item 200, and 200 means not listed.
        mSmsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String callerID = null;
                String msgBody = null;
                // 200 is both the starting value and the result when no listed row matches the
                // sender or the text.
                int callerID_index = 200;
                int msgBody_index = 200;
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The pdus array holds one entry per part of the message; the first part
                    // supplies the sender.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    SmsMessage[] msgs = new SmsMessage[pdus.length];
                    if (msgs != null && msgs.length > 0) {
                        msgs[0] = SmsMessage.createFromPdu((byte[])pdus[0]);
                        callerID = msgs[0].getDisplayOriginatingAddress();
                        msgBody = msgs[0].getDisplayMessageBody();
                        // A long text comes in several parts, joined here in order.
                        for (int i = 1; i < pdus.length; i++) {
                            msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                            msgBody += msgs[i].getDisplayMessageBody();
                        }
                        // Only digit characters are kept, so "+0 12-34" becomes "01234". If the
                        // display address yields no digits, the raw originating address is reduced
                        // the same way.
                        if (callerID != null) { callerID = getNumberOnly(callerID); }
                        if (callerID == null || callerID.length() < 1) {
                            callerID = msgs[0].getOriginatingAddress();
                            if (callerID != null) { callerID = getNumberOnly(callerID); }
                        }
                    }
                    if (callerID != null && callerID.length() > 0) {
                        // The first phone row whose stored text equals the sender's digits gives
                        // the number's item; the comparison is exact and case does not apply.
                        for (int i = 0; i < mPhoneNumberList.size(); i++) {
                            if (callerID.equals(mPhoneNumberList.get(i).text)) {
                                callerID_index = mPhoneNumberList.get(i).itemNo;
                                break;
                            }
                        }
                    }
                    if (msgBody != null && msgBody.length() > 0) {
                        // Removes the previous row 200 before adding the new one, so the list
                        // holds at most one received-text row; the break ends the loop right after
                        // the removal.
                        for (TextRowModel textModel : mTextList) {
                            if (textModel.itemNo == 200) { mTextList.remove(textModel); break; }
                        }
                        mTextList.add(new TextRowModel(-1, 200, msgBody, "", ""));
                        // The new row is appended last, so a listed text with the same wording,
                        // compared ignoring case, is found first. Only when nothing earlier
                        // matches does the search reach row 200 itself.
                        for (int i = 0; i < mTextList.size(); i++) {
                            if (msgBody.equalsIgnoreCase(mTextList.get(i).text)) {
                                msgBody_index = mTextList.get(i).itemNo;
                                break;
                            }
                        }
                    }
                    // Both registers are written for every SMS, including when the sender is not
                    // listed or the body is empty.
                    mSmart.setValue(ControlTable.CT_SMS_NUMBER, callerID_index);
                    mSmart.setValue(ControlTable.CT_SMS_CONTEXT, msgBody_index);
                }
            }
        };
        IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // The receiver accepts broadcasts only from senders that hold the BROADCAST_SMS
        // permission.
        registerReceiver(mSmsReceiver, smsFilter, android.Manifest.permission.BROADCAST_SMS, null);

        // A status-bar notice, sent by the accessibility service, works the same way for 10330.
        mStatusbarReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String msg = intent.getStringExtra("msg");
                int msg_index = 200;
                // Same replacement of row 200 and the same case-insensitive search as for SMS
                // text, applied to the intent's msg extra.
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
        registerReceiver(mStatusbarReceiver, new IntentFilter("com.prinotra.iot.ACTION_ACCESSIBILITY"));

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mSensorLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // Microphone level meter whose frames arrive in processAudioFrame. It is started in
        // onResume and stopped whenever the microphone is needed elsewhere.
        mSoundMeter = new MicrophoneInput(this);
        mSoundMeter.setSampleRate(mSampleRate);
        mSoundMeter.setAudioSource(mAudioSource);

        Intent i = new Intent("com.prinotra.iot.gestures.GESTURE_RECOGNIZER");
        // The package is set explicitly, so the intent resolves only to the recognizer service
        // inside this app.
        i.setPackage(getPackageName());
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

        // The lists must be filled before any write can look up items. A database error shows a
        // toast and finishes the activity.
        mBgList = new ArrayList<MediaRowModel>();
        mFgList = new ArrayList<MediaRowModel>();
        mAudioList = new ArrayList<MediaRowModel>();
        mVideoList = new ArrayList<MediaRowModel>();
        mTextList = new ArrayList<TextRowModel>();
        mPhoneNumberList = new ArrayList<TextRowModel>();
        mAppList = new ArrayList<AppRowModel>();

        initMediaRowModelList(mBgList, MediaListActivity.MEDIA_TYPE_BG_IMAGE);
        initMediaRowModelList(mFgList, MediaListActivity.MEDIA_TYPE_FG_IMAGE);
        initMediaRowModelList(mAudioList, MediaListActivity.MEDIA_TYPE_AUDIO);
        initMediaRowModelList(mVideoList, MediaListActivity.MEDIA_TYPE_VIDEO);
        initTextRowModelList(mTextList, "text");
        initTextRowModelList(mPhoneNumberList, "phone");
        initAppRowModelList(mAppList, "app");

        // Shared full-size, centered params, used by the display view and by the touch layer.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mVideoView = (VideoView) findViewById(R.id.video);
        mVideoView.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoView.stopPlayback();
                mVideoView.setVisibility(View.GONE);
                mSmart.resetValue(ControlTable.CT_PLAY_VIDEO);

                if (mCanCamera == true) {
                    mCameraView.setVisibility(View.VISIBLE);
                }
            }

        });

        //DisplayView
        mDisplayView = new DisplayView(getApplicationContext());
        mDisplayView.setLayoutParams(params);
        // The display view is added before the debug and touch layers, so those lie above it.
        mRootLayout.addView(mDisplayView);

        // Vertical column holding the debug text and, below it, the scrolling print text.
        mDebugLayout = new LinearLayout(getApplicationContext());
        mDebugLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mDebugLayout.setOrientation(LinearLayout.VERTICAL);
        mRootLayout.addView(mDebugLayout);

        mDebugView = new TextView(getApplicationContext());
        mDebugView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mDebugView.setBackgroundColor(Color.TRANSPARENT);
        mDebugView.setTextColor(0xffbb4513);
        mDebugLayout.addView(mDebugView);

        mPrintValue = "";
        mPrintValuePrev = "";
        mPrintView = new TextView(getApplicationContext());
        mPrintView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPrintView.setBackgroundColor(Color.TRANSPARENT);
        // The scroll bar is hidden; scrolling comes only from the touches that onTouch forwards.
        mPrintScrollView = new ScrollView(getApplicationContext());
        mPrintScrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPrintScrollView.setBackgroundColor(Color.TRANSPARENT);
        mPrintScrollView.setVerticalScrollBarEnabled(false);
        mPrintScrollView.addView(mPrintView);
        mDebugLayout.addView(mPrintScrollView);

        //TouchView
        LinearLayout mTouchView = new LinearLayout(getApplicationContext());
        // Transparent full-size layer added last, so it sits on top and receives every touch for
        // onTouch.
        mTouchView.setLayoutParams(params);
        mTouchView.setOrientation(LinearLayout.VERTICAL);
        mTouchView.setBackgroundColor(Color.TRANSPARENT);
        mTouchView.setOnTouchListener(this);
        mRootLayout.addView(mTouchView);

        mRecognizerDialog = new CustomRecognizerDialog(SmartActivity.this);
        mRecognizerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // First pass: a result matches a text row when both, trimmed and with spaces
                // removed, are equal ignoring case. The first match writes that row's item number
                // and ends both loops.
                boolean find = false;
                ArrayList<String> resultList = mRecognizerDialog.getResultList();
                for (String result:resultList) {

                    for (int i=0; i<mTextList.size(); i++) {

                        if(result.trim().replace(" ", "").equalsIgnoreCase(mTextList.get(i).text.trim().replace(" ", ""))) {
                            mSmart.setValue(ControlTable.CT_VOICE_INPUT_RESULT, mTextList.get(i).itemNo);
                            find = true;
                            break;
                        }
                    }

                    if (find == true) break;
                }

                if (find == false) {

                    // Second pass, run only if the first found nothing. A row's etc field is a
                    // comma-separated list of alternatives, compared whole and case-sensitively.
                    // For example, etc "hello, hi there" becomes ",hello,hithere,", which contains
                    // ",hithere," for the result "hi there".
                    for (String result:resultList) {

                        for (int i=0; i<mTextList.size(); i++) {

                            if (mTextList.get(i).etc != null && ("," + mTextList.get(i).etc.trim().replace(" ", "") + ",").indexOf("," + result.trim().replace(" ", "") + ",") >= 0) {

                                mSmart.setValue(ControlTable.CT_VOICE_INPUT_RESULT, mTextList.get(i).itemNo);
                                find = true;
                                break;
                            }
                        }
                        if (find == true) break;
                    }
                }

                // With no match the result register is reset; the voice-input register is reset in
                // every case.
                if (find == false) {
                    mSmart.resetValue(ControlTable.CT_VOICE_INPUT_RESULT);
                }
                mSmart.resetValue(ControlTable.CT_VOICE_INPUT);

                // The meter was stopped before the dialog was shown, so it is restarted here
                // whatever way the dialog was closed.
                mSoundMeter.start();
                mSoundMeterStopped = false;
            }
        });
        
        // Detection state is set up before the camera opens, and set up again on every
        // configuration change.
        CameraDataView.init(getApplicationContext());

        // All three sensors report to onSensorChanged at game rate.
        mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);  //rate suitable for games
        mSensorManager.registerListener(this, mSensorMagnetometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mSensorLight, SensorManager.SENSOR_DELAY_GAME);

        mProcessGmailTaskList = new ArrayList<ProcessGmailTask>();

        // The dialog is shown before the camera and connection setup, so the user sees the
        // connecting state at once.
        showBTconnectionDialog();

        mCameraView = new CameraView(mActivity, true);
        Handler handler = new Handler();
        // Opening the camera and the first connection attempt run 500 ms later on the main thread.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Uses the same lock as onDestroy, so releasing the camera cannot interleave with
                // this setup.
                synchronized(mCameraView) {
                    try {

                        // A failed open marks the camera unusable and finishes the activity.
                        if(mCameraView.openCamera(0) == false) {
                            mCanCamera = false;
                            finish();
                        }
                        
                        // Camera 0 decides which id is back and which is front; the other id is
                        // taken to face the opposite way.
                        if (CameraView.getCameraInfoFacing(0) == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            mCameraFacingBackId = 0;
                            mCameraFacingFrontId = 1;
                        } else {
                            mCameraFacingBackId = 1;
                            mCameraFacingFrontId = 0;
                        }
                        
                    } catch (Exception e) {
                        mCanCamera = false;
                        e.printStackTrace();
                    }

                    if (mCanCamera == true) {

                        if (mCameraView.hasFlash()) {
                            mCanFlashOn = true;
                        } else {
                            mCanFlashOn = false;
                        }

                        // The preview is added at 1x1 pixel beneath everything else; a camera
                        // direction write enlarges it.
                        mCameraView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
                        mRootLayout.addView(mCameraView, 0);
                    }

                    // The connection starts after the camera step, whether or not a camera was
                    // found.
                    mConnectToDevice = new ConnectToDevice();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // On Honeycomb and later the thread-pool executor runs the task alongside
                        // others, instead of queuing it behind them on the default serial
                        // executor.
                        mConnectToDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", null, null});
                    } else {
                        mConnectToDevice.execute(new String[]{"", null, null});
                    }
                }
            }

        }, 500);

    }

    @Override
    protected void onResume() {

        // The drawing size is recomputed on every resume. It feeds the grid mapping and the
        // background rectangle.
        mScreenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        mScreenHeight = this.getWindowManager().getDefaultDisplay().getHeight() - PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.TITLEBAR_HEIGHT_PREF, HomeActivity.TITLEBAR_HEIGHT_VALUE);

        // Returning from an app started by the run-app register resets that register.
        mSmart.resetValue(ControlTable.CT_RUN_APP);

        // Restarts the meter that onPause stopped and clears the flag that blocks restarts.
        mSoundMeter.start();
        mSoundMeterStopped = false;

        // Reopens the camera released in onPause with the same id, but only while the camera is
        // marked usable.
        if (mCameraView != null && mCanCamera == true && mCameraView.mCamera != null) {
            mCameraView.openCamera(mCameraView.mCameraId);
        }
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // New display size after a rotation or resize, again minus the stored title bar height.
        mScreenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        mScreenHeight = this.getWindowManager().getDefaultDisplay().getHeight() - PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.TITLEBAR_HEIGHT_PREF, HomeActivity.TITLEBAR_HEIGHT_VALUE);

        CameraDataView.init(getApplicationContext());
        // The root layout and the video surface are both sized to the new drawing area.
        mRootLayout.setLayoutParams(new android.widget.FrameLayout.LayoutParams(mScreenWidth, mScreenHeight));

        mVideoView.getHolder().setFixedSize(mScreenWidth, mScreenHeight);
        mVideoView.requestLayout();

        // Reapplies the lock stored in the orientation register: 1 is portrait, 2 is landscape on
        // the side matching the current rotation, and any other value is unlocked.
        int orientation = mSmart.getData(ControlTable.CT_PHONE_ORIENTATION).currentValue;
        if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == 2) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                final int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // The camera is reopened for the new configuration and the stored zoom is applied again.
        if (mCanCamera == true) {
            mCameraView.openCamera(mCameraView.mCameraId);
            mCameraView.setZoom(mSmart.getData(ControlTable.CT_CAMERA_ZOOM).currentValue);
        }

        // Items keep their area numbers; rePos recomputes their center points for the new size.
        mDisplayView.rePos();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        // The meter is stopped and flagged, so handleReadInstruction will not restart it while the
        // activity is paused.
        if (mSoundMeter.isRunning() == true) {
            mSoundMeter.stop();
            mSoundMeterStopped = true;
        }

        // The camera is released on every pause; onResume reopens it.
        if (mCameraView != null) {
            mCameraView.releaseCamera();
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // With the link lost, back exits at once; otherwise a dialog asks for confirmation first.
        if (mIsDisconnected == true) {
            super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.exit_smart_activity_title);
            builder.setMessage(R.string.exit_smart_activity_description);
            builder.setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }

            });
            builder.setNegativeButton(R.string.label_cancel, null);
            builder.show();
        }
    }

    /**
     * Answers a read instruction. The first two parameter bytes form the register address, low
     * byte first, and the third byte is the length. Most listed addresses are answered straight
     * from the stored value, while detection, volume, timer and clock are refreshed first. An
     * address the table does not know, or one not listed in the switch, gets no reply.
     */
    private void handleReadInstruction(int[] rxpacket) {
        // For example, the bytes 0x10 and 0x27 give 0x10 | 0x27<<8 = 10000.
        int address = rxpacket[Dynamixel.PKT.PARAMETER.idx]|((rxpacket[Dynamixel.PKT.PARAMETER.idx+1])<<8);
        int length  = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
        ControlTable.Data data;

        // If getData returns null or throws, the read ends without a reply.
        try {
            data = mSmart.getData(address);

            if(data == null) return;
        } catch(Exception e) {
            return;
        }

        // Whenever a read arrives while the decibel value is 0 and the meter has not been stopped
        // on purpose, the meter is stopped and started again.
        if (mSmart.getData(ControlTable.CT_SENSOR_DECIBEL).currentValue == 0 && mSoundMeterStopped == false) {
            mSoundMeter.stop();
            mSoundMeter.start();
        }

        switch (data.address) {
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
                // Registers that only report their stored value; writes and listeners keep that
                // value current.
                mSmart.sendStatusPacket(address, length, data, false);

                break;
            case ControlTable.CT_FACE_DETECT_AREA:
            case ControlTable.CT_MOVEMENT_DETECT_AREA:
            case ControlTable.CT_LINE_DETECT_AREA:
                // Detection area and color come from the static results that CameraDataView last
                // produced.
                mSmart.setValue(data.address, CameraDataView.mDetectedArea);
                mSmart.sendStatusPacket(address, length, data, false);

                break;
            case ControlTable.CT_DETECTED_COLOR:
                mSmart.setValue(data.address, CameraDataView.mDetectedColorIndex);
                mSmart.sendStatusPacket(address, length, data, false);

                break;
            case ControlTable.CT_VOLUME:
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Reports the music stream's volume as it is at the moment of the read.
                mSmart.setValue(data.address, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                mSmart.sendStatusPacket(address, length, data, false);

                break;
            case ControlTable.CT_TIMER:
                // Remaining timer seconds. The register is reset when no timer is set or the
                // deadline has passed; a deadline 90.4 s away reports 90.
                if (mTimer == null) {
                    mSmart.resetValue(data.address);
                } else {
                    if (mTimer.before(Calendar.getInstance())) {
                        mSmart.resetValue(data.address);
                    } else {
                        int second = (int) ((mTimer.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000);
                        mSmart.setValue(ControlTable.CT_TIMER, second);
                    }
                }
                mSmart.sendStatusPacket(address, length, data, false);

                break;
            case ControlTable.CT_CURRENT_TIME:
                Calendar calendar = Calendar.getInstance();
                // Minutes since midnight, so 14:35 gives 14*60+35 = 875.
                mSmart.setValue(ControlTable.CT_CURRENT_TIME, calendar.get(Calendar.HOUR_OF_DAY)*60+calendar.get(Calendar.MINUTE));
                mSmart.sendStatusPacket(address, length, data, false);

                break;
            default:
                break;
        }
    }

    /**
     * Applies a write instruction. The address comes from the first two parameter bytes, low byte
     * first, and the data bytes follow from the third. Almost every case first compares the
     * incoming values with what the register holds and does nothing if they are equal, then acts
     * and stores the value. An exception inside a case is printed and ends that case.
     */
    private void handleWriteInstruction(int[] rxpacket) {
        int address = rxpacket[Dynamixel.PKT.PARAMETER.idx]|((rxpacket[Dynamixel.PKT.PARAMETER.idx+1])<<8);
        ControlTable.Data data;

        try {
            data = mSmart.getData(address);
            if(data == null) return;
        } catch(Exception e) {
            return;
        }

        switch (data.address) {
            case ControlTable.CT_DEBUG:
                try {
                    int[] value = new int[4];
                    long allData = 0;
                    value[0] = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    // Bytes that a short packet lacks count as 0.
                    value[1] = rxpacket.length > WRITE_BYTE_LENGTH ? rxpacket[Dynamixel.PKT.PARAMETER.idx+3] : 0;
                    value[2] = rxpacket.length > WRITE_WORD_LENGTH ? rxpacket[Dynamixel.PKT.PARAMETER.idx+4] : 0;
                    value[3] = rxpacket.length > WRITE_WORD_LENGTH ? rxpacket[Dynamixel.PKT.PARAMETER.idx+5] : 0;

                    // All four values equal to what is stored means there is nothing to do.
                    if(mSmart.getData(address).currentValue == value[0] && mSmart.getData(address+1).currentValue == value[1] && mSmart.getData(address+2).currentValue == value[2] && mSmart.getData(address+3).currentValue == value[3]) { break; }

                    // The four bytes form one little-endian 32-bit value, so 0x05, 0x01, 0, 0
                    // gives 5 + 1*256 = 261.
                    allData       += value[0];
                    allData       += value[1]*256L;
                    allData       += value[2]*65536L;
                    allData       += value[3]*16777216L;

                    // Utils.convert turns the value into the bit set whose set bits choose the
                    // debug lines drawn in onDraw.
                    mBitSet = Utils.convert(allData);

                    mSmart.setValue(ControlTable.CT_DEBUG, value[0]);
                    mSmart.setValue(ControlTable.CT_DEBUG_EXP_1, value[1]);
                    mSmart.setValue(ControlTable.CT_DEBUG_EXP_2, value[2]);
                    mSmart.setValue(ControlTable.CT_DEBUG_EXP_3, value[3]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_PHONE_ORIENTATION:
                // The orientation cannot change while the camera record register is 1.
                if(mSmart.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 1) { break; }
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    if(mSmart.getData(address).currentValue == value) { break; }

                    if (value == 1) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mSmart.setValue(ControlTable.CT_PHONE_ORIENTATION, 1);
                    } else if (value == 2) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                        // A rotation of 0 or 90 gives landscape and any other rotation gives
                        // reverse landscape, so the screen stays on the side it is already on.
                        final int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
                            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            }
                        }
                        mSmart.setValue(ControlTable.CT_PHONE_ORIENTATION, 2);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        mSmart.setValue(ControlTable.CT_PHONE_ORIENTATION, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_CAMERA_DIRECTION:
                // Direction writes are ignored without a usable camera and while recording.
                if(mCanCamera == true && mSmart.getData(ControlTable.CT_CAMERA_RECORD).currentValue != 1) {
                    try {
                        int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                        if(mSmart.getData(address).currentValue == value) { break; }

                        // The zoom register is reset on every direction change.
                        mSmart.resetValue(ControlTable.CT_CAMERA_ZOOM);
                        // 1 opens the back camera and 2 the front one, each only if it is not
                        // already open, and the preview is expanded to fill the layout. Any other
                        // value shrinks the preview back to 1x1 and leaves the camera open.
                        if (value == 1 || value == 2) {
                            if(value == 1) {
                                if(mCameraView.mCameraId != mCameraFacingBackId) {
                                    mCameraView.openCamera(mCameraFacingBackId);
                                }
                            } else {
                                if(mCameraView.mCameraId != mCameraFacingFrontId) {
                                    mCameraView.openCamera(mCameraFacingFrontId);
                                }
                            }
                            if(mCameraView.getLayoutParams().height != LayoutParams.MATCH_PARENT && mCameraView.getLayoutParams().width != LayoutParams.MATCH_PARENT) {
                                mCameraView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            }
                        } else {
                            if(mCameraView.getLayoutParams().height != 1 && mCameraView.getLayoutParams().width != 1) {
                                mCameraView.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
                            }
                        }
                        mSmart.setValue(ControlTable.CT_CAMERA_DIRECTION, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case ControlTable.CT_CAMERA_ZOOM:
                if(mCanCamera == true) {
                    try {
                        if(mCameraView != null) {
                            int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                            if(mSmart.getData(address).currentValue == value) { break; }

                            mSmart.setValue(ControlTable.CT_CAMERA_ZOOM, value);
                            mCameraView.setZoom(value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case ControlTable.CT_CAMERA_FUNCTION:
                if(mCanCamera == true) {
                    try {
                        int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                        if(mSmart.getData(address).currentValue == value) { break; }

                        // Face, movement and color detection run in RGB, line detection uses the
                        // color chosen through the detect-color register, and FUNCTION_NULL clears
                        // the color. A value that matches none of these is still stored.
                        if (value == CameraDataView.FUNCTION_NULL){
                            mCameraView.setColorIndex(ControlTable.COLORS.UNKNOWN.index);
                            CameraDataView.setFunction(CameraDataView.FUNCTION_NULL);
                        } else if (value == CameraDataView.FUNCTION_FACE_DETECT){
                            mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
                            CameraDataView.setFunction(CameraDataView.FUNCTION_FACE_DETECT);
                        } else if (value == CameraDataView.FUNCTION_MOVEMENT_DETECT){
                            mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
                            CameraDataView.setFunction(CameraDataView.FUNCTION_MOVEMENT_DETECT);
                        } else if (value == CameraDataView.FUNCTION_COLOR_DETECT){
                            mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
                            CameraDataView.setFunction(CameraDataView.FUNCTION_COLOR_DETECT);
                        } else if (value == CameraDataView.FUNCTION_LINE_DETECT){
                            mCameraView.setColorIndex(mCameraColorIndex);
                            CameraDataView.setFunction(CameraDataView.FUNCTION_LINE_DETECT);
                        }
                        mSmart.setValue(ControlTable.CT_CAMERA_FUNCTION, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case ControlTable.CT_SET_DETECT_COLOR:
                if(mCanCamera == true) {
                    try {
                        if(mCameraView != null) {
                            int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                            if(mSmart.getData(address).currentValue == value) { break; }

                            // Only 2 to 5 are taken as detection colors; anything else falls back
                            // to UNKNOWN, though the register keeps the raw value.
                            switch (value) {
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    mCameraColorIndex = value;

                                    break;
                                default:
                                    mCameraColorIndex = ControlTable.COLORS.UNKNOWN.index;

                                    break;
                            }
                            mCameraView.setColorIndex(mCameraColorIndex);
                            mSmart.setValue(ControlTable.CT_SET_DETECT_COLOR, value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case ControlTable.CT_CAMERA_RECORD:
                if(mCanCamera == true) {
                    try {
                        if(mCameraView != null) {
                            int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                            if(mSmart.getData(address).currentValue == value) { break; }

                            // Starting: the meter is stopped and flagged before recording begins.
                            // This happens only when the register holds 0.
                            if (value == 1) {
                                if (mSmart.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 0) {
                                    mSoundMeter.stop();
                                    mSoundMeterStopped = true;

                                    mCameraView.record(true);
                                    mSmart.setValue(ControlTable.CT_CAMERA_RECORD, value);
                                }
                            } else {
                                if (mSmart.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 1) {
                                    // Stopping: the meter restarts only if record(false) returned
                                    // true, but the register goes to 0 either way.
                                    if (mCameraView.record(false) == true) {
                                        mSoundMeter.start();
                                        mSoundMeterStopped = false;
                                    }
                                    mSmart.setValue(ControlTable.CT_CAMERA_RECORD, 0);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case ControlTable.CT_CAMERA_CAPTURE:
                if(mCanCamera == true) {
                    try {
                        if(mCameraView != null) {
                            int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                            if(mSmart.getData(address).currentValue == value) { break; }

                            if (value == 1) {
                                // The register becomes 1 only when the capture succeeds. A failed
                                // capture leaves it unchanged, so another write of 1 tries again.
                                if (mCameraView.capture(isShowDebugView(), mSmart) == true) {
                                    mSmart.setValue(ControlTable.CT_CAMERA_CAPTURE, value);
                                }
                            } else {
                                mSmart.setValue(ControlTable.CT_CAMERA_CAPTURE, 0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case ControlTable.CT_DISPLAY_BG:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    if(mSmart.getData(address).currentValue == value) { break; }

                    MediaRowModel mediaRowModel = getMediaModel(value, mBgList);

                    if (mediaRowModel != null) {
                        if (value != mSmart.getData(ControlTable.CT_DISPLAY_BG).currentValue) {
                            // The background bitmap is decoded on first use and kept in the row
                            // until onDestroy recycles it.
                            if (mediaRowModel.bitmap == null) {
                                mediaRowModel.setBitmap();
                            }
                            mBackgroundBitmap = mediaRowModel.bitmap;
                            mSmart.setValue(ControlTable.CT_DISPLAY_BG, value);
                        }
                    } else {
                        // An item number with no row clears the background and resets the
                        // register.
                        mBackgroundBitmap = null;
                        mSmart.resetValue(ControlTable.CT_DISPLAY_BG);
                    }

                    // Invalidating the root redraws the display view with the new background.
                    mRootLayout.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_DISPLAY_FG_ITEM:
                try {
                    int pos = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    int itemNo = 0;
                    int size;
                    // Data bytes are area, item number and size. A missing item number is 0, which
                    // removes the item at that area, and a missing size uses the register default.
                    if (rxpacket.length > WRITE_BYTE_LENGTH) {
                        itemNo = rxpacket[Dynamixel.PKT.PARAMETER.idx+3];
                    }
                    if (rxpacket.length > WRITE_WORD_LENGTH) {
                        size = rxpacket[Dynamixel.PKT.PARAMETER.idx+4];
                    } else {
                        size = mSmart.getData(address+2).defaultValue;
                    }

                    // Compared against the stored area, item and size registers; the color
                    // register is not checked here.
                    if(mSmart.getData(address).currentValue == pos && mSmart.getData(address+1).currentValue == itemNo && mSmart.getData(address+2).currentValue == size) { break; }

                    MediaRowModel mediaRowModel = getMediaModel(itemNo, mFgList);

                    // The bitmap is decoded at the display density before addMediaItem is called,
                    // because addItem takes the bitmap from this row.
                    if (mediaRowModel != null && mediaRowModel.bitmap == null) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        mediaRowModel.setBitmap(dm.densityDpi);
                    }

                    // addItem stores the four registers and the map entry, or removes or clears
                    // entries when the item number is 0.
                    mDisplayView.addMediaItem(MediaListActivity.MEDIA_TYPE_FG_IMAGE, itemNo, pos, size);
                    mDisplayView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_DISPLAY_FG_AUTO:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    if(mSmart.getData(address).currentValue == value) { break; }

                    MediaRowModel mediaRowModel = getMediaModel(value, mFgList);

                    if (mediaRowModel != null) {
                        // Unlike the background, the automatic foreground bitmap is decoded again
                        // on every change.
                        mediaRowModel.setBitmap();
                        mFgAuto = mediaRowModel.bitmap;
                    } else {
                        mFgAuto = null;
                    }

                    mSmart.setValue(address, value);
                    mDisplayView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_DISPLAY_SHAPE_ITEM:
                try {
                    int pos = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    int shapeNo = 0;
                    int size;
                    int colorIndex;

                    if (rxpacket.length > WRITE_BYTE_LENGTH) {
                        shapeNo = rxpacket[Dynamixel.PKT.PARAMETER.idx+3];
                    }

                    if (rxpacket.length > WRITE_WORD_LENGTH) {
                        size = rxpacket[Dynamixel.PKT.PARAMETER.idx+4];
                    } else {
                        size = mSmart.getData(address+2).defaultValue;
                    }

                    if (rxpacket.length > WRITE_WORD_LENGTH) {
                        colorIndex = rxpacket[Dynamixel.PKT.PARAMETER.idx+5];
                    } else {
                        colorIndex = mSmart.getData(address+3).defaultValue;
                    }

                    if(mSmart.getData(address).currentValue == pos && mSmart.getData(address+1).currentValue == shapeNo && mSmart.getData(address+2).currentValue == size && mSmart.getData(address+3).currentValue == colorIndex) { break; }

                    Paint paint = new Paint();
                    // shapeNo also indexes SHAPE_TYPE_ARRAY, whose entry names the shape onDraw
                    // draws.
                    mDisplayView.addShapeItem(ShapeListActivity.SHAPE_TYPE, shapeNo, pos, paint, size, colorIndex, ShapeListActivity.SHAPE_TYPE_ARRAY[shapeNo]);
                    mDisplayView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_DISPLAY_TEXT_ITEM:
                try {
                    int pos = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    int textID = 0;
                    int fontSize;
                    int colorIndex;

                    if (rxpacket.length > WRITE_BYTE_LENGTH) {
                        textID = rxpacket[Dynamixel.PKT.PARAMETER.idx+3];
                    }

                    if (rxpacket.length > WRITE_WORD_LENGTH) {
                        fontSize = rxpacket[Dynamixel.PKT.PARAMETER.idx+4];
                    } else {
                        fontSize = mSmart.getData(address+2).defaultValue;
                    }

                    if (rxpacket.length > WRITE_WORD_LENGTH) {
                        colorIndex = rxpacket[Dynamixel.PKT.PARAMETER.idx+5];
                    } else {
                        colorIndex = mSmart.getData(address+3).defaultValue;
                    }

                    // Item 200 holds the latest received text, whose wording can change under the
                    // same number, so it is redrawn even when all four values repeat.
                    if (textID != 200) {
                        if(mSmart.getData(address).currentValue == pos && mSmart.getData(address+1).currentValue == textID && mSmart.getData(address+2).currentValue == fontSize && mSmart.getData(address+3).currentValue == colorIndex) { break; }
                    }

                    Paint paint = new Paint();
                    TextRowModel textModel = getTextModel(textID, mTextList);

                    if (textModel != null) {
                        // A text number with no row still places an item, drawn as an empty
                        // string.
                        mDisplayView.addTextItem(TextListActivity.TEXT_TYPE, textID, pos, paint, fontSize, colorIndex, textModel.text);
                    } else {
                        mDisplayView.addTextItem(TextListActivity.TEXT_TYPE, textID, pos, paint, fontSize, colorIndex, "");
                    }
                    mDisplayView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_DISPLAY_NUMBER_ITEM:
                try {
                    int pos = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    int number = 0;
                    int fontSize;
                    int colorIndex;

                    if (rxpacket.length > WRITE_BYTE_LENGTH) {
                        number = rxpacket[Dynamixel.PKT.PARAMETER.idx+3];
                    }

                    if (rxpacket.length > WRITE_WORD_LENGTH) {
                        fontSize = rxpacket[Dynamixel.PKT.PARAMETER.idx+4];
                    } else {
                        fontSize = mSmart.getData(address+2).defaultValue;
                    }

                    if (rxpacket.length > WRITE_WORD_LENGTH) {
                        colorIndex = rxpacket[Dynamixel.PKT.PARAMETER.idx+5];
                    } else {
                        colorIndex = mSmart.getData(address+3).defaultValue;
                    }

                    if(mSmart.getData(address).currentValue == pos && mSmart.getData(address+1).currentValue == number && mSmart.getData(address+2).currentValue == fontSize && mSmart.getData(address+3).currentValue == colorIndex) { break; }

                    Paint paint = new Paint();
                    // The number is both the item value and the text drawn, so 42 draws "42".
                    // addItem keeps a number item whenever its size is above 0, so 0 can also be
                    // shown.
                    mDisplayView.addTextItem(TextListActivity.NUMBER_TYPE, number, pos, paint, fontSize, colorIndex, Integer.toString(number));
                    mDisplayView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_TTS:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    if(mSmart.getData(address).currentValue == value) { break; }

                    // Any earlier utterance is stopped first. 0 only resets the register, a
                    // positive number speaks that text item, and a negative value just stops
                    // speech and leaves the register as it was.
                    mTts.stop();

                    if (value == 0) {
                        mSmart.resetValue(ControlTable.CT_TTS);
                    } else if (value > 0) {
                        String text = getTextModel(value, mTextList).text;
                        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, mTtsParams);
                        mSmart.setValue(ControlTable.CT_TTS, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_MUSICAL_INSTRUMENT_SCALE:
                try {
                    int scale = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    int octave = 0;
                    int instrument = 0;

                    if (rxpacket.length > WRITE_BYTE_LENGTH) {
                        octave = rxpacket[Dynamixel.PKT.PARAMETER.idx+3];
                    } else {
                        octave = mSmart.getData(address+1).defaultValue;
                    }

                    if (rxpacket.length > WRITE_WORD_LENGTH) {
                        instrument = rxpacket[Dynamixel.PKT.PARAMETER.idx+4];
                    } else {
                        instrument = mSmart.getData(address+2).defaultValue;
                    }

                    // Scale, octave and instrument are compared together; a note is skipped only
                    // when all three repeat.
                    if(mSmart.getData(address).currentValue == scale && mSmart.getData(address+1).currentValue == octave && mSmart.getData(address+2).currentValue == instrument) { break; }

                    mPlayerMusicalInstrument.reset();

                    if (instrument == 0) {
                        mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE);
                        mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE);
                        mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_ITEM);
                    } else if (instrument > 0) {
                        // The MIDI bytes are written to one cache file, rewritten for every note,
                        // and played through its descriptor. The completion listener resets
                        // 10190..10192.
                        File tempMidi = new File(getCacheDir(), "tmp.mid");
                        tempMidi.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(tempMidi);
                        fos.write(MidiMaker.createMidiByte(instrument, octave, scale));
                        fos.close();

                        FileInputStream fis = new FileInputStream(tempMidi);
                        try {
                            mPlayerMusicalInstrument.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mPlayerMusicalInstrument.setDataSource(fis.getFD());
                        } finally {
                            // The player keeps its own copy of the descriptor.
                            fis.close();
                        }
                        mPlayerMusicalInstrument.prepare();
                        mPlayerMusicalInstrument.start();

                        mSmart.setValue(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE, scale);
                        mSmart.setValue(ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE, octave);
                        mSmart.setValue(ControlTable.CT_MUSICAL_INSTRUMENT_ITEM, instrument);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_PLAY_AUDIO_1:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];

                    if(mSmart.getData(address).currentValue == value) { break; }

                    // The player is reset before every change, so a new clip replaces the old one
                    // and a write of 0 simply stops playback.
                    mPlayerAudio1.reset();

                    if (value == 0) {
                        mSmart.resetValue(ControlTable.CT_PLAY_AUDIO_1);
                    } else if (value > 0) {
                        mPlayerAudio1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // An item number with no row throws inside the try, and the register is
                        // then left unchanged.
                        mPlayerAudio1.setDataSource(getMediaModel(value, mAudioList).path);
                        mPlayerAudio1.prepare();
                        mPlayerAudio1.start();
                        mSmart.setValue(ControlTable.CT_PLAY_AUDIO_1, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_PLAY_VIDEO:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    if(mSmart.getData(address).currentValue == value) { break; }

                    // Any change first stops the current video and hides the view.
                    mVideoView.stopPlayback();
                    mVideoView.setVisibility(View.GONE);

                    if (value == 0) {
                        if (mCanCamera == true) {
                            mCameraView.setVisibility(View.VISIBLE);
                        }
                        mSmart.resetValue(ControlTable.CT_PLAY_VIDEO);
                    } else if (value > 0) {
                        // The camera preview is hidden while a video is showing and comes back
                        // when the video stops or ends.
                        if (mCanCamera == true) {
                            mCameraView.setVisibility(View.GONE);
                        }
                        mVideoView.setVisibility(View.VISIBLE);
                        mVideoView.setVideoPath(getMediaModel(value, mVideoList).path);
                        mVideoView.start();
                        mSmart.setValue(ControlTable.CT_PLAY_VIDEO, value);
                    }

                    mVideoView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_VOICE_INPUT:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    if(mSmart.getData(address).currentValue == value) { break; }

                    // 0 closes the dialog if it is open and restarts the meter; the dismiss
                    // listener then also resolves the results.
                    if (value == 0) {
                        if (mRecognizerDialog.isShowing()) {
                            mRecognizerDialog.dismiss();
                            mSoundMeter.start();
                            mSoundMeterStopped = false;
                        }
                        mSmart.resetValue(ControlTable.CT_VOICE_INPUT);
                    } else {
                        if (mRecognizerDialog.isShowing() == false) {
                            // The meter is stopped, then microphone availability is polled up to
                            // 10 times, 100 ms apart, so the dialog can wait up to about one
                            // second for Utils.getMicrophoneAvailable to report true.
                            mSoundMeter.stop();

                            for(int i=0;i<10;i++) {
                                mSoundMeter.stop();
                                mSoundMeterStopped = true;
                                boolean canMic = Utils.getMicrophoneAvailable(getApplicationContext());
                                Log.i("ROBOTIS", "### mic : " + canMic);

                                if (canMic == true) {
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            mRecognizerDialog.show();
                        }
                        // Any nonzero value is stored as 1, and the dialog opens only if it is not
                        // already showing.
                        mSmart.setValue(ControlTable.CT_VOICE_INPUT, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_VOICE_INPUT_RESULT:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];

                    // Negative values are ignored. Otherwise the controller sets the result
                    // register directly, just as the recognizer dismiss listener does.
                    if(mSmart.getData(address).currentValue == value || value < 0) { break; }

                    mSmart.setValue(ControlTable.CT_VOICE_INPUT_RESULT, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_VOLUME:
                try {
                    int volume = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];

                    if(mSmart.getData(address).currentValue == volume) { break; }

                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // The system volume panel is shown only while the debug view is on.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, isShowDebugView() ? AudioManager.FLAG_SHOW_UI : 0);
                    mSmart.setValue(ControlTable.CT_VOLUME, volume);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_SMS_NUMBER:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    int smsContent = 0;

                    // The second byte carries the SMS text item. Each of the two values is applied
                    // only when it is not negative, so either can be updated alone.
                    if (rxpacket.length > WRITE_BYTE_LENGTH) {
                        smsContent = rxpacket[Dynamixel.PKT.PARAMETER.idx+3];
                    } else {
                        smsContent = mSmart.getData(address+1).defaultValue;
                    }

                    if (mSmart.getData(address).currentValue == value && mSmart.getData(address+1).currentValue == smsContent) { break; }

                    if (value >= 0) {
                        mSmart.setValue(ControlTable.CT_SMS_NUMBER, value);
                    }

                    if (smsContent >= 0) {
                        mSmart.setValue(ControlTable.CT_SMS_CONTEXT, smsContent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_SMS_CONTEXT:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];

                    if(mSmart.getData(address).currentValue == value || value < 0) { break; }

                    mSmart.setValue(ControlTable.CT_SMS_CONTEXT, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_STATUSBAR_CONTEXT:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];

                    if(mSmart.getData(address).currentValue == value || value < 0) { break; }

                    mSmart.setValue(ControlTable.CT_STATUSBAR_CONTEXT, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_TIMER:
                try {
                    // Two bytes of seconds, low byte first: 0x2C, 0x01 gives 300. A nonzero value
                    // sets the deadline; the register itself is updated when it is read.
                    int second = rxpacket[Dynamixel.PKT.PARAMETER.idx+2] | ((rxpacket[Dynamixel.PKT.PARAMETER.idx+3])<<8);

                    if(mSmart.getData(address).currentValue == second) { break; }

                    if (second == 0) {
                        mSmart.resetValue(ControlTable.CT_TIMER);
                    } else {
                        mTimer = Calendar.getInstance();
                        mTimer.add(Calendar.SECOND, second);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_VIBRATION:
                try {
                    final int duration = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];

                    if(mSmart.getData(address).currentValue == duration) { break; }

                    if (duration == 0) {
                        mVibrator.cancel();
                        mSmart.resetValue(ControlTable.CT_VIBRATION);
                    } else {
                        // The duration is in 10 ms units, so 50 vibrates for 500 ms. A one-shot
                        // timer of the same length resets the register when the vibration ends.
                        mVibrator.vibrate(duration * 10);
                        mSmart.setValue(ControlTable.CT_VIBRATION, duration);
                        new CountDownTimer(duration * 10, duration*10) {

                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                mSmart.resetValue(ControlTable.CT_VIBRATION);
                            }
                        }.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_FLASH:
                // The whole write is dropped on devices without a flash, and the register stays as
                // it was.
                if(mCanFlashOn == false) { break; }
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    if(mSmart.getData(address).currentValue == value) { break; }

                    if(value == 1) {
                        if (mCanCamera == true) {
                            mCameraView.setFlash(true);
                        }
                        mSmart.setValue(ControlTable.CT_FLASH, 1);
                    } else {
                        if (mCanCamera == true) {
                            mCameraView.setFlash(false);
                        }
                        mSmart.resetValue(ControlTable.CT_FLASH);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_RUN_APP:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    if(mSmart.getData(address).currentValue == value) { break; }

                    if (value == 0) {
                        // 0 sends a broadcast with this action and resets the register; any other
                        // value launches an app from the list.
                        Intent intent = new Intent("com.prinotra.iot.SmartActivity");
                        sendBroadcast(intent);
                        mSmart.resetValue(ControlTable.CT_RUN_APP);
                    } else {
                        try {
                            PackageManager pm = getPackageManager();
                            // Uses the launch intent of the row's package. A missing row or app
                            // throws into the inner catch, which shows a toast and leaves the
                            // register unchanged.
                            Intent intent = pm.getLaunchIntentForPackage(getAppModel(value, mAppList).packageName);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            mSmart.setValue(ControlTable.CT_RUN_APP, value);
                        } catch(Exception e)
                        {
                            Toast.makeText(getApplicationContext(), getString(R.string.activity_can_not_be_run), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_PLAY_AUDIO_2:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    if(mSmart.getData(address).currentValue == value) { break; }

                    mPlayerAudio2.reset();

                    if (value == 0) {
                        mSmart.resetValue(ControlTable.CT_PLAY_AUDIO_2);
                    } else if (value > 0) {
                        mPlayerAudio2.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayerAudio2.setDataSource(getMediaModel(value, mAudioList).path);
                        mPlayerAudio2.prepare();
                        mPlayerAudio2.start();
                        mSmart.setValue(ControlTable.CT_PLAY_AUDIO_2, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_PLAY_VIDEO_PAUSE:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    if(mSmart.getData(address).currentValue == value) { break; }

                    if (value == 0) {
                        mVideoView.start();
                        mSmart.resetValue(ControlTable.CT_PLAY_VIDEO_PAUSE);
                    } else if (value > 0) {
                        mVideoView.pause();
                        mSmart.setValue(ControlTable.CT_PLAY_VIDEO_PAUSE, value);
                    }

                    mVideoView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_SEND_GMAIL:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];

                    // 1 sends the newest captured image and 2 the newest recording. Any other
                    // value cancels the current mail task. Repeats are not filtered here; the
                    // stored path does that.
                    if (value == 1 || value == 2) {
                        File fileDir = null;

                        if (value == 1) {
                            fileDir = new File(((ApplicationROBOTIS)getApplicationContext()).CAPTURED);
                        } else if (value == 2) {
                            fileDir = new File(((ApplicationROBOTIS)getApplicationContext()).RECORDED);
                        }

                        if (fileDir != null) {
                            String[] fileList = fileDir.list();
                            if (fileList != null && fileList.length > 0) {
                                // The newest file is taken to be the last name in ascending string
                                // order.
                                Arrays.sort(fileList);
                                String fileName = fileList[fileList.length - 1];
                                String fullFilePath = fileDir.getAbsolutePath() + "/" + fileName;
                                // The same file as the previous mail is skipped; otherwise the
                                // register shows 1 while the task runs.
                                if(fullFilePath.equals(mGmailAttachedFilePath) == false) {
                                    mGmailAttachedFilePath = fullFilePath;
                                    mSmart.setValue(ControlTable.CT_SEND_GMAIL, 1);
                                    mProcessGmailTask = new ProcessGmailTask();
                                    mProcessGmailTask.execute(fullFilePath, fileName, null);
                                    mProcessGmailTaskList.add(mProcessGmailTask);
                                }
                            }
                        }
                    } else {
                        mSmart.setValue(ControlTable.CT_SEND_GMAIL, 0);
                        // Only a task that was actually cancelled is removed from the list, and
                        // only then is the path cleared so the file can be sent again.
                        if (mProcessGmailTask != null && mProcessGmailTask.cancel(true)) {
                            try {
                                mProcessGmailTaskList.remove(mProcessGmailTaskList.indexOf(mProcessGmailTask));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mGmailAttachedFilePath = "";
                        }
                    }
                } catch (Exception e) {
                    // Any failure in this case sets the mail register to 0.
                    mSmart.setValue(ControlTable.CT_SEND_GMAIL, 0);
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_PRINT:
            case ControlTable.CT_PRINTLN:
                try {
                    int[] value = new int[4];
                    long allData = 0;
                    value[0] = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];
                    value[1] = rxpacket.length > WRITE_BYTE_LENGTH ? rxpacket[Dynamixel.PKT.PARAMETER.idx+3] : 0;
                    value[2] = rxpacket.length > WRITE_WORD_LENGTH ? rxpacket[Dynamixel.PKT.PARAMETER.idx+4] : 0;
                    value[3] = rxpacket.length > WRITE_WORD_LENGTH ? rxpacket[Dynamixel.PKT.PARAMETER.idx+5] : 0;

                    // Same little-endian packing as the debug write: 0x10, 0x27, 0, 0 gives 10000,
                    // appended in decimal.
                    allData       += value[0];
                    allData       += (value[1]*Math.pow(2, 8));
                    allData       += (value[2]*Math.pow(2, 16));
                    allData       += (value[3]*Math.pow(2, 24));

                    // The buffer is emptied before appending once it exceeds 300 lines or 5000
                    // characters.
                    if (mPrintValue.split("\n").length > 300 || mPrintValue.length() > 5000) {
                        mPrintValue = "";
                    }
                    mPrintValue += allData;
                    // PRINT separates values with four spaces and PRINTLN ends the line.
                    mPrintValue += (address == ControlTable.CT_PRINT) ? "    " : "\n";

                    // Both PRINT and PRINTLN store their bytes in the PRINTLN registers.
                    mSmart.setValue(ControlTable.CT_PRINTLN, value[0]);
                    mSmart.setValue(ControlTable.CT_PRINTLN_EXP_1, value[1]);
                    mSmart.setValue(ControlTable.CT_PRINTLN_EXP_2, value[2]);
                    mSmart.setValue(ControlTable.CT_PRINTLN_EXP_3, value[3]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case ControlTable.CT_GESTURE:
                try {
                    int value = rxpacket[Dynamixel.PKT.PARAMETER.idx+2];

                    // Negative values are ignored; otherwise the controller can set the gesture
                    // register directly.
                    if(mSmart.getData(address).currentValue == value || value < 0) { break; }

                    mSmart.setValue(ControlTable.CT_GESTURE, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Linear search returning the first row with the given item number, or null when there is
     * none; with duplicate numbers only the earliest row is ever found.
     */
    public MediaRowModel getMediaModel(int itemNo, ArrayList<MediaRowModel> mediaList) {
        MediaRowModel mediaRowModel = null;

        for (MediaRowModel mediaRowModel_ : mediaList) {
            if (mediaRowModel_.itemNo == itemNo) {
                mediaRowModel = mediaRowModel_;
                break;
            }
        }

        return mediaRowModel;
    }

    /**
     * Same first-match search over text rows, returning null when the number is absent.
     */
    public TextRowModel getTextModel(int itemNo, ArrayList<TextRowModel> textList) {
        TextRowModel textRowModel = null;

        for (TextRowModel textRowModel_ : textList) {
            if (textRowModel_.itemNo == itemNo) {
                textRowModel = textRowModel_;
                break;
            }
        }

        return textRowModel;
    }

    /**
     * Same first-match search over app rows; run-app uses the returned row's package name.
     */
    public AppRowModel getAppModel(int itemNo, ArrayList<AppRowModel> appList) {
        AppRowModel appRowModel = null;

        for (AppRowModel appRowModel_ : appList) {
            if (appRowModel_.itemNo == itemNo) {
                appRowModel = appRowModel_;
                break;
            }
        }

        return appRowModel;
    }

    @Override
    public void onDestroy() {
        // Smart's link is stopped first, then the read thread is interrupted and its looper quit.
        mSmart.stop();
        mDeviceReadThread.interrupt();
        // An interrupt does not end Looper.loop(); quitting its looper ends the thread.
        if (mDeviceReadHandlerLooper != null) {
            mDeviceReadHandlerLooper.getLooper().quit();
        }

        // Each player is released; after this none can be used again.
        if (mPlayerAudio1 != null) {
            mPlayerAudio1.release();
        }

        if (mPlayerAudio2 != null) {
            mPlayerAudio2.release();
        }

        if (mPlayerMusicalInstrument != null) {
            mPlayerMusicalInstrument.release();
        }

        if (mTts != null) {
            mTts.shutdown();
        }

        // Each receiver registered in onCreate is unregistered here.
        if (mBluetoothReceiver != null) {
            unregisterReceiver(mBluetoothReceiver);
        }
        if (mSmsReceiver != null) {
            unregisterReceiver(mSmsReceiver);
        }
        if (mStatusbarReceiver != null) {
            unregisterReceiver(mStatusbarReceiver);
        }

        if (mCanCamera == true) {
            synchronized(mCameraView) {
                if (mCameraView != null) {
                    mCameraView.releaseCamera();
                }
            }
        }

        // Bitmaps decoded for background and foreground rows are recycled. The automatic
        // foreground shares a foreground row's bitmap, so it is recycled with that row.
        for (MediaRowModel mediaRowModel:mBgList) {
            if (mediaRowModel.bitmap != null) {
                mediaRowModel.bitmap.recycle();
                mediaRowModel.bitmap = null;
            }
        }

        for (MediaRowModel mediaRowModel:mFgList) {
            if (mediaRowModel.bitmap != null) {
                mediaRowModel.bitmap.recycle();
                mediaRowModel.bitmap = null;
            }
        }

        // Mail tasks still running are cancelled with interruption.
        for (ProcessGmailTask task:mProcessGmailTaskList) {
            task.cancel(true);
        }

        mSensorManager.unregisterListener(this);

        // If the service never connected, recognitionService is null and the call throws into the
        // catch.
        try {
            recognitionService.unregisterListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
        } catch (Exception e) {
            e.printStackTrace();
        }
        recognitionService = null;
        unbindService(serviceConnection);

        super.onDestroy();
    }

    /**
     * Reads every row of one media type from the media table, in ascending item number. For audio,
     * video and the two image types, the stored path is replaced by a file in the app's folder for
     * that type, preferring "<name>_hidden" when that file exists. Any database error shows a
     * toast and finishes the activity.
     */
    public void initMediaRowModelList(ArrayList<MediaRowModel> mediaList, String type) {
        try {
            SQLiteDatabase db = new DBHelper(getApplicationContext()).getReadableDB();
            // Rows are filtered by type and sorted so that the list runs in ascending item number.
            String whereArgs = "type='" + type + "'";
            String orderBy   = "item_no ASC";

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("media");
            Cursor cursor = builder.query(db, null, whereArgs, null, null, null, orderBy);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id           = cursor.getInt(cursor.getColumnIndex("_id"));
                    int itemNo       = cursor.getInt(cursor.getColumnIndex("item_no"));
                    String path      = cursor.getString(cursor.getColumnIndex("path"));
                    String fileName  = cursor.getString(cursor.getColumnIndex("file_name"));
                    String mediaType = cursor.getString(cursor.getColumnIndex("type"));
                    int dpi          = cursor.getInt(cursor.getColumnIndex("dpi"));
                    String description = cursor.getString(cursor.getColumnIndex("descripton"));
                    String etc = cursor.getString(cursor.getColumnIndex("etc"));

                    // For a file name "a.mp3", the path becomes "<AUDIO>/a.mp3_hidden" if that
                    // file exists, and "<AUDIO>/a.mp3" otherwise.
                    if (MediaListActivity.MEDIA_TYPE_AUDIO.equals(mediaType)) {
                        path = ((ApplicationROBOTIS) getApplicationContext()).AUDIO + "/" + fileName + "_hidden";
                        if (new File(path).exists() == false) {
                            path = ((ApplicationROBOTIS) getApplicationContext()).AUDIO + "/" + fileName;
                        }
                    } else if (MediaListActivity.MEDIA_TYPE_VIDEO.equals(mediaType)) {
                        path = ((ApplicationROBOTIS) getApplicationContext()).VIDEO + "/" + fileName + "_hidden";
                        if (new File(path).exists() == false) {
                            path = ((ApplicationROBOTIS) getApplicationContext()).VIDEO + "/" + fileName;
                        }
                    } else if (MediaListActivity.MEDIA_TYPE_BG_IMAGE.equals(mediaType)) {
                        path = ((ApplicationROBOTIS) getApplicationContext()).IMAGE_BG + "/" + fileName + "_hidden";
                        if (new File(path).exists() == false) {
                            path = ((ApplicationROBOTIS) getApplicationContext()).IMAGE_BG + "/" + fileName;
                        }
                    } else if (MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(mediaType)) {
                        path = ((ApplicationROBOTIS) getApplicationContext()).IMAGE_FG + "/" + fileName + "_hidden";
                        if (new File(path).exists() == false) {
                            path = ((ApplicationROBOTIS) getApplicationContext()).IMAGE_FG + "/" + fileName;
                        }
                    }

                    mediaList.add(new MediaRowModel(id, itemNo, path, fileName, mediaType, dpi, description, etc));
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Loads every row of the given table, "text" or "phone". For phone rows the phone_no column is
     * read into the text field, so both lists are searched the same way.
     */
    public void initTextRowModelList(ArrayList<TextRowModel> textList, String tableName) {
        try {
            SQLiteDatabase db = new DBHelper(getApplicationContext()).getReadableDB();
            String COL_ITEM_NO     = tableName.equals("text") ? "item_no"     :       "item_no";
            String COL_TEXT        = tableName.equals("text") ? "text"        :       "phone_no";
            String COL_ETC         = tableName.equals("text") ? "etc"         :       "etc";
            String COL_TYPE        = tableName.equals("text") ? "type"        :       "type";

            String whereArgs       = null;
            String orderBy         = "item_no ASC";

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tableName);
            Cursor cursor = builder.query(db, null, whereArgs, null, null, null, orderBy);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id           = cursor.getInt(cursor.getColumnIndex("_id"));
                    int itemNo       = cursor.getInt(cursor.getColumnIndex(COL_ITEM_NO));
                    String text      = cursor.getString(cursor.getColumnIndex(COL_TEXT));
                    String type      = cursor.getString(cursor.getColumnIndex(COL_TYPE));
                    String etc       = cursor.getString(cursor.getColumnIndex(COL_ETC));

                    textList.add(new TextRowModel(id, itemNo, text, type, etc));
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Loads the app table rows in ascending item number. The package name is what the run-app
     * write launches.
     */
    public void initAppRowModelList(ArrayList<AppRowModel> appList, String tableName) {
        try {
            SQLiteDatabase db = new DBHelper(getApplicationContext()).getReadableDB();
            String COL_ITEM_NO     = "item_no";
            String COL_TITLE       = "title";
            String COL_PACKAGE_NAME= "package_name";
            String COL_ETC         = "etc";

            String whereArgs       = null;
            String orderBy         = "item_no ASC";

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tableName);
            Cursor cursor = builder.query(db, null, whereArgs, null, null, null, orderBy);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id           = cursor.getInt(cursor.getColumnIndex("_id"));
                    int itemNo       = cursor.getInt(cursor.getColumnIndex(COL_ITEM_NO));
                    String title     = cursor.getString(cursor.getColumnIndex(COL_TITLE));
                    String packageName = cursor.getString(cursor.getColumnIndex(COL_PACKAGE_NAME));
                    String etc       = cursor.getString(cursor.getColumnIndex(COL_ETC));

                    appList.add(new AppRowModel(id, itemNo, title, packageName, etc));
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * One placed item: area number, item number, center point, paint, size, color index and,
     * depending on its kind, a bitmap, a shape name or text.
     */
    class DisplayData {
        int pos;
        int itemNo;
        Point point;
        Paint paint;
        int size;
        int colorIndex;
        Bitmap bitmap;
        String shape;
        String text;

        public DisplayData(int itemNo, int pos, Paint paint, int size, int colorIndex, Bitmap bitmap, String shape, String text) {
            this.pos = pos;
            this.itemNo = itemNo;
            // The center is computed once here from the area; rePos recomputes it after the
            // drawing size changes.
            this.point = getCenterPositionFromArea(pos);
            this.paint = paint;
            this.size = size;
            this.colorIndex = colorIndex;
            this.bitmap = bitmap;
            this.shape = shape;
            this.text = text;
        }
    }

    /**
     * Maps touches to grid areas in the touch registers, the first finger to area 1 and the second
     * to area 2.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Auto-scrolling of the print view is paused until the finger lifts.
        mCanScroll = false;
        int action = MotionEventCompat.getActionMasked(event);

        switch(action) {
            case MotionEvent.ACTION_DOWN:

                // On the first finger down, its position sets touch area 1.
                final int pointerIndexDown = MotionEventCompat.getActionIndex(event);

                mSmart.setValue(ControlTable.CT_TOUCH_AREA_1, getAreaFromPoint(new PointF(
                        MotionEventCompat.getX(event, pointerIndexDown),
                        MotionEventCompat.getY(event, pointerIndexDown)
                )));

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSmart.resetValue(ControlTable.CT_TOUCH_AREA_1);
                mCanScroll = true;

                break;
            case MotionEvent.ACTION_MOVE:

                // With one finger, area 1 follows it and area 2 is cleared. With more fingers,
                // only pointers 0 and 1 are reported.
                if (event.getPointerCount() == 1) {
                    mSmart.setValue(ControlTable.CT_TOUCH_AREA_1, getAreaFromPoint(new PointF(
                            MotionEventCompat.getX(event, 0),
                            MotionEventCompat.getY(event, 0)
                    )));
                    mSmart.resetValue(ControlTable.CT_TOUCH_AREA_2);
                } else if(event.getPointerCount() > 1) {
                    mSmart.setValue(ControlTable.CT_TOUCH_AREA_1, getAreaFromPoint(new PointF(
                            MotionEventCompat.getX(event, 0),
                            MotionEventCompat.getY(event, 0)
                    )));
                    mSmart.setValue(ControlTable.CT_TOUCH_AREA_2, getAreaFromPoint(new PointF(
                            MotionEventCompat.getX(event, 1),
                            MotionEventCompat.getY(event, 1)
                    )));
                }
                break;
            // A second finger sets area 2 from the pointer that just went down.
            case MotionEvent.ACTION_POINTER_DOWN:
                final int newPointerIndex = MotionEventCompat.getActionIndex(event);

                mSmart.setValue(ControlTable.CT_TOUCH_AREA_2, getAreaFromPoint(new PointF(
                        MotionEventCompat.getX(event, newPointerIndex),
                        MotionEventCompat.getY(event, newPointerIndex)
                )));
                break;
            // Lifting a secondary finger clears area 2; area 1 is cleared only when the last
            // finger lifts.
            case MotionEvent.ACTION_POINTER_UP:
                mSmart.resetValue(ControlTable.CT_TOUCH_AREA_2);
                break;
        }
        
        // The event is forwarded so the print text can be scrolled. Returning true keeps the rest
        // of the gesture coming to this listener.
        mPrintScrollView.dispatchTouchEvent(event);

        return true;
    }

    /**
     * Keeps only the digit characters, so null or a string without digits gives an empty string.
     */
    private String getNumberOnly(String phoneNumber) {
        String numberOnly = "";
        if (phoneNumber != null) {
            for(int j =0; j < phoneNumber.length(); j++) {
                try {
                    if(Character.isDigit(phoneNumber.charAt(j))) {
                        numberOnly = numberOnly + phoneNumber.charAt(j);
                    }
                } catch(Exception e){
                }
            }
        }
        return numberOnly;
    }

    /**
     * Turns sensor events into registers. Accelerometer samples give the shake value, the
     * accelerometer and magnetometer together give the slopes and the compass heading, light gives
     * lux, and the magnetometer alone gives the field strength.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The values are copied so that the stored gravity and geomagnetic vectors are not
        // overwritten by later events.
        float[] values = event.values.clone();
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            long gapOfTime = (curTime - mLastTime);

            // Samples closer than 50 ms apart are ignored, which also keeps gapOfTime from being
            // zero.
            if (gapOfTime > 50) {
                // The first sample compares against a time of 0, so its gap is huge and its speed
                // rounds to 0.
                mLastTime = curTime;

                mSpeedIndex++;
                if (mSpeedIndex >= mSpeeds.length) mSpeedIndex = 0;

                float x = values[0];
                float y = values[1];
                float z = values[2];

                // Instant speed is the change in the sum of the axes, divided by the elapsed
                // milliseconds and multiplied by 500. A sum going from 9.8 to 12.8 over 60 ms
                // gives 3/60*500 = 25.
                mSpeeds[mSpeedIndex] = Math.round(Math.abs(x+y+z - mLastX - mLastY - mLastZ) / gapOfTime * 500);
                mLastX = values[0];
                mLastY = values[1];
                mLastZ = values[2];

                // The mean of the five slots is capped at 255, so 25 with four empty slots gives
                // 5.
                mSpeed = 0;
                for (int i=0; i < mSpeeds.length; i++) {
                    mSpeed += mSpeeds[i];
                }

                mSpeed = mSpeed / mSpeeds.length;

                if (mSpeed > 255) {
                    mSpeed = 255;
                }
                mSmart.setValue(ControlTable.CT_SENSOR_SHAKE, Math.round(mSpeed));
            }
        }

        // Every accelerometer and magnetometer event updates its vector, even when the shake step
        // skipped the sample.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            mGravity = values;
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mGeomagnetic = values;
        // Nothing is computed until both vectors exist, and nothing is written when the rotation
        // matrix cannot be built.
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                // getOrientation fills azimuth, pitch and roll in radians; pitch and roll are
                // converted to degrees below.
                SensorManager.getOrientation(R, orientation);
                float pitch = orientation[1];
                float roll = orientation[2];
                float orien = orientation[0];

                pitch = (float)(pitch*(180/ Math.PI));
                roll = (float)(roll*(180/ Math.PI));

                // Each display rotation maps pitch and roll onto the screen's up, down, left and
                // right. A positive angle goes to one side and the magnitude of a negative one to
                // the opposite side, with the other side set to 0. At ROTATION_0, a pitch of -20
                // gives up 20 and down 0.
                switch(getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_U, Math.round((int)pitch<0 ? (int)pitch*(-1) : 0));
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_D, Math.round((int)pitch>0 ? (int)pitch : 0));
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_L, Math.round((int)roll>0 ? (int)roll : 0));
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_R, Math.round((int)roll<0 ? (int)roll*(-1) : 0));

                        break;
                    case Surface.ROTATION_90:
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_U, Math.round((int)roll<0 ? (int)roll*(-1) : 0));
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_D, Math.round((int)roll>0 ? (int)roll : 0));
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_L, Math.round((int)pitch<0 ? (int)pitch*(-1) : 0));
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_R, Math.round((int)pitch>0 ? (int)pitch : 0));

                        break;
                    case Surface.ROTATION_180:
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_U, Math.round((int)pitch>0 ? (int)pitch : 0));
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_D, Math.round((int)pitch<0 ? (int)pitch*(-1) : 0));
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_L, Math.round((int)roll<0 ? (int)roll*(-1) : 0));
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_R, Math.round((int)roll>0 ? (int)roll : 0));

                        break;
                    case Surface.ROTATION_270:
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_U, Math.round((int)roll>0 ? (int)roll : 0));
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_D, Math.round((int)roll<0 ? (int)roll*(-1) : 0));
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_L, Math.round((int)pitch>0 ? (int)pitch : 0));
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_R, Math.round((int)pitch<0 ? (int)pitch*(-1) : 0));

                        break;
                }

                // The azimuth is converted to degrees in the range 0 to 360, so -90 becomes 270.
                orien = (float)(orien*(180/ Math.PI));

                if (orien<0) {
                    orien = 360+orien;
                }
                mSmart.setValue(ControlTable.CT_SENSOR_ORIENTATION, Math.round(orien));
            }
        }

        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // Ambient light in lux, rounded to an integer.
            mSmart.setValue(ControlTable.CT_SENSOR_LIGHT, Math.round(values[0]));
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Magnitude of the field vector, so (30, 40, 0) gives 50.
            double magneticField = Math.sqrt(Math.pow(values[0], 2) + Math.pow(values[1], 2) + Math.pow(values[2], 2));
            mSmart.setValue(ControlTable.CT_SENSOR_MAGNETIC_FIELD, (int)Math.round(magneticField));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Converts each microphone frame into a decibel-like register value through RMS, smoothing and
     * a logarithmic scale.
     */
    @Override
    public void processAudioFrame(short[] audioFrame) {
        double rms = 0;
        for (int i = 0; i < audioFrame.length; i++) {
            rms += audioFrame[i]*audioFrame[i];
        }
        // An empty frame gives 0/0, which is NaN. NaN fails the test below and is treated as
        // silence.
        rms = Math.sqrt(rms/audioFrame.length);
        if (rms > 0) {
            mRmsSmoothed = (mRmsSmoothed*mAlpha) + (1-mAlpha)*rms;
            // A smoothed RMS of 1000 gives 20*log10(0.0791*1000), about 37.96.
            mRmsdB = 20.0 * Math.log10(mGain * mRmsSmoothed);
        } else {
            // Silence is marked as -20, which the offset below turns into 0.
            mRmsdB = -20;
        }

        // Silence writes 0 once; after that, further silent frames are skipped while the register
        // is already 0.
        if (mSmart.getData(ControlTable.CT_SENSOR_DECIBEL).currentValue != 0 || mRmsdB != -20) {
            // The offset of 20 puts silence at 0, so 37.96 is stored as 58.
            mSmart.setValue(ControlTable.CT_SENSOR_DECIBEL, (int) Math.round((mRmsdB + 20)));
        }
    }

    /**
     * Returns one center per grid index, usable as a column center for x and a row center for y.
     */
    private Point[] getCenterPositionsByArea() {
        Point[] points = new Point[ControlTable.GRID_SIZE];

        // Cell sizes use integer division; a grid of 5 on a 500-pixel width gives 100-pixel cells
        // with centers at 50, 150, 250 and so on.
        int width = mScreenWidth/points.length;
        int height = mScreenHeight/points.length;

        for (int i=0; i<points.length; i++) {
            points[i] = new Point();
            points[i].x = width*i + width/2;
            points[i].y = height*i + height/2;
        }
        return points;
    }

    /**
     * Areas are numbered from 1, row by row. 255 is kept as the literal point (255, 255) rather
     * than mapped onto the grid.
     */
    private Point getCenterPositionFromArea(int area) {
        Point point;
        if (area == 255) {
            point = new Point(255, 255);
        } else {
            Point[] pointList = getCenterPositionsByArea();
            // In a 5-wide grid, area 13 gives row (13-1)/5 = 2 and column (13-1)%5 = 2.
            int y = (area - 1) / ControlTable.GRID_SIZE;
            int x = (area - 1) % ControlTable.GRID_SIZE;
            point = new Point(pointList[x].x, pointList[y].y);
        }

        return point;
    }

    /**
     * Inverse of getCenterPositionFromArea: a screen point becomes its 1-based, row-major area
     * number.
     */
    private int getAreaFromPoint(PointF point) {

        int width = mScreenWidth;
        int height = mScreenHeight;

        // On a 5-wide grid over 500x1000, the point (230, 410) gives row (int)(410/200)*5 = 10 and
        // column (int)(230/100)+1 = 3, so area 13.
        int y = (int)(point.y / (height/ControlTable.GRID_SIZE)) * ControlTable.GRID_SIZE;
        int x = (int)(point.x / (width/ControlTable.GRID_SIZE)) + 1;
        return x+y;
    }

    /**
     * Builds and shows a new connection dialog each time it is called. Its buttons stay disabled
     * until an attempt fails, and cancelling it finishes the activity.
     */
    public void showBTconnectionDialog() {
        mBTconnectionDialog = new BTConnectionDialog(SmartActivity.this);
        mBTconnectionDialog.setMessage(getString(R.string.connecting));
        mBTconnectionDialog.setCanceledOnTouchOutside(false);
        // Retry closes the dialog and starts a new attempt; onPreExecute then shows a fresh
        // dialog.
        mBTconnectionDialog.setOnClickListener(new BTConnectionDialog.OClickListener() {

            @Override
            public void onRetryClick(View view) {
                try {
                    mBTconnectionDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A new task instance is needed for each attempt.
                mConnectToDevice = new ConnectToDevice();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mConnectToDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", null, null});
                } else {
                    mConnectToDevice.execute(new String[]{"", null, null});
                }
            }

            @Override
            public void onDeviceClick(View view) {
                Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
                startActivityForResult(serverIntent, DeviceListActivity.REQ_CODE);
                try {
                    mBTconnectionDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        // Cancelling the dialog, for example with back, ends the activity, since it cannot work
        // without a link.
        mBTconnectionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                SmartActivity.this.finish();
            }

        });

        try {
            mBTconnectionDialog.show();
            // Buttons are enabled only in onPostExecute after a failed attempt.
            mBTconnectionDialog.setButtonsEnable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One connection attempt. onPreExecute makes sure a dialog is showing, doInBackground calls
     * Smart.start with the saved address, and onPostExecute updates the dialog and mIsDisconnected
     * on the UI thread.
     */
    private class ConnectToDevice extends AsyncTask<String, Void, Void> {

        private boolean mConnected;

        @Override
        protected void onPostExecute(Void result) {
            // Updated after every attempt, so back asks for confirmation only while connected.
            mIsDisconnected = !mConnected;

            // The outcome is shown only if the dialog is still up; otherwise only mIsDisconnected
            // changes.
            if(mBTconnectionDialog.isShowing() == true) {
                if(mConnected == false) {
                    mBTconnectionDialog.setMessage(getString(R.string.cant_connect));
                    mBTconnectionDialog.setButtonsEnable(true);
                    mBTconnectionDialog.stopSpin();
                } else {
                    // On success the window goes fullscreen, the dialog closes and a toast
                    // confirms the connection.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    try {
                        mBTconnectionDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.connected), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Reset before each attempt so a failed start reads as not connected.
            mConnected = false;
            if (mBTconnectionDialog == null || mBTconnectionDialog.isShowing() == false) {
                showBTconnectionDialog();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // The address saved under "extra_device_address", or null if none was ever saved;
            // Smart.start decides what null means.
            String address = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("extra_device_address", null);
            mConnected = mSmart.start(address);

            return null;
        }
    }

    /**
     * Sends one mail with an attachment in the background and reports progress through
     * mGmailHandler, whose codes handleMessage writes into the mail register.
     */
    private class ProcessGmailTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            try {
                // Code 1 marks the start; later 2 means sent, 0 means send returned false, and 3
                // means an exception.
                mGmailHandler.sendEmptyMessage(1);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // The account and recipient come from stored preference values passed through
                // Mail.decode, with "@gmail.com" appended. With no recipient stored, the mail goes
                // to the sender's own address.
                Mail m = new Mail(Mail.decode(prefs.getString("pref_data_1", null)) + "@gmail.com", Mail.decode(prefs.getString("pref_data_2", null)));

                String to = Mail.decode(prefs.getString("pref_data_3", null));
                if(to == null || to.length() < 1) {
                    to = Mail.decode(prefs.getString("pref_data_1", null));
                }

                String[] toArr = { to + "@gmail.com"};
                m.setTo(toArr);
                m.setFrom(Mail.decode(prefs.getString("pref_data_1", null)) + "@gmail.com");
                m.setSubject(getString(R.string.send_gmail_title));
                m.setBody(getString(R.string.send_gmail_body));

                // The parameters are the full path, the file name and null. The attachment uses
                // the file name when one is given and the path otherwise.
                if (params != null && params[0] != null) {
                    if (params[1] == null) {
                        m.addAttachment(params[0], params[0]);
                    } else {
                        m.addAttachment(params[0], params[1]);
                    }
                }

                // A failed send clears the remembered path, so the same file can be requested
                // again.
                if(m.send()) {
                    mGmailHandler.sendEmptyMessage(2);
                } else {
                    mGmailHandler.sendEmptyMessage(0);
                    mGmailAttachedFilePath = "";
                }
            } catch(Exception e) {
                mGmailHandler.sendEmptyMessage(3);
                mGmailAttachedFilePath = "";
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // A cancelled AsyncTask gets onCancelled instead of this callback, which is why
                // the cancel branch in handleWriteInstruction removes its task itself.
                mProcessGmailTaskList.remove(mProcessGmailTaskList.indexOf(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Draws everything placed through the display registers, each kind kept in its own map keyed
     * by area number. A full-size transparent layer above it takes the touches.
     */
    class DisplayView extends View {

        /**
         * One entry per area for each kind, so a new item at an occupied area replaces the old
         * one.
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

        /**
         * Recomputes every item's center from its area after a size change. Since the maps are
         * keyed by area, get(data.pos) returns the entry being visited.
         */
        public void rePos() {

            for (DisplayData data:fgMap.values()) {
                fgMap.get(data.pos).point = getCenterPositionFromArea(data.pos);
            }

            for (DisplayData data:textMap.values()) {
                textMap.get(data.pos).point = getCenterPositionFromArea(data.pos);
            }

            for (DisplayData data:numberMap.values()) {
                numberMap.get(data.pos).point = getCenterPositionFromArea(data.pos);
            }

            for (DisplayData data:shapeMap.values()) {
                shapeMap.get(data.pos).point = getCenterPositionFromArea(data.pos);
            }
        }

        /**
         * Foreground images carry no paint and color index 0; their bitmap is taken from the row
         * inside addItem.
         */
        public void addMediaItem(String type, int itemNo, int pos, int size) {
            addItem(type, itemNo, pos, null, size, 0, null, null);
        }

        public void addShapeItem(String type, int itemNo, int pos, Paint paint, int size, int colorIndex, String shape) {
            paint.setColor(ControlTable.COLORS.getValue(colorIndex));
            addItem(type, itemNo, pos, paint, size, colorIndex, shape, null);
        }

        /**
         * The paint is given the color from ControlTable.COLORS and the text size in pixels before
         * the item is stored.
         */
        public void addTextItem(String type, int itemNo, int pos, Paint paint, int size, int colorIndex, String text) {
            paint.setColor(ControlTable.COLORS.getValue(colorIndex));
            paint.setTextSize(size);
            addItem(type, itemNo, pos, paint, size, colorIndex, null, text);
        }

        /**
         * Updates one kind's map and its four consecutive registers: area, item, size and color.
         * The registers describe only the most recent placement, while the map can hold one item
         * per area. Placing foreground item 3 at area 7 with size 2 writes 7, 3, 2, 0 and stores
         * fgMap[7].
         */
        public void addItem(String type, int itemNo, int pos, Paint paint, int size, int colorIndex, String shape, String text) {
            HashMap<Integer, DisplayData> map = null;
            int address = -1;
            if (MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(type)) {
                map = fgMap;
                address = ControlTable.CT_DISPLAY_FG_ITEM;
            } else if(ShapeListActivity.SHAPE_TYPE.equals(type)) {
                map = shapeMap;
                address = ControlTable.CT_DISPLAY_SHAPE_ITEM;
            } else if(TextListActivity.TEXT_TYPE.equals(type)) {
                map = textMap;
                address = ControlTable.CT_DISPLAY_TEXT_ITEM;
            } else if(TextListActivity.NUMBER_TYPE.equals(type)) {
                map = numberMap;
                address = ControlTable.CT_DISPLAY_NUMBER_ITEM;
            }
            if (map != null) {
                // Area 0 with item 0 clears every item of this kind and resets its registers; area
                // 0 with any other item does nothing.
                if (pos == 0) {

                    if (itemNo == 0) {
                        mSmart.resetValue(address++);
                        mSmart.resetValue(address++);
                        mSmart.resetValue(address++);
                        mSmart.resetValue(address++);

                        map.clear();
                    }
                } else {
                    // An item already at this area is removed and its registers are reset first.
                    if (map.containsKey(pos)) {
                        mSmart.resetValue(address++);
                        mSmart.resetValue(address++);
                        mSmart.resetValue(address++);
                        mSmart.resetValue(address++);

                        map.remove(pos);

                        // Rewinds the four increments, so the new values go into the same four
                        // registers.
                        address -= 4;
                    }

                    // Numbers are kept whenever their size is above 0, so 0 can be displayed. For
                    // the other kinds, item 0 just leaves the area empty.
                    if (TextListActivity.NUMBER_TYPE.equals(type)) {
                        if (size > 0) {
                            mSmart.setValue(address++, pos);
                            mSmart.setValue(address++, itemNo);
                            mSmart.setValue(address++, size);
                            mSmart.setValue(address++, colorIndex);

                            map.put(pos, new DisplayData(itemNo, pos, paint, size, colorIndex, null, shape, text));
                        }
                    } else {
                        if (itemNo > 0) {
                            mSmart.setValue(address++, pos);
                            mSmart.setValue(address++, itemNo);
                            mSmart.setValue(address++, size);
                            mSmart.setValue(address++, colorIndex);

                            if (MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(type)) {
                                MediaRowModel mediaRowModel = getMediaModel(itemNo, mFgList);
                                map.put(pos, new DisplayData(itemNo, pos, paint, size, colorIndex, mediaRowModel.bitmap, shape, text));
                            } else {
                                map.put(pos, new DisplayData(itemNo, pos, paint, size, colorIndex, null, shape, text));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Draws in layers each frame: background, shapes, foreground images, automatic foreground,
         * text, then numbers, followed by the debug and print text.
         */
        @Override
        protected void onDraw(Canvas canvas) {

            // The background is stretched to the whole drawing area, whatever its own size.
            if (mBackgroundBitmap != null) {
               Rect rect = new Rect(0, 0, mScreenWidth, mScreenHeight);
               canvas.drawBitmap(mBackgroundBitmap, null, rect, null);
            }

            DisplayData data;

            if (!shapeMap.isEmpty()) {

                // Areas are drawn from 255 down to 1, so lower area numbers end up on top. An
                // exception ends that layer for the current frame.
                for (int i = 255; i >= 1; i--) {
                    try{
                        data = shapeMap.get(i);

                        if (data != null) {
                            if (ShapeListActivity.SHAPE_TYPE_CIRCLE.equals(data.shape)) {
                                canvas.drawCircle(data.point.x, data.point.y, data.size, data.paint);
                            } else if (ShapeListActivity.SHAPE_TYPE_RECTANGLE.equals(data.shape)) {
                                canvas.drawRect(data.point.x - data.size, data.point.y - data.size, data.point.x + data.size, data.point.y + data.size, data.paint);
                            } else if (ShapeListActivity.SHAPE_TYPE_TRIANGLE.equals(data.shape)) {
                                // verts holds six floats, the three x,y corners of a triangle; the
                                // color array has six entries and the three corners take the first
                                // three, all the chosen color.
                                int[] verticesColors = {
                                        ControlTable.COLORS.getValue(data.colorIndex),
                                        ControlTable.COLORS.getValue(data.colorIndex),
                                        ControlTable.COLORS.getValue(data.colorIndex),
                                        Color.BLACK,
                                        Color.BLACK,
                                        Color.BLACK
                                };
                                // The corners are bottom-left (x-size, y+size/2), bottom-right
                                // (x+size, y+size/2) and top (x, y-size).
                                float[] verts = {
                                        data.point.x - data.size,
                                        data.point.y + data.size/2,
                                        data.point.x + data.size,
                                        data.point.y + data.size/2,
                                        data.point.x,
                                        data.point.y - data.size
                                };
                                canvas.drawVertices(Canvas.VertexMode.TRIANGLES, verts.length, verts, 0, null, 0, verticesColors, 0, null, 0, 0, data.paint);
                            }
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                        break;
                    }
                }
            }

            if (!fgMap.isEmpty()) {

                for (int i = 255; i >= 1; i--) {
                    try{
                        data = fgMap.get(i);

                        if (data != null) {
                            Rect rect = null;

                            // Sizes 1 to 10 enlarge: half of a 100-pixel-wide bitmap is 50, and
                            // size 3 gives 150, so the image spans 300 pixels.
                            if (1<=data.size && data.size<=10) {
                                int scale = data.size;
                                rect = new Rect(
                                        data.point.x - data.bitmap.getWidth()/2*scale,
                                        data.point.y - data.bitmap.getHeight()/2*scale,
                                        data.point.x + data.bitmap.getWidth()/2*scale,
                                        data.point.y + data.bitmap.getHeight()/2*scale
                                        );
                            } else if (11<=data.size && data.size<=20) {
                                // Sizes 11 to 20 shrink by size minus 10: size 12 halves the
                                // 50-pixel half-width to 25, so the image spans 50 pixels.
                                int scale = data.size - 10;
                                rect = new Rect(
                                        data.point.x - (data.bitmap.getWidth()/2)/scale,
                                        data.point.y - (data.bitmap.getHeight()/2)/scale,
                                        data.point.x + (data.bitmap.getWidth()/2)/scale,
                                        data.point.y + (data.bitmap.getHeight()/2)/scale
                                        );
                            } else {
                                // Any other size, including 0 and values above 20, draws at the
                                // bitmap's own size.
                                rect = new Rect(
                                        data.point.x - data.bitmap.getWidth()/2,
                                        data.point.y - data.bitmap.getHeight()/2,
                                        data.point.x + data.bitmap.getWidth()/2,
                                        data.point.y + data.bitmap.getHeight()/2
                                        );
                            }

                            canvas.drawBitmap(data.bitmap, null, rect, null);
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                        break;
                    }
                }
            }

            if (mFgAuto != null) {

                // Only the x factor of the returned rate is used, for both width and height.
                PointF rateItemImage = CameraDataView.calculateInSampleSize(mFgAuto, CameraDataView.mEyesDistance, CameraDataView.mEyesDistance);

                Rect rect = new Rect(
                        (int)(CameraDataView.mObjMidPoint.x - mFgAuto.getWidth()/2*rateItemImage.x),
                        (int)(CameraDataView.mObjMidPoint.y - mFgAuto.getHeight()/2*rateItemImage.x),
                        (int)(CameraDataView.mObjMidPoint.x + mFgAuto.getWidth()/2*rateItemImage.x),
                        (int)(CameraDataView.mObjMidPoint.y + mFgAuto.getHeight()/2*rateItemImage.x)
                        );
                // Drawn only while the detected midpoint has positive coordinates.
                if(CameraDataView.mObjMidPoint.x > 0 && CameraDataView.mObjMidPoint.y > 0) {
                    canvas.drawBitmap(mFgAuto, null, rect, null);
                }
            }

            if (!textMap.isEmpty()) {

                for (int i = 255; i >= 1; i--) {
                    try{
                        data = textMap.get(i);

                        if (data != null) {

                            // Centers the text: w is the sum of the character widths, and h comes
                            // from the text bounds, giving the baseline offset.
                            float w = 0;
                            float widths[] = new float[data.text.length()];
                            Rect rect = new Rect();
                            data.paint.getTextBounds(data.text, 0, data.text.length(), rect);
                            data.paint.getTextWidths(data.text, widths);

                            for (float x : widths) {
                                w += x;
                            }

                            // For bounds with top -30 and bottom 0, h is 30, and the baseline
                            // lands 15 pixels below the center.
                            float h = Math.abs(rect.bottom + rect.top);
                            canvas.drawText(data.text, data.point.x - w /2, data.point.y + h /2, data.paint);
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                        break;
                    }
                }
            }

            if (!numberMap.isEmpty()) {

                for (int i = 255; i >= 1; i--) {
                    try{
                        data = numberMap.get(i);

                        if (data != null) {

                            float w = 0;
                            float widths[] = new float[data.text.length()];
                            Rect rect = new Rect();
                            data.paint.getTextBounds(data.text, 0, data.text.length(), rect);
                            data.paint.getTextWidths(data.text, widths);

                            for (float x : widths) {
                                w += x;
                            }

                            float h = Math.abs(rect.bottom + rect.top);
                            canvas.drawText(data.text, data.point.x - w /2, data.point.y + h /2, data.paint);
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                        break;
                    }
                }
            }

            String debugValue = "";

            if(isShowDebugView() == true) {
                // Each set bit from 0 to 10 appends one formatted line; higher bits add nothing.
                for(int index = 0; index<mBitSet.length(); index++) {
                    if(mBitSet.get(index) == true) {
                        switch(index) {
                            case 0:
                                debugValue += String.format(getString(R.string.debug_vision), CameraDataView.mDetectedArea, CameraDataView.mDetectedColorIndex);
                                break;
                            case 1:
                                debugValue += String.format(getString(R.string.debug_sensor_shake), mSmart.getData(ControlTable.CT_SENSOR_SHAKE).currentValue);
                                break;
                            case 2:
                                debugValue += String.format(getString(R.string.debug_sensor_slope), mSmart.getData(ControlTable.CT_SENSOR_SLOPE_U).currentValue, mSmart.getData(ControlTable.CT_SENSOR_SLOPE_D).currentValue, mSmart.getData(ControlTable.CT_SENSOR_SLOPE_R).currentValue, mSmart.getData(ControlTable.CT_SENSOR_SLOPE_L).currentValue);
                                break;
                            case 3:
                                debugValue += String.format(getString(R.string.debug_sensor_light), mSmart.getData(ControlTable.CT_SENSOR_LIGHT).currentValue);
                                break;
                            case 4:
                                debugValue += String.format(getString(R.string.debug_sensor_magnetic_field), mSmart.getData(ControlTable.CT_SENSOR_MAGNETIC_FIELD).currentValue);
                                break;
                            case 5:
                                debugValue += String.format(getString(R.string.debug_sensor_orientation), mSmart.getData(ControlTable.CT_SENSOR_ORIENTATION).currentValue);
                                break;
                            case 6:
                                debugValue += String.format(getString(R.string.debug_sensor_decibel), mSmart.getData(ControlTable.CT_SENSOR_DECIBEL).currentValue);
                                break;
                            case 7:
                                debugValue += String.format(getString(R.string.debug_touch_area), mSmart.getData(ControlTable.CT_TOUCH_AREA_1).currentValue, mSmart.getData(ControlTable.CT_TOUCH_AREA_2).currentValue);
                                break;
                            case 8:
                                debugValue += String.format(getString(R.string.debug_voice_input), mSmart.getData(ControlTable.CT_VOICE_INPUT_RESULT).currentValue);
                                break;
                            case 9:
                                debugValue += String.format(getString(R.string.debug_sms), mSmart.getData(ControlTable.CT_SMS_NUMBER).currentValue, mSmart.getData(ControlTable.CT_SMS_CONTEXT).currentValue);
                                break;
                            case 10:
                                debugValue += String.format(getString(R.string.debug_status_bar), mSmart.getData(ControlTable.CT_STATUSBAR_CONTEXT).currentValue);
                                break;
                        }
                    }
                }
            }
            // The debug text is replaced on every frame, and it is empty while all four debug
            // registers are 0.
            mDebugView.setText(debugValue);

            // The print view is updated only when the buffer changed, and it is scrolled to the
            // bottom only while no finger is down.
            if (mPrintValuePrev.equals(mPrintValue) == false) {
                mPrintView.setText(mPrintValue);
                mPrintValuePrev = mPrintValue;
                if (mCanScroll == true) {
                    mPrintScrollView.fullScroll(View.FOCUS_DOWN);
                }
            }

            super.onDraw(canvas);

            // Requesting another draw at the end keeps the view redrawing continuously. This is
            // how the debug text, the print text and the automatic foreground follow values that
            // change without any display write.
            invalidate();
        }
    }

    /**
     * True when any of the four debug registers is nonzero. It also gates the mail toasts, the
     * volume panel and the capture call's debug flag.
     */
    private boolean isShowDebugView() {
        return mSmart.getData(ControlTable.CT_DEBUG).currentValue != 0 || mSmart.getData(ControlTable.CT_DEBUG_EXP_1).currentValue != 0 || mSmart.getData(ControlTable.CT_DEBUG_EXP_2).currentValue != 0 || mSmart.getData(ControlTable.CT_DEBUG_EXP_3).currentValue != 0;
    }

    /**
     * Body of the read thread: it prepares a looper, creates the read and write handlers on it,
     * hands them to Smart, and then loops until onDestroy quits the looper.
     */
    private Runnable messageRunnable = new Runnable() {
        @Override
        public void run() {

            // The handlers must be created after Looper.prepare, so that they bind to this thread
            // and run the instruction handlers here rather than on the main thread.
            Looper.prepare();

            mDeviceReadHandlerLooper   = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    handleReadInstruction((int [])msg.obj);
                }
            };
            mSmart.setReadHandlerLooper(mDeviceReadHandlerLooper);

            mDeviceWriteHandlerLooper   = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    handleWriteInstruction((int[])msg.obj);
                }
            };
            mSmart.setWriteHandlerLooper(mDeviceWriteHandlerLooper);

            // Blocks here, dispatching messages, until the looper is quit.
            Looper.loop();
        }
    };

    /**
     * Callback for the handlers created with this activity on the main thread. Device messages
     * carry the raw packet as an int array in obj, and the handler they were sent to decides
     * whether the packet is a write or a read.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Writes are applied before reads are considered.
        if(msg.getTarget() == mDeviceWriteHandlerMain || msg.getTarget() == mDeviceWriteHandlerLooper) {
            handleWriteInstruction((int[])msg.obj);
        } else if(msg.getTarget() == mDeviceReadHandlerMain || msg.getTarget() == mDeviceWriteHandlerLooper) {
            handleReadInstruction((int[])msg.obj);
        } else if(msg.getTarget() == mGmailHandler) {
            switch (msg.what) {
            case 1:
                if (isShowDebugView() == true) {
                    Toast.makeText(getApplicationContext(), R.string.send_gmail_ing, Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                if (isShowDebugView() == true) {
                    Toast.makeText(getApplicationContext(), R.string.send_gmail_ok, Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                if (isShowDebugView() == true) {
                    Toast.makeText(getApplicationContext(), R.string.send_gmail_error, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // The code itself becomes the mail register value: 0 failed, 1 sending, 2 sent, 3
            // error.
            mSmart.setValue(ControlTable.CT_SEND_GMAIL, msg.what);

            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // DeviceListActivity.REQ_CODE is the device list, and any result leads to a new
        // connection attempt.
        if (requestCode == DeviceListActivity.REQ_CODE) {
            mConnectToDevice = new ConnectToDevice();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mConnectToDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"",null,null});
            } else {
                mConnectToDevice.execute(new String[]{"",null,null});
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
