/*
 * Connects the app to a robot controller over classic Bluetooth or BLE, then runs a background
 * thread that parses incoming Dynamixel protocol 2.0 packets and forwards them to Android
 * handlers. It also builds status and write packets and sends them back over the same connection.
 * start picks the link type from preferences, launches AsyncTaskConnect and blocks on mObject
 * until the task's onPostExecute reports completion. For BLE, the bound UartService and the
 * broadcast receiver work through mAddress one address at a time and set mConnected. The shared
 * connection lives in the ApplicationROBOTIS instance, and the read loop does nothing until
 * setReady(true).
 */
package com.prinotra.iot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.prinotra.iot.db.ControlTable;
import com.prinotra.iot.util.DynamixelSmart;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.sdk.connection.Dynamixel.PKT;
import com.prinotra.sdk.connection.UartService;
import com.prinotra.ui.connection.DeviceListActivity;

import java.util.HashMap;
import java.util.Iterator;

public class Smart implements Runnable {

	private Activity mActivity;
	private Thread mThread;
	/**
	 * Cleared by stop to end the read loop in run; volatile so the reader thread sees the change.
	 */
	private volatile boolean run = true;
	/**
	 * Packets whose address is one of the debug, camera, display, video or voice entries go to the
	 * Main handlers and every other address goes to the Looper handlers; read and write replies
	 * are kept apart by instruction.
	 */
	private Handler mWriteHandlerMain, mReadHandlerMain;
	private Handler mWriteHandlerLooper, mReadHandlerLooper;
	private ControlTable mTable;
	/**
	 * The read loop spins without touching the connection until a caller sets this true, so no
	 * bytes are consumed before the caller is ready to handle them.
	 */
	private volatile boolean ready = false;

	public void setWriteHandlerMain(Handler h) {
		mWriteHandlerMain = h;
	}

	public void setReadHandlerMain(Handler h) {
		mReadHandlerMain = h;
	}

	public void setWriteHandlerLooper(Handler h) {
		mWriteHandlerLooper = h;
	}

