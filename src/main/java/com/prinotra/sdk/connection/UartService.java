/*
 * A bound client gets the service through LocalBinder, calls initialize, then calls connect for
 * each address. The callback reports the connection and starts service discovery, and after
 * ACTION_GATT_SERVICES_DISCOVERED the client calls enableTXNotification. Writes are split into
 * pieces and paced by mToSend and mWritesPending, both guarded by the mToSend lock. Bytes received
 * from every device go into one queue, and read blocks on it.
 */
package com.prinotra.sdk.connection;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * BLE UART link to the robot's controller, over the Nordic UART Service: bytes written go to its
 * RX characteristic, and bytes the controller notifies on its TX characteristic are kept until
 * read. Several devices can be connected, each by its address. What happens is told through
 * LocalBroadcastManager, each intent carrying the device's address.
 */
public class UartService extends Service {
	public static final String ACTION_GATT_CONNECTED = "com.prinotra.ble.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.prinotra.ble.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.prinotra.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.prinotra.ble.ACTION_DATA_AVAILABLE";
	public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.prinotra.ble.DEVICE_DOES_NOT_SUPPORT_UART";
	public static final String EXTRA_ADDRESS = "com.prinotra.ble.EXTRA_ADDRESS";

	public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * This is the standard Client Characteristic Configuration Descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it makes the device start sending notifications.
	 */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * The most bytes one write of the RX characteristic takes.
	 */
	private static final int MAX_WRITE_LENGTH = 20;

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Used only by getDeviceName; connect does not set it.
	 */
	private String mAddress;
	/**
	 * Holds one GATT object per address, kept after a disconnect so that connect can reuse it;
	 * only the close methods remove entries.
	 */
	private final HashMap<String, BluetoothGatt> mGatts = new HashMap<String, BluetoothGatt>();
	/**
	 * One queue serves all devices, so bytes from several devices interleave in arrival order. Its
	 * own monitor guards it and wakes read.
	 */
	private final LinkedList<Byte> mReceived = new LinkedList<Byte>();
	private final LinkedList<byte[]> mToSend = new LinkedList<byte[]>();
	/**
	 * Counts the devices that have yet to acknowledge the head piece of mToSend; 0 means no write
	 * is in flight.
	 */
	private int mWritesPending = 0;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED, address);
				// The UART characteristics can be found only after discovery, so
				// enableTXNotification and writes to this device must wait for
				// ACTION_GATT_SERVICES_DISCOVERED.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED, address);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
				synchronized (mReceived) {
					for (byte b : characteristic.getValue()) {
						mReceived.add(b);
					}
					mReceived.notifyAll();
				}
				broadcastUpdate(ACTION_DATA_AVAILABLE, gatt.getDevice().getAddress());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Each write callback counts one device as done, whatever its status. The lock keeps
			// this apart from writeRXCharacteristic, which runs on other threads.
			synchronized (mToSend) {
				writeDone();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Android calls onUnbind once the last client has unbound, so this ends all connections
		// and discards queued writes.
		close();
		return super.onUnbind(intent);
	}

	private void broadcastUpdate(String action, String address) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_ADDRESS, address);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * False when the phone has no Bluetooth adapter.
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = (manager == null) ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	/**
	 * Starts connecting to the device; ACTION_GATT_CONNECTED tells when it is up.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		BluetoothGatt gatt = mGatts.get(address);
		if (gatt != null) {
			return gatt.connect();
		}
		try {
			// autoConnect false makes a direct attempt. An invalid address makes getRemoteDevice
			// throw, which ends up here as false.
			gatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		} catch (Exception e) {
			Log.w("ROBOTIS", "connectGatt " + address, e);
			return false;
		}
		mGatts.put(address, gatt);
		return true;
	}

	public void disconnect() {
		for (BluetoothGatt gatt : mGatts.values()) {
			gatt.disconnect();
		}
	}

	public void close() {
		for (BluetoothGatt gatt : mGatts.values()) {
			gatt.close();
		}
		mGatts.clear();
		synchronized (mToSend) {
			mToSend.clear();
			// Resetting the counter lets the next writeRXCharacteristic start at once instead of
			// waiting for callbacks that will not come.
			mWritesPending = 0;
		}
	}

	public void close(String address) {
		BluetoothGatt gatt = mGatts.remove(address);
		if (gatt != null) {
			gatt.close();
		}
	}

	/**
	 * Asks the device to notify its TX characteristic, the bytes the controller sends.
	 */
	public void enableTXNotification(String address) {
		BluetoothGatt gatt = mGatts.get(address);
		BluetoothGattService service = (gatt == null) ? null : gatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic txChar = (service == null) ? null : service.getCharacteristic(TX_CHAR_UUID);
		if (txChar == null) {
			// The same broadcast is sent for an unknown address, for services not yet discovered
			// and for a device without the UART service.
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART, address);
			return;
		}
		// Enabling notification locally only routes notifications to onCharacteristicChanged; the
		// descriptor write asks the device to send them.
		gatt.setCharacteristicNotification(txChar, true);
		BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Queues the bytes in pieces the RX characteristic takes; they go out one piece at a time to
	 * every connected device.
	 */
	public void writeRXCharacteristic(byte[] value) {
		synchronized (mToSend) {
			// An empty queue means nothing is in flight, so writing starts here; otherwise
			// writeDone moves on to the new pieces. For 45 bytes the loop adds pieces of 20, 20
			// and 5 bytes (i = 0, 20, 40), and an empty array adds none.
			boolean idle = mToSend.isEmpty();
			for (int i = 0; i < value.length; i += MAX_WRITE_LENGTH) {
				mToSend.add(Arrays.copyOfRange(value, i, Math.min(value.length, i + MAX_WRITE_LENGTH)));
			}
			if (idle) {
				writeNext();
			}
		}
	}

	/**
	 * Writes the first piece to every device that has the UART service; the next piece waits
	 * until each of them has taken it.
	 */
	private void writeNext() {
		while (mWritesPending == 0 && !mToSend.isEmpty()) {
			ArrayList<BluetoothGatt> gatts = new ArrayList<BluetoothGatt>();
			ArrayList<BluetoothGattCharacteristic> rxChars = new ArrayList<BluetoothGattCharacteristic>();
			for (BluetoothGatt gatt : mGatts.values()) {
				BluetoothGattService service = gatt.getService(RX_SERVICE_UUID);
				BluetoothGattCharacteristic rxChar = (service == null) ? null : service.getCharacteristic(RX_CHAR_UUID);
				if (rxChar != null) {
					gatts.add(gatt);
					rxChars.add(rxChar);
				}
			}
			// When no device offers the RX characteristic, the whole queue is dropped.
			if (gatts.isEmpty()) {
				mToSend.clear();
				return;
			}
			// peek, not poll: the piece stays at the head until every device has taken it, so
			// isTxBusy stays true meanwhile.
			byte[] piece = mToSend.peek();
			// The count is set before writing so that failed writes can count down at once. With 3
			// devices and one refused write, the counter drops to 2, and the two callbacks bring
			// it to 0.
			mWritesPending = gatts.size();
			for (int i = 0; i < gatts.size(); i++) {
				rxChars.get(i).setValue(piece);
				// A false return means no callback will follow for this write, so the device is
				// counted as done here.
				if (!gatts.get(i).writeCharacteristic(rxChars.get(i))) {
					writeDone();
				}
			}
		}
	}

	private void writeDone() {
		// The guard keeps a callback that arrives after close has reset the counter from driving
		// it below 0.
		if (mWritesPending > 0 && --mWritesPending == 0) {
			mToSend.poll();
			writeNext();
		}
	}

	public int available() {
		synchronized (mReceived) {
			return mReceived.size();
		}
	}

	/**
	 * The next received byte as 0..255, waiting until one arrives.
	 */
	public int read() {
		synchronized (mReceived) {
			while (mReceived.isEmpty()) {
				try {
					mReceived.wait();
				} catch (InterruptedException e) {
					return -1;
				}
			}
			// Masking turns a signed byte into 0..255, so byte -1 reads as 255.
			return mReceived.poll() & 0xFF;
		}
	}

	public String getDeviceName() {
		if (mBluetoothAdapter == null || mAddress == null) {
			return null;
		}
		return mBluetoothAdapter.getRemoteDevice(mAddress).getName();
	}

	/**
	 * True while written bytes still wait to go out.
	 */
	public boolean isTxBusy() {
		synchronized (mToSend) {
			return !mToSend.isEmpty();
		}
	}
}
