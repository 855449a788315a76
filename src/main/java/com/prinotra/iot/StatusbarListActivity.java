/*
 * Paints yellow every row whose text equals, ignoring case, the "msg" extra of a
 * com.prinotra.iot.ACTION_ACCESSIBILITY broadcast, and grays all other rows. The receiver is
 * registered in onCreate and unregistered in onDestroy. A button opens the accessibility setting,
 * and a help banner stays until the user taps it away.
 */
package com.prinotra.iot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class StatusbarListActivity extends TextListActivity{

	BroadcastReceiver mStatusbarReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		
		mTitleBar.setTitle(R.string.statusbar);
		
		IntentFilter intentFilter = new IntentFilter( "com.prinotra.iot.ACTION_ACCESSIBILITY" );
		
		mStatusbarReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unlike the other lists, every row equal to msg is painted, not just the first
				// one.
				String msg = intent.getStringExtra("msg");
				for(TextRowModel model : mTextList){
					if(msg.equalsIgnoreCase(model.text)){
						model.color = Color.YELLOW;
					} else {
						model.color = Color.LTGRAY;
					}
				}
				
				((TextViewAdapter) getListAdapter()).notifyDataSetChanged();
			}
		};
		
		registerReceiver(mStatusbarReceiver, intentFilter);

		TextView tv = (TextView)findViewById(R.id.accessibility);
		tv.setVisibility(View.VISIBLE);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "Setting" extra tells SettingActivity to open the accessibility service
				// setting.
				Intent intent = new Intent( getApplicationContext(), SettingActivity.class);
				intent.putExtra("Setting", getString(R.string.setting_accessibility_service));
				startActivity(intent);
			}
		});
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The key defaults to true, so the banner shows until the user first taps it.
		if(preferences.getBoolean("set_accessibility_service", true)){
			
			final TextView help = (TextView)findViewById(R.id.help);
			
			help.setText(getString(R.string.set_accessibility_service));
			help.setVisibility(View.VISIBLE);
			
			help.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					help.setVisibility(View.GONE);
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					Editor editor = preferences.edit();
					editor.putBoolean("set_accessibility_service", false);
					// commit writes the flag at once, so the banner stays hidden on the next
					// launch.
					editor.commit();
				}
			});
		}
		
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Toast.makeText(getApplicationContext(), getString(R.string.statusbar_description), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(mStatusbarReceiver);
	}

}
