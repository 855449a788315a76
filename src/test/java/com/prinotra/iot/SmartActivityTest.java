package com.prinotra.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.MotionEvent;
import com.prinotra.iot.db.DBHelper;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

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
	static final String ADDRESS = "00:11:22:33:44:55";

	SmartActivity smart;
	InputStream fromPhone;
	OutputStream toPhone;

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
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(app).declareActionUnbindable("com.prinotra.iot.gestures.GESTURE_RECOGNIZER");
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		fromPhone = shadowOf(socket).getOutputStreamSink();
		toPhone = shadowOf(socket).getInputStreamFeeder();

		for (View view : views(home.mFragmentLevel1.getView())) {
			if (view.hasOnClickListeners()) {
				view.performClick();
				break;
			}
		}
		project.run();
		smart = Robolectric.buildActivity(SmartActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// Robolectric's speech engine never calls back; the phone's engine says it is ready.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		return smart;
	}

	/** Idles the main looper until the condition holds, for 5 s at most. */
	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 500 && !condition.holds(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.holds());
	}

	void waitForConnection() throws Exception {
		waitFor(() -> app.getString(R.string.connected).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The controller reads a value of the phone's control table. */
	int read(int address, int length) throws Exception {
		toPhone.write(Dynamixel.readPacket(100, address, length));
		toPhone.flush();
		waitFor(() -> fromPhone.available() >= 11 + length);
		byte[] reply = new byte[11 + length];
		assertEquals(reply.length, fromPhone.read(reply));
		int crc = CRC16.update_crc(0, reply, reply.length - 2) & 0xFFFF;
		assertEquals(Arrays.toString(reply), crc, (reply[reply.length - 2] & 0xFF) | (reply[reply.length - 1] & 0xFF) << 8);
		assertEquals(100, reply[4]);
		assertEquals(0x55, reply[7]);
		int value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = value << 8 | (reply[9 + i] & 0xFF);
		}
		return value;
	}

	/** The controller writes one to four bytes at an address. */
	void write(int address, int... bytes) throws Exception {
		int value = 0;
		for (int i = bytes.length - 1; i >= 0; i--) {
			value = value << 8 | bytes[i];
		}
		toPhone.write(bytes.length == 1 ? Dynamixel.writeBytePacket(100, address, value)
				: bytes.length == 2 ? Dynamixel.writeWordPacket(100, address, value) : Dynamixel.writeDWordPacket(100, address, value));
		toPhone.flush();
	}

	@Test
	public void aProjectConnectsToTheSavedControllerAndBackAsksBeforeLeaving() throws Exception {
		runProject();
		waitForConnection();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue((smart.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		smart.onBackPressed();
		assertEquals(app.getString(R.string.exit_smart_activity_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(smart.isFinishing());
	}

	@Test
	public void theClockIsReadAsMinutesOfTheDay() throws Exception {
		runProject();
		waitForConnection();
		java.util.Calendar now = java.util.Calendar.getInstance();
		int minutes = read(10390, 2);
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

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 123.4f }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { 0, 30, -40 }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		Thread.sleep(60);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 9.8f }).build());
		assertEquals(123, read(10270, 2));
		assertEquals(50, read(10280, 2));
		assertTrue(read(10250, 1) > 0);
		assertEquals(45, read(10261, 1));
		assertTrue(read(10290, 2) < 360);
		waitFor(() -> read(10300, 1) > 0);

		smart.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, smart.getWindowManager().getDefaultDisplay().getWidth() / 2, 1, 0));
		assertEquals(3, read(10310, 1));
		smart.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(0, read(10310, 1));

		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertEquals(5, read(10240, 1));
		write(10340, 30, 0);
		assertTrue(read(10340, 2) >= 28);
		java.util.Calendar now = java.util.Calendar.getInstance();
		assertTrue(Math.abs(read(10390, 2) - (now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE))) <= 1);
		CameraDataView.mDetectedArea = 7;
		CameraDataView.mDetectedColorIndex = 3;
		assertEquals(7, read(10080, 1));
		assertEquals(3, read(10090, 1));
	}

	@Test
	public void theDisplayDrawsTheProjectsPicturesShapesTextsAndNumbers() throws Exception {
		runProject(() -> {
			saveImage(app.IMAGE_BG + "/green.png", Color.GREEN);
			saveImage(app.IMAGE_FG + "/blue.png", Color.BLUE);
			SQLiteDatabase db = new DBHelper(app).getWritableDB();
			db.execSQL("INSERT INTO media (item_no, path, file_name, type) VALUES (1, '', 'green.png', 'bg'), (2, '', 'blue.png', 'fg')");
			db.execSQL("INSERT INTO text (item_no, text, type) VALUES (4, 'HELLO', 'text')");
			db.close();
		});
		waitForConnection();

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
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		int cellWidth = root.getWidth() / 5;
		int cellHeight = root.getHeight() / 5;
		assertEquals(Color.GREEN, screen.getPixel(cellWidth * 3 + 2, 2));
		assertEquals(Color.BLUE, screen.getPixel(cellWidth / 2, cellHeight / 2));
		assertEquals(Color.RED, screen.getPixel(cellWidth * 5 / 2, cellHeight * 5 / 2));
		assertTrue(hasColor(screen, cellWidth * 2, cellHeight * 4, cellWidth, cellHeight, Color.WHITE));
		assertTrue(hasColor(screen, cellWidth * 4, cellHeight * 4, cellWidth, cellHeight, Color.YELLOW));
	}

	static void saveImage(String path, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static boolean hasColor(Bitmap bitmap, int left, int top, int width, int height, int color) {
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
