/*
 * Opens each phone-function screen from the app's function list, feeds it fake sensor events,
 * microphone samples, touches or bar settings through Robolectric shadows, and checks the texts,
 * backgrounds, vibration, volume and camera state that result. Views are found by their position
 * under the screen's root view, so the tests depend on each layout's child order. Sensors are
 * added to the sensor manager before the screens that use them open.
 */
package com.prinotra.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.prinotra.iot.sample.SensorSpeedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest extends AppTest {
	/**
	 * Standard gravity in m/s², the z reading of a phone lying flat.
	 */
	static final float G = 9.81f;
	/**
	 * A tilt of 30.4° shows as 30 on the slope screen whether the screen rounds or truncates.
	 */
	static final double TILT = Math.toRadians(30.4);

	@Test
	public void eachSensorScreenShowsWhatItReadsAndAStrongShakeVibrates() throws Exception {
		Sensor light = sensor(Sensor.TYPE_LIGHT);
		Sensor magnetic = sensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);

		// The light screen shows lux as a whole number: 123.4 reads "123".
		ViewGroup root = root(openFunction(R.string.sensor_light).get());
		send(light, 123.4f);
		assertEquals("123", text(root, 1));

		root = root(openFunction(R.string.sensor_magnetic_field).get());
		// The magnetic screen shows the field's magnitude: sqrt(30² + 40²) = 50.
		send(magnetic, 30, 40, 0);
		assertEquals("50", text(root, 1));

		root = (ViewGroup) root(openFunction(R.string.sensor_orientation).get()).getChildAt(1);
		send(accelerometer, 0, 0, G);
		// With only gravity known there is no heading yet; it appears once a magnetic reading
		// arrives.
		assertEquals("", text(root, 1));
		send(magnetic, 20, 0, -40);
		assertEquals("270", text(root, 1));

		root = (ViewGroup) root(openFunction(R.string.sensor_slope).get()).getChildAt(1);
		send(magnetic, 0, 20, -40);
		// Tilting about the x axis puts 30 in the first of the four values, and tilting about y
		// puts it in the last.
		send(accelerometer, 0, (float) (G * Math.sin(TILT)), (float) (G * Math.cos(TILT)));
		assertEquals("30 0 0 0", slope(root));
		send(accelerometer, (float) (G * Math.sin(TILT)), 0, (float) (G * Math.cos(TILT)));
		assertEquals("0 0 0 30", slope(root));

		// Swings of 6000 in well under a second average past the cap of 255, above the threshold of 80.
		root = (ViewGroup) root(openFunction(R.string.sensor_shake).get()).getChildAt(1);
		// Six events 60 ms apart keep the whole burst well under a second.
		for (int i = 0; i < 6; i++) {
			Thread.sleep(60);
			send(accelerometer, i % 2 == 0 ? 1000 : -1000, 0, 0);
		}
		assertEquals("255", text(root, 1));
		// The strong shake sets off a 100 ms vibration.
		assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void theSoundLevelScreenShowsTheMicrophonesDecibels() throws Exception {
		// Each microphone read takes 20 ms and returns a full frame of the value 1000.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1000);
				return sizeInShorts;
			}
		});
		ActivityController<Activity> controller = openFunction(R.string.sensor_decibel);
		ViewGroup values = (ViewGroup) root(controller.get()).getChildAt(1);
		// 1000 steady gives 20 + 20 log10(2500 / 10^4.5 * 1000) = 58 once the smoothing settles.
		for (int i = 0; i < 500 && !"58".equals(text(values, 1)); i++) {
			// Polls for up to 5 s (500 rounds of 10 ms), running the main looper so the screen can
			// update its text.
			Thread.sleep(10);
			idle();
		}
		// Pausing first stops the recording, so no read runs after the source is cleared.
		controller.pause();
		ShadowAudioRecord.clearSource();
		assertEquals("58", text(values, 1));
	}

	@Test
	public void theTouchedCellLightsUp() throws Exception {
		Activity touch = openFunction(R.string.touch).get();
		// The third cell of the grid held by the root's second child.
		View cell = ((ViewGroup) root(touch).getChildAt(1)).getChildAt(2);
		int[] at = new int[2];
		cell.getLocationInWindow(at);
		// Touches the cell's centre in window coordinates, so the decor view routes the event to
		// that cell.
		touch.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + cell.getWidth() / 2, at[1] + cell.getHeight() / 2, 0));

		assertEquals("8", ((TextView) cell).getText().toString());
		// Only the touched cell turns yellow; every other text view keeps the white border.
		assertOnlyLit(touch, cell);

		touch.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + cell.getWidth() / 2, at[1] + cell.getHeight() / 2, 0));
		// Lifting the finger returns every cell to white.
		assertOnlyLit(touch, null);
	}

	/**
	 * Checks every TextView under the root: the lit view must carry the yellow border drawable and
	 * all others the white one; passing null means none may be lit.
	 */
	static void assertOnlyLit(Activity touch, View lit) {
		for (View view : views(root(touch))) {
			if (view instanceof TextView) {
				assertEquals(view == lit ? R.drawable.border_yellow : R.drawable.border_white, shadowOf(view.getBackground()).getCreatedFromResId());
			}
		}
	}

	@Test
	public void theClockAndTheTimerShowTheirValues() throws Exception {
		SimpleDateFormat clock = new SimpleDateFormat("( HH:mm )");
		// Reading the clock both before and after opening the screen allows for the minute
		// changing in between.
		String before = clock.format(new Date());
		ViewGroup root = root(openFunction(R.string.time).get());
		String now = text(root, 1);
		assertTrue(now.equals(before) || now.equals(clock.format(new Date())));
		// The text has the form "( HH:mm )", so hour and minute sit at 2–3 and 5–6: "( 09:05 )"
		// gives 545 mins.
		int minutes = Integer.parseInt(now.substring(2, 4)) * 60 + Integer.parseInt(now.substring(5, 7));
		assertEquals(minutes + " mins", text(root, 0));

		root = root(openFunction(R.string.timer).get());
		((SeekBar) root.getChildAt(1)).setProgress(3725);
		((ViewGroup) root.getChildAt(3)).getChildAt(3).performClick();
		// The button raises the bar's 3725 to 3735, which splits into 1 h, 2 min and 15 s.
		assertEquals(String.format(app.getString(R.string.timer_description), 3735, 1, 2, 15), text(root, 0));
	}

	@Test
	public void vibrationVolumeAndFlashDoWhatTheBarOrButtonSays() throws Exception {
		ViewGroup root = root(openFunction(R.string.vibration).get());
		((SeekBar) root.getChildAt(1)).setProgress(50);
		root.getChildAt(3).performClick();
		// The bar's 50 becomes a 500 ms vibration.
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		root = root(openFunction(R.string.volume).get());
		((SeekBar) root.getChildAt(1)).setProgress(10);
		root.getChildAt(3).performClick();
		// The bar's value becomes the music stream volume unchanged.
		assertEquals(10, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

		// A camera must exist before the flash screen opens its camera view.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ActivityController<Activity> controller = openFunction(R.string.flash);
		root = root(controller.get());
		Camera camera = ((CameraView) root.getChildAt(0)).mCamera;
		Camera.Parameters parameters = camera.getParameters();
		// The camera offers only torch and off, and this is set on the camera the view already
		// holds.
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(parameters);
		ToggleButton button = (ToggleButton) root.getChildAt(1);
		// Checking the toggle turns the torch on, and unchecking it turns the torch off.
		button.setChecked(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		button.setChecked(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		// Pausing the screen releases the camera.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void theNumberScreenDescribesTheNumbers() throws Exception {
		// The first child of the number screen's root is its description text.
		assertEquals(app.getString(R.string.number_description), text(root(openFunction(R.string.number).get()), 0));
	}

	@Test
	public void theSpeedScreenStartedByItsClassShowsItsValue() throws Exception {
		Sensor linear = sensor(Sensor.TYPE_LINEAR_ACCELERATION);
		Intent intent = new Intent(app, SensorSpeedActivity.class);
		// The activity must be declared for the intent to resolve when it is started by class.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		// Robolectric builds the screen straight from the intent instead of going through the
		// function list.
		ViewGroup values = (ViewGroup) root(Robolectric.buildActivity(SensorSpeedActivity.class, intent).setup().get()).getChildAt(0);

		// Each event shows the acceleration of the one before last (500 cm/s²) times the time since the last.
		send(linear, 3, 4, 0);
		send(linear, 3, 4, 0);
		Thread.sleep(100);
		send(linear, 0, 0, 0);
		// 500 cm/s² over the 100 ms sleep gives at least 50, and more if the wait runs long.
		assertTrue(Integer.parseInt(text(values, 1)) >= 50);
	}

	/**
	 * Registers a shadow sensor of the given type so that screens opened afterwards find it.
	 */
	private Sensor sensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	/**
	 * Delivers one event through the sensor manager's shadow to its registered listeners.
	 */
	private void send(Sensor sensor, float... values) {
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	/**
	 * Every screen here lays out its views under R.id.root.
	 */
	private static ViewGroup root(Activity activity) {
		return (ViewGroup) activity.findViewById(R.id.root);
	}

	/**
	 * Text of the indexed child, which must be a TextView.
	 */
	private static String text(ViewGroup parent, int index) {
		return ((TextView) parent.getChildAt(index)).getText().toString();
	}

	/** Up, down, left and right. */
	private static String slope(ViewGroup values) {
		// Up and down are children 1 and 4; left and right sit in a nested row at index 2, each as
		// child 1 of its own group.
		ViewGroup leftRight = (ViewGroup) values.getChildAt(2);
		return text(values, 1) + " " + text(values, 4) + " " + text((ViewGroup) leftRight.getChildAt(0), 1) + " " + text((ViewGroup) leftRight.getChildAt(1), 1);
	}
}
