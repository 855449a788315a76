/*
 * Drives the motion-offset screen against a fake robot controller that runs on its own thread
 * behind Robolectric's Bluetooth socket. Each test saves a controller address, opens the screen,
 * waits for the connected toast, starts the Controller and taps Download. The Controller answers
 * pings, position reads and text commands until it reads "exit", recording every command text and
 * any offset block it receives. The tests then compare the toast, the command text and the block
 * with what the model number and readiness lead to: model 0x172 gets the block, while 0x171 and a
 * silent ping do not.
 */
package com.prinotra.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;

import com.prinotra.iot.util.Offset;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.ui.connection.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MotionOffsetTest extends AppTest {
	/** The eight present positions the controller reports. */
	static final int[] PRESENT = { 528, 500, 512, 600, 400, 512, 513, 511 };

	/**
	 * The screen opened by download, kept so a test can check whether it is finishing.
	 */
	MotionOffsetActivity offset;

	/**
	 * The robot's controller on the other side of the socket. It answers a ping with its model (none
	 * for model 0), a read with the present positions, echoes text commands and adds "Ready" to
	 * "ld" if ready (or says nothing to "ld" if ready is null), then takes the 513 bytes of the
	 * offset block and says "Success". It stops after "exit".
	 */
	static class Controller extends Thread {
		/**
		 * Model that the ping reply carries, sent as a low and a high byte; 0 means the ping gets
		 * no reply at all.
		 */
		final int model;
		/**
		 * True, false or null: "ld" is answered with Ready, answered without it, or not answered.
		 */
		final Boolean ready;
		final InputStream fromPhone;
		final OutputStream toPhone;
		/**
		 * Every text command received, in order; the loop stops once this ends with "exit\r".
		 */
		final StringBuilder texts = new StringBuilder();
		/**
		 * Bytes received after the Ready reply; it stays empty unless ready was true.
		 */
		final ByteArrayOutputStream block = new ByteArrayOutputStream();

		Controller(int model, Boolean ready, BluetoothSocket socket) {
			this.model = model;
			this.ready = ready;
			// Bytes the phone writes to the socket arrive on this sink, and bytes written to the
			// feeder are what the phone reads.
			fromPhone = shadowOf(socket).getOutputStreamSink();
			toPhone = shadowOf(socket).getInputStreamFeeder();
			// A daemon thread does not keep the test JVM alive if the phone never sends "exit".
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				byte[] buffer = new byte[1024];
				// Counts down the 513 block bytes still expected; while it is positive, each read
				// goes into block instead of being parsed as a packet or command.
				int blockLeft = 0;
				while (!texts.toString().endsWith("exit\r")) {
					int n = fromPhone.read(buffer);
					String text = new String(buffer, 0, n, "ISO-8859-1");
					byte[] reply = null;
					if (blockLeft > 0) {
						block.write(buffer, 0, n);
						blockLeft -= n;
						// "Success" is sent only when the count reaches zero, so a block split
						// over several reads gets a single reply.
						reply = blockLeft > 0 ? null : "Success".getBytes();
					} else if (buffer[0] == (byte) 0xFF && buffer[7] == Dynamixel.INST_PING) {
						// 0xFF at byte 0 with the instruction at byte 7 marks a Dynamixel packet;
						// a nonzero model is returned low byte first, so 0x172 goes as 0x72 then
						// 0x01.
						reply = model == 0 ? null : BluetoothTest.statusPacket(200, model & 0xFF, model >> 8, 1);
					} else if (buffer[0] == (byte) 0xFF && buffer[7] == Dynamixel.INST_READ) {
						// The read reply carries the eight positions as 16 little-endian bytes:
						// 528 becomes 0x10, 0x02.
						int[] data = new int[16];
						for (int i = 0; i < 8; i++) {
							data[i * 2] = PRESENT[i] & 0xFF;
							data[i * 2 + 1] = PRESENT[i] >> 8;
						}
						reply = BluetoothTest.statusPacket(200, data);
					} else {
						texts.append(text);
						// With ready null the command is recorded but nothing is written back, so
						// the phone waits for an answer that never comes.
						if (text.startsWith("ld ") && ready == null) {
							continue;
						}
						// Null was handled just above, so unboxing ready here cannot throw.
						if (text.startsWith("ld ") && ready) {
							text += "\nReady";
							// After Ready, the next 513 bytes the phone sends are the offset
							// block.
							blockLeft = 513;
						}
						reply = text.getBytes("ISO-8859-1");
					}
					if (reply != null) {
						toPhone.write(reply);
						toPhone.flush();
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Opens the screen with a saved controller as a user does, and taps Download. */
	Controller download(int model, Boolean ready) throws Exception {
		// The saved address is the one the screen connects to when it opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(DeviceListActivity.PREF_EXTRA_DEVICE_ADDRESS, BluetoothTest.ADDRESS).commit();
		Controller controller = new Controller(model, ready,
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BluetoothTest.ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID()));
		offset = this.<MotionOffsetActivity>openFunction(R.string.motion_offset).get();
		idle();
		// The screen must be connected before the controller starts and Download is tapped.
		assertEquals(app.getString(R.string.connected), ShadowToast.getTextOfLatestToast());
		controller.start();
		offset.findViewById(R.id.btnMotionOffsetDownload).performClick();
		// Waits until the controller has read "exit", or for 5 s at most.
		controller.join(5000);
		return controller;
	}

	@Test
	public void theBlockBuiltFromThePresentPositionsIsDownloaded() throws Exception {
		Controller controller = download(0x172, true);

		assertEquals(app.getString(R.string.motion_offset_download_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("vEDownload\rld 800D000 200\rgo\rexit\r", controller.texts.toString());
		// Builds the block the screen is expected to send: each servo's offset is its present
		// position minus 512, placed from index 3 on, so 528 gives 16 and 500 gives -12.
		int[] os = new int[26];
		for (int i = 0; i < 8; i++) {
			os[i + 3] = PRESENT[i] - 512;
		}
		// Arrays.copyOf pads with zeros or cuts the stream to 513 bytes, and the last byte is then
		// set to 0xFF.
		byte[] expected = Arrays.copyOf(Offset.makeOffsetStream(os), 513);
		expected[512] = (byte) 0xFF;
		assertArrayEquals(expected, controller.block.toByteArray());
		// Servo 1 at 500 sits 12 below the centre: slot 4 of the offset section.
		assertEquals(-12, (short) (expected[201] << 8 | expected[200] & 0xFF));
	}

	@Test
	public void aLinkHeldWhenTheScreenOpensGivesWayToItsOwn() throws Exception {
		// An earlier screen's link: the screen's connect task ends it and opens its own.
		app.mConnection = new BTConnection();
		download(0x172, true);

		assertEquals(app.getString(R.string.motion_offset_download_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anotherModelGetsNoBlock() throws Exception {
		Controller controller = download(0x171, true);

		assertEquals(app.getString(R.string.motion_offset_download_error_invalid_controller), ShadowToast.getTextOfLatestToast());
		// A rejected model gets only "go" and "exit", never the load command, and the screen
		// closes.
		assertEquals("go\rexit\r", controller.texts.toString());
		assertEquals(0, controller.block.size());
		assertTrue(offset.isFinishing());
	}

	@Test
	public void noAnswerToThePingIsAnUnknownController() throws Exception {
		download(0, true);

		assertEquals(app.getString(R.string.motion_offset_download_error_unknown_controller), ShadowToast.getTextOfLatestToast());
		// An unknown controller leaves the screen open.
		assertFalse(offset.isFinishing());
	}

	@Test
	public void aControllerThatIsNotReadyGetsNoBlock() throws Exception {
		Controller controller = download(0x172, false);

		assertEquals(app.getString(R.string.motion_offset_ready_error), ShadowToast.getTextOfLatestToast());
		assertEquals("vEDownload\rld 800D000 200\rgo\rexit\r", controller.texts.toString());
		assertEquals(0, controller.block.size());
	}

	@Test
	public void noAnswerToTheLoadCommandIsShownAndEndsTheDownloadMode() throws Exception {
		Controller controller = download(0x172, null);

		assertEquals(app.getString(R.string.motion_offset_ready_error), ShadowToast.getTextOfLatestToast());
		// Even with no answer to "ld", the screen still sends "go" and "exit" to leave the
		// download mode.
		assertEquals("vEDownload\rld 800D000 200\rgo\rexit\r", controller.texts.toString());
	}
}
