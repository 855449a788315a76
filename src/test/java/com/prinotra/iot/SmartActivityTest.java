/*
 * Runs the first example project in SmartActivity while the test plays the robot controller over
 * Robolectric's Bluetooth socket. read and write build Dynamixel packets for ID 100 and feed them
 * to the phone, and read parses the phone's status reply from the socket's output. runProject sets
 * up the saved address, Bluetooth, a back camera and the gesture service, lets a test add project
 * files and database rows, then builds the screen and completes speech setup. Each test waits for
 * the connected toast, then drives registers with write and checks them with read or through the
 * shadows of sensors, media, camera, vibrator, mail server and package manager. leaveProject tears
 * the screen down after each test.
 */
package com.prinotra.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.provider.Telephony;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import java.io.File;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import java.util.ArrayList;
import java.util.List;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.MotionEvent;
import com.google.common.util.concurrent.Uninterruptibles;
import com.icegreen.greenmail.util.GreenMail;
import com.prinotra.iot.db.DBHelper;
import com.prinotra.iot.util.MicrophoneInput;
import com.prinotra.iot.util.Mail;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import java.io.FileOutputStream;
import android.bluetooth.BluetoothSocket;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;

import com.prinotra.sdk.connection.CRC16;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.ui.connection.DeviceListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Runs a project as the robot's controller sees it: packets go in through Robolectric's Bluetooth
 * socket and the phone's replies come out of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartActivityTest extends AppTest {
	/**
	 * Controller address saved for the project; the socket made for it in runProject carries the
	 * test's packets.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * Set by runProject and destroyed by leaveProject; a test that destroys the screen itself
	 * resets it to null.
	 */
	ActivityController<SmartActivity> controller;
	SmartActivity smart;
	/**
	 * Whatever the phone writes to the socket is read here, and whatever the test writes to
	 * toPhone is what the phone receives.
	 */
	InputStream fromPhone;
	OutputStream toPhone;

	/**
	 * Like Runnable, but a project setup step may throw.
	 */
	interface Step {
		void run() throws Exception;
	}

	SmartActivity runProject() throws Exception {
		return runProject(() -> { });
	}

	/**
	 * Runs the first example from its tile with a saved controller, as a user does; the step fills
	 * the project before SmartActivity loads it.
	 */
	SmartActivity runProject(Step project) throws Exception {
		HomeActivity home = startHome().get();
		// Smart.start waits on a pool thread for the main thread, so tasks run on their own executors.
		ShadowPausedAsyncTask.overrideExecutor(null);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(DeviceListActivity.PREF_EXTRA_DEVICE_ADDRESS, ADDRESS).commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// A back camera at id 0 is there for the project's camera view.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// Binds the gesture service as GestureTest does, before the screen starts.
		GestureTest.bindService(app);
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		fromPhone = shadowOf(socket).getOutputStreamSink();
		toPhone = shadowOf(socket).getInputStreamFeeder();

		// The first view with a click listener in the level-1 fragment is the first example's
		// tile; clicking it makes home start SmartActivity.
		for (View view : views(home.mFragmentLevel1.getView())) {
			if (view.hasOnClickListeners()) {
				view.performClick();
				break;
			}
		}
		// Runs after the tile is chosen but before SmartActivity is built, so files and rows the
		// step adds exist when the project loads.
		project.run();
		controller = Robolectric.buildActivity(SmartActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		smart = controller.get();
		// Robolectric's speech engine never calls back; the phone's engine says it is ready.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Gives the connect task and other start-up work 500 ms of main-looper time.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		return smart;
	}

	/** Leaving the project ends its threads. */
	@After
	public void leaveProject() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Idles the main looper until the condition holds, for 5 s at most. */
	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Tries up to 500 times, 10 ms apart; the final assert checks once more, so a timeout fails
	 * the test.
	 */
	static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 500 && !condition.holds(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.holds());
	}

	void waitForConnection() throws Exception {
		// The connected toast shows that the socket is up and packets can flow.
		waitFor(() -> app.getString(R.string.connected).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The controller reads a value of the phone's control table. */
	int read(int address, int length) throws Exception {
		// A read request from controller ID 100 for length bytes at the address.
		toPhone.write(Dynamixel.readPacket(100, address, length));
		toPhone.flush();
		// The status reply wraps its data in 11 bytes: a 4-byte header, ID, 2 length bytes,
		// instruction, error, then the data and a 2-byte CRC; reading 2 bytes therefore needs 13.
		waitFor(() -> fromPhone.available() >= 11 + length);
		byte[] reply = new byte[11 + length];
		assertEquals(reply.length, fromPhone.read(reply));
		// The CRC covers everything except its own last two bytes, which hold it low byte first.
		int crc = CRC16.update_crc(0, reply, reply.length - 2) & 0xFFFF;
		assertEquals(Arrays.toString(reply), crc, (reply[reply.length - 2] & 0xFF) | (reply[reply.length - 1] & 0xFF) << 8);
		// Byte 4 echoes the ID, and 0x55 at byte 7 is the status instruction of Dynamixel protocol
		// 2.0.
		assertEquals(100, reply[4]);
		assertEquals(0x55, reply[7]);
		int value = 0;
		// Data starts at byte 9 and is little-endian: bytes 0x0D, 0x01 read back as 0x010D.
		for (int i = length - 1; i >= 0; i--) {
			value = value << 8 | (reply[9 + i] & 0xFF);
		}
		return value;
	}

	/** The controller writes one to four bytes at an address. */
	void write(int address, int... bytes) throws Exception {
		int value = 0;
		// Bytes are given low byte first, so write(10150, 13, 1, 30, 3) sends 0x031E010D.
		for (int i = bytes.length - 1; i >= 0; i--) {
			value = value << 8 | bytes[i];
		}
		// One byte goes as a byte write and two as a word; three or four go as a double word.
		toPhone.write(bytes.length == 1 ? Dynamixel.writeBytePacket(100, address, value)
				: bytes.length == 2 ? Dynamixel.writeWordPacket(100, address, value) : Dynamixel.writeDWordPacket(100, address, value));
		toPhone.flush();
	}

	@Test
	public void aProjectConnectsToTheSavedControllerAndBackAsksBeforeLeaving() throws Exception {
		runProject();
		waitForConnection();
		// Once connected, no progress dialog is left showing and the project runs full screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue((smart.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// Back asks through an exit dialog instead of leaving at once.
		smart.onBackPressed();
		assertEquals(app.getString(R.string.exit_smart_activity_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(smart.isFinishing());
	}

	@Test
	public void readsInSilenceRestartTheMicrophoneOnOneThreadAndLeavingEndsThePacketThread() throws Exception {
		// The microphone hears silence, a frame every 20 ms; as on a phone, an interrupt does not cut a read short.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				Uninterruptibles.sleepUninterruptibly(20, TimeUnit.MILLISECONDS);
				return sizeInShorts;
			}
		});
		runProject();
		waitForConnection();
		// Each read while the level is 0 stops the microphone and starts it again.
		for (int i = 0; i < 5; i++) {
			assertEquals(0, read(10300, 1));
		}
		Thread.sleep(100);
		// Counts live threads with MicrophoneInput.run on their stack; the restarts must leave
		// exactly one.
		long recording = Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(MicrophoneInput.class.getName()) && frame.getMethodName().equals("run"))).count();
		ShadowAudioRecord.clearSource();
		assertEquals(1, recording);

		// The packet thread is taken by reflection before the screen is destroyed.
		Thread packets = ReflectionHelpers.getField(smart, "mDeviceReadThread");
		controller.pause().stop().destroy();
		// Cleared so that leaveProject does not destroy the screen a second time.
		controller = null;
		packets.join(5000);
		// Destroying the screen ends the packet thread within 5 s.
		assertFalse(packets.isAlive());
	}

	@Test
	public void theClockIsReadAsMinutesOfTheDay() throws Exception {
		runProject();
		waitForConnection();
		java.util.Calendar now = java.util.Calendar.getInstance();
		int minutes = read(10390, 2);
		// The phone's clock and the test's may fall on either side of a minute change, so one
		// minute off is allowed.
		assertTrue(Math.abs(minutes - (now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE))) <= 1);
	}

	@Test
	public void theControllerReadsSensorsTouchVolumeTimerClockAndVision() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		for (Sensor sensor : new Sensor[] { accelerometer, magnetometer, light }) {
			shadowOf(sensors).addSensor(sensor);
		}
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 3000);
				return sizeInShorts;
			}
		});
		runProject();
		waitForConnection();

		// The light event goes only to listeners of the light sensor, and its value reads back as
		// 123.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 123.4f }).build(), light);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { 0, 30, -40 }).build(), magnetometer);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		// The pause spaces the two accelerometer events apart in time.
		Thread.sleep(60);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 9.8f }).build());
		assertEquals(123, read(10270, 2));
		// 50 is the magnitude of the field (0, 30, -40).
		assertEquals(50, read(10280, 2));
		assertTrue(read(10250, 1) > 0);
		// Gravity split evenly between x and z reads as 45, since atan(9.8 / 9.8) is 45°.
		assertEquals(45, read(10261, 1));
		assertTrue(read(10290, 2) < 360);
		// The microphone hears a steady 3000, so the level rises above 0 after a while.
		waitFor(() -> read(10300, 1) > 0);

		// A touch at the top centre of the display reads 3, and lifting the finger reads 0.
		smart.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, smart.getWindowManager().getDefaultDisplay().getWidth() / 2, 1, 0));
		assertEquals(3, read(10310, 1));
		smart.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(0, read(10310, 1));

		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertEquals(5, read(10240, 1));
		// The written value counts down: 30 reads back as at least 28, and 1 is 0 after 1.1 s.
		write(10340, 30, 0);
		assertTrue(read(10340, 2) >= 28);
		write(10340, 1, 0);
		Thread.sleep(1100);
		assertEquals(0, read(10340, 2));
		java.util.Calendar now = java.util.Calendar.getInstance();
		assertTrue(Math.abs(read(10390, 2) - (now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE))) <= 1);
		// These static fields are set directly, and the controller reads them at 10080 and 10090.
		CameraDataView.mDetectedArea = 7;
		CameraDataView.mDetectedColorIndex = 3;
		assertEquals(7, read(10080, 1));
		assertEquals(3, read(10090, 1));
	}

	@Test
	public void aFarMovementIsNotReadAt10450AndTheLearnedOneMadeAgainIs() throws Exception {
		runProject();
		waitForConnection();
		// Learns one movement under identifier 7, made with GestureTest.move and arguments 0 and
		// 12.
		smart.recognitionService.setIdentifier("7");
		smart.recognitionService.startLearnMode(SmartActivity.TRAINING_SET, "Wave");
		GestureTest.move(app, 0, 12);
		smart.recognitionService.stopLearnMode();

		// A movement with a different first argument is not recognised and reads 0; the learned
		// movement, made again with 13, reads 7.
		GestureTest.move(app, 1, 12);
		assertEquals(0, read(10450, 1));
		GestureTest.move(app, 0, 13);
		assertEquals(7, read(10450, 1));
	}

	@Test
	public void theDisplayDrawsTheProjectsPicturesShapesTextsAndNumbers() throws Exception {
		// Saves single-colour pictures and the rows that give them item numbers 1 to 3, plus text
		// item 4.
		runProject(() -> {
			saveImage(app.IMAGE_BG + "/green.png", Color.GREEN);
			saveImage(app.IMAGE_FG + "/blue.png", Color.BLUE);
			saveImage(app.IMAGE_FG + "/cyan.png", Color.CYAN);
			SQLiteDatabase db = new DBHelper(app).getWritableDB();
			db.execSQL("INSERT INTO media (item_no, path, file_name, type) VALUES (1, '', 'green.png', 'bg'), (2, '', 'blue.png', 'fg')");
			db.execSQL("INSERT INTO media (item_no, path, file_name, type, dpi) VALUES (3, '', 'cyan.png', 'fg', 150)");
			db.execSQL("INSERT INTO text (item_no, text, type) VALUES (4, 'HELLO', 'text')");
			db.close();
		});
		waitForConnection();

		// Each write reads back exactly as written, the multi-byte ones low byte first.
		write(10130, 1);
		write(10140, 1, 2, 1);
		write(10150, 13, 1, 30, 3);
		write(10160, 23, 4, 40, 1);
		write(10170, 25, 77, 40, 6);
		assertEquals(1, read(10130, 1));
		assertEquals(0x0201, read(10140, 2));
		assertEquals(0x031E010D, read(10150, 4));
		assertEquals(0x01280417, read(10160, 4));
		assertEquals(0x06284D19, read(10170, 4));

		View root = smart.findViewById(R.id.root);
		// Draws the screen into a bitmap and samples cells of a five-by-five grid laid over it.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		int cellWidth = root.getWidth() / 5;
		int cellHeight = root.getHeight() / 5;
		// Green shows in the top row, blue in the top-left cell and red in the centre cell; white
		// and yellow show somewhere in the bottom row's middle and last cells.
		assertEquals(Color.GREEN, screen.getPixel(cellWidth * 3 + 2, 2));
		assertEquals(Color.BLUE, screen.getPixel(cellWidth / 2, cellHeight / 2));
		assertEquals(Color.RED, screen.getPixel(cellWidth * 5 / 2, cellHeight * 5 / 2));
		assertTrue(hasColor(screen, cellWidth * 2, cellHeight * 4, cellWidth, cellHeight, Color.WHITE));
		assertTrue(hasColor(screen, cellWidth * 4, cellHeight * 4, cellWidth, cellHeight, Color.YELLOW));

		// A foreground picture made for 150 dpi is shown at its own size on the 160 dpi screen.
		write(10140, 1, 3, 1);
		assertEquals(0x0301, read(10140, 2));
		root.draw(new Canvas(screen));
		assertEquals(Color.CYAN, screen.getPixel(cellWidth / 2, cellHeight / 2));
	}

	@Test
	public void theControllerMakesThePhoneSpeakPlayAndListen() throws Exception {
		// Every MediaPlayer created is collected in order, and every source reports a length of
		// 500 ms.
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// A recognition service is registered so that SpeechRecognizer has one to bind.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName("speech", "Recognizer"));
		shadowOf(app.getPackageManager()).addIntentFilterForService(new ComponentName("speech", "Recognizer"), new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		runProject(() -> {
			new File(app.AUDIO, "song.mp3").createNewFile();
			new File(app.VIDEO, "clip.mp4").createNewFile();
			SQLiteDatabase db = new DBHelper(app).getWritableDB();
			db.execSQL("INSERT INTO media (item_no, path, file_name, type) VALUES (3, '', 'song.mp3', 'audio'), (4, '', 'clip.mp4', 'video')");
			// Text item 2 carries "forward,ahead" in its etc column.
			db.execSQL("INSERT INTO text (item_no, text, type, etc) VALUES (1, 'HELLO', 'text', ''), (2, 'GO', 'text', 'forward,ahead')");
			db.close();
		});
		waitForConnection();

		// Writing 1 speaks text item 1.
		write(10180, 1);
		waitFor(() -> "HELLO".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
		// Robolectric's engine is done speaking at once.
		waitFor(() -> read(10180, 1) == 0);
		write(10190, 5, 4, 1);
		assertEquals(5, read(10190, 1));
		// The third player created is the one playing.
		assertTrue(players.get(2).isPlaying());
		write(10200, 3);
		write(10380, 3);
		assertEquals(3, read(10380, 1));
		// The first two players both play song.mp3, which is item 3.
		for (MediaPlayer player : players.subList(0, 2)) {
			assertEquals(DataSource.toDataSource(new File(app.AUDIO, "song.mp3").getPath()), shadowOf(player).getDataSource());
			assertTrue(player.isPlaying());
		}
		// When the first player completes, 10200 returns to 0.
		shadowOf(players.get(0)).invokeCompletionListener();
		assertEquals(0, read(10200, 1));

		VideoView video = (VideoView) smart.findViewById(R.id.video);
		write(10210, 4);
		write(10410, 1);
		assertEquals(1, read(10410, 1));
		// Item 4's video is loaded into the VideoView and left paused.
		assertEquals(new File(app.VIDEO, "clip.mp4").getPath(), shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

		write(10220, 1);
		assertEquals(1, read(10220, 1));
		Bundle heard = new Bundle();
		// The results contain "ahead", one of item 2's words; once listening stops, 10230 reads 1.
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("ahead", "hello")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		write(10220, 0);
		assertEquals(0, read(10220, 1));
		assertEquals(1, read(10230, 1));

		write(10240, 9);
		assertEquals(9, read(10240, 1));
		// Writing 9 also sets the music stream volume.
		assertEquals(9, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	@Config(shadows = CameraTest.ShadowJpegCamera.class)
	public void theControllerWorksThePhonesScreenCameraVibratorAndApps() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// A front camera at id 1 sits beside the back one at id 0, so the camera can be switched.
		ShadowCamera.addCameraInfo(1, front);
		// Zoom and flash support are set on the shadowed camera parameters, with zoom going up to
		// 30.
		Camera.Parameters parameters = Camera.open(0).getParameters();
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "30");
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
		// A low-quality profile for camera 0 lets the recorder be prepared.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_LOW,
				MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H263, 192000, 15, 176, 144, MediaRecorder.AudioEncoder.AMR_NB, 12200, 8000, 1));
		// An installed package with a launcher activity, listed as app item 5, for the controller
		// to start.
		PackageInfo robotApp = new PackageInfo();
		robotApp.packageName = "com.example.robot";
		shadowOf(app.getPackageManager()).installPackage(robotApp);
		ComponentName robotMain = new ComponentName("com.example.robot", "com.example.robot.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(robotMain);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(robotMain, launcher);
		runProject(() -> {
			SQLiteDatabase db = new DBHelper(app).getWritableDB();
			db.execSQL("INSERT INTO app (item_no, title, package_name) VALUES (5, 'Robot', 'com.example.robot')");
			db.close();
		});
		waitForConnection();
		CameraView camera = find(smart.findViewById(R.id.root), CameraView.class);

		write(10010, 1);
		assertEquals(1, read(10010, 1));
		// Writing 1 at 10010 turns the screen to portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, smart.getRequestedOrientation());
		write(10360, 1);
		assertEquals(1, read(10360, 1));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.mCamera.getParameters().getFlashMode());
		write(10030, 5);
		assertEquals(5, read(10030, 1));
		assertEquals(5, camera.mCamera.getParameters().getZoom());
		write(10060, 1);
		assertEquals(1, read(10060, 1));
		// The recording goes into the RECORDED folder; the sleep lets it run for over a second
		// before it is stopped.
		assertEquals(app.RECORDED, new File(shadowOf(camera.mMediaRecorder).getOutputPath()).getParent());
		Thread.sleep(1100);
		write(10060, 0);
		assertEquals(0, read(10060, 1));
		write(10020, 2);
		assertEquals(2, read(10020, 1));
		// Writing 2 switches to camera 1, shown at full width.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, camera.getLayoutParams().width);
		write(10040, CameraDataView.FUNCTION_COLOR_DETECT);
		write(10050, 3);
		assertEquals(3, read(10050, 1));
		assertEquals(CameraDataView.FUNCTION_COLOR_DETECT, CameraDataView.mFunction);

		write(10070, 1);
		// A capture leaves one picture in CAPTURED and sets the register back to 0.
		waitFor(() -> new File(app.CAPTURED).list().length == 1 && read(10070, 1) == 0);

		write(10350, 50);
		assertEquals(50, read(10350, 1));
		// 50 becomes a 500 ms vibration, and after 600 ms the register is 0 again.
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals(0, read(10350, 1));

		write(10370, 5);
		assertEquals(5, read(10370, 1));
		// Item 5 starts the package's launcher activity; writing 0 brings SmartActivity back
		// through the application context.
		assertEquals("com.example.robot", shadowOf(smart).getNextStartedActivity().getComponent().getPackageName());
		write(10370, 0);
		assertEquals(0, read(10370, 1));
		idle();
		assertEquals(SmartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		write(10440, 1, 2, 0, 0);
		write(10000, 0xFF, 0x07, 0, 0);
		List<String> texts = new ArrayList<String>();
		// Each round draws the screen so its views update, then collects every text, until the
		// debug text and the touch area both appear.
		waitFor(() -> {
			smart.findViewById(R.id.root).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
			texts.clear();
			for (View view : views(smart.findViewById(R.id.root))) {
				if (view instanceof TextView) {
					texts.add(((TextView) view).getText().toString());
				}
			}
			return texts.contains("513\n") && texts.toString().contains(app.getString(R.string.debug_touch_area, 0, 0));
		});
	}

	@Test
	public void theNewestPhotoIsMailedAndItsSendingReported() throws Exception {
		// GreenMail serves as the app's mail server, and the finally block stops it however the
		// test ends.
		GreenMail mailServer = GmailTest.startMailServerForTheApp();
		try {
			// The mail settings are saved through Mail.encrypt, the form in which the app reads
			// them.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_data_1", Mail.encrypt("robot"))
					.putString("pref_data_2", Mail.encrypt("secret")).putString("pref_data_3", Mail.encrypt("friend")).commit();
			runProject(() -> {
				// Two photos are saved; the one whose name sorts last is the one sent.
				new File(app.CAPTURED, "20261201090000.jpg").createNewFile();
				new File(app.CAPTURED, "20261212090000.jpg").createNewFile();
			});
			waitForConnection();

			write(10420, 1);
			// 2 reports a sent mail, and body part 1 carries the newest photo.
			waitFor(() -> read(10420, 1) == 2);
			MimeMessage mail = mailServer.getReceivedMessages()[0];
			assertEquals("20261212090000.jpg", ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());

			// With the server stopped, sending a new photo reports 3.
			mailServer.stop();
			new File(app.CAPTURED, "20261213090000.jpg").createNewFile();
			write(10420, 1);
			waitFor(() -> read(10420, 1) == 3);
		} finally {
			mailServer.stop();
		}
	}

	@Test
	public void anSmsFromAListedNumberAndAStatusBarNoticeReachTheController() throws Exception {
		runProject(() -> {
			SQLiteDatabase db = new DBHelper(app).getWritableDB();
			db.execSQL("INSERT INTO phone (item_no, phone_no) VALUES (7, '01011112222')");
			db.execSQL("INSERT INTO text (item_no, text, type) VALUES (3, 'STOP', 'text')");
			db.close();
		});
		waitForConnection();
		// The test sends as the phone's SMS service, which holds this permission.
		shadowOf(app).grantPermissions(android.Manifest.permission.BROADCAST_SMS);

		// The stored text is "STOP" and the SMS says "stop", so the match ignores case; phone item
		// 7 and text item 3 are reported.
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { ListsTest.smsPdu("01011112222", "stop") }));
		idle();
		assertEquals(7, read(10320, 1));
		assertEquals(3, read(10321, 1));
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { ListsTest.smsPdu("0109999", "come home") }));
		idle();
		// An unlisted number with an unknown text reports 200 in both registers.
		assertEquals(200, read(10320, 1));
		assertEquals(200, read(10321, 1));

		// A status bar notice arrives as this broadcast and is matched against the texts: "Stop"
		// reads 3.
		app.sendBroadcast(new Intent("com.prinotra.iot.ACTION_ACCESSIBILITY").putExtra("msg", "Stop"));
		idle();
		assertEquals(3, read(10330, 1));
		// After the notice, a write at 10160 still reads back its two low bytes.
		write(10160, 1, 200, 40, 1);
		assertEquals(200 << 8 | 1, read(10160, 2));
	}

	static void saveImage(String path, int color) throws Exception {
		// A single-colour 40×40 PNG that the display test puts on screen.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static boolean hasColor(Bitmap bitmap, int left, int top, int width, int height, int color) {
		// Scans the rectangle column by column and stops at the first pixel of the colour.
		for (int x = left; x < left + width; x++) {
			for (int y = top; y < top + height; y++) {
				if (bitmap.getPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}
}
