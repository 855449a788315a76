/*
 * Shows two pager tabs of SMS trigger rows, phone numbers on page 0 and message texts on page 1,
 * and paints yellow the row that matches each incoming SMS. onCreate builds the adapter, wires the
 * title-bar add button to an input dialog and registers one receiver for text and data SMS
 * broadcasts, which onDestroy removes. The adapter stores each page's fragment by position in a
 * SparseArray. The add button, the receiver and dialogText all reach pages through getSmsFragment,
 * so they need the pager to have created both pages first.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsMessage;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.viewpagerindicator.TabPageIndicator;

public class SmsListActivity extends FragmentActivity {

	CustomTitleBar mTitleBar;
    private FragmentAdapter mAdapter;
    
    private BroadcastReceiver mSmsReceiver;
    /**
     * Holds this activity so dialogText can inflate its layout and build the dialog from it.
     */
    Activity mActivity;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitleBar = new CustomTitleBar(this, R.layout.list_view_fragment_item);
		mTitleBar.setTitle(R.string.sms);

        mActivity = this;
        
        // The adapter constructor also fills SmsFragment.CONTENT, which getCount and the titles
        // read, so it has to exist before setAdapter below.
        mAdapter = new FragmentAdapter(getSupportFragmentManager());

        final ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(mAdapter);

        final TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        
        mTitleBar.getMenu().setText(getString(R.string.add_item));
        
        mTitleBar.getMenu().setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A page whose getItemNo value is above 199, for example 200, gets a toast instead
				// of a dialog.
				if(mAdapter.getSmsFragment(pager.getCurrentItem()).getItemNo() > 199){
					Toast.makeText(getApplicationContext(), getString(R.string.item_cant_add), Toast.LENGTH_SHORT).show();
				} else 	if(pager.getCurrentItem() == 0){			
					// Type 14 gives the phone-number dialog, and dialogText treats any other type,
					// here 13, as the text dialog.
					dialogText(14).show();
				} else if(pager.getCurrentItem() == 1){			
					dialogText(13).show();
				}
			}
		});
        
        ///////////////////////////////////////////////////////////////////////////
        //SMS 수신 처리
        mSmsReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Each index stays 200 when no row matches, and the colour lookups that use it
                // later run inside try blocks.
                int _phone_item_index = 200;
                int _sms_item_index = 200;
                
                // All rows on both pages are grayed first, so only rows matched by this message
                // end up yellow.
                for(int i = 0; i < mAdapter.getSmsFragment(0).size(); i++)
                {
                	mAdapter.getSmsFragment(0).getTextRowModel(i).color = Color.LTGRAY;
                }
                
                for(int i = 0; i < mAdapter.getSmsFragment(1).size(); i++  )
                {
                	mAdapter.getSmsFragment(1).getTextRowModel(i).color = Color.LTGRAY;
                }
                
        		String strPhoneNo = null;
        		String strSms = null;  
                
                Bundle bundle = intent.getExtras();
                if ( bundle != null )
                {
                	// PDU from Incoming SMS 
                	SmsMessage[] message = null;
        			// The "pdus" extra holds one byte array per SMS part, so a message sent in
        			// several parts arrives as several entries.
        			Object[] objs = (Object[])bundle.get("pdus");
        			message = new SmsMessage[objs.length];
        				
        			if ( message != null && message.length > 0 )
        			{
        				// The first part gives the sender and starts the body, and any later parts
        				// are appended in order below.
        				message[0] = SmsMessage.createFromPdu((byte[])objs[0]);
        				// Handling SMS Message
        				strPhoneNo = message[0].getDisplayOriginatingAddress();
        				strSms = message[0].getDisplayMessageBody();
        				// A long text comes in several parts, joined here in order.
        				for(int i = 1; i < objs.length; i++)
        				{
        					message[i] = SmsMessage.createFromPdu((byte[])objs[i]);
        					strSms += message[i].getDisplayMessageBody();
        				}
        					
        				// The sender is cut down to its digits, so "+1 (23) 45" becomes "12345",
        				// the same form as the numbers kept as row text.
        				if( strPhoneNo != null)
        				{
        					strPhoneNo = getNumberOnly(strPhoneNo);
        				}
        				
        				// If the display address had no digits at all, the raw originating address
        				// is tried instead.
        				if(strPhoneNo == null || strPhoneNo.length() < 1)
        				{
        					strPhoneNo = message[0].getOriginatingAddress();
        					if(strPhoneNo != null)
        					{
        						strPhoneNo = getNumberOnly(strPhoneNo);
        					}
        				}	
            		}
        			
        			// Phone rows must equal the digit string exactly, and the first matching row
        			// wins.
        			if(strPhoneNo != null && strPhoneNo.length() > 0 )
        			{
		            	for(int i = 0; i < mAdapter.getSmsFragment(0).size(); i++  )
		            	{
		            		if( strPhoneNo.equals( mAdapter.getSmsFragment(0).getTextRowModel(i).text) == true )
		            		{
		            			_phone_item_index = i;
		            			break;
		            		}
		            	}
        			}
        			
        			// Text rows are compared against the whole joined body with case ignored, and
        			// the first match wins.
        			if(strSms != null && strSms.length() > 0 )
        			{
        				for(int i = 0; i < mAdapter.getSmsFragment(1).size(); i++  )
		            	{
		            		if( strSms.equalsIgnoreCase( mAdapter.getSmsFragment(1).getTextRowModel(i).text) == true )
		            		{
		            			_sms_item_index = i;
		            			break;
		            		}
		            	}
        				
        			}
        			
        			// Each highlight has its own try, so a failed lookup for one page still lets
        			// the other page be coloured and both be refreshed.
        			try
        			{ 
        				mAdapter.getSmsFragment(0).getTextRowModel(_phone_item_index).color = Color.YELLOW;
        			}catch(Exception ex)
        			{
        				ex.printStackTrace();
        			}
        			
        			try
        			{ 
        				mAdapter.getSmsFragment(1).getTextRowModel(_sms_item_index).color = Color.YELLOW;
        			}catch(Exception ex)
        			{
        				ex.printStackTrace();
        			} 
	            	
        			// Both pages are refreshed because the gray reset above changed rows on each
        			// of them.
        			mAdapter.getSmsFragment(0).notifyDataSetChanged();
        			mAdapter.getSmsFragment(1).notifyDataSetChanged();
        			
                }

            }
        };

        // One filter covers ordinary text SMS. The other covers data SMS addressed to host
        // localhost on any port, since the port is null, and both feed the same receiver.
        IntentFilter receiveFilter = new IntentFilter( Telephony.Sms.Intents.SMS_RECEIVED_ACTION );
        IntentFilter receiveDataFilter = new IntentFilter( Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION );
        receiveDataFilter.addDataScheme( "sms" );
        receiveDataFilter.addDataAuthority( "localhost", null );

        registerReceiver( mSmsReceiver, receiveFilter );
        registerReceiver( mSmsReceiver, receiveDataFilter );
        
	}
	
	/**
	 * Keeps only characters Character.isDigit accepts, so "+1-23" gives "123". Null input gives an
	 * empty string.
	 */
	private String getNumberOnly(String input){
		String result = "";
		
		if(input == null){
			return result;
		}
		
		for(int i = 0; i < input.length(); i++){
			try{
				if(Character.isDigit(input.charAt(i))){
					result += input.charAt(i) ;
				}
			}catch( Exception ex){
			}
				
		}
		
		return result;
	}
	
	  @Override
	  protected void onDestroy()
      {
          if(mSmsReceiver != null)
          {
              // unregisterReceiver removes every filter this receiver holds, so this one call
              // covers both registrations made in onCreate.
              unregisterReceiver(mSmsReceiver);
          }
          super.onDestroy();
      }

	/**
	 * Pager adapter with one SmsFragment per CONTENT entry. It also records each fragment so the
	 * activity can reach a page directly.
	 */
	class FragmentAdapter extends FragmentPagerAdapter {
		SparseArray<SmsFragment> list = new SparseArray<SmsFragment>();
		
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
            // The order here fixes the pages: position 0 holds phone numbers and position 1 holds
            // texts.
            SmsFragment.CONTENT = new String[] { getString(R.string.phone_number), getString(R.string.text) };
        }

        @Override
        public Fragment getItem(int position) {
        	// The modulo keeps the index inside CONTENT. With two entries, position 2 would map
        	// back to 0.
        	return SmsFragment.newInstance(SmsFragment.CONTENT[position % SmsFragment.CONTENT.length]);
        }

        // Pages are kept by position here, since a pager restored after rotation takes its
        // fragments back from the fragment manager without calling getItem.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            list.put(position, (SmsFragment) super.instantiateItem(container, position));
            return list.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return SmsFragment.CONTENT[position % SmsFragment.CONTENT.length].toUpperCase();
        }

        @Override
        public int getCount() {
            return SmsFragment.CONTENT.length;
        }
        
        /**
         * SparseArray.get returns null for a position the pager has not created yet.
         */
        public SmsFragment getSmsFragment(int position){
			return list.get(position);
		}
    }
	
	/**
	 * Builds the add dialog but does not show it. Saving happens in the dismiss listener, so
	 * Enter, back or a touch outside all save any non-blank text.
	 */
	public AlertDialog dialogText( final int type){
		View dialogLayout = mActivity.getLayoutInflater().inflate(R.layout.dialog_single_edittext, null);
		final EditText editText = (EditText)dialogLayout.findViewById(R.id.text);
		editText.setWidth(this.getWindowManager().getDefaultDisplay().getWidth());
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		
		if(type == 14){
			builder.setTitle(getString(R.string.add_phone_item));
			// Phone mode opens a phone keypad. Text mode keeps the layout's input type.
			editText.setInputType(EditorInfo.TYPE_CLASS_PHONE);
		} else {
			builder.setTitle(getString(R.string.add_text_item));
		}
	
		builder.setView(dialogLayout);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String text = editText.getText().toString().trim();
				// Text that is empty after trimming is dropped without an insert.
				if( text.length() > 0 ){
					if(type == 14){
						ContentValues values = new ContentValues();
						// The new row takes the page's current getItemNo value. Phone rows store
						// the text under "phone_no" and text rows under "text".
						values.put("item_no", mAdapter.getSmsFragment(0).getItemNo());
						values.put("phone_no", text.toString());
						mAdapter.getSmsFragment(0).insertItem(values);
					} else {
						ContentValues values = new ContentValues();
						values.put("item_no", mAdapter.getSmsFragment(1).getItemNo());
						values.put("text", text.toString());
						mAdapter.getSmsFragment(1).insertItem(values);
					}
				}
			}
		});
	
			editText.setOnKeyListener( new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean result = false;
			
					// Acting on key-up only keeps a single Enter press from firing twice.
					// Returning true consumes the key so the field gets no newline.
					if ( (KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction()) ) {
						dialog.dismiss();
						result = true;
					}
					
					return result;
				}
			});
		
		return dialog;
	}
}
