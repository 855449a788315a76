/*
 * Robolectric tests of three list screens, each checked both on screen and in the database. The
 * installed-app list adds, opens, renumbers, replaces and deletes rows of the app table. The SMS
 * screen keeps numbers and texts on two pages and highlights the rows an incoming SMS matches,
 * also after recreation. The instrument screen writes the chosen instrument, octave and note to a
 * MIDI file and plays it. Helpers register fake launcher apps, build SMS-DELIVER PDUs, tap a row
 * number and an entry of its popup menu, and read query rows as space-joined strings.
 */
package com.prinotra.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.provider.Telephony;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinotra.iot.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTest {

	@Test
	public void anInstalledAppIsAddedRenumberedReplacedAndDeleted() throws Exception {
		// Two apps are installed so the picker must choose by label; only Maps is added.
		install("com.example.maps", "Maps");
		install("com.example.clock", "Clock");
		AppListActivity list = this.<AppListActivity>openFunction(R.string.installed_app).get();
		list.findViewById(R.id.titleMenu).performClick();
		pickApp(list, "Maps");
		assertEquals(Arrays.asList("1 Maps com.example.maps"), rows("SELECT item_no, title, package_name FROM app"));
		// Tapping row 0 launches the stored package.
		list.getListView().performItemClick(null, 0, 0);
		assertEquals("com.example.maps", shadowOf(list).getNextStartedActivity().getComponent().getPackageName());

		edit(list.getListView(), 0, R.string.change_item_no);
		// With only number 1 taken, the fifth offered entry is 5, which the row then keeps.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		edit(list.getListView(), 0, R.string.replace_item);
		pickApp(list, "Clock");
		// Replacing keeps the item number and swaps title and package.
		assertEquals(Arrays.asList("5 Clock com.example.clock"), rows("SELECT item_no, title, package_name FROM app"));
		edit(list.getListView(), 0, R.string.delete_item);
		assertEquals(0, rows("SELECT item_no FROM app").size());
	}

	@Test
	public void theInstalledAppsLoadedAfterTheScreenIsLeftOpenNoPicker() throws Exception {
		install("com.example.maps", "Maps");
		AppListActivity list = this.<AppListActivity>openFunction(R.string.installed_app).get();
		list.findViewById(R.id.titleMenu).performClick();
		list.finish();
		// Waits up to 500 × 10 ms for loading to end; the sleep lets the loading thread run after
		// the screen is finished.
		for (int i = 0; i < 500 && list.mIsLoading; i++) {
			Thread.sleep(10);
		}
		idle();
		// Once loading ends on a finished screen, no picker dialog may have been made.
		assertNull(list.mAppListDialog);
	}

	@Test
	public void smsNumbersAndTextsAreKeptAndAnIncomingSmsMarksItsOwn() throws Exception {
		ActivityController<SmsListActivity> controller = openFunction(R.string.sms);
		SmsListActivity sms = controller.get();
		idle();
		ViewPager pager = (ViewPager) sms.findViewById(R.id.pager);
		// Page 0 takes phone numbers, numbered 1 to 3 as added.
		addSms(sms, "01011112222");
		addSms(sms, "01033334444");
		addSms(sms, "01055556666");
		pager.setCurrentItem(1);
		// Page 1 takes texts, numbered 1 and 2.
		addSms(sms, "Go");
		addSms(sms, "Stop");
		edit(lists(pager).get(0), 0, R.string.change_item_no);
		// Editing number 1 while 2 and 3 are taken offers 1, 4, …, so item 1 makes it 4.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The list is now ordered by number, so position 0 holds number 2, 01033334444, which is
		// deleted.
		edit(lists(pager).get(0), 0, R.string.delete_item);
		assertEquals(Arrays.asList("3 01055556666", "4 01011112222"), rows("SELECT item_no, phone_no FROM phone ORDER BY item_no"));
		assertEquals(Arrays.asList("1 Go", "2 Stop"), rows("SELECT item_no, text FROM text ORDER BY item_no"));

		// The sender matches 01011112222, now at position 1, and "stop" matches "Stop" despite the
		// case, so position 1 turns yellow on both pages.
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { smsPdu("01011112222", "stop") }));
		idle();
		assertEquals(Arrays.asList(Color.LTGRAY, Color.YELLOW), colors(lists(pager).get(0)));
		assertEquals(Arrays.asList(Color.LTGRAY, Color.YELLOW), colors(lists(pager).get(1)));

		// Rotated: the pager takes its pages back from the fragment manager.
		pager = (ViewPager) controller.recreate().get().findViewById(R.id.pager);
		// After recreation the broadcast must reach the restored pages: 01055556666 and "go" are
		// now at position 0.
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { smsPdu("01055556666", "go") }));
		idle();
		assertEquals(Arrays.asList(Color.YELLOW, Color.LTGRAY), colors(lists(pager).get(0)));
		assertEquals(Arrays.asList(Color.YELLOW, Color.LTGRAY), colors(lists(pager).get(1)));
	}

	@Test
	public void theChosenInstrumentOctaveAndNoteArePlayedAsMidi() throws Exception {
		// Every data source gets a 500 ms length and no preparation delay, so the shadow player
		// can prepare and start the generated file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ActivityController<MusicalInstrumentListActivity> controller = openFunction(R.string.musical_instrument);
		MusicalInstrumentListActivity music = controller.get();
		idle();
		ViewPager pager = (ViewPager) music.findViewById(R.id.pager);
		// Row 2 on page 0 picks the instrument that appears as program 2 in the MIDI file.
		lists(pager).get(0).getChildAt(2).findViewById(R.id.text).performClick();
		pager.setCurrentItem(1);
		idle();
		// Octave 5 and the fourth note (row 3) give note number 12 × 5 + 3 = 63.
		find(pager, SeekBar.class).setProgress(5);
		lists(pager).get(1).getChildAt(3).findViewById(R.id.text).performClick();

		assertEquals(Arrays.asList(Color.LTGRAY, Color.LTGRAY, Color.YELLOW), colors(lists(pager).get(0)).subList(0, 3));
		// The fragment's player is private, so it is read by reflection.
		Field player = ScaleFragment.class.getDeclaredField("mMediaPlayer");
		player.setAccessible(true);
		ScaleFragment scale = ((MusicalInstrumentListActivity.MusicalInstrumentAdapter) pager.getAdapter()).getScaleFragment(1);
		MediaPlayer scalePlayer = (MediaPlayer) player.get(scale);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(scalePlayer).getState());
		File[] midi = music.getCacheDir().listFiles();
		// Exactly one MIDI file must be in the cache folder.
		assertEquals(1, midi.length);
		List<Integer> notes = new ArrayList<Integer>();
		// The second track carries the program, controller and note messages.
		Track track = MidiSystem.getSequence(midi[0]).getTracks()[1];
		for (int i = 0; i < track.size(); i++) {
			if (track.get(i).getMessage() instanceof ShortMessage) {
				ShortMessage message = (ShortMessage) track.get(i).getMessage();
				notes.add(message.getCommand());
				notes.add(message.getData1());
			}
		}
		// Each short message adds its command and first data byte: program 2, controllers 7 and
		// 10, then note 63 in two NOTE_ON messages.
		assertEquals(Arrays.asList(ShortMessage.PROGRAM_CHANGE, 2, ShortMessage.CONTROL_CHANGE, 7, ShortMessage.CONTROL_CHANGE, 10,
				ShortMessage.NOTE_ON, 12 * 5 + 3, ShortMessage.NOTE_ON, 12 * 5 + 3), notes);
		controller.pause().stop().destroy();
		// Destroying the screen must release the player, leaving it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(scalePlayer).getState());
	}

	/** A GSM SMS-DELIVER PDU from the sender (digits, "+" for an international one) with a 7-bit text. */
	static byte[] smsPdu(String sender, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = sender.replace("+", "");
		pdu.write(0x00); // no service centre
		pdu.write(0x04); // SMS-DELIVER, no more messages
		// The length field counts digits, not bytes, and is written before any padding.
		pdu.write(digits.length());
		pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
		// An odd count gets an F pad, and each pair is written with its digits swapped: "01"
		// becomes parseInt("10", 16) = 0x10.
		digits += digits.length() % 2 == 1 ? "F" : "";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x00); // GSM 7-bit alphabet
		pdu.write(new byte[] { 0x62, 0x10, 0x10, 0x21, 0, 0, 0 }, 0, 7); // 2026-01-01 12:00:00
		// The length is in septets, one per character.
		pdu.write(body.length());
		int bits = 0;
		int septets = 0;
		for (char c : body.toCharArray()) {
			// Each character adds 7 bits above those held; whole bytes are written low first.
			// "Go": 'G' (0x47) waits, 'o' makes 0x37C7, 0xC7 is written, and 0x37 stays.
			septets |= (c & 0x7F) << bits;
			for (bits += 7; bits >= 8; bits -= 8) {
				pdu.write(septets & 0xFF);
				septets >>= 8;
			}
		}
		// Leftover bits fill the last byte, 0x37 in the "Go" example.
		if (bits > 0) {
			pdu.write(septets);
		}
		return pdu.toByteArray();
	}

	/** Installs a package with a launcher activity. */
	private void install(String name, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(name, name + ".Main");
		// A Main activity with a MAIN/LAUNCHER filter lets launcher queries find the package.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** Waits for the installed-app picker, then taps the app's row. */
	private void pickApp(AppListActivity list, String label) throws InterruptedException {
		AlertDialog picker = null;
		// Up to 500 rounds of 10 ms, running queued work each time, until the picker dialog exists
		// and shows.
		for (int i = 0; i < 500 && (picker == null || !picker.isShowing()); i++) {
			Thread.sleep(10);
			idle();
			picker = list.mAppListDialog;
		}
		ListView apps = (ListView) picker.findViewById(R.id.installedAppList);
		for (int i = 0; i < apps.getCount(); i++) {
			// Rows are matched by their model's title; every matching row is clicked.
			if (label.equals(((AppListActivity.InstalledAppRowModel) apps.getItemAtPosition(i)).title)) {
				apps.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** Types a number or text into the Add dialog of the current page, then closes it. */
	private void addSms(SmsListActivity sms, String text) {
		// The title menu opens the Add dialog of the page shown; dismissing it submits the text.
		sms.findViewById(R.id.titleMenu).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text)).setText(text);
		dialog.dismiss();
		idle();
	}

	/** The pages' lists, in page order. */
	private static List<ListView> lists(View pager) {
		List<ListView> lists = new ArrayList<ListView>();
		for (View view : views(pager)) {
			if (view instanceof ListView) {
				lists.add((ListView) view);
			}
		}
		return lists;
	}

	/** The text colours of the rows shown. */
	private static List<Integer> colors(ListView list) {
		idle();
		List<Integer> colors = new ArrayList<Integer>();
		// Only rows laid out as list children are read, not the adapter's whole data.
		for (int i = 0; i < list.getChildCount(); i++) {
			colors.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getCurrentTextColor());
		}
		return colors;
	}

	/** Taps the number of a row, then an item of its menu. */
	private void edit(ListView list, int position, int action) {
		idle();
		// The row number opens a popup menu; the first TextView whose text equals the action's
		// string is clicked.
		list.getChildAt(position).findViewById(R.id.itemNo).performClick();
		for (View view : views(shadowOf(app).getLatestPopupWindow().getContentView())) {
			if (view instanceof TextView && app.getString(action).equals(((TextView) view).getText().toString())) {
				view.performClick();
				break;
			}
		}
		idle();
	}

	/** The rows of a query, each as its columns joined by spaces. */
	private List<String> rows(String sql) throws Exception {
		SQLiteDatabase db = new DBHelper(app).getReadableDB();
		Cursor cursor = db.rawQuery(sql, null);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			// Every column is read with getString, so numbers come back as text, such as "1 Maps
			// com.example.maps".
			String row = cursor.getString(0);
			for (int i = 1; i < cursor.getColumnCount(); i++) {
				row += " " + cursor.getString(i);
			}
			rows.add(row);
		}
		cursor.close();
		db.close();
		return rows;
	}
}
