/*
 * Checks the gesture list screen against the app's real gesture recognition service. Before each
 * test, sound players are recorded as they are created and the service's binder is registered for
 * the intent the screen binds with. The screen is then opened and gesture 1 is learned: move()
 * replays one accelerometer swing through the shadow sensor manager. edit() and take() work
 * through the row's popup menu and the latest dialog, and the results are read back both from the
 * service and from the list's rows.
 */
package com.prinotra.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prinotra.gestures.GestureInfo;
import com.prinotra.gestures.GestureRecognitionService;
import com.prinotra.gestures.IGestureRecognitionListener;
import com.prinotra.sdk.connection.ApplicationROBOTIS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class GestureTest extends AppTest {
	/**
	 * Players in the order they were created; the first one is expected to be the learning beep.
	 */
	List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	GestureListActivity list;

	/** Opens the gesture screen bound to the app's service, and teaches it gesture 1: a swing along x. */
	@Before
	public void learnAGesture() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Any media source reports a 100 ms duration and no preparation delay, so players can be
		// prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Must run before the screen opens, so the screen's bind call finds the service binder.
		bindService(app);
		list = this.<GestureListActivity>openFunction(R.string.gesture).get();
		idle();
		list.findViewById(R.id.titleMenu).performClick();
		take("Wave", "hello", 0);
	}

	/**
	 * Gives the phone an accelerometer and hands the app's gesture service to the screens that bind
	 * it, as Android does.
	 */
	static void bindService(ApplicationROBOTIS app) {
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The action and package must match what the screen binds with, or no service is handed
		// back.
		Intent intent = new Intent("com.prinotra.iot.gestures.GESTURE_RECOGNIZER").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, GestureRecognitionService.class), Robolectric.setupService(GestureRecognitionService.class).onBind(intent));
	}

	/** Moves the phone from rest and back: one swing of the given strength (m/s^2) along an axis. */
	static void move(Context app, int axis, float strength) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// 40 readings: the first 20 add strength*sin(pi*i/10), one full sine period peaking at +12
		// at i=5 and -12 at i=15; the last 20 are at rest with gravity on z.
		for (int i = 0; i < 40; i++) {
			float[] values = { 0, 0, SensorManager.GRAVITY_EARTH };
			values[axis] += i < 20 ? strength * (float) Math.sin(Math.PI * i / 10) : 0;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), values).build());
		}
	}

	@Test
	public void aLearnedGestureBeepsAndIsListedWithItsNumberAndDescription() throws Exception {
		assertEquals(R.raw.gesture_beep, shadowOf(players.get(0)).getSourceResId());
		assertTrue(players.get(0).isPlaying());
		// The learned gestures are stored as Smart.gst in the project's DB folder.
		assertTrue(new File(app.DB, "Smart.gst").isFile());

		// A new screen instance must read the gesture back from the service rather than keep it
		// from the first screen.
		GestureListActivity again = Robolectric.buildActivity(GestureListActivity.class).setup().get();
		idle();
		assertEquals(1, again.getListAdapter().getCount());
		assertRow(again, "1", "Wave", "hello");
	}

	@Test
	public void aGestureIsReplacedByANewMovementUnderItsNumber() throws Exception {
		edit(R.string.replace_item);
		// Axis 2 is z, so this swing is added on top of gravity, unlike the x swing learned first.
		take("Circle", null, 2);

		List<GestureInfo> gestures = list.recognitionService.getGestureInfoList("Smart");
		assertEquals(1, gestures.size());
		assertEquals("Circle", gestures.get(0).label);
		assertEquals(1, list.getListAdapter().getCount());
		assertRow(list, "1", "Circle", "hello");
		move(app, 2, 12);
		// Swinging along z again must now be recognised as gesture 1, Circle.
		assertEquals(String.format(app.getString(R.string.gesture_description_result), "1", "Circle", 0), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aGestureGetsAnotherNumber() throws Exception {
		edit(R.string.change_item_no);
		// Item 4 of the number list gives number "5", since the numbers start at 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		idle();

		assertEquals("5", list.recognitionService.getGestureInfoList("Smart").get(0).identifier);
		assertRow(list, "5", "Wave", "hello");
	}

	@Test
	public void aGestureIsDeleted() throws Exception {
		edit(R.string.delete_item);

		assertEquals(0, list.recognitionService.getGestureInfoList("Smart").size());
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals(app.getString(R.string.item_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSampleLearnedOnABinderThreadEnablesInsertOnTheUiThread() throws Exception {
		list.findViewById(R.id.titleMenu).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.btnReady).performClick();
		// FutureTask runs the listener callback on another thread as a binder call would; get()
		// waits for it and rethrows any exception it raised.
		FutureTask<Void> binder = new FutureTask<Void>(() -> {
			IGestureRecognitionListener.Stub.asInterface(list.gestureListenerStub).onGestureLearned("Wave");
			return null;
		});
		new Thread(binder).start();
		binder.get();
		// Runs what the callback posted to the main looper before the button is checked.
		idle();
		assertTrue(dialog.findViewById(R.id.btnInsert).isEnabled());
	}

	/** Fills the latest gesture dialog, presses Ready, swings the phone and presses Insert. */
	private void take(String label, String description, int axis) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text)).setText(label);
		if (description != null) {
			((EditText) dialog.findViewById(R.id.etc)).setText(description);
		}
		dialog.findViewById(R.id.btnReady).performClick();
		move(app, axis, 12);
		assertTrue(dialog.findViewById(R.id.btnInsert).isEnabled());
		dialog.findViewById(R.id.btnInsert).performClick();
		idle();
	}

	/** Taps the first row's number, then an item of its menu. */
	private void edit(int action) {
		idle();
		list.getListView().getChildAt(0).findViewById(R.id.itemNo).performClick();
		for (View view : views(shadowOf(app).getLatestPopupWindow().getContentView())) {
			if (view instanceof TextView && app.getString(action).equals(((TextView) view).getText().toString())) {
				view.performClick();
			}
		}
		idle();
	}

	private static void assertRow(GestureListActivity list, String itemNo, String text, String etc) {
		// Builds row 0 afresh from the adapter, so it reflects the adapter's data and not the
		// views on screen.
		View row = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals(itemNo, ((TextView) row.findViewById(R.id.itemNo)).getText().toString());
		assertEquals(text, ((TextView) row.findViewById(R.id.text)).getText().toString());
		assertEquals(etc, ((TextView) row.findViewById(R.id.etc)).getText().toString());
	}
}
