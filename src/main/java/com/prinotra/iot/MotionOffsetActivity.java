/*
 * Shows a pageable set of example images and uploads an offset block to a controller reached over
 * classic Bluetooth or BLE. onCreate sets up image paging and the download button, then connects
 * using the device address saved in default shared preferences. AsyncTaskConnect builds the
 * connection on a background thread; on the BLE path, mServiceConnection and
 * mUARTStatusChangeReceiver connect the addresses one after another and set mConnected. The
 * download handler identifies the controller, reads eight 16-bit values, sends text commands, then
 * writes a two-half stream plus a checksum byte. The application object's mConnection and
 * mUartService are shared across these steps, and mConnected is shared between the background task
 * and main-thread callbacks.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.iot.util.Offset;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.sdk.connection.UartService;
import com.prinotra.ui.connection.DeviceListActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class MotionOffsetActivity extends Activity {

	public final static String PROJECT = "project";

	Activity mActivity;

	TextView mDescription;
	ImageView mIvOffset;
	ImageView mIvNext;
	ImageView mIvPrev;
	Dynamixel mDxl;

	/**
	 * Each example array holds four drawable IDs, one per page of the image pager.
	 */
	final int[] EXAMPLE_15_OFFSET_RID = new int[] {
			R.drawable.img_offset_example_15_01,
			R.drawable.img_offset_example_15_02,
			R.drawable.img_offset_example_15_03,
			R.drawable.img_offset_example_15_04 };
	final int[] EXAMPLE_16_OFFSET_RID = new int[] {
			R.drawable.img_offset_example_16_01,
			R.drawable.img_offset_example_16_02,
			R.drawable.img_offset_example_16_03,
			R.drawable.img_offset_example_16_04 };
	final int[] EXAMPLE_17_OFFSET_RID = new int[] {
			R.drawable.img_offset_example_17_01,
			R.drawable.img_offset_example_17_02,
			R.drawable.img_offset_example_17_03,
			R.drawable.img_offset_example_17_04 };
	final int[] EXAMPLE_18_OFFSET_RID = new int[] {
			R.drawable.img_offset_example_18_01,
			R.drawable.img_offset_example_18_02,
			R.drawable.img_offset_example_18_03,
			R.drawable.img_offset_example_18_04 };
	/**
	 * When non-null, this drives the image pager in onCreate; mIndex is the page shown and must
	 * stay within 0 to length - 1.
	 */
	int[] mOffsetImages;

	int mIndex = 0;

	/**
	 * Addresses for the current connection attempt; the classic path uses only index 0, the BLE
	 * path walks through all of them with mAddressIndex.
	 */
	String[] mAddress = null;
	/**
	 * Maps each address to its last reported link state; a false entry is kept, so the map size
	 * counts addresses that have reported at all.
	 */
	private HashMap<String, Boolean> mConnectionMap;
	private String mTypeBT = null;
	/**
	 * Set to false in onPreExecute and to true by the classic connect or the BLE receiver; read by
	 * the busy wait in sleep(int) and by onPostExecute.
	 */
	private boolean mConnected = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new CustomTitleBar(MotionOffsetActivity.this, R.layout.motion_offset)
				.setTitle(R.string.motion_offset);

		mActivity = this;
		mHandler = new Handler();

		mDxl = new Dynamixel();
		// Uses the application's shared connection only when the new Dynamixel has none; the
		// download handler resyncs it later, because a reconnect replaces that object.
		if (mDxl.getConnection() == null) {
			mDxl.setConnection(((ApplicationROBOTIS) getApplication()).mConnection);
		}

		if (getIntent() != null) {
			getIntent().getStringExtra(PROJECT);
		}

		mDescription = (TextView) findViewById(R.id.tvDescription);

		// With no image set, the screen only swaps in the custom description and leaves the pager
		// unwired.
		if (mOffsetImages != null) {
			mIvOffset = (ImageView) findViewById(R.id.ivOffset);
			mIvOffset.setImageDrawable(new BitmapDrawable(BitmapFactory
					.decodeResource(getResources(), mOffsetImages[mIndex])));

			mIvNext = (ImageView) findViewById(R.id.ivNext);
			mIvNext.setVisibility(View.VISIBLE);
			// mIvPrev is assigned below this listener, which is safe because the listener only
			// runs on a click after onCreate has finished.
			mIvNext.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mIndex++;
					// With four images, clicks move the index 0→1→2→3, and Next is hidden once the
					// index reaches 3, so it can never pass the last element.
					if (mIndex >= mOffsetImages.length - 1) {
						mIvNext.setVisibility(View.GONE);
					}
					mIvPrev.setVisibility(View.VISIBLE);

					// Recycles the old bitmap before decoding the next one so two full bitmaps are
					// not held at once; a missing or non-bitmap drawable is caught and only
					// logged.
					try {
						((BitmapDrawable) mIvOffset.getDrawable()).getBitmap()
								.recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}

					mIvOffset.setImageDrawable(new BitmapDrawable(BitmapFactory
							.decodeResource(getResources(),
									mOffsetImages[mIndex])));
				}
			});

			mIvPrev = (ImageView) findViewById(R.id.ivPrev);
			mIvPrev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mIndex--;
					// Prev hides itself at index 0, mirroring Next at the upper end.
					if (mIndex <= 0)
						mIvPrev.setVisibility(View.GONE);
					mIvNext.setVisibility(View.VISIBLE);

					try {
						((BitmapDrawable) mIvOffset.getDrawable()).getBitmap()
								.recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}

					mIvOffset.setImageDrawable(new BitmapDrawable(BitmapFactory
							.decodeResource(getResources(),
									mOffsetImages[mIndex])));
				}
			});
		} else {
			mDescription.setText(getString(R.string.motion_offset_desc_custom));
		}

		Button download = (Button) findViewById(R.id.btnMotionOffsetDownload);
		download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// AsyncTaskConnect assigns a fresh connection object to the application on
					// every connect, so the cached one is replaced whenever it no longer matches.
					if (mDxl.getConnection() != ((ApplicationROBOTIS) getApplication()).mConnection)
						mDxl.setConnection(((ApplicationROBOTIS) getApplication()).mConnection);

					// get controller type
					int model = 0;
					int[] data;
					byte[] ping_tx = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFD, 0x00, (byte) 0xC8,
							0x03, 0x00, 0x01, 0x3B, (byte) 0xFA };
					// The ping is written twice, clearing input before each write and waiting up
					// to one second after each, but the reply is read only once after the second
					// write.
					for (int i = 0; i < 2; i++) {
						mDxl.clearInputStream();
						mDxl.write(ping_tx);
						sleep();
					}
					data = mDxl.readInputStream();
					try {
						// Combines two reply bytes little-endian, so data[9] = 0x72 and data[10] =
						// 0x01 give 0x172; a null or short reply throws here, is swallowed, and
						// leaves model at 0.
						model = data[9] | data[10] << 8;
					} catch (Exception e) {
					}

					Log.i("ROBOTIS", "model data " + Arrays.toString(data));
					Log.i("ROBOTIS", "model " + model);

					// Model 0 means no usable reply and the screen stays open; only 0x172
					// continues; any other model also closes the activity after leaving edit mode.
					if (model == 0) {
						Toast.makeText(
								getApplicationContext(),
								R.string.motion_offset_download_error_unknown_controller,
								Toast.LENGTH_SHORT).show();

						// exit controller
						exitEditMode();
						return;
					} else if (model == 0x172) {

					} else {
						Toast.makeText(
								getApplicationContext(),
								R.string.motion_offset_download_error_invalid_controller,
								Toast.LENGTH_SHORT).show();

						// exit controller
						exitEditMode();
						finish();
						return;
					}

					// get present position
					int[] present = new int[8];
					// Tries the read up to three times and stops at the first non-null result, so
					// data is null here only if all three attempts failed.
					for(int i=0; i<3; ++i) {
						data = mDxl.read(200, 156, 16);
						if(data != null) break;
					}
					if(data == null) {
						Toast.makeText(getApplicationContext(), R.string.motion_offset_read_present_position_error, Toast.LENGTH_SHORT).show();

						// exit controller
						exitEditMode();
						return;
					}

					// Each value is built from two consecutive little-endian entries; for example,
					// data[0] = 0x00 and data[1] = 0x02 give 512.
					for(int i=0; i<present.length; ++i) {
						present[i] = data[i*2] | (data[i*2+1] << 8);
					}

					// Each command is preceded by clearing input and followed by a wait and a
					// read; the first two replies are discarded, and only the third is checked for
					// "Ready".
					mDxl.clearInputStream();
					mDxl.write("vE".getBytes());
					sleep();
					mDxl.readInputStream();
					mDxl.clearInputStream();
					mDxl.write("Download\r".getBytes());
					sleep();
					mDxl.readInputStream();
					mDxl.clearInputStream();
					mDxl.write(String.format("ld 800D000 %x\r", 512)
							.getBytes());
					sleep();
					data = mDxl.readInputStream();

					String msg = getDataString(data);
					if (msg != null) {
						if (msg.indexOf("Ready") >= 0) {
							mDxl.clearInputStream();
							// Slots 3 to 10 get each read value minus 512, so a reading of 512
							// becomes 0 and 600 becomes 88; all other slots of the 26 stay 0.
							int[] os = new int[26]; // Offset Stream
							for (int i = 0; i < present.length; i++) {
								try {
									os[i + 3] = present[i] - 512;
								} catch (Exception e) {
									os[i] = 0;
								}
							}

							byte[] buffer = Offset.makeOffsetStream(os);
							byte[] buffer2 = new byte[512 / 2];
							// Java bytes are signed, so the sum mixes negative values, but its low
							// byte matches the unsigned sum: 0x80 (−128) plus 0x01 gives −127, and
							// −127 & 0xFF is 0x81, which is 129.
							long sum = 0;

							for (byte b : buffer)
								sum += b;

							// The delay is set to zero only for the two halves and the checksum
							// byte, and is restored to DEFAULT_DELAY before waiting for the reply.
							mDxl.setDelay(0);
							// This copies the first 256 bytes of the stream, so makeOffsetStream
							// must return at least 512 bytes or the second arraycopy throws.
							System.arraycopy(buffer, 0, buffer2, 0,
									buffer2.length);
							mDxl.write(buffer2);

							System.arraycopy(buffer, buffer2.length, buffer2,
									0, buffer2.length);
							mDxl.write(buffer2);
							// One trailing byte carries the low 8 bits of the byte sum of the
							// whole stream, not only the two 256-byte halves.
							mDxl.write(new byte[] { (byte) (sum & 0xFF) });
							mDxl.setDelay(Dynamixel.DEFAULT_DELAY);
							sleep();
							data = mDxl.readInputStream();
							msg = getDataString(data);

							if (msg != null) {
								// Any reply that lacks "Success" is reported as a failed download,
								// but edit mode is still left below.
								if (msg.indexOf("Success") >= 0)
									Toast.makeText(
											getApplicationContext(),
											R.string.motion_offset_download_ok,
											Toast.LENGTH_SHORT)
											.show();
								else
									Toast.makeText(
											getApplicationContext(),
											R.string.motion_offset_download_error,
											Toast.LENGTH_SHORT)
											.show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										R.string.motion_offset_download_error,
										Toast.LENGTH_SHORT)
										.show();
								// When there is no reply to the upload, the exit commands are sent
								// before the method returns.
								exitEditMode();
								return;
							}

							// exit controller
							exitEditMode();
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.motion_offset_ready_error,
									Toast.LENGTH_SHORT).show();
							// exit controller
							exitEditMode();
						}
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.motion_offset_ready_error,
								Toast.LENGTH_SHORT).show();
						// exit controller
						exitEditMode();
					}
				} catch (Exception e) {
					// Any exception thrown in the flow, including write failures and a stream too
					// short for the second copy, ends here with a toast, and the activity closes.
					Toast.makeText(
							getApplicationContext(),
							R.string.motion_offset_download_error_broken_pipe,
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					finish();
				}
			}

			// Sends the two commands back to back with no wait or read between them.
			private void exitEditMode() throws IOException {
				mDxl.write("go\r".getBytes());
				mDxl.write("exit\r".getBytes());
			}

			// Busy-waits up to 1000 ms but returns as soon as the connection reports unread bytes,
			// so a fast reply shortens the wait; it spins on the calling thread.
			private void sleep() throws IOException {
				int sleepLimit = 1000;
				long startTime = System.currentTimeMillis();
				while ((System.currentTimeMillis() - startTime) < sleepLimit) {
					if (mDxl != null && mDxl.getConnection() != null && mDxl.getConnection().available() > 0)
						return;
				}
			}

			// Keeps the low 8 bits of each value and decodes them with the platform default
			// charset; a null array is logged as "=> null" and returns null.
			private String getDataString(int[] data) {
				byte[] message = null;
				if (data == null) {
					Log.i("ROBOTIS", "=> " + message);
				} else {
					message = new byte[data.length];
					for (int i = 0; i < message.length; i++) {
						message[i] = (byte) data[i];
					}
				}
				return (message != null) ? new String(message) : null;
			}

		});

		// Connects on launch to the last address saved in preferences; any failure is only logged,
		// and the dialog then offers a retry or a device choice.
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String address = mPrefs.getString(
				DeviceListActivity.PREF_EXTRA_DEVICE_ADDRESS, null);
		try {
			connectToAccessory(address);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reconnects after the device picker returns, whatever resultCode is, using whatever
		// address preferences now hold.
		if (requestCode == REQUEST_SELECT_DEVICE) {
			SharedPreferences mPrefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			String address = mPrefs.getString(
					DeviceListActivity.PREF_EXTRA_DEVICE_ADDRESS, null);
			try {
				connectToAccessory(address);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        // If the pager was never set up, mIvOffset is null and the resulting exception is caught.
        try {
			((BitmapDrawable) mIvOffset.getDrawable()).getBitmap().recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Tears down in this order: the bitmap, the Dynamixel link, the service binding and
		// application connection, then the broadcast receiver.
		if(mDxl != null) {
	        try {
	        	mDxl.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        ((ApplicationROBOTIS) mActivity.getApplication()).unbindService();
        ((ApplicationROBOTIS) mActivity.getApplication()).onTerminate();
        
        try {
        	LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mUARTStatusChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * The Bluetooth type defaults to classic when none is stored; a BLE address is wrapped in a
	 * one-element array so the BLE path can walk a list.
	 */
	private void connectToAccessory(String address) throws Exception {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		String type = mPrefs.getString(DeviceListActivity.PREF_BLUETOOTH_TYPE, DeviceListActivity.TYPE_BT_20);
		
		if (type.equals(DeviceListActivity.TYPE_BT_BLE)){
			String[] address_list = new String[1];
			address_list[0] = address;
        	connect(address_list);			
		} else	{
			connect(address);
		}
	}
	
	/**
	 * Request code shared by the dialog's device button and onActivityResult.
	 */
	protected static final int REQUEST_SELECT_DEVICE = 1;
	
    /**
     * Replaces the application's connection: any existing one is terminated first, then a new one
     * is built for the type in mTypeBT using mAddress.
     */
    private class AsyncTaskConnect extends AsyncTask<String, Void, Void> {
		private BTConnectionDialog mDialog;

		@Override
    	protected Void doInBackground(String... params) {
    		if(((ApplicationROBOTIS)mActivity.getApplication()).mConnection != null) {
    			try{
    				((ApplicationROBOTIS)mActivity.getApplication()).onTerminate();
    			} catch (Exception e) {
    				e.printStackTrace(); 
    			}
    		}
    		
    		((ApplicationROBOTIS)mActivity.getApplication()).mConnection = null; 
    		// On the classic path, success means the constructor returned without throwing; if it
    		// throws, mConnected keeps the false set in onPreExecute.
    		if (DeviceListActivity.TYPE_BT_20.equals(mTypeBT)){
	    		try{
                    mConnectionMap = new HashMap<String, Boolean>();
		    		((ApplicationROBOTIS)mActivity.getApplication()).mConnection = new BTConnection(mAddress[0]);
		    		if(((ApplicationROBOTIS)mActivity.getApplication()).mConnection != null) {
		    			mConnected = true;
                        mConnectionMap.put(mAddress[0], true);
		    		}
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}			
    		}
    		else if (DeviceListActivity.TYPE_BT_BLE.equals(mTypeBT))
    		{
        		((ApplicationROBOTIS)mActivity.getApplication()).mConnection = new BTConnection();
        		// The service may have bound before this connection existed.
        		((ApplicationROBOTIS)mActivity.getApplication()).initService();
				// On the BLE path, waits up to 5000 ms for the receiver to set mConnected; if
				// service initialize fails, nothing sets it and the full wait runs out.
				sleep(5000);
    		}
			return null;
    	}

    	@Override 
    	protected void onPostExecute(Void result) {
		    // Acts only while the connecting dialog is still shown; on failure it re-enables the
		    // dialog buttons so the user can retry or pick another device.
		    if(mDialog.isShowing()) {
		    	if(mConnected == false) {
		    		mDialog.setMessage(getString(R.string.cant_connect));
		    		mDialog.setButtonsEnable(true);
		    		mDialog.stopSpin();
		    	} else {
    		    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    				try {
    					mDialog.dismiss();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				
    				Toast.makeText(getApplicationContext(), getString(R.string.connected), Toast.LENGTH_SHORT).show();
    			}
		    }
    	}

		@Override 
		protected void onPreExecute() {
			// Resets mConnected and shows a non-cancelable-by-touch dialog with buttons disabled
			// during the attempt; a back-cancel finishes the activity.
			if(mAddress != null) {
				mConnected = false;
				
				mDialog = new BTConnectionDialog(mActivity);
				mDialog.setMessage(getString(R.string.connecting));
				mDialog.setCanceledOnTouchOutside(false);
				
				mDialog.setOnClickListener(new BTConnectionDialog.OClickListener() {
					@Override
					public void onRetryClick(View arg0) {
						
						try {
							mDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Retry starts a new task with the current mTypeBT and mAddress without
						// calling connect again, so the BLE service is not rebound.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		            		new AsyncTaskConnect().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", null, null);
			            else
			            	new AsyncTaskConnect().execute("", null, null);
					}
					
					@Override
					public void onDeviceClick(View arg0) {
						Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
				        // Dismisses the dialog after opening the picker; the reconnect happens in
				        // onActivityResult.
				        startActivityForResult(intent, REQUEST_SELECT_DEVICE);
				        
				        try {
							mDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				
				try {
					mDialog.show();
					mDialog.setButtonsEnable(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * Runs on the thread pool on API 11 and up, so the task is not queued behind other AsyncTasks
     * on the default serial executor.
     */
    public void connect(String address) {
        mTypeBT = DeviceListActivity.TYPE_BT_20;
        mAddress = new String[] { address };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new AsyncTaskConnect().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", null, null);
        else
            new AsyncTaskConnect().execute("", null, null);
    }

    /**
     * Binds the service and registers the receiver before the task starts, so connection events
     * can set mConnected while doInBackground waits.
     */
    public void connect(String[] address) {
        mTypeBT = DeviceListActivity.TYPE_BT_BLE;
        mAddressIndex = 0;
        mAddress = address;
        initBLEService();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new AsyncTaskConnect().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", null, null);
        else
            new AsyncTaskConnect().execute("", null, null);
    }
    
    /**
     * Busy-waits on the calling thread until millis elapse or mConnected becomes true.
     */
    private void sleep(int millis) {
    	 long startTime = System.currentTimeMillis();
   
   		 while ((System.currentTimeMillis() - startTime) < millis) {
   			if (mConnected == true)
   				break;
   		 }
    }
    
    int mAddressIndex = 0;
    private Handler mHandler =  null;
    /**
     * When the service binds and initializes, it connects the first address (mAddressIndex becomes
     * 1) and starts an empty map; later addresses are connected one by one from the receiver.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder rawBinder) {
            ((ApplicationROBOTIS)mActivity.getApplication()).mUartService = ((UartService.LocalBinder) rawBinder).getService();
            if (!((ApplicationROBOTIS)mActivity.getApplication()).mUartService.initialize()) {
            } else {
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                String address = mPrefs.getString(DeviceListActivity.PREF_EXTRA_DEVICE_ADDRESS, null);
                ((ApplicationROBOTIS)mActivity.getApplication()).mUartService.setAddress(address);
                ((ApplicationROBOTIS)mActivity.getApplication()).initService();
                ((ApplicationROBOTIS)mActivity.getApplication()).mUartService.connect(mAddress[mAddressIndex++]);
                mConnectionMap = new HashMap<String, Boolean>();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            ((ApplicationROBOTIS)mActivity.getApplication()).mUartService = null;
        }
    };
    
    /**
     * Handles various events fired by the Service. ACTION_GATT_CONNECTED: connected to a GATT
     * server. ACTION_GATT_DISCONNECTED: disconnected from a GATT server. ACTION_GATT_SERVICES_DISCOVERED:
     * discovered GATT services. ACTION_DATA_AVAILABLE: received data from the device. This can be a
     * result of read or notification operations.
     */

    private final BroadcastReceiver mUARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra(UartService.EXTRA_ADDRESS);
            
            // Work is posted to mHandler, created in onCreate on the main thread, so map updates
            // and mAddressIndex changes run in order on that thread.
            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
            	
            	mHandler.post(new Runnable() {
                    public void run() {
                		Log.d("ROBOTIS", "ACTION_GATT_CONNECTED : " + getConnectionCount());
                		mConnectionMap.put(address, true);
                		// Each connect event starts the next address; with a single address, the
                		// first event finds index 1 equal to the length, the map size equal to 1
                		// and one true entry, so mConnected becomes true.
                		if (mAddressIndex < mAddress.length)
                			((ApplicationROBOTIS)mActivity.getApplication()).mUartService.connect(mAddress[mAddressIndex++]);	
    			    	else if (mConnectionMap.size() == mAddress.length && getConnectionCount() > 0) {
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
	                	((ApplicationROBOTIS)mActivity.getApplication()).mUartService.close(address);

			    		// The state is recomputed only once every address has reported; if no link
			    		// remains up, the whole service is closed.
			    		if (mConnectionMap.size() == mAddress.length) {
			    			if (getConnectionCount() > 0) {
			    				mConnected = true;
			    			} else {
			    				mConnected = false;
			    			}
			    		}
			    		
			    		if(mConnected == false) {
			    			((ApplicationROBOTIS)mActivity.getApplication()).mUartService.close();
			    		}
                    }
                });
            }

            // Handled directly on the receiving thread, with no post, enabling notifications for
            // the address that reported the discovery.
            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
            	((ApplicationROBOTIS)mActivity.getApplication()).mUartService.enableTXNotification(address);
            }

            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
            }

            if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
            }
        }
    };
    
    /**
     * Counts addresses whose last state is true; a null map counts as 0.
     */
    private int getConnectionCount() {
    	int count = 0;
    	if (mConnectionMap != null){
	    	Iterator<String> itr = mConnectionMap.keySet().iterator();
	    	while (itr.hasNext())
	    	{
	    		String addr = itr.next();
	    		if (mConnectionMap.get(addr) == true)
	    			count++;	
	    	}
    	}
    	return count;
    }
    
    /**
     * Covers the five actions tested in mUARTStatusChangeReceiver.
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
    
    /**
     * Cleans up first so that a repeated connect does not stack a second binding or receiver; this
     * activity's mServiceConnection is handed to the application before bindService is called.
     */
    private void initBLEService(){	
		cleanBLEService();
		// Bind to the service
		((ApplicationROBOTIS)mActivity.getApplication()).mServiceConnection = mServiceConnection;
		((ApplicationROBOTIS)mActivity.getApplication()).bindService();
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mUARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }
    
    private void cleanBLEService(){
    	// Disconnects and closes any existing service before unbinding; the unregister failure
    	// that follows when no receiver is registered is caught.
    	if(((ApplicationROBOTIS)mActivity.getApplication()).mUartService != null) {
    		((ApplicationROBOTIS)mActivity.getApplication()).mUartService.disconnect();
    		((ApplicationROBOTIS)mActivity.getApplication()).mUartService.close();
    	}
        
        ((ApplicationROBOTIS) mActivity.getApplication()).unbindService();
        try {
        	LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mUARTStatusChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
