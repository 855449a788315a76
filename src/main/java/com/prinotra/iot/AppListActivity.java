/*
 * Shows numbered app shortcuts stored in the SQLite table "app", launches an app when its row is
 * tapped, and edits the list through a title-bar add button and a popup on each row's number.
 * onCreate loads all rows into mAppList sorted by item number. Each insert, renumber, replace or
 * delete writes the database first, then patches mAppList, re-sorts it and refreshes the adapter.
 * Installed launcher apps are gathered once on a background thread, which posts TYPE_ADD or
 * TYPE_REPLACE to mHandler so the picker dialog opens on the main thread. Row icons are fetched
 * from PackageManager, cached per row and skipped while scrolling.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.iot.db.DBHelper;
import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.quickaction.ActionItem;
import com.prinotra.quickaction.QuickAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Item numbers run from 1 to 199: the add button refuses a new row once getItemNo passes 199, and
 * the renumber dialog offers only 1 to 199.
 */
public class AppListActivity extends ListActivity implements OnScrollListener {
    /**
     * Saved rows in ascending item-number order; getItemNo reads the last entry as the largest
     * number, so every change re-sorts this list.
     */
    private ArrayList<AppRowModel> mAppList;
    private QuickAction mEditItem;
    /**
     * TYPE_ADD and TYPE_REPLACE are the message codes sent to mHandler and passed on to
     * dialogAppList, choosing between adding a row and replacing the clicked row's app.
     */
    private final int TYPE_ADD = 1;
    private final int TYPE_REPLACE = 2;
    /**
     * True while the list is touched or flung; getView then shows a placeholder instead of looking
     * up uncached icons.
     */
    private boolean mBusy = false;
    /**
     * Position in mAppList of the row whose number was last tapped, -1 until then; the renumber,
     * replace and delete actions all act on this row.
     */
    private int mClickedLineNo = -1;
    /**
     * Volatile because the loader thread clears it while the main thread reads it to ignore taps
     * during a load.
     */
    volatile boolean mIsLoading;
    
    Handler mHandler;
    AlertDialog mAppListDialog;
    Activity mActivity;
    /**
     * Null until the first add or replace request, then filled once by getInstalledAppList and
     * reused for later dialogs without reloading.
     */
    private ArrayList<InstalledAppRowModel> mInstalledAppList;
    
    InstalledAppListAdapter mInstalledAppListAdapter;
    CustomTitleBar mTitleBar;
  	
    int oldPlayposition = -1;
  	
