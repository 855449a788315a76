/*
 * Shows the numbered text items stored in the "text" database table and lets the user add,
 * renumber, edit and delete them. onCreate loads the rows into mTextList, sorts them by item
 * number and binds them through TextViewAdapter. Each change is written to the database first;
 * only when it succeeds is mTextList updated, re-sorted and the adapter refreshed. Tapping an
 * item-number cell records that row in mClickedLineNo and opens a quick-action menu, and its
 * renumber, replace and delete actions all apply to that row. Tapping a row opens PreViewActivity
 * with the row's text.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.prinotra.iot.db.DBHelper;
import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.quickaction.ActionItem;
import com.prinotra.quickaction.QuickAction;
import com.prinotra.quickaction.QuickAction.OnActionItemClickListener;

import java.util.ArrayList;
import java.util.Collections;

public class TextListActivity extends ListActivity {
	public static String TEXT_TYPE = "text";
	public static String NUMBER_TYPE = "number";

	CustomTitleBar mTitleBar;

	Activity mActivity;
	/**
	 * Rows kept sorted by item number. List positions, the adapter and mClickedLineNo all index
	 * into this list.
	 */
	ArrayList<TextRowModel> mTextList;
	/**
	 * Position in mTextList of the row whose item-number cell was tapped last. It is -1 until
	 * then, and the quick-action and dialog handlers read it.
	 */
	int mClickedLineNo = -1;
	QuickAction mEditItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTitleBar = new CustomTitleBar(this, R.layout.list_view);
		mTitleBar.setTitle(R.string.text);
		
		mTitleBar.getMenu().setText(getString(R.string.add_item));
	    mTitleBar.getMenu().setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Item numbers run from 1 to 199, and getItemNo returns more than 199 only when
				// every number in that range is in use.
				if (getItemNo() > 199) {
					Toast.makeText(getApplicationContext(), getString(R.string.item_cant_add), Toast.LENGTH_SHORT).show();
				}
				else {
					// A null old text makes the dialog insert a new item instead of replacing an
					// existing one.
					dialogText(null).show();
				}
			}	    	
	    });
		
		mTextList = new ArrayList<TextRowModel>();
		initList();
		// Sorted again with TextRowModel.compareTo, the same order that every later edit restores.
		Collections.sort(mTextList);
		
		this.setListAdapter(new TextViewAdapter(this));
		
		mActivity = this;
		
		mEditItem =  new QuickAction(this, 2);
		setQuickAction();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Intent intent = new Intent(getApplicationContext(), PreViewActivity.class);
		intent.putExtra("type", TEXT_TYPE);
		intent.putExtra("text", mTextList.get(position).text);
		startActivity(intent);
	}
	
	/**
	 * Adds the three row actions and sends each action id to its handler: 2 renumbers, 3 replaces
	 * the text and 4 deletes. Each acts on the row at mClickedLineNo.
	 */
	public void setQuickAction() {
		ActionItem editItem = new ActionItem(2, getString(R.string.change_item_no), getResources().getDrawable(R.drawable.ic_edit));
		ActionItem replaceItem = new ActionItem(3, getString(R.string.replace_item), getResources().getDrawable(R.drawable.ic_replace));
		ActionItem deleteItem = new ActionItem(4, getString(R.string.delete_item), getResources().getDrawable(R.drawable.ic_delete));
		
		mEditItem.addActionItem(editItem);
		mEditItem.addActionItem(replaceItem);
		mEditItem.addActionItem(deleteItem);
		
		mEditItem.setOnActionItemClickListener(new OnActionItemClickListener(){
			@Override
			public void onItemClick(QuickAction source, int pos,
					int actionId) {
				switch (actionId) {
				case 2:
					// Offers the numbers 1 to 199 minus those used by other rows. The clicked row
					// keeps its own number so it can be preselected. Example: other rows use 1 and
					// 3 and the clicked row has 2, so the offered list is 2, 4, 5, ... 199.
					ArrayList<String> itemNoList = new ArrayList<String>();
					for (int i=1; i<=199; i++) {
						itemNoList.add(Integer.toString(i));
					}
					for (int i=0; i<mTextList.size(); i++) {
						if (i != mClickedLineNo) {
							int no = itemNoList.indexOf(Integer.toString(mTextList.get(i).itemNo));
							if (no >= 0) {
								itemNoList.remove(no);
							}
						}
					}
					String[] items = new String[itemNoList.size()];
					itemNoList.toArray(items);
					dialogItemNo(itemNoList, items).show();
					
			      break;
				case 3:
					dialogText(mTextList.get(mClickedLineNo).text).show();
					break;
				case 4:
					deleteItem(mClickedLineNo);
					break;
				}
			}
	    });
	}
		
	/**
	 * Reads every row of the text table ordered by item_no and appends each one to mTextList. On
	 * any exception it shows a toast and closes the activity.
	 */
	public void initList() {
		try {
			DBHelper dbHelper = new DBHelper(getApplicationContext());
			
			SQLiteDatabase db = dbHelper.getReadableDB();
			
			String[] selectionArgs = null;
			String orderBy = "item_no ASC";
			
		    SQLiteQueryBuilder sqp = new SQLiteQueryBuilder();
		    sqp.setTables("text");
		    
		    // An empty projection makes SQLiteQueryBuilder select every column, and the reads
		    // below depend on that.
		    String[] projection = {}; //Which columns to return
		    String inSelection = null;
		    
		    // Make the query.
		    Cursor cursor = sqp.query(db, projection, inSelection, selectionArgs, null, null, orderBy);
		
		    if (cursor != null) {
				while(cursor.moveToNext()) {
					mTextList.add(new TextRowModel( 
							cursor.getInt(cursor.getColumnIndex("_id")), 
							cursor.getInt(cursor.getColumnIndex("item_no")),
							cursor.getString(cursor.getColumnIndex("text")),
							cursor.getString(cursor.getColumnIndex("type")), 
							cursor.getString(cursor.getColumnIndex("etc"))));
				}
				cursor.close();
			}
			db.close();
		} catch(Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	
	/**
	 * Expects item_no and text in values. The id returned by insert becomes the in-memory row's
	 * id, and its type and etc start as null.
	 */
	public void insertItem(ContentValues values) {
		try {
			int itemNo = values.getAsInteger("item_no").intValue();
			String text = values.getAsString("text");
			DBHelper dbHelper = new DBHelper(getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDB();
			
			db.beginTransaction();
			long rowId = db.insert("text", null, values);
			// Marking the transaction successful before endTransaction commits it; without this
			// call the write would be rolled back.
			db.setTransactionSuccessful();
			db.endTransaction();
			
			// insert returns -1 on failure, so only a non-negative id adds the row to the list.
			if (rowId >= 0) {
				mTextList.add(new TextRowModel((int)rowId, itemNo, text, null, null));
				Collections.sort(mTextList);
				((TextViewAdapter)getListAdapter()).notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
			}
			
			db.close();
		} catch(Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	/**
	 * Updates the database row whose _id belongs to mTextList[lineNo]. The picker stores item_no
	 * as a String, so the value is parsed back from its text before it goes into the model.
	 */
	public void changeItemNo(int lineNo, ContentValues values) {
		try {
			DBHelper dbHelper = new DBHelper(getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDB();
			
			db.beginTransaction();
			String whereClause = "_id=" + mTextList.get(lineNo).id;
			long count = db.update("text", values, whereClause, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			
			if (count > 0) {
				mTextList.get(lineNo).itemNo = Integer.parseInt(values.get("item_no").toString());
				// Re-sorting moves the row to the place of its new number, so lineNo may no longer
				// point to it afterwards.
				Collections.sort(mTextList);
				((TextViewAdapter)getListAdapter()).notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
			}
			db.close();
		} catch(Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * values must hold text. etc is copied into the model only when present; otherwise the old etc
	 * is kept.
	 */
	public void replaceItem(int lineNo, ContentValues values) {
		try {
			DBHelper dbHelper = new DBHelper(getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDB();
			
			db.beginTransaction();
			String whereClause = "_id=" + mTextList.get(lineNo).id;
			long count = db.update("text", values, whereClause, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			
			if (count > 0) {
				mTextList.get(lineNo).text = values.get("text").toString();
				if (values.get("etc") != null) {
					mTextList.get(lineNo).etc = values.get("etc").toString();
				}
				
				Collections.sort(mTextList);
				((TextViewAdapter)getListAdapter()).notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
			}
			db.close();
		} catch(Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Deletes by the row's _id, then removes the same position from the list.
	 */
	public void deleteItem(int lineNo) {
		try {
			DBHelper dbHelper = new DBHelper(getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDB();
			
			db.beginTransaction();
			String whereClause = "_id=" + mTextList.get(lineNo).id;
			long count = db.delete("text", whereClause, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			
			if (count > 0) {
				mTextList.remove(lineNo);
				Collections.sort(mTextList);
				((TextViewAdapter)getListAdapter()).notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), getString(R.string.item_deleted), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_deleted), Toast.LENGTH_SHORT).show();
			}
			db.close();
		} catch(Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Picks the number for a new item: the last (highest) number plus one, or, once that passes
	 * 199, the first free number counting from 1. Example with numbers 1, 2, 5, 199: 199+1 = 200
	 * is too high and the list has fewer than 199 rows, so no restarts at 1. The loop matches 1 at
	 * index 0 and 2 at index 1, giving 3, and nothing after that, so it returns 3. An empty list
	 * gives 1.
	 */
	public int getItemNo() {
		int no=1;
		if (mTextList.size() > 0) no = mTextList.get(mTextList.size()-1).itemNo + 1;

		if (no > 199) {
			if (mTextList.size() < 199) no = 1;
			
			for (int i=0; i<mTextList.size(); i++) {
				// In a sorted list without duplicates, itemNo equals i+1 only up to the first gap,
				// so the last match gives the number that fills that gap.
				if (mTextList.get(i).itemNo == (i+1)) {
					no = mTextList.get(i).itemNo + 1;
				}
			}
		}
		
		return no;
	}
	
	/**
	 * Single-choice picker over items that preselects the clicked row's current number. Picking an
	 * entry stores it through changeItemNo and closes the dialog.
	 */
	public AlertDialog dialogItemNo(ArrayList<String> itemNoList, String[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.select_new_item_no));
		builder.setSingleChoiceItems(items, itemNoList.indexOf(Integer.toString(mTextList.get(mClickedLineNo).itemNo)), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	ContentValues values = new ContentValues();
		    	values.put("item_no", items[item]);
		    	changeItemNo(mClickedLineNo, values);
		        dialog.dismiss();
		    }
		});
		return builder.create();
	}
	
	/**
	 * Builds the text dialog. Any way of ending it, whether Enter, a touch outside or the back
	 * key, reaches the dismiss listener. A non-null oldText fills the field, puts the cursor at
	 * its end and later replaces the clicked row's text; null inserts a new item numbered by
	 * getItemNo.
	 */
	public AlertDialog dialogText(final String oldText) {
		View layout = mActivity.getLayoutInflater().inflate(R.layout.dialog_single_edittext,
		                               null);
		
		final EditText editText = (EditText) layout.findViewById(R.id.text);
		
		editText.setWidth(getWindowManager().getDefaultDisplay().getWidth());
	
		if (oldText != null) {
			editText.setText(oldText);
			editText.setSelection(oldText.length());
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.add_text_item));
        builder.setView(layout);
        
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        
        // Save the entered text whenever the dialog closes
    	dialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				String text = editText.getText().toString().trim();
				
				// Empty input is ignored
            	if (text.length() > 0) {
            		ContentValues values = new ContentValues();
            		if (oldText != null) {
                		values.put("text", text.toString());
                		replaceItem(mClickedLineNo, values);
            		}
            		else {
	                	values.put("item_no", getItemNo());
	                	values.put("text", text.toString());
	                	
	                	insertItem(values);
            		}
            	}
			}
    	});
    	
    	
    	editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter closes the dialog on key-up, and closing it saves through the dismiss
				// listener.
				if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		
		return dialog;
	}
	
	
	/**
	 * Returns the live list itself, so a subclass such as the speech list reads the same rows the
	 * adapter shows.
	 */
	public ArrayList<TextRowModel> getList() {
		return mTextList;
	}
	
	/**
	 * Binds mTextList rows to list_view_text_item views and acts as the click listener for every
	 * row's item-number cell.
	 */
	class TextViewAdapter extends BaseAdapter implements OnClickListener {
		private LayoutInflater mInflater;

		public TextViewAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public int getCount() {
			return mTextList.size();
		}

		public Object getItem(int position) {
			// Returns the position instead of a row; row data is read from mTextList.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			TextRowWrapper wrapper;
			// A recycled row carries its TextRowWrapper in its tag, so its child views are looked
			// up only once per row view.
			if (row == null) {
				row = (LinearLayout) mInflater.inflate(R.layout.list_view_text_item, parent, false);

				wrapper = new TextRowWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (TextRowWrapper) row.getTag();
			}

			TextRowModel rowModel = mTextList.get(position);

			wrapper.getItemNo().setText(Integer.toString(rowModel.itemNo));
			// The position stored in the tag tells onClick which row was tapped, and it is
			// rewritten each time the view is rebound to another row.
			wrapper.getItemNo().setTag(position);
			wrapper.getItemNo().setOnClickListener(this);
			wrapper.getItemNo().setTextColor(rowModel.color);

			wrapper.getText().setText(rowModel.text);
			wrapper.getText().setTextColor(rowModel.color);
			
			return row;
		}
		@Override
		public void onClick(View v) {
			// The menu is shown first and the row is recorded next. The action handlers read
			// mClickedLineNo only later, when an action is picked.
			mEditItem.show(v);
			mClickedLineNo = Integer.parseInt(v.getTag().toString());
		}
	}
}
