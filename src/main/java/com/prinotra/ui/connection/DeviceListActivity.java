/*
 * Shows a Bluetooth device list fragment in a one-page ViewPager with a tab indicator, and asks
 * the system to turn Bluetooth on when it is off. Each onResume calls onTerminate on the
 * application object and selects page 0. Both connect methods end the activity with RESULT_OK for
 * the caller that started it. The array form does this only on KitKat or later and otherwise shows
 * a toast and stays open.
 */
package com.prinotra.ui.connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.prinotra.iot.R;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.viewpagerindicator.TabPageIndicator;

/**
 * Hosts the device list fragment in a single-tab pager.
 */

public class DeviceListActivity extends FragmentActivity {

	/**
	 * Preference key and values for the Bluetooth type; TYPE_BT_20 is the default when nothing is
	 * stored.
	 */
	public static final String PREF_BLUETOOTH_TYPE	= "bluetooth_type";
	public static final String TYPE_BT_20			= "type_bt_20";
	public static final String TYPE_BT_BLE			= "type_bt_ble";
	
	public final static String PREF_EXTRA_DEVICE_ADDRESS = "extra_device_address";
	public final static String PREF_EXTRA_DEVICE_NAME = "extra_device_name";
	public final static String PREF_FILTER = "filter";
	public final static int REQ_CODE = 1;
	
	FragmentDeviceList mFragmentDeviceList;
	TabPageIndicator mIndicator;
	FragmentAdapter mAdapter;
	ViewPager mViewPager;
	SharedPreferences mPref;
	Activity mActivity;
	
	boolean mIsGoClicked = false;
	String[] mAddress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Setup the window
		setContentView(R.layout.list_view_fragment);
		// A single fragment instance is created here, and FragmentAdapter returns it for page 0.
		mFragmentDeviceList = new FragmentDeviceList();
		
		mAdapter = new FragmentAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);

        mIndicator = (TabPageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				if(state == ViewPager.SCROLL_STATE_IDLE) {
			        mViewPager.getCurrentItem();
				}
			}
		});
        
		// If Bluetooth is off, the system dialog asks the user to enable it. startActivity is used
		// rather than startActivityForResult, so no result comes back here.
		if(!BTConnection.isEnableBluetooth())
			startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	}

	@Override
	protected void onResume() {
		super.onResume();
		((ApplicationROBOTIS)getApplication()).onTerminate();
		
		// Both branches select page 0, the only page; the stored type defaults to TYPE_BT_20 when
		// unset.
		if(TYPE_BT_BLE.equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_BLUETOOTH_TYPE, TYPE_BT_20))) {
			mViewPager.setCurrentItem(0);
		} else {
			mViewPager.setCurrentItem(0);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Fixed one-page adapter: position 0 yields the device list fragment titled "Device", and any
	 * other position yields null, which a count of 1 keeps the pager from requesting.
	 */
	class FragmentAdapter extends FragmentPagerAdapter {
		public FragmentAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int position) {
			Fragment fragment = null;	        
	        switch(position) {
	        case 0:
	        	fragment = mFragmentDeviceList;
	        	break;
	        default:
	        	break;
	        }
	        return fragment;
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	        String title = null;
	        switch(position) {
	        case 0:
	        	title = "Device";
	        	break;
	        default:
	        	break;
	        }
	        return title;
	    }

	    @Override
	    public int getCount() {
	        return 1;
	    }

	}

	public void connect(String address) {
		// setResult without an Intent means the caller's onActivityResult receives RESULT_OK with
		// null data.
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	public void connect(String[] address) {
		// Below KitKat (API 19) only a toast is shown and the activity stays open; otherwise it
		// finishes with RESULT_OK and no data.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Toast.makeText(getApplicationContext(), getString(R.string.not_supported_bt_410), Toast.LENGTH_SHORT).show();
		} else {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

}
