/*
 * Runs the Bluetooth paths under Robolectric's shadows. It covers picking a device in
 * DeviceListActivity and the preferences that saves, and a Dynamixel read over an RFCOMM socket
 * whose far end is played by a second thread. It also covers a BLE UART round trip driven through
 * a shadow GATT, and the dialog shown when a link cannot be made. statusPacket builds the
 * controller's reply for the socket test.
 */
package com.prinotra.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.RadioGroup;

import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.sdk.connection.CRC16;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.sdk.connection.UartService;
import com.prinotra.ui.connection.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppTest {
	/**
	 * One address shared by every test, so the shadow device, the socket and the GATT all refer to
	 * the same remote device.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";

	@Test
	public void aPairedDevicePickedInTheListIsSavedAndReturned() {
		DeviceListActivity list = pickFromDeviceList(false);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(ADDRESS, pref.getString(DeviceListActivity.PREF_EXTRA_DEVICE_ADDRESS, null));
		assertEquals("CM-50", pref.getString(DeviceListActivity.PREF_EXTRA_DEVICE_NAME, null));
		assertEquals(DeviceListActivity.TYPE_BT_20, pref.getString(DeviceListActivity.PREF_BLUETOOTH_TYPE, null));
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
	}

	@Test
	public void theBleChoiceIsSavedAsItsType() {
		pickFromDeviceList(true);
		assertEquals(DeviceListActivity.TYPE_BT_BLE, PreferenceManager.getDefaultSharedPreferences(app).getString(DeviceListActivity.PREF_BLUETOOTH_TYPE, null));
	}

	/**
	 * Makes the one device bonded so the list shows exactly one row without any scan, optionally
	 * selects the BLE radio, then taps that row.
	 */
	private DeviceListActivity pickFromDeviceList(boolean ble) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName("CM-50");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		idle();
		View page = list.findViewById(R.id.pager);
		if (ble) {
			// Id 2 is the BLE button of the fragment's radio group.
			find(page, RadioGroup.class).check(2);
		}
		ListView devices = find(page, ListView.class);
		assertEquals(1, devices.getCount());
		// Row 0 is the bonded device, which the fragment saves and hands to its activity.
		shadowOf(devices).performItemClick(0);
		return list;
	}

	@Test
	public void anSppLinkCarriesADynamixelReadAndItsReply() throws Exception {
		BTConnection connection = new BTConnection(ADDRESS);
		// Bytes written to this socket come out of getOutputStreamSink, and bytes written to
		// getInputStreamFeeder are read from it, so the thread below plays the controller.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		final InputStream fromPhone = shadowOf(socket).getOutputStreamSink();
		final OutputStream toPhone = shadowOf(socket).getInputStreamFeeder();
		// Sized to the expected read request; the thread reads exactly this many bytes, so a
		// request of another length makes the comparison below fail or leaves the thread waiting.
		final byte[] request = new byte[14];
		Thread controller = new Thread() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < request.length; i++) {
						request[i] = (byte) fromPhone.read();
					}
					// The two parameter bytes go low byte first, so the reply carries the word
					// 0x1234 that readWord must return.
					toPhone.write(statusPacket(200, 0x34, 0x12));
					toPhone.flush();
					sleep(1000);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		controller.start();

		assertEquals(0x1234, new Dynamixel(connection).readWord(200, 156));
		assertArrayEquals(Dynamixel.readPacket(200, 156, 2), request);
		controller.join();
	}

	@Test
	public void aBleLinkThroughUartServiceCarriesBytesBothWays() throws Exception {
		// The receiver checks that every broadcast names ADDRESS and records the order of actions,
		// which is compared at the end.
		final List<String> actions = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { UartService.ACTION_GATT_CONNECTED, UartService.ACTION_GATT_SERVICES_DISCOVERED,
				UartService.ACTION_DATA_AVAILABLE, UartService.ACTION_GATT_DISCONNECTED }) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				assertEquals(ADDRESS, intent.getStringExtra(UartService.EXTRA_ADDRESS));
				actions.add(intent.getAction());
			}
		}, filter);

		UartService service = Robolectric.setupService(UartService.class);
		assertTrue(service.initialize());
		assertTrue(service.connect(ADDRESS));
		BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
		// A UART service, built with the UUIDs UartService uses, that has a writable RX
		// characteristic and a notifying TX characteristic carrying the CCCD descriptor, so
		// discovery finds the service and enableTXNotification has a descriptor on TX.
		BluetoothGattService uart = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, 0));
		uart.addCharacteristic(rx);
		uart.addCharacteristic(tx);
		shadowOf(gatt).addDiscoverableService(uart);
		shadowOf(gatt).allowCharacteristicNotification(tx);
		// The final assertion expects this to yield GATT_CONNECTED and then
		// GATT_SERVICES_DISCOVERED as the first two actions.
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle();
		service.enableTXNotification(ADDRESS);

		BTConnection connection = new BTConnection();
		connection.setUartService(service);
		// The packet is doubled so the write spans more than one chunk; the last GATT write is
		// expected to hold every byte from index 20 on.
		byte[] packet = Dynamixel.writeDWordPacket(100, 10000, 0x01020304);
		byte[] twoPackets = new byte[packet.length * 2];
		System.arraycopy(packet, 0, twoPackets, 0, packet.length);
		System.arraycopy(packet, 0, twoPackets, packet.length, packet.length);
		connection.write(twoPackets);
		assertArrayEquals(java.util.Arrays.copyOfRange(twoPackets, 20, twoPackets.length), shadowOf(gatt).getLatestWrittenBytes());

		tx.setValue(new byte[] { 1, (byte) 0xFF });
		// Simulates a two-byte notification on TX; the connection then holds both bytes for
		// reading, and 0xFF reads back as 255, not -1.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
		idle();
		assertEquals(2, connection.available());
		assertEquals(1, connection.read());
		assertEquals(0xFF, connection.read());

		// The disconnect adds GATT_DISCONNECTED as the fourth and last action.
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		idle();
		assertEquals(java.util.Arrays.asList(UartService.ACTION_GATT_CONNECTED, UartService.ACTION_GATT_SERVICES_DISCOVERED,
				UartService.ACTION_DATA_AVAILABLE, UartService.ACTION_GATT_DISCONNECTED), actions);
	}

	@Test
	public void aFailedLinkOffersRetryAndSelectDevice() throws Exception {
		// Stores ADDRESS the way a device pick in DeviceListActivity does.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(DeviceListActivity.PREF_EXTRA_DEVICE_ADDRESS, ADDRESS).commit();
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		// No controller answers: Robolectric's socket refuses to connect once closed, and
		// BTConnection's fallback sockets fail while the adapter is off.
		socket.close();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MotionOffsetActivity offset = Robolectric.buildActivity(MotionOffsetActivity.class).setup().get();
		idle();

		BTConnectionDialog dialog = (BTConnectionDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<String>();
		Button selectDevice = null;
		for (View view : views(dialog.getWindow().getDecorView())) {
			// Only enabled text views are collected; a Button is a TextView, so button labels
			// count too, and the one with id 1 is the select device button.
			if (view instanceof TextView && view.isEnabled()) {
				texts.add(((TextView) view).getText().toString());
				if (view.getId() == 1) {
					selectDevice = (Button) view;
				}
			}
		}
		assertTrue(texts.containsAll(java.util.Arrays.asList(app.getString(R.string.cant_connect), app.getString(R.string.retry), app.getString(R.string.select_device))));
		// Select device starts DeviceListActivity for a result, and the dialog is gone afterwards.
		selectDevice.performClick();
		assertEquals(DeviceListActivity.class.getName(), shadowOf(offset).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(dialog.isShowing());
	}

	/** A Dynamixel 2.0 status packet with no error, as a controller sends it. */
	static byte[] statusPacket(int id, int... data) {
		// The bytes through the error byte take 9 and the CRC takes 2, hence 11 plus the
		// parameters; the length field counts instruction, error, parameters and CRC, hence
		// parameters plus 4. For statusPacket(200, 0x34, 0x12) that gives a 13-byte packet with
		// length 6.
		byte[] packet = new byte[11 + data.length];
		int length = data.length + 4;
		// 0x55 is the status instruction and the final 0 the error byte; the length goes low byte
		// first.
		byte[] head = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFD, 0, (byte) id, (byte) length, (byte) (length >> 8), 0x55, 0 };
		System.arraycopy(head, 0, packet, 0, head.length);
		for (int i = 0; i < data.length; i++) {
			packet[9 + i] = (byte) data[i];
		}
		// The CRC covers every byte but its own two and is stored low byte first.
		int crc = CRC16.update_crc(0, packet, packet.length - 2);
		packet[packet.length - 2] = (byte) crc;
		packet[packet.length - 1] = (byte) (crc >> 8);
		return packet;
	}
}
