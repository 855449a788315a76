/*
 * Builds its view in code, with a horizontal radio group for the link type above a list of
 * devices. The list is filled first from the bonded devices, then, while the view lives, from
 * classic discovery broadcasts and BLE scan results, all passing through addDevice. onDestroyView
 * stops both scans and unregisters the receiver. A tap on a row goes to choose, which saves the
 * preferences before calling connect on the host activity.
 */
package com.prinotra.ui.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.prinotra.iot.R;

import java.util.ArrayList;

/**
 * Lists the paired and the discovered Bluetooth devices. The user picks the link type (classic SPP
 * or BLE) and taps the robot's controller: the choice is saved in the default preferences, where
 * every screen that connects reads it, and DeviceListActivity returns.
 */
public class FragmentDeviceList extends Fragment {

	/**
	 * Null when the device has no Bluetooth; then the list stays empty and nothing is registered
	 * or scanned.
	 */
	private BluetoothAdapter mAdapter;
	/**
	 * Kept index for index with the rows of mListAdapter, so a tapped row's position finds its
	 * device here.
	 */
	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mListAdapter;
	private RadioGroup mType;

	private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	/**
	 * The scan result may arrive off the UI thread, so the row is added through runOnUiThread;
	 * results that arrive once the fragment has no activity are dropped.
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addDevice(device);
					}
				});
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		mType = new RadioGroup(context);
		mType.setOrientation(RadioGroup.HORIZONTAL);
		RadioButton classic = new RadioButton(context);
		classic.setId(1);
		classic.setText(R.string.bluetooth_type_20);
		RadioButton ble = new RadioButton(context);
		ble.setId(2);
		ble.setText(R.string.bluetooth_type_ble);
		mType.addView(classic);
		mType.addView(ble);
		// Radio id 2 is BLE and 1 is classic; a missing or unknown stored type falls back to
		// classic, since only an exact TYPE_BT_BLE match picks 2.
		mType.check(DeviceListActivity.TYPE_BT_BLE.equals(pref.getString(DeviceListActivity.PREF_BLUETOOTH_TYPE, DeviceListActivity.TYPE_BT_20)) ? 2 : 1);
		root.addView(mType);

		ListView list = new ListView(context);
		mListAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		list.setAdapter(mListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose(mDevices.get(position));
			}
		});
		// Height 0 with weight 1 lets the list take all the height left below the radio group.
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter != null) {
			for (BluetoothDevice device : mAdapter.getBondedDevices()) {
				addDevice(device);
			}
			getActivity().registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
			mAdapter.startDiscovery();
			mAdapter.startLeScan(mLeScanCallback);
		}
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Same condition as in onCreateView, so the receiver is unregistered only when it was
		// registered.
		if (mAdapter != null) {
			mAdapter.cancelDiscovery();
			mAdapter.stopLeScan(mLeScanCallback);
			getActivity().unregisterReceiver(mFoundReceiver);
		}
	}

	private void addDevice(BluetoothDevice device) {
		// A device seen both as bonded and in a scan, or reported by several scan results, gets
		// one row; duplicates are found with BluetoothDevice.equals.
		if (device == null || mDevices.contains(device)) {
			return;
		}
		mDevices.add(device);
		// A device without a name shows an empty first line, then its address.
		mListAdapter.add((device.getName() == null ? "" : device.getName()) + "\n" + device.getAddress());
	}

	private void choose(BluetoothDevice device) {
		mAdapter.cancelDiscovery();
		// Read from the radio group at tap time, so switching the type after the scan needs no
		// rescan.
		boolean ble = mType.getCheckedRadioButtonId() == 2;
		// commit writes synchronously, so the values are stored before connect runs.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putString(DeviceListActivity.PREF_EXTRA_DEVICE_ADDRESS, device.getAddress())
				.putString(DeviceListActivity.PREF_EXTRA_DEVICE_NAME, device.getName())
				.putString(DeviceListActivity.PREF_BLUETOOTH_TYPE, ble ? DeviceListActivity.TYPE_BT_BLE : DeviceListActivity.TYPE_BT_20)
				.commit();
		DeviceListActivity activity = (DeviceListActivity) getActivity();
		if (ble) {
			activity.connect(new String[] { device.getAddress() });
		} else {
			activity.connect(device.getAddress());
		}
	}
}
