/*
 * Builds a screen of three buttons: one opens the Google account page for less-secure-app access,
 * one edits the stored Gmail sender, password and recipient, and one sends a test email. The
 * settings dialog stores the three values in default SharedPreferences under pref_data_1 to
 * pref_data_3 after Mail.encrypt. Both the dialog and the send task read them back through
 * Mail.decode. The send runs in ProcessGmailTask off the main thread and reports to handleMessage
 * through mGmailHandler as codes 1, 2, 0 and 3; only the last three re-enable the test button.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.iot.util.Mail;

public class GmailActivity extends Activity implements Handler.Callback {
	CustomTitleBar mTitleBar;
	LinearLayout mLayout;
	Button mBtnSendTest;
	
	Activity mActivity;
	/**
	 * Created during field initialisation on the main thread, so it is bound to the main looper
	 * and handleMessage runs there, letting the background task reach views and toasts safely
	 * through it.
	 */
	Handler mGmailHandler = new Handler(this);
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mActivity = this;

    	mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
		mTitleBar.setTitle(R.string.gmail);
		
		// The root view comes from the layout that CustomTitleBar installs; the description and
		// the button column are appended to it at the end of onCreate.
		mLayout = (LinearLayout)findViewById(R.id.root);
		mLayout.setGravity(Gravity.TOP);
		
		TextView desc = new TextView(getApplicationContext());
		desc.setGravity(Gravity.CENTER);
		desc.setText(R.string.send_gmail_desc);
		desc.setTextColor(Color.LTGRAY);
		
		LinearLayout buttonLayout = new LinearLayout(getApplicationContext());
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		buttonLayout.setGravity(Gravity.CENTER);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		
		Button btnSecure = new Button(getApplicationContext());
		btnSecure.setBackgroundResource(R.drawable.gradient_white);
		btnSecure.setGravity(Gravity.CENTER);
		btnSecure.setText(getString(R.string.send_gmail_lesssecureapps));
		btnSecure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Handed to whatever app handles ACTION_VIEW for this address, usually a browser.
				String url = "https://www.google.com/settings/security/lesssecureapps";
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});
		
		Button btnSetting = new Button(getApplicationContext());
		btnSetting.setBackgroundResource(R.drawable.gradient_white);
		btnSetting.setGravity(Gravity.CENTER);
		btnSetting.setText(getString(R.string.send_gmail_setting));
		btnSetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 이메일 설정, 패스워드 변경
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Stored values are decoded before pre-filling the dialog; a field stays empty
				// when its decoded value is null.
				dialogText(
						Mail.decode(pref.getString("pref_data_1", null)), 
						Mail.decode(pref.getString("pref_data_2", null)),
						Mail.decode(pref.getString("pref_data_3", null))
						).show();
			}
		});
		
		mBtnSendTest = new Button(getApplicationContext());
		mBtnSendTest.setBackgroundResource(R.drawable.gradient_white);
		mBtnSendTest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Disabled before starting so taps cannot queue parallel sends. handleMessage
				// enables it again on codes 0, 2 and 3.
				mBtnSendTest.setEnabled(false);
				// Three null arguments arrive in doInBackground as an array of three nulls, so
				// params[0] is null and the test mail carries no attachment.
				new ProcessGmailTask().execute(null, null, null);
			}
		});
		mBtnSendTest.setText(getString(R.string.send_gmail_test));

		buttonLayout.addView(btnSecure);
		buttonLayout.addView(btnSetting);
		buttonLayout.addView(mBtnSendTest);
		
		mLayout.addView(desc);
		mLayout.addView(buttonLayout);
		

    }
    
	/**
	 * Returns the dialog without showing it, so callers must call show(). Each non-null old value
	 * fills its field with the cursor at the end. Pressing OK overwrites all three stored values,
	 * even fields left blank.
	 */
	public AlertDialog dialogText(String oldEmailAddress, String oldPassword, String oldTo) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_gmail_setting, null);
		final EditText address = (EditText)view.findViewById(R.id.text1);
		address.setWidth(getWindowManager().getDefaultDisplay().getWidth());
		address.setHint(getString(R.string.send_gmail_address));
		final EditText password = (EditText)view.findViewById(R.id.text2);
		password.setTransformationMethod(new PasswordTransformationMethod());
		password.setWidth(getWindowManager().getDefaultDisplay().getWidth());
		password.setHint(getString(R.string.send_gmail_password));
		final EditText to = (EditText)view.findViewById(R.id.text3);
		to.setWidth(getWindowManager().getDefaultDisplay().getWidth());
		to.setHint(getString(R.string.send_gmail_address));
		if (oldEmailAddress != null) {
			address.setText(oldEmailAddress);
			address.setSelection(oldEmailAddress.length());
		}
		if (oldPassword != null) {
			password.setText(oldPassword);
			password.setSelection(oldPassword.length());
		}
		if (oldTo != null) {
			to.setText(oldTo);
			to.setSelection(oldTo.length());
		}
		  
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.send_gmail_setting));
		builder.setView(view);
		// Each field is trimmed and encrypted separately. Each value is then committed
		// synchronously, so it is written before the listener returns.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				pref.edit().putString("pref_data_1", Mail.encrypt(address.getText().toString().trim())).commit();
				
				pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				pref.edit().putString("pref_data_2", Mail.encrypt(password.getText().toString().trim())).commit();

				pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				pref.edit().putString("pref_data_3", Mail.encrypt(to.getText().toString().trim())).commit();
			}
		});
		builder.setNegativeButton("Cancel", null);
		
		AlertDialog dialog = builder.create();
		// Stops a tap outside the dialog from throwing away typed settings.
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	private class ProcessGmailTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				// Code 1 is posted first so the sending toast appears while the mail is still
				// being built and sent.
				mGmailHandler.sendEmptyMessage(1);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				
				
				// Stored values hold only the part before the at sign; the Gmail domain is
				// appended here and again for the to and from addresses.
				Mail m = new Mail(
						Mail.decode(pref.getString("pref_data_1", null))+"@gmail.com",
						Mail.decode(pref.getString("pref_data_2", null))
						);
				
				String to = Mail.decode(pref.getString("pref_data_3", null));
				if (to == null || to.length() < 1) {
					to = Mail.decode(pref.getString("pref_data_1", null));
				}
				
		        String[] toArr = {to + "@gmail.com"}; 
		        m.setTo(toArr); 
		        m.setFrom(Mail.decode(pref.getString("pref_data_1", null))+"@gmail.com");
		        m.setSubject(getString(R.string.send_gmail_title));
		        m.setBody(getString(R.string.send_gmail_body));

		        // When params[1] is null, params[0] is passed as both arguments of addAttachment.
		        if (params != null) {
		        	if (params[0] != null) {
				        if (params[1] == null ) {
				        	m.addAttachment(params[0], params[0]);
				        } else {
					        m.addAttachment(params[0], params[1]);
				        }
		        	}
		        }
		        
		        // A false result from send maps to code 0 and true maps to 2. Any Exception,
		        // including one thrown while building the message, maps to 3, so the button is
		        // re-enabled after every run that ends this way.
		        if (m.send()) {
		        	mGmailHandler.sendEmptyMessage(2);
		        } else {
		        	mGmailHandler.sendEmptyMessage(0);
		        }
			} catch (Exception e) {
				mGmailHandler.sendEmptyMessage(3);
				e.printStackTrace();
			}
			
			return null;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes 0 and 3 share the error toast. Other codes are ignored but still marked handled by
		// returning true.
		switch (msg.what) {
			case 1:
				Toast.makeText(getApplicationContext(), getString(R.string.send_gmail_ing), Toast.LENGTH_LONG).show();
				break;
			case 2:
				mBtnSendTest.setEnabled(true);
				Toast.makeText(getApplicationContext(), getString(R.string.send_gmail_ok), Toast.LENGTH_LONG).show();
				break;
			case 0:
			case 3:
				mBtnSendTest.setEnabled(true);
				Toast.makeText(getApplicationContext(), getString(R.string.send_gmail_error), Toast.LENGTH_LONG).show();
				break;
		}
		return true;
	}
		
}
