/*
 * Lets the user browse folders, starting from the app's smart directory, and return one as the
 * activity result. getFilesList sorts mCurrentFiles and builds mItems. Entry 0 of mItems is '..'
 * and entry n is mCurrentFiles[n-1], which onItemClick relies on to map a tapped row. Tapping a
 * folder descends and '..' climbs one level; each move refreshes the list, the title and the
 * button text. The button returns the current path under RET_STRING_PATH with RESULT_OK.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 파일 탐색기를 이용하기 위한 Activity 파일
 */
public class ExplorerActivity extends ListActivity implements OnItemClickListener {

	private String[] mItems;
	private String mTitle;
	private File mCurrentFiles[];
	private String mPath;
	private Comparator<File> mComparator;
	private Button mBtnScan;
	private TextView mTitleView;

	/**
	 * Result extra key that holds the chosen folder path.
	 */
	public static String RET_STRING_PATH = "return01";
	public static String EXTRA_PATH = "extra_path";
	public static String EXTRA_IS_SAVE_MODE = "extra_is_save_mode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title must be requested before setContentView; setFeatureInt later installs
		// the title layout that holds R.id.title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explorer);

		// Prefixing folders with '/' sorts them ahead of most files, since '/' orders before
		// digits and letters. Names are compared ignoring case, so 'Data' sorts next to 'data'.
		mComparator = new Comparator<File>() {

			@Override
			public int compare(File object1, File object2) {
				String fileName1;
				if (object1.isDirectory()) {
					fileName1 = "/" + object1.getName();
				} else {
					fileName1 = object1.getName();
				}

				String fileName2;
				if (object2.isDirectory()) {
					fileName2 = "/" + object2.getName();
				} else {
					fileName2 = object2.getName();
				}

				return fileName1.compareToIgnoreCase(fileName2);
			}

		};

		mTitle = ApplicationROBOTIS.SMART_DIR;

		// mPath is never assigned, so the browser always starts at the smart folder.
		if (mPath != null) {
			mTitle = mPath;
		}

		mBtnScan = (Button) findViewById(R.id.scan_button);
		setButtonText();

		mBtnScan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra(RET_STRING_PATH, mTitle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.explorer_title);
		mTitleView = (TextView) findViewById(R.id.title);
		mTitleView.setText(mTitle);
		mTitleView.setSelected(true);
		// listFiles returns null for a missing or unreadable folder; getFilesList then lists only
		// the parent entry.
		mCurrentFiles = new File(mTitle).listFiles();
		
		getFilesList();

		getListView().setOnItemClickListener(this);
	}

	private void getFilesList() {
		if (mCurrentFiles == null) {
			mCurrentFiles = new File[0];
		}
		if (mComparator == null) {
			return;
		}
		Arrays.sort(mCurrentFiles, mComparator);
		int i = 1;
		// One slot more than the files, for '..' at index 0. Directories keep the '/' prefix so
		// that the adapter can pick the folder icon.
		mItems = new String[mCurrentFiles.length + 1];
		mItems[0] = "..";
		for (File file : mCurrentFiles) {
			if (!file.isDirectory()) {
				mItems[i++] = file.getName();
			} else {
				mItems[i++] = "/" + file.getName();
			}
		}

		setListAdapter(new MyArrayAdapter(this));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		if (position == 0) {
			// '..' does nothing at ROBOPLUS_DIR. Elsewhere the last segment is cut, so '/a/b/c'
			// becomes '/a/b'.
			if (!mTitle.equals(ApplicationROBOTIS.ROBOPLUS_DIR)) {
				mTitle = mTitle.substring(0, mTitle.lastIndexOf("/"));
				mTitleView.setText(mTitle);
				mCurrentFiles = new File(mTitle).listFiles();
				getFilesList();
				setButtonText();
			}
		} else {
			// position - 1 maps the row back to mCurrentFiles, skipping '..'. Tapping a file does
			// nothing.
			if (mCurrentFiles[position - 1].isDirectory()) {
				mTitle = mCurrentFiles[position - 1].getAbsolutePath();
				mTitleView.setText(mTitle);
				mCurrentFiles = new File(mCurrentFiles[position - 1].getAbsolutePath()).listFiles();
				getFilesList();
				setButtonText();
			}
		}
	}

	public void setButtonText(){
		String currentFolder = "";
		try {
			// Takes the last path segment, so '/mnt/sdcard/smart' gives 'smart'. For '/' the split
			// array is empty and the index is -1; the caught exception leaves the text empty.
			currentFolder = mTitle.split("/")[mTitle.split("/").length - 1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		mBtnScan.setText(String.format(getString(R.string.menu_scan), currentFolder));
	}
	
	class ViewHolder {
		ImageView iv;
		TextView tv;
	}

	class MyArrayAdapter extends ArrayAdapter {
		Context context;

		public MyArrayAdapter(Context context) {
			super(context, R.layout.list_item, mItems);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_item, null);

				holder.iv = (ImageView) convertView.findViewById(R.id.item_image);
				holder.tv = (TextView) convertView.findViewById(R.id.item_text);
				holder.tv.setTextSize(15);
				holder.tv.setTypeface(null, Typeface.BOLD);
				// getTextSize returns pixels, so the 15 sp text size also sets the left and row
				// padding, which then scale with screen density.
				int padding = ((int) holder.tv.getTextSize());
				holder.tv.setPadding(padding, 0, 0, 0);
				holder.tv.setSingleLine();

				convertView.setPadding(padding, padding / 2, padding / 2, padding / 2);
				holder.iv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				// The holder is cached on the row so that recycled rows skip findViewById.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Row 0 ('..') and entries with the '/' prefix get the folder icon. replaceFirst
			// strips that marker for display and leaves '..' unchanged.
			if (position == 0 || mItems[position].startsWith("/")) {
				holder.iv.setImageResource(R.drawable.icon_folder);
				holder.tv.setText(mItems[position].replaceFirst("/", ""));
			} else {
				holder.iv.setImageResource(R.drawable.icon_file);
				holder.tv.setText(mItems[position]);
			}
			return convertView;
		}
	}
}
