/*
 * Drives each list screen of the app through its UI on Robolectric and checks the result in the
 * shown list, the started intents, the latest toast and the rows of the database's text table.
 * Each test opens a screen with openFunction, then works it through the helpers: add taps the
 * title bar and hands over to type, edit taps a row's number and picks a popup item by its label,
 * and hear feeds candidates to the latest speech recognizer shadow. The helpers call idle before
 * state is read, so that work queued on the main looper has run.
 */
package com.prinotra.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.prinotra.iot.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextListsTest extends AppTest {
	@Test
	public void aTextIsAddedRenumberedReplacedAndDeleted_andOpensItsPreview() throws Exception {
		TextListActivity list = this.<TextListActivity>openFunction(R.string.text).get();
		// A blank text adds no row: only "Hello" reaches the table, numbered 1 with a null etc
		// column.
		add(list, " ");
		add(list, "Hello");
		assertEquals(Arrays.asList("1 Hello null"), rows());
		list.getListView().performItemClick(null, 0, 0);
		Intent preview = shadowOf(list).getNextStartedActivity();
		assertEquals(PreViewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("text", preview.getStringExtra("type"));
		assertEquals("Hello", preview.getStringExtra("text"));

		edit(list, 0, R.string.change_item_no);
		// Picking the entry at index 4 renumbers the row from 1 to 5; replacing the text keeps
		// that number, hence "5 Bye null".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		edit(list, 0, R.string.replace_item);
		type("Bye");
		assertEquals(Arrays.asList("5 Bye null"), rows());
		edit(list, 0, R.string.delete_item);
		assertEquals(0, rows().size());
		// Both the table and the adapter must be empty, so deleting updates the shown list as well
		// as the database.
		assertEquals(0, list.getListAdapter().getCount());
	}

	@Test
	public void aRowIsSpoken_andNoEngineIsToldOf() throws Exception {
		ActivityController<TextToSpeechListActivity> controller = openFunction(R.string.tts);
		TextToSpeechListActivity list = controller.get();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The test reports SUCCESS to the init listener itself, before the row is clicked and
		// spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		add(list, "Hello");
		list.getListView().performItemClick(null, 0, 0);
		assertEquals("Hello", shadowOf(tts).getLastSpokenText());

		// A later ERROR result from init must bring up the not-supported toast.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
		assertEquals(app.getString(R.string.tts_not_supported), ShadowToast.getTextOfLatestToast());
		// Running the lifecycle through to destroy must shut the engine down.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(tts).isShutdown());
	}

	@Test
	public void theHeardRowIsMarked_byItsTextOrTrainedWords() throws Exception {
		// Registers a service that answers RecognitionService.SERVICE_INTERFACE, so the package
		// manager reports a recognizer to the screen.
		ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
		shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		SpeechToTextListActivity list = this.<SpeechToTextListActivity>openFunction(R.string.stt).get();
		add(list, "Go");
		add(list, "Stop");
		View microphone = list.findViewById(R.id.microphone);
		microphone.performClick();
		// "stop it" matches no row, while "stop" matches the text "Stop" despite its case, so row
		// 2 turns yellow and row 1 stays light gray.
		hear("stop it", "stop");
		assertEquals(Arrays.asList(Color.LTGRAY, Color.YELLOW), colors(list));

		// Training row 1 stores the heard candidates joined by ", " in its etc column once the
		// dialog's positive button confirms them.
		edit(list, 0, R.string.train_item);
		hear("goal", "gopher");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1 Go goal, gopher", rows().get(0));
		microphone.performClick();
		// "gopher" now marks row 1 through its trained words, not its text, and row 2 loses its
		// mark.
		hear("gopher");
		assertEquals(Arrays.asList(Color.YELLOW, Color.LTGRAY), colors(list));
		microphone.performClick();
		// A candidate that matches no row shows the not_mached toast instead.
		hear("nothing");
		assertEquals(app.getString(R.string.not_mached), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRowOfTheNoticeInTheStatusBarIsMarked() throws Exception {
		StatusbarListActivity list = this.<StatusbarListActivity>openFunction(R.string.statusbar).get();
		add(list, "Battery low");
		add(list, "Hello");
		list.findViewById(R.id.accessibility).performClick();
		// Tapping the accessibility button starts SettingActivity; building it from that intent
		// checks that it moves on to the system accessibility settings.
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(setting).getNextStartedActivity().getAction());
		// The app's accessibility service must be declared with BIND_ACCESSIBILITY_SERVICE and
		// point to its config xml through the service meta-data.
		ServiceInfo declared = app.getPackageManager().resolveService(new Intent(AccessibilityService.SERVICE_INTERFACE)
				.setPackage(app.getPackageName()), PackageManager.GET_META_DATA).serviceInfo;
		assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.permission);
		assertEquals(R.xml.accessibility_service, declared.metaData.getInt(AccessibilityService.SERVICE_META_DATA));

		// A notification event with the lowercase text "hello" marks the "Hello" row.
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.getText().add("hello");
		// setupService creates the service instance directly, with no system binding.
		Robolectric.setupService(StatusbarAccessibilityService.class).onAccessibilityEvent(event);
		idle();
		assertEquals(Arrays.asList(Color.LTGRAY, Color.YELLOW), colors(list));
	}

	@Test
	public void eachShapeIsPreviewedFullScreen() throws Exception {
		ShapeListActivity list = this.<ShapeListActivity>openFunction(R.string.shape).get();
		// Row i is labelled i + 1 and its preview draws SHAPE_TYPE_ARRAY[i + 1], so row 0 shows
		// "1" and the shape at index 1.
		for (int i = 0; i < 3; i++) {
			// With a null convertView the adapter builds a fresh row, whether or not the list has
			// laid it out.
			View row = list.getListAdapter().getView(i, null, list.getListView());
			assertEquals(Integer.toString(i + 1), ((TextView) row.findViewById(R.id.itemNo)).getText().toString());
			list.getListView().performItemClick(null, i, i);
			PreViewActivity preview = Robolectric.buildActivity(PreViewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
			assertEquals(ShapeListActivity.SHAPE_TYPE_ARRAY[i + 1], find(preview.findViewById(R.id.rootPreview), PreViewActivity.ShapeView.class).mShapeType);
		}
	}

	/** Adds the text through the title bar's Add and the one-line dialog. */
	private static void add(TextListActivity list, String text) {
		list.findViewById(R.id.titleMenu).performClick();
		type(text);
	}

	/** Types the text into the latest dialog and closes it, which saves it. */
	private static void type(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.dismiss();
		idle();
	}

	/** Taps the number of a row, then an item of its QuickAction popup. */
	private void edit(TextListActivity list, int position, int action) {
		// Idling first lets the list lay out its children; getChildAt counts visible children, so
		// position is relative to the first row shown.
		idle();
		list.getListView().getChildAt(position).findViewById(R.id.itemNo).performClick();
		// Only the first popup item whose label matches is clicked; if none matches, nothing is
		// clicked.
		for (View view : views(shadowOf(app).getLatestPopupWindow().getContentView())) {
			if (view instanceof TextView && app.getString(action).equals(((TextView) view).getText().toString())) {
				view.performClick();
				break;
			}
		}
		idle();
	}

	/** The recognizer hears the candidates; the dialog closes 3 s after the speech ends. */
	private static void hear(String... candidates) {
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(candidates)));
		recognizer.triggerOnReadyForSpeech(new Bundle());
		// Idling after the end of speech lets the screen react to it before the results arrive.
		recognizer.triggerOnEndOfSpeech();
		idle();
		recognizer.triggerOnResults(results);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private static List<Integer> colors(TextListActivity list) {
		List<Integer> colors = new ArrayList<Integer>();
		// Colors come in list order, so index 0 is the first row shown.
		for (TextRowModel row : list.getList()) {
			colors.add(row.color);
		}
		return colors;
	}

	/** The text table's rows as "item_no text etc", by number. */
	private List<String> rows() throws Exception {
		// Each call opens its own helper and closes the cursor and database afterwards.
		SQLiteDatabase db = new DBHelper(app).getReadableDB();
		Cursor cursor = db.rawQuery("SELECT item_no, text, etc FROM text ORDER BY item_no", null);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			// A null etc column becomes the text "null" through string concatenation, as "1 Hello
			// null" shows.
			rows.add(cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
		}
		cursor.close();
		db.close();
		return rows;
	}
}