	public void setReadHandlerLooper(Handler h) {
		mReadHandlerLooper = h;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/**
	 * mHandler and mToastHandler are bound to the constructing thread's Looper, and the BLE
	 * receiver posts its state updates there, so this thread must have a Looper.
	 */
	public Smart(Activity a) {
		mActivity = a;
		mTable = new ControlTable(mActivity);
		mHandler = new Handler();
	}

	/**
	 * Returns whether the link came up; a null accessory gives false without trying. Blocks until
	 * onPostExecute sets mConnectDone, and since onPostExecute runs on the main thread the caller
	 * must be another thread. On failure stop runs before returning; an exception from
	 * connectToAccessory, such as BLE on a pre-KitKat device, is printed and gives false.
	 */
	public boolean start(String accessory) {
		boolean ret = false;

		try {
			if (accessory != null) {
				mConnectDone = false;
				connectToAccessory(accessory);

				synchronized (mObject) {
					// The while loop guards against spurious wakeups from wait.
					while (!mConnectDone) {
						mObject.wait();
					}
					if (!mConnected) {
						stop();
					}
					ret = mConnected;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public void stop() {

		((ApplicationROBOTIS) mActivity.getApplication()).unbindService();
		((ApplicationROBOTIS) mActivity.getApplication()).onTerminate();

		try {
			run = false;
			// mThread is null if stop runs before connectToAccessory created it; the catch absorbs
			// that.
			mThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("ROBOTIS", e.toString());
		}

		try {
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(
					mUARTStatusChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the connection task and the reader thread at once without waiting for either; the
	 * reader stays idle until ready is set.
	 */
	private void connectToAccessory(String accessory) throws Exception {
		// BT mode
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		// Falls back to classic Bluetooth when no type was saved.
		String typeBT = preferences.getString(DeviceListActivity.PREF_BLUETOOTH_TYPE, DeviceListActivity.TYPE_BT_20);

		if (typeBT.equals(DeviceListActivity.TYPE_BT_BLE)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Message msg = new Message();
				msg.obj = Build.VERSION.SDK_INT
						+ " : "
						+ mActivity
								.getString(R.string.not_supported_bt_410);
				mToastHandler.sendMessage(msg);
				// The bare exception makes start print it and return false, while the toast shows
				// the SDK level beside the message.
				throw new Exception();
			} else {
				connect(new String[] { accessory });
			}
		} else {
			connect(accessory);
		}

		mThread = new Thread(null, this, mActivity.getString(R.string.app_name));
		run = true;

		mThread.start();
	}

	@Override
	public void run() {
		ProtocolHandler ph = new ProtocolHandler();

		while (run) {
			if (ready) {
				try {
					int temp_buff[] = new int[PKT.LENGTH_H.idx + 1];

					temp_buff[PKT.HEADER0.idx] = ((ApplicationROBOTIS) mActivity
							.getApplication()).mConnection.read();
					if (temp_buff[PKT.HEADER0.idx] == 0xFF) {
						temp_buff[PKT.HEADER1.idx] = ((ApplicationROBOTIS) mActivity
								.getApplication()).mConnection.read();
						if (temp_buff[PKT.HEADER1.idx] == 0xFF) {
							temp_buff[PKT.HEADER2.idx] = ((ApplicationROBOTIS) mActivity
									.getApplication()).mConnection.read();
							if (temp_buff[PKT.HEADER2.idx] == 0xFD) {
								temp_buff[PKT.RESERVED.idx] = ((ApplicationROBOTIS) mActivity
										.getApplication()).mConnection.read();
								temp_buff[PKT.ID.idx] = ((ApplicationROBOTIS) mActivity
										.getApplication()).mConnection.read();
								if (temp_buff[PKT.ID.idx] == ControlTable.DEVICE_ID) {
									temp_buff[PKT.LENGTH_L.idx] = ((ApplicationROBOTIS) mActivity
											.getApplication()).mConnection
											.read();
									temp_buff[PKT.LENGTH_H.idx] = ((ApplicationROBOTIS) mActivity
											.getApplication()).mConnection
											.read();
									// Length is little-endian and counts the bytes that follow;
									// for LENGTH_L 0x07 and LENGTH_H 0x00, size is 7, buff is
									// seven slots longer than temp_buff, and those slots are
									// filled from INSTRUCTION onward.
									int size = temp_buff[PKT.LENGTH_L.idx]
											| (temp_buff[PKT.LENGTH_H.idx] << 8);
									int buff[] = new int[temp_buff.length
											+ size];
									System.arraycopy(temp_buff, 0, buff, 0,
											temp_buff.length);
									for (int i = PKT.INSTRUCTION.idx; i < buff.length; i++) {
										buff[i] = ((ApplicationROBOTIS) mActivity
												.getApplication()).mConnection
												.read();
									}

									// The address is the first two parameter bytes, low byte
									// first, as in getAddress.
									int addr = buff[PKT.PARAMETER.idx]
											| (buff[PKT.PARAMETER.idx + 1] << 8);
									// Instructions other than read and write are dropped.
									if (buff[PKT.INSTRUCTION.idx] == Dynamixel.INST_READ) {
										switch (addr) {
										case ControlTable.CT_DEBUG:
										case ControlTable.CT_CAMERA_DIRECTION:
										case ControlTable.CT_DISPLAY_BG:
										case ControlTable.CT_DISPLAY_FG_ITEM:
										case ControlTable.CT_DISPLAY_FG_AUTO:
										case ControlTable.CT_DISPLAY_SHAPE_ITEM:
										case ControlTable.CT_DISPLAY_TEXT_ITEM:
										case ControlTable.CT_DISPLAY_NUMBER_ITEM:
										case ControlTable.CT_PLAY_VIDEO:
										case ControlTable.CT_VOICE_INPUT:
										case ControlTable.CT_PLAY_VIDEO_PAUSE:
											ph.processReply(mReadHandlerMain,
													buff);
											break;
										default:
											ph.processReply(mReadHandlerLooper,
													buff);
											break;
										}
									} else if (buff[PKT.INSTRUCTION.idx] == Dynamixel.INST_WRITE) {
										switch (addr) {
                                            case ControlTable.CT_DEBUG:
                                            case ControlTable.CT_CAMERA_DIRECTION:
                                            case ControlTable.CT_DISPLAY_BG:
                                            case ControlTable.CT_DISPLAY_FG_ITEM:
                                            case ControlTable.CT_DISPLAY_FG_AUTO:
                                            case ControlTable.CT_DISPLAY_SHAPE_ITEM:
                                            case ControlTable.CT_DISPLAY_TEXT_ITEM:
                                            case ControlTable.CT_DISPLAY_NUMBER_ITEM:
                                            case ControlTable.CT_PLAY_VIDEO:
                                            case ControlTable.CT_VOICE_INPUT:
                                            case ControlTable.CT_PLAY_VIDEO_PAUSE:
                                                ph.processReply(mWriteHandlerMain, buff);
                                                break;
                                            default:
                                                ph.processReply(mWriteHandlerLooper, buff);
                                                break;
                                        }
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Example: parameter bytes 0x34 then 0x12 give 0x1234.
	 */
	public int getAddress(int[] packet) {
		return packet[PKT.PARAMETER.idx]
				| (packet[PKT.PARAMETER.idx + 1] << 8);
	}

	/**
	 * The third parameter byte, right after the two address bytes.
	 */
	public int getLength(int[] packet) {
		return packet[PKT.PARAMETER.idx + 2];
	}

	public ControlTable.Data getData(int add) {
		return mTable.getData(add);
	}

	public void setValue(int add, int data) {
		mTable.setValue(add, data);
	}

	public void resetValue(int add) {
		mTable.resetValue(add);
	}

	/**
	 * Builds a status packet for length entries starting at address, then sends it. When reset is
	 * true, those table entries are reset after the packet is built and before it is written.
	 */
	public void sendStatusPacket(int address, int length, ControlTable.Data dt, boolean reset) {
		// A null packet sends nothing and leaves the table untouched.
		byte[] packet = DynamixelSmart.readStatusPacket(ControlTable.DEVICE_ID, address, mTable,
				length, 0);
		if (packet != null) {
			if (reset) {
				for (int i = 0; i < length; i++) {
					mTable.resetValue(address + i);
				}
			}
			try {
				((ApplicationROBOTIS) mActivity.getApplication()).mConnection
						.write(packet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sendWritePacket(int address, int data) {
		byte[] ret = null;
		// The packet width follows the value: 200 uses a byte write, 300 a word write, 70000 a
		// double-word write; negative values also pass the first test and take the byte form.
		if (data <= 0xFF) {
			ret = Dynamixel.writeBytePacket(ControlTable.DEVICE_ID, address, data);
		} else if (data <= 0xFFFF) {
			ret = Dynamixel.writeWordPacket(ControlTable.DEVICE_ID, address, data);
		} else {
			ret = Dynamixel.writeDWordPacket(ControlTable.DEVICE_ID, address, data);
		}

		if (ret != null) {
			try {
				((ApplicationROBOTIS) mActivity.getApplication()).mConnection
						.write(ret);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stateless; it only wraps a packet into a Message.
	 */
	private static class ProtocolHandler {

		public ProtocolHandler() {
		}

		private void processReply(Handler handler, int[] buffer) {
			// what is the instruction byte and obj is the packet array itself, so receivers switch
			// on what and read fields by PKT index.
			Message msg = handler
					.obtainMessage(buffer[PKT.INSTRUCTION.idx], 0, 0, buffer);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Bound to the constructing thread's Looper, which lets connectToAccessory show the
	 * unsupported-BLE message from whatever thread called start.
	 */
	private Handler mToastHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Toast.makeText(mActivity, msg.obj.toString(), Toast.LENGTH_LONG)
					.show();
			return true;
		}
	});

	/**
	 * Lock for the handshake between start and onPostExecute; mConnectDone is only read and
	 * written while holding it.
	 */
	Object mObject = new Object();
	private boolean mConnectDone;
	long recvTime = 0;

	/**
	 * Device addresses to connect; for BLE they are connected one after another, with
	 * mAddressIndex pointing at the next one to try.
	 */
	String[] mAddress = null;
	private String mTypeBT = null;
	/**
	 * Set by the connect task for classic Bluetooth and by the BLE receiver; volatile because
	 * sleep polls it from the task's worker thread.
	 */
	private volatile boolean mConnected = false;
	private Handler mHandler = null;
	int mAddressIndex = 0;
	/**
	 * Maps each address to its last known connection state; getConnectionCount counts the true
	 * entries.
	 */
	private HashMap<String, Boolean> mConnectionMap;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		// Runs once bindService completes. If initialize fails nothing is connected, so mConnected
		// stays false until the task's wait ends. Otherwise the first address is connected and
		// mAddressIndex moves to 1, and the receiver connects the rest.
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			((ApplicationROBOTIS) mActivity.getApplication()).mUartService = ((UartService.LocalBinder) rawBinder)
					.getService();
			if (!((ApplicationROBOTIS) mActivity.getApplication()).mUartService
					.initialize()) {
			} else {

				((ApplicationROBOTIS) mActivity.getApplication()).mUartService
						.setAddress(PreferenceManager
								.getDefaultSharedPreferences(mActivity)
								.getString(DeviceListActivity.PREF_EXTRA_DEVICE_ADDRESS, null));

				((ApplicationROBOTIS) mActivity.getApplication()).initService();// initlize
				((ApplicationROBOTIS) mActivity.getApplication()).mUartService
						.connect(mAddress[mAddressIndex++]);
				mConnectionMap = new HashMap<String, Boolean>();
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			((ApplicationROBOTIS) mActivity.getApplication()).mUartService = null;
		}
	};

	/**
	 * Classic Bluetooth path with one address; no service binding or receiver is involved. On
	 * Honeycomb and later the thread-pool executor runs the task alongside other AsyncTasks
	 * instead of queueing it on the serial default.
	 */
	public void connect(String address) {
		mTypeBT = DeviceListActivity.TYPE_BT_20;
		mAddress = new String[] { address };
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			AsyncTaskConnect task = new AsyncTaskConnect();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", null,
					null);
		} else {
			AsyncTaskConnect task = new AsyncTaskConnect();
			task.execute("", null, null);
		}
	}

	/**
	 * BLE path: binds UartService and registers the receiver before the task starts waiting.
	 */
	public void connect(String[] address) {
		mTypeBT = DeviceListActivity.TYPE_BT_BLE;
		mAddressIndex = 0;
		mAddress = address;
		initBLEService();

		// connection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			AsyncTaskConnect task = new AsyncTaskConnect();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", null,
					null);
		} else {
			AsyncTaskConnect task = new AsyncTaskConnect();
			task.execute("", null, null);
		}
	}

	private class AsyncTaskConnect extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			synchronized (mObject) {
				mConnectDone = true;
				mObject.notify();
			}
		}

		@Override
		protected void onPreExecute() {
			if (mAddress != null) {
				mConnected = false;
			}
		}

		@Override
		protected Void doInBackground(String... params) {

			// Terminate
			if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null) {
				try {
					((ApplicationROBOTIS) mActivity.getApplication())
							.onTerminate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			((ApplicationROBOTIS) mActivity.getApplication()).mConnection = null;

			if (DeviceListActivity.TYPE_BT_20.equals(mTypeBT)) {
				try {
					mConnectionMap = new HashMap<String, Boolean>();
					((ApplicationROBOTIS) mActivity.getApplication()).mConnection = new BTConnection(
							mAddress[0]);
					if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null) {
						mConnected = true;
						mConnectionMap.put(mAddress[0], true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (DeviceListActivity.TYPE_BT_BLE.equals(mTypeBT)) {
				((ApplicationROBOTIS) mActivity.getApplication()).mConnection = new BTConnection();
				// The service may have bound before this connection existed.
				((ApplicationROBOTIS) mActivity.getApplication()).initService();
				// Waits up to 5000 ms for the receiver to report every address with at least one
				// connected; whenever it returns, the outcome is whatever mConnected holds then.
				sleep(5000);
			}

			return null;
		}
	}

	/**
	 * Busy-waits instead of blocking, returning as soon as delay ms have passed or mConnected
	 * turns true.
	 */
	private void sleep(int delay) {
		long now = System.currentTimeMillis();
		while (true) {
			if (System.currentTimeMillis() - now >= delay || mConnected) {
				break;
			}
		}
	}

	/**
	 * Example: {A=true, B=false} gives 1; a null map gives 0.
	 */
	private int getConnectionCount() {
		int count = 0;
		if (mConnectionMap != null) {
			Iterator<String> iterator = mConnectionMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				boolean value = mConnectionMap.get(key);
				if (value) {
					count++;
				}
			}
		}
		return count;
	}

	// for bluetooth
	private final BroadcastReceiver mUARTStatusChangeReceiver = new BroadcastReceiver() {
		// Both GATT handlers run on mHandler's thread, so map and index updates happen on one
		// thread.
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String address = intent
					.getStringExtra(UartService.EXTRA_ADDRESS);

			// Events can arrive before onServiceConnected has created the map.
			if (mConnectionMap == null) {
				mConnectionMap = new HashMap<String, Boolean>();
			}

			if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
				mHandler.post(new Runnable() {
					public void run() {
						Log.d("ROBOTIS", "ACTION_GATT_CONNECTED : "
								+ getConnectionCount());
						mConnectionMap.put(address, true);

						// Example with addresses A and B: binding connects A and leaves
						// mAddressIndex at 1; A's event connects B and moves it to 2; B's event
						// finds the list done, two entries and two connected, and sets mConnected.
						if (mAddressIndex < mAddress.length) {
							((ApplicationROBOTIS) mActivity.getApplication()).mUartService
									.connect(mAddress[mAddressIndex++]);
						} else if ((mConnectionMap.size() == mAddress.length)
								&& (getConnectionCount() > 0)) {
							mConnected = true;
						}

					}
				});
			}

			if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
				mHandler.post(new Runnable() {
					public void run() {
						Log.d("ROBOTIS", "ACTION_GATT_DISCONNECTED");
						mConnectionMap.put(address, false);

						((ApplicationROBOTIS) mActivity.getApplication()).mUartService
								.close(address);

						// The state only changes once every address has an entry, and then it
						// stays connected while any address is up; with none up, the whole service
						// is closed.
						if (mConnectionMap.size() == mAddress.length) {
							if (getConnectionCount() > 0) {
								mConnected = true;
							} else {
								mConnected = false;
							}
						}

						if (!mConnected) {
							((ApplicationROBOTIS) mActivity.getApplication()).mUartService
									.close();
						}
					}
				});
			}

			// Turns on TX notifications for the device whose services were just found.
			if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {

				((ApplicationROBOTIS) mActivity.getApplication()).mUartService
						.enableTXNotification(address);
			}

			if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
			}

			if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
			}
		}
	};

	/**
	 * Tears down any earlier binding and receiver first, then binds with mServiceConnection and
	 * listens for the five UART actions.
	 */
	private void initBLEService() {
		cleanBLEService();

		((ApplicationROBOTIS) mActivity.getApplication()).mServiceConnection = mServiceConnection;
		((ApplicationROBOTIS) mActivity.getApplication()).bindService();// bindService

		LocalBroadcastManager.getInstance(mActivity).registerReceiver(
				mUARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}

	private void cleanBLEService() {
		// Each step stands on its own: a missing service skips disconnect and close, and a failure
		// to unregister is printed and ignored.
		if (((ApplicationROBOTIS) mActivity.getApplication()).mUartService != null) {
			((ApplicationROBOTIS) mActivity.getApplication()).mUartService
					.disconnect();
			((ApplicationROBOTIS) mActivity.getApplication()).mUartService
					.close();
		}

		((ApplicationROBOTIS) mActivity.getApplication()).unbindService();

		try {
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(
					mUARTStatusChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists every action the receiver checks.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
		return intentFilter;
	}
}