    public AppListActivity() {
    	// Created in the constructor, so the handler binds to the looper of the thread building
    	// the activity, the main thread, and the callback may touch views; msg.what carries
    	// TYPE_ADD or TYPE_REPLACE.
    	mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// A list that finishes loading after the screen was left opens no dialog.
				if (isFinishing() || isChangingConfigurations()) return false;
				mAppListDialog = dialogAppList(msg.what);
				if(mAppListDialog.isShowing() == false) mAppListDialog.show();
				return false;
			}
		});
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mTitleBar = new CustomTitleBar(this, R.layout.list_view);
        mTitleBar.setTitle(R.string.installed_app);
        mTitleBar.getMenu().setText(getString(R.string.add_item));
        mTitleBar.getMenu().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps while the installed-app list is still loading are ignored; its dialog opens
				// by itself once the load finishes.
				if(mIsLoading == false) {
					// getItemNo goes past 199 when the numbers 1 through 199 are all taken, so no
					// further row can be added.
					if (getItemNo() > 199) {
		    			Toast.makeText(getApplicationContext(), getString(R.string.item_cant_add), Toast.LENGTH_SHORT).show();
		        	} else if (mInstalledAppList == null) {
		        		Toast.makeText(getApplicationContext(), getString(R.string.loading_list), Toast.LENGTH_SHORT).show();
		        		mInstalledAppList = new ArrayList<InstalledAppRowModel>();
		        		getInstalledAppList(mInstalledAppList, TYPE_ADD);
		        	} else {
		        		// The list is already loaded, so the picker opens straight away through
		        		// the handler.
		        		mHandler.sendEmptyMessage(TYPE_ADD);
		        	}
				}
			}
		});
        
        mAppList = new ArrayList<AppRowModel>();
        
        // initList fills mAppList before the adapter is attached, so the first layout already has
        // every row; on a database error it finishes the activity.
        initList();
        setListAdapter(new AppViewAdapter(this));
        getListView().setOnScrollListener(this);
        
  		mActivity = this;
  		mEditItem = new QuickAction(this, 2);
        // The popup actions are registered once here and act on mClickedLineNo, which is set when
        // a row's number is tapped.
        setQuickAction();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	try {
        	PackageManager pm = getPackageManager();
    		// getLaunchIntentForPackage returns null for a package with no launcher activity or
    		// one no longer installed; the resulting exception, like a failed start, ends in the
    		// toast below.
    		Intent intent = pm.getLaunchIntentForPackage(mAppList.get(position).packageName);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(intent);
        } catch (Exception e) {
        	Toast.makeText(getApplicationContext(), getString(R.string.activity_can_not_be_run), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void setQuickAction() {
    	// create quick action
        ActionItem editItem 		= new ActionItem(2, getString(R.string.change_item_no), getResources().getDrawable(R.drawable.ic_edit));
        ActionItem replaceItem 		= new ActionItem(3, getString(R.string.replace_item), getResources().getDrawable(R.drawable.ic_replace));
        ActionItem deleteItem 		= new ActionItem(4, getString(R.string.delete_item), getResources().getDrawable(R.drawable.ic_delete));
        
        // add action item 
        mEditItem.addActionItem(editItem);
        mEditItem.addActionItem(replaceItem);
        mEditItem.addActionItem(deleteItem);
        
        //setup the action item click listener
        mEditItem.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Action ids 2, 3 and 4 are the ids given to the edit, replace and delete items
				// above.
				switch (actionId) {
					case 2: { // edit
						// Choices for the new number are 1 to 199 minus the numbers held by other
						// rows; the clicked row keeps its own so the dialog can preselect it.
						// Example: rows numbered 1, 3 and the clicked 5 leave 2, 4, 5, 6 up to
						// 199.
						ArrayList<String> itemNoList = new ArrayList<String>();
						for (int i = 1; i <= 199; i++) {
							itemNoList.add(Integer.toString(i));
						}
						
						for (int i = 0; i < mAppList.size(); i++) {
							if(i != mClickedLineNo) {
								int index = itemNoList.indexOf(Integer.toString(mAppList.get(i).itemNo));
								if (index >= 0)
									itemNoList.remove(index);
							}
						}
						
						String [] items = new String[itemNoList.size()];
						itemNoList.toArray(items);
						dialogItemNo(itemNoList, items).show();
						break;
					}
					case 3: { // replace
			        	// Same lazy load as the add button but posting TYPE_REPLACE; while a load
			        	// is already running the tap is dropped.
			        	if (mInstalledAppList == null) {
			        		mInstalledAppList = new ArrayList<InstalledAppRowModel>();
			        		getInstalledAppList(mInstalledAppList, TYPE_REPLACE);
			        	} else if (mIsLoading == false) {
			        		mHandler.sendEmptyMessage(TYPE_REPLACE);
			        	}
						break;
					}
					case 4: { // delete
						// deleteItem removes the database row first and drops it from mAppList
						// only if a row was actually deleted.
						deleteItem(mClickedLineNo);
						break;
					}
				}
			}
		});
    }
    
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
    
    /**
     * While a touch scroll or fling is active, mBusy makes getView show placeholders; once the
     * list settles, icons are fetched for the rows now on screen.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	switch (scrollState)
    	{
    	case OnScrollListener.SCROLL_STATE_IDLE:
    		mBusy = false;
    		// Child i of the ListView is the row for mAppList entry first + i.
    		int first = view.getFirstVisiblePosition();
    	    int count = view.getChildCount();
    	    for(int i = 0; i < count; i++)
    	    {
    	        LinearLayout row = (LinearLayout)view.getChildAt(i);
    	        // Only rows still without a cached icon are looked up; each found icon is stored
    	        // on the model so later getView calls reuse it.
    	        if (mAppList.get(first+i).icon == null) {
	   		        try {
	   		        	PackageManager packageManager = getPackageManager();
	    		        ApplicationInfo appInfo = packageManager.getApplicationInfo(mAppList.get(first+i).packageName, 0);
	    		        Drawable icon = packageManager.getApplicationIcon(appInfo);
	    		        
	    		        if(icon != null) {
	    		        	((ImageView) row.findViewById(R.id.thumbnailImage)).setImageDrawable(icon);
	    		        	mAppList.get(first+i).icon = icon;
	    		        }
	   		        } catch (NameNotFoundException e) {
					    e.printStackTrace();
					}
    	        }
    	    }
    		break;
    	case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
    		mBusy = true;
    		break;
    	case OnScrollListener.SCROLL_STATE_FLING:
    		mBusy = true;
    		break;
    	}
    }
    
    /**
     * Reads every app row ordered by item_no into mAppList, starting it in the sorted order the
     * rest of the class keeps. Any failure shows a database error toast and finishes the activity.
     */
    public void initList() {
    	try {
	    	// open db
	    	DBHelper dbHelper = new DBHelper(getApplicationContext());
	    	SQLiteDatabase db = dbHelper.getReadableDB();
	    	String selection = null;
			String sortOrder = "item_no ASC";
			
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("app");
			// An empty column array makes the builder select all columns; the loop below needs
			// _id, item_no, title, package_name and etc to be among them.
			Cursor c = qb.query(
					db,            // The database to query 
					new String[] {},  // The columns to return from the query 
					selection,     // The columns for the where clause 
					null, // The values for the where clause 
					null,          // don't group the rows 
					null,          // don't filter by row groups 
					sortOrder      // The sort order
			);
			
			if (c != null) {
				while (c.moveToNext()) {
					mAppList.add(new AppRowModel(
							c.getInt(c.getColumnIndex("_id")), 
							c.getInt(c.getColumnIndex("item_no")), 
							c.getString(c.getColumnIndex("title")), 
							c.getString(c.getColumnIndex("package_name")), 
							c.getString(c.getColumnIndex("etc"))
					));
				}
				c.close();
			}
			
			db.close();
    	} catch (Exception e) {
    		Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
    		finish();
    	}
    }
    
    /**
     * Inserts one row from values, which must hold item_no, title and package_name, and mirrors it
     * in mAppList under the new _id; etc stays null and the icon is fetched later by getView.
     */
    public void insertItem(ContentValues values) {
    	try {
	    	int item_no = values.getAsInteger("item_no");
			String title = values.getAsString("title");
			String package_name = values.getAsString("package_name");
	    	DBHelper dbHelper = new DBHelper(getApplicationContext());
	    	SQLiteDatabase db = dbHelper.getWritableDB();
	
	    	db.beginTransaction();
	    	long new_id = db.insert("app", null, values);
	    	db.setTransactionSuccessful();
	    	db.endTransaction();
	    	
	    	// SQLiteDatabase.insert returns -1 when no row is added, so only a real row id reaches
	    	// the list.
	    	if (new_id >= 0) {
	    		mAppList.add(new AppRowModel((int)new_id, item_no, title, package_name, null));
	    		// Re-sorting puts the new row in its place by item number and keeps the largest
	    		// number last for getItemNo.
	    		Collections.sort(mAppList);
				((AppViewAdapter) getListAdapter()).notifyDataSetChanged();
				
				Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
			}
	    	
	    	db.close();
    	} catch (Exception e) {
    		Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
    		finish();
    	}
    }
    
    /**
     * Renumbers the row at positionInList, matched by its _id, then moves it to its new place in
     * the list by re-sorting.
     */
    public void changeItemNo(int positionInList, ContentValues values) {
    	try {
	    	DBHelper dbHelper = new DBHelper(getApplicationContext());
	    	SQLiteDatabase db = dbHelper.getWritableDB();
	    	db.beginTransaction();
	    	
	    	String where = "_id=" + mAppList.get(positionInList).id;
	    	long count = db.update(
	    				"app",  // The table to update    
						values, // The values for the fields
						where,	// The columns for the where clause 
						null	// The values for the where clause
			);
	    	
	    	db.setTransactionSuccessful();
	    	db.endTransaction();
	    	
	    	// update returns how many rows changed; 0 means no row had this _id, and the list is
	    	// left alone.
	    	if (count > 0) {
	    		// item_no arrives as a String from dialogItemNo, so it goes through toString and
	    		// is parsed, e.g. "12" becomes 12.
	    		mAppList.get(positionInList).itemNo = Integer.parseInt(values.get("item_no").toString());
	    		Collections.sort(mAppList);
				((AppViewAdapter) getListAdapter()).notifyDataSetChanged();
				
				Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
			}
	    	
	    	db.close();
    	} catch(Exception e) {
    		Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
    		finish();
    	}
    }
    
    /**
     * Points the row at positionInList to another app by rewriting title and package_name; its
     * item number, and so its place in the list, stay the same.
     */
    public void replaceItem(int positionInList, ContentValues values) {
    	try {
	    	DBHelper dbHelper = new DBHelper(getApplicationContext());
	    	SQLiteDatabase db = dbHelper.getWritableDB();
	    	db.beginTransaction();
			
	    	String where = "_id=" + mAppList.get(positionInList).id;
	    	long count = db.update(
	    				"app",  // The table to update    
						values, // The values for the fields
						where,	// The columns for the where clause 
						null	// The values for the where clause
			);
	    	
	    	db.setTransactionSuccessful();
	    	db.endTransaction();
	    	
	    	if (count > 0) {
	    		// Clearing the cached icon makes getView or the idle scroll handler fetch the new
	    		// package's icon.
	    		mAppList.get(positionInList).icon = null;
	    		mAppList.get(positionInList).title = values.get("title").toString();
	    		mAppList.get(positionInList).packageName = values.get("package_name").toString();
	    		Collections.sort(mAppList);
				((AppViewAdapter) getListAdapter()).notifyDataSetChanged();
				
				Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
			}
	    	db.close();
    	} catch(Exception e) {
    		Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
    		finish();
    	}
    }
    
    /**
     * Deletes the row at positionInList by _id and removes it from mAppList when the database
     * reports a deleted row.
     */
    public void deleteItem(int positionInList) {
    	try {
	    	DBHelper dbHelper = new DBHelper(getApplicationContext());
	    	SQLiteDatabase db = dbHelper.getWritableDB();
	    	db.beginTransaction();
	    		    	
	    	String where = "_id=" + mAppList.get(positionInList).id;
	    	long count = db.delete(
	    			"app",  // The table to delete from  
					where,	  // The columns for the where clause 
					null	  // The values for the where clause
			);
	    	
	    	db.setTransactionSuccessful();
	    	db.endTransaction();
	    	
	    	if (count > 0) {
	    		mAppList.remove(positionInList);
				Collections.sort(mAppList);
				
				((AppViewAdapter) getListAdapter()).notifyDataSetChanged();
				
				Toast.makeText(getApplicationContext(), getString(R.string.item_deleted), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_deleted), Toast.LENGTH_SHORT).show();
			}
	    	
	    	db.close();
    	} catch(Exception e) {
    		Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
    		finish();
    	}
    }
    
    /**
     * Picks the number for a new row: normally one past the largest, which is last because
     * mAppList is sorted, e.g. rows 3 and 7 give 8 and an empty list gives 1.
     */
    public int getItemNo() {
    	int itemNo = 1;
    	if (mAppList.size() > 0) itemNo = mAppList.get(mAppList.size() - 1).itemNo + 1;
    	
    	// Past 199 it falls back to the first gap. Example: rows 1, 2, 4 to 199 (198 rows) first
    	// give 200; with fewer than 199 rows it restarts at 1, and the loop raises it to 2 and
    	// then 3 while each position matches its number, stopping at the gap. With all 199 numbers
    	// taken, the loop ends at 200, which the add button rejects.
    	if (itemNo > 199) {
    		// If the first row's number is above 1, this 1 stands, because the loop changes itemNo
    		// only while entry i holds number i + 1.
    		if (mAppList.size() < 199) itemNo = 1;
    		for (int i=0; i < mAppList.size(); i++) {
    			if (mAppList.get(i).itemNo == i + 1) {
    				itemNo = mAppList.get(i).itemNo + 1;
    			}
    		}
    	}
    	return itemNo;
    }

    /**
     * Single-choice dialog over the free numbers, with the clicked row's current number checked on
     * opening. itemNoList and items hold the same strings in the same order, so a choice index
     * maps straight to its number.
     */
    public AlertDialog dialogItemNo(final ArrayList<String> itemNoList, final String [] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.select_new_item_no));
		builder.setSingleChoiceItems(items, itemNoList.indexOf(Integer.toString(mAppList.get(mClickedLineNo).itemNo)), new DialogInterface.OnClickListener() {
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
     * Builds the picker over mInstalledAppList; type decides whether a tap adds a new row or
     * replaces the app of the row at mClickedLineNo, and the dialog is dismissed after either
     * write.
     */
    public AlertDialog dialogAppList(final int type) {
		View installedAppListView = mActivity.getLayoutInflater().inflate(R.layout.list_view_installed_app, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.add_app_item));
		builder.setView(installedAppListView);
		final AlertDialog dialog = builder.create();
		
		
		ListView listView = (ListView) installedAppListView.findViewById(R.id.installedAppList);
		listView.setClickable(true);
		listView.setFocusable(true);
		listView.setAdapter(new InstalledAppListAdapter(mActivity, mInstalledAppList));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (type == TYPE_ADD) {
					ContentValues values = new ContentValues();
					// The number is computed at tap time, so it reflects the list as it stands
					// when the app is picked.
					values.put("item_no", getItemNo());
					values.put("title", mInstalledAppList.get(position).title);
					values.put("package_name", mInstalledAppList.get(position).packageName);
					
					insertItem(values);
				} else if (type == TYPE_REPLACE) {
					ContentValues values = new ContentValues();
					values.put("title", mInstalledAppList.get(position).title);
					values.put("package_name", mInstalledAppList.get(position).packageName);
					
					replaceItem(mClickedLineNo, values);
				}
				dialog.dismiss();
			}
		});
		return dialog;
	}
    
    /**
     * Looks up the icon for rowModel's package, shows it in the row and caches it on the model so
     * later calls skip PackageManager.
     */
    public void setImageThumbnail(AppRowWrapper wrapper, AppRowModel rowModel) {
    	try {
	        PackageManager packageManager = getPackageManager();
	        ApplicationInfo appInfo = packageManager.getApplicationInfo(rowModel.packageName, 0);
	        Drawable icon = packageManager.getApplicationIcon(appInfo);
	        
	        if(icon != null) {
	        	wrapper.getThumbnailImage().setImageDrawable(icon);
	        	rowModel.icon = icon;
	        }
    	} catch (NameNotFoundException e) {
		    e.printStackTrace();
		    // An uninstalled app's row shows no icon left over from a recycled row.
		    wrapper.getThumbnailImage().setImageResource(R.drawable.ic_no_image);
		}
    }
    
    /**
     * Queries every activity shown in the launcher (ACTION_MAIN with CATEGORY_LAUNCHER), sorted by
     * display name, and adds one entry per activity with its app's icon, label and package; an app
     * with several launcher activities therefore appears more than once.
     */
    private void getInstalledAppList(final ArrayList<InstalledAppRowModel> installedAppList, final int type) {
    	// Set before the thread starts, so a tap right after this one sees the list loading.
    	mIsLoading = true;
    	new Thread(new Runnable() {
			@Override
			public void run() {
				PackageManager packageManager = getPackageManager();
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> resInfos = packageManager.queryIntentActivities(mainIntent, 0);
				Collections.sort(resInfos, new ResolveInfo.DisplayNameComparator(packageManager));
				
				for(ResolveInfo info : resInfos) {
					ApplicationInfo appInfo = info.activityInfo.applicationInfo;
					mInstalledAppList.add(
						new InstalledAppRowModel(
							packageManager.getApplicationIcon(appInfo),
							String.valueOf(packageManager.getApplicationLabel(appInfo)),
							appInfo.packageName
						) 	
					);
				}
				// Re-sorts by the stored application label, ignoring case; these labels can differ
				// from the activity labels used for the sort above.
				Collections.sort(installedAppList);
				
				// Posts the request type so the main thread opens the matching dialog; loading is
				// marked finished only after the post.
				mHandler.sendEmptyMessage(type);
				mIsLoading = false;
			}
		}).start();
    }
    
    /**
     * Rows of the installed-app picker; recycled views are reused through the InstalledAppWrapper
     * stored in their tag.
     */
    public class InstalledAppListAdapter extends ArrayAdapter<InstalledAppRowModel> {
		private Activity _activity;
		
		public InstalledAppListAdapter(Activity context, ArrayList<InstalledAppRowModel> objects) {
			super(context, R.layout.list_view_installed_app_item, objects);
			_activity = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			InstalledAppRowModel rowModel = mInstalledAppList.get(position);
			InstalledAppWrapper wrapper = null;
	        
			if(row == null) {
				LayoutInflater inflater = _activity.getLayoutInflater();
				row = inflater.inflate(R.layout.list_view_installed_app_item, null);
				
				wrapper = new InstalledAppWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (InstalledAppWrapper)row.getTag();
			}
	        
			// An entry without an icon leaves the image view as it was, and an OutOfMemoryError
			// while setting an icon is swallowed so the row still shows its text.
			if (rowModel.icon != null) {
				try {
					wrapper.getIcon().setImageDrawable(rowModel.icon);
				} catch(OutOfMemoryError e) {}
			}
			
			wrapper.getTitle().setText(rowModel.title);
			wrapper.getPackageName().setText(rowModel.packageName);
			return row;
		}
	}
    
    /**
     * Caches the three views of a picker row, each found by id on first use.
     */
    class InstalledAppWrapper {
    	ImageView icon = null;
    	TextView title = null;
    	TextView packageName = null;
    	View base = null;
    	
    	InstalledAppWrapper(View base) {
    		this.base = base;
    	}
    	
    	ImageView getIcon() {
    		if (icon == null) {
    			icon = (ImageView) base.findViewById(R.id.icon);
    		}
    		return icon;
    	}
    	
    	TextView getTitle() {
    		if (title == null) {
    			title = (TextView) base.findViewById(R.id.appName);
    		}
    		return title;
    	}
    	
    	TextView getPackageName() {
    		if (packageName == null) {
    			packageName = (TextView) base.findViewById(R.id.packageName);
    		}
    		return packageName;
    	}
    }
    
    /**
     * Installed-app entry sorted by title ignoring case; a null title counts as an empty string
     * and sorts first.
     */
    class InstalledAppRowModel implements Comparable<Object> {
    	Drawable icon;
    	String title;
    	String packageName;
    	
        public InstalledAppRowModel(Drawable icon, String title, String packageName) {
        	this.icon = icon;
        	this.title = title;
        	this.packageName = packageName;
        }
        
        @Override
        public int compareTo(Object another) {
        	String value1 = "";
        	String value2 = "";
        	
        	if (this.title != null) value1 = this.title;
        	if (((InstalledAppRowModel)another).title != null) value2 = ((InstalledAppRowModel)another).title;
        	
        	return value1.compareToIgnoreCase(value2);
        }
    }
    
    /**
     * Adapter over mAppList whose getItem and getItemId return the position itself, so callers
     * index mAppList directly; it also handles taps on a row's number.
     */
    private class AppViewAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater mInflater;
        
        public AppViewAdapter (Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mAppList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View row = convertView;
            AppRowWrapper wrapper = null;
            
            if (row == null) {
            	row = (LinearLayout) mInflater.inflate(R.layout.list_view_app_item, parent, false);
                wrapper = new AppRowWrapper(row);
                
                row.setTag(wrapper);
            } else {
            	wrapper = (AppRowWrapper) row.getTag();
            }
    		
    		AppRowModel rowModel = mAppList.get(position);
    		
    		wrapper.getItemNo().setText(Integer.toString(rowModel.itemNo));
    		// The number view carries its row position so onClick can record which row the popup
    		// acts on.
    		wrapper.getItemNo().setTag(position);
    		wrapper.getItemNo().setOnClickListener(this);
    		wrapper.getTitle().setText(rowModel.title);
    		
    		// When the list is not scrolling, a missing icon is fetched and cached now; while
    		// scrolling, the row shows its cached icon or the placeholder, and the fetch waits for
    		// onScrollStateChanged when the list goes idle.
    		if (mBusy == false) {
				if (rowModel.icon == null) {
		        	setImageThumbnail(wrapper, rowModel);
				} else {
					wrapper.getThumbnailImage().setImageDrawable(rowModel.icon);
				}	
			} else {
				if (rowModel.icon == null) {
					wrapper.getThumbnailImage().setImageResource(R.drawable.ic_no_image);
				} else {
					wrapper.getThumbnailImage().setImageDrawable(rowModel.icon);
				}      		
    		}
    		
            return row;
    	}
        
        @Override
        public void onClick(View v) {
        	mEditItem.show(v);
        	mClickedLineNo = Integer.parseInt((v.getTag()).toString());
        }
    }
}
