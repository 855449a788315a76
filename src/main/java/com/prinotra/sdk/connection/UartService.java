package com.prinotra.sdk.connection;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * BLE UART link to the robot's controller.
 */
public class UartService extends Service {

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean initialize() {
		return false;
	}

	public void setAddress(String address) {
	}

	public boolean connect(String address) {
		return false;
	}

	public void disconnect() {
	}

	public void close() {
	}

	public void close(String address) {
	}

	public void enableTXNotification(String address) {
	}

	public void writeRXCharacteristic(byte[] value) throws IOException {
	}

	public int available() {
		return 0;
	}

	public int read() throws IOException {
		return -1;
	}

	public String getDeviceName() {
		return null;
	}

	public boolean isTxBusy() {
		return false;
	}
}
