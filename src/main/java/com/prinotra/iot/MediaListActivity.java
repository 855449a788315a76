/*
 * Lists the media rows of one type (background image, foreground image, audio or video) stored in
 * the SQLite table "media", and lets the user add, renumber, replace, delete, preview or play
 * them. Rows are loaded in onCreate into mMediaList, which backs the list adapter and is re-sorted
 * after every change. Adding or replacing launches a camera, gallery, crop or audio picker
 * activity, and onActivityResult turns the result into a database insert or update, copying audio
 * and video files in CopyTask first. mActionType (1 add, 3 replace), mClickedLineNo and
 * mQuickActionView carry the user's choice from the quick-action popups to the result handlers.
 * Thumbnails are cached on each row model, built lazily for images and by VideoThumbnailTask for
 * videos.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.prinotra.camera.CropImage;
import com.prinotra.iot.db.DBHelper;
import com.prinotra.iot.util.CustomMediaScanner;
import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.quickaction.ActionItem;
import com.prinotra.quickaction.QuickAction;
import com.prinotra.quickaction.QuickAction.OnActionItemClickListener;
import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class MediaListActivity extends ListActivity
		implements OnScrollListener {
	
	/**
	 * These strings are written to the "type" column, used in initList's row filter and passed as
	 * the "type" extra to the preview screen.
	 */
	public static String MEDIA_TYPE_BG_IMAGE = "bg";
	public static String MEDIA_TYPE_FG_IMAGE = "fg";	
	public static String MEDIA_TYPE_AUDIO = "audio";
	public static String MEDIA_TYPE_VIDEO = "video";
	
	/**
	 * Request codes for startActivityForResult; a PICK_FROM_CAMERA result falls through into the
	 * PICK_FROM_GALLERY handling in onActivityResult.
	 */
	private final int PICK_FROM_GALLERY = 1;
	private final int PICK_FROM_CAMERA = 2;
	private final int CROP_FROM_CAMERA = 3;
	private final int PICK_FROM_AUDIO = 4;
	
	/**
	 * True while the list is being touch-scrolled or flung; getView then shows only cached
	 * thumbnails or a placeholder instead of decoding files.
	 */
	private boolean mBusy = false;	
	
	private QuickAction mAddItem;
	private QuickAction mEditItem;
	private QuickAction mReplaceItemImage;
	private QuickAction mReplaceItemAudio;
	
	/**
	 * Adapter positions index this list directly, so mClickedLineNo and the positions used by the
	 * player and preview are indexes into it as last sorted.
	 */
	private ArrayList<MediaRowModel> mMediaList;	
	private View mQuickActionView;	
	
	/**
	 * Holds the URI of the captured or picked media until it is sent to the crop screen; it is
	 * kept across activity recreation.
	 */
	private Uri mMediaCaptureUri; //Camera capture    	
	private String mMediaType = MEDIA_TYPE_BG_IMAGE;
	/**
	 * 1 means the next media result adds a new row; 3 means it replaces the row at mClickedLineNo;
	 * any other value makes the result handlers skip the database write.
	 */
	private int mActionType = 1; 
	/**
	 * List index of the row whose item-number view was last tapped; -1 until a row is tapped.
	 */
	private int mClickedLineNo = -1;
	/**
	 * Time in milliseconds when a capture was launched; returned videos are matched by DATE_TAKEN
	 * at or after it.
	 */
	private long mCameraActionTime = -1;	
	CustomMediaScanner mCustomMediaScanner;
	
	Activity mActivity;
	SharedPreferences mPref;	
	CustomTitleBar mTitleBar;
	
	MediaPlayer mPlayer;
	/**
	 * Position of the row whose audio is playing, or -1; tapping that same row again stops
	 * playback instead of restarting it.
	 */
	int oldPlayposition =-1;

	@Override
	public void onCreate(Bundle savedInstanceState) {        	
		super.onCreate(savedInstanceState);

		// The activity can be recreated while a launched activity is in front, so these values are
		// restored to let the pending result still know whether to add or replace and which row.
		if (savedInstanceState != null) {
			String savedUri = savedInstanceState.getString("mMediaCaptureUri");
			if(savedUri != null)
				mMediaCaptureUri = Uri.parse(savedUri);
			mActionType = savedInstanceState.getInt("mActionType");
			mClickedLineNo = savedInstanceState.getInt("mClickedLineNo");
		}
		
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
		mTitleBar = new CustomTitleBar(this, R.layout.list_view);
		mTitleBar.getMenu().setText(getString(R.string.add_item));
		mTitleBar.getMenu().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At most 199 numbers are allowed; getItemNo returns more than 199 only when no
				// free number was found.
				if (getItemNo() > 199)
					Toast.makeText(getApplicationContext(), 
							getString(R.string.item_cant_add), Toast.LENGTH_SHORT).show();				
				else
					mAddItem.show(v);
			}
		});		
		// One player is reused for every row; each tap resets it before loading a new source.
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Clearing the playing position lets the next tap on the same row start it again
				// instead of stopping it.
				oldPlayposition = -1;
			}
		});
		mMediaList = new ArrayList<MediaRowModel>();
		initList();
		// Rows are loaded in item_no order and then sorted by MediaRowModel's own ordering, which
		// every later change also applies.
		Collections.sort(mMediaList);
		setListAdapter(new MediaViewAdapter(this));
		getListView().setOnScrollListener(this);
		mActivity = this;

		mAddItem = new QuickAction(this, QuickAction.HORIZONTAL);
		mEditItem = new QuickAction(this, QuickAction.VERTICAL);		
		mReplaceItemImage = new QuickAction(this, QuickAction.VERTICAL);
		mReplaceItemAudio = new QuickAction(this, QuickAction.VERTICAL);		
		setQuickAction();
		mCustomMediaScanner = new CustomMediaScanner(getApplicationContext(), CustomMediaScanner.WAITING_LIMIT_TIME);		
		// getView never decodes video thumbnails, so they are generated for every row in the
		// background.
		if (mMediaType.equals(MEDIA_TYPE_VIDEO))
			new VideoThumbnailTask().execute(VideoThumbnailTask.REFRESH_ALL);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A null URI is stored as null and skipped on restore.
		outState.putString("mMediaCaptureUri", mMediaCaptureUri != null ? 
				mMediaCaptureUri.toString() : null);
		outState.putInt("mActionType", mActionType);
		outState.putInt("mClickedLineNo", mClickedLineNo);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mPlayer != null)
			mPlayer.release();
		
		// Recycling the cached thumbnails frees their pixel memory once the list can no longer
		// show them.
		for (MediaRowModel model : mMediaList) {
			if (model.bitmap != null) {
				model.bitmap.recycle();
				model.bitmap = null;
			}
		}
	}	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// For audio, a tap toggles playback of that row; other types open the preview screen.
		if (mMediaType.equals(MEDIA_TYPE_AUDIO))
		{
			final int playPosition = position;
			try
			{
				if(playPosition == oldPlayposition){
					mPlayer.reset();
					oldPlayposition = -1;
				}else{
					mPlayer.reset();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.setDataSource(mMediaList.get(playPosition).path);
					// prepare() is synchronous, so the file is loaded on the UI thread before
					// start().
					mPlayer.prepare();
					mPlayer.start();					
					oldPlayposition = playPosition;
				}
			}
			catch (Exception e)
			{
				// A failed load only prints the trace; oldPlayposition keeps its previous value.
				e.printStackTrace();
			}
			
		} else {
			Intent intent = new Intent(getApplicationContext(), PreViewActivity.class);
			intent.putExtra("type", mMediaType);
			intent.putExtra("path", mMediaList.get(position).path);
			intent.putExtra("dpi", mMediaList.get(position).dpi);
			startActivity(intent);
		}
	}

	// quick action 동작 정의 함수
	private void setQuickAction() {
		// The action ids decide each popup's branch: 11 to 14 add, 2 to 4 edit, 31 and 32 replace
		// an image, 33 and 34 replace audio.
		ActionItem addItemFromCamera = new ActionItem(11, 
				getString(R.string.add_item_from_camera), null);
		ActionItem addItemFromGallery = new ActionItem(12, 
				getString(R.string.add_item_from_gallery), null);
		ActionItem addItemFromInternal = new ActionItem(13, 
				getString(R.string.add_item_from_internal), null);
		ActionItem addItemFromExternal = new ActionItem(14, 
				getString(R.string.add_item_from_external), null);
		
		// Audio lists offer the internal and external audio stores; image and video lists offer
		// camera and gallery.
		if (mMediaType.equals(MEDIA_TYPE_AUDIO)) {
			mAddItem.addActionItem(addItemFromInternal);
			mAddItem.addActionItem(addItemFromExternal);			
		} else {
			mAddItem.addActionItem(addItemFromCamera);
			mAddItem.addActionItem(addItemFromGallery);
		}

		// 동작 중 하나가 일어 났을때 실행 되는 곳
		mAddItem.setOnActionItemClickListener(new OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// "add item" 버튼을 누른 경우
				mActionType = 1;				
				switch (actionId) {
					case 11:
						doTakePhotoAction();
						break;
					case 12:
						doTakeGalleryAction();
						break;
					case 13:  //Internal
						doTakeAudioAction(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);						
						break;
					case 14:  //External
						doTakeAudioAction(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);						
						break;
				}
			}
		});

		ActionItem editItem = new ActionItem(2, 
				getString(R.string.change_item_no), 
				getResources().getDrawable(R.drawable.ic_edit));
		ActionItem replaceItem = new ActionItem(3, 
				getString(R.string.replace_item), 
				getResources().getDrawable(R.drawable.ic_replace));
		ActionItem deleteItem = new ActionItem(4, 
				getString(R.string.delete_item), 
				getResources().getDrawable(R.drawable.ic_delete));
		mEditItem.addActionItem(editItem);
		mEditItem.addActionItem(replaceItem);
		mEditItem.addActionItem(deleteItem);
		// "명령 선택" pop up 이 실행 되었을때 실행 되는 곳
		mEditItem.setOnActionItemClickListener(new OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, 
					int actionId) {
				switch (actionId) {
					// Offers only numbers not held by other rows, keeping the tapped row's own
					// number so it can be preselected. Example: rows numbered 1, 2 and 5 with the
					// row at index 2 tapped give "3", "4", "5", "6" up to "199", with "5"
					// selected.
					case 2:
						// "change item no." 버튼을 누른 경우								
						ArrayList<String> itemNoList = 
								new ArrayList<String>();
						for (int index = 1; index <= 199; index++)
							itemNoList.add(Integer.toString(index));
						for (int index = 0; index < mMediaList.size(); 
								index++) {
							if (index != mClickedLineNo) {
								int located = 
										itemNoList.indexOf(Integer.toString(
												mMediaList.get(index).itemNo));
								if (located >= 0)
									itemNoList.remove(located);
							}
						}
						String[] items = new String[itemNoList.size()];
						itemNoList.toArray(items);
						dialogItemNo(itemNoList, items).show();						
						break;
					case 3:
						// "replace item" 버튼을 누른 경우
						if (mMediaType.equals(MEDIA_TYPE_AUDIO))
							mReplaceItemAudio.show(mQuickActionView);
						else
							mReplaceItemImage.show(mQuickActionView);
						break;
					case 4:
						// "delete item" 버튼을 누른 경우					
						deleteItem(mClickedLineNo);
						break;
				}
			}
		});
		ActionItem replaceItemFromCamera = new ActionItem(31, 
				getString(R.string.camera), 
				getResources().getDrawable(R.drawable.ic_replace));
		ActionItem replaceItemFromGallery = new ActionItem(32, 
				getString(R.string.gallery), 
				getResources().getDrawable(R.drawable.ic_replace));
		mReplaceItemImage.addActionItem(replaceItemFromCamera);
		mReplaceItemImage.addActionItem(replaceItemFromGallery);
		// "명령 선택" pop up 이 실행 되었을때 실행 되는 곳
		mReplaceItemImage.setOnActionItemClickListener(
				new OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, 
					int actionId) {
				// Set before launching so the result replaces the tapped row rather than adding a
				// new one.
				mActionType = 3;
				switch (actionId) {
					case 31:
						doTakePhotoAction();
						break;
					case 32:
						doTakeGalleryAction();
						break;
				}
			}
		});
		ActionItem replaceItemFromInternal = new ActionItem(33, 
				getString(R.string.internal), 
				getResources().getDrawable(R.drawable.ic_replace));
		ActionItem replaceItemFromExternal = new ActionItem(34, 
				getString(R.string.external), 
				getResources().getDrawable(R.drawable.ic_replace));
		mReplaceItemAudio.addActionItem(replaceItemFromInternal);
		mReplaceItemAudio.addActionItem(replaceItemFromExternal);
		// "명령 선택" pop up 이 실행 되었을때 실행 되는 곳
		mReplaceItemAudio.setOnActionItemClickListener(
				new OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, 
					int actionId) {
				mActionType = 3;
				switch (actionId) {
					case 33:
						doTakeAudioAction(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);						
						break;
					case 34:
						doTakeAudioAction(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
						break;
				}
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem
			, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// On idle, image rows that are visible but have no cached thumbnail are decoded; fling and
		// touch scroll only set mBusy so getView skips decoding.
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mBusy = false;            
				if (!mMediaType.equals(MEDIA_TYPE_AUDIO)) {
					// The first visible position plus the child index gives the row's index in
					// mMediaList.
					int first = view.getFirstVisiblePosition();
					int count = view.getChildCount();
					for (int i = 0; i < count; i++) {
						LinearLayout row = (LinearLayout) view.getChildAt(i);
						if (!mMediaType.equals(MEDIA_TYPE_VIDEO)) {
							if (mMediaList.get(first + i).bitmap == null) {
								Bitmap bm = 
										BitmapFactory.decodeFile(
												mMediaList.get(first + i).path);
								if (bm != null) {
									// Scales the thumbnail to fit 48 on its longer side and keep
									// the aspect ratio: an 800x600 image gives 48x36, a 600x800
									// image gives 36x48.
									int width = 48, height = 48;
									if (bm.getWidth() > bm.getHeight())
										height = (int)((double)48 
												* 
												((double)bm.getHeight() / 
														(double)bm.getWidth()));
									else
										width = (int)((double)48 
												* 
												((double)bm.getWidth() / 
														(double)bm.getHeight()));
									Bitmap bm1 	= 
											ThumbnailUtils.extractThumbnail(
													bm, width, height);
									if (bm1 != null) {
										((ImageView)row.findViewById(
												R.id.thumbnailImage)).setImageBitmap(bm1);
										mMediaList.get(first + i).bitmap = bm1;
									}
									// Only the small thumbnail is kept; the full-size decode is
									// recycled at once.
									bm.recycle();
								} else
									((ImageView)row.findViewById(
											R.id.thumbnailImage)).setImageResource(
													R.drawable.ic_no_image);
							}
						}
					}
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mBusy = true;                
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mBusy = true;                
				break;
		}
	}

	// 카메라를 작동 하는 부분
	private void doTakePhotoAction() {
		// Taken before launching so that only videos recorded after this moment count as the
		// capture.
		mCameraActionTime = Calendar.getInstance().getTimeInMillis();
		Intent intent = null;
		if(mMediaType.equals(MEDIA_TYPE_VIDEO))
			intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
		else {
			 // Images use the in-app camera screen, which returns the saved file's path in the
			 // "savedFilePath" extra.
			 intent = new Intent(getApplicationContext(), CameraCaptureActivity.class);
			 intent.putExtra("startActivityForResult", true);
		}

		try {
			startActivityForResult(intent, PICK_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), 
					getString(R.string.activity_not_found), Toast.LENGTH_LONG).show();
		}
	}

	// 갤러리에서 선택하는 함수
	private void doTakeGalleryAction() {
		try {
			// First tries the MediaStore content types; if starting that fails, retries with a
			// generic MIME type, and if that fails too shows a toast.
			Intent intent = new Intent(Intent.ACTION_PICK);
			try {
				// mediaType을 통해 이미지, 비디오 Media Type을 설정한다			
				if (mMediaType.equals(MEDIA_TYPE_VIDEO))
					intent.setType(MediaStore.Video.Media.CONTENT_TYPE);
				else					
					intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
				startActivityForResult(intent, PICK_FROM_GALLERY);
			} catch (Exception e) {
				if (mMediaType.equals(MEDIA_TYPE_VIDEO))
					intent.setType("video/*");
				else
					intent.setType("image/*");
				startActivityForResult(intent, PICK_FROM_GALLERY);
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), 
					getString(R.string.activity_not_found), Toast.LENGTH_LONG).show();
		}
	}
	
	private void doTakeAudioAction(Uri uri) {
        // The chosen audio store is passed as a string; the picker returns the file path, display
        // name and title as extras.
        Intent intent = new Intent(getApplicationContext(), ActionPickAudioActivity.class);
        intent.putExtra("uri", uri.toString());
        startActivityForResult(intent, PICK_FROM_AUDIO);
	}

	/**
	 * Path of the photo from the camera screen, handed to the crop screen as "savedFilePath".
	 */
	private String mSavedfilePath;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Computed before any branch so every add path uses the same next free item number.
		int itemNo = getItemNo();
		Bundle extras  = (data != null) ? data.getExtras() : null;

		switch (requestCode) {
			case PICK_FROM_CAMERA: // 카메라 촬영 후 이미지 가져오기
            	
				if(resultCode == RESULT_OK) {
				    Cursor cursor = null;
					if(mMediaType.equals(MEDIA_TYPE_VIDEO)) {
			             // Videos are sorted oldest first, so the last cursor row is the newest;
			             // updateItem runs only when a row taken after mCameraActionTime is also
			             // that last row.
			             String sort = Video.Media.DATE_TAKEN + " ASC";
			             cursor = getContentResolver().query(
			                     Video.Media.EXTERNAL_CONTENT_URI,
			                     new String[]{Video.Media._ID,  Video.Media.DATA, Video.Media.DATE_TAKEN},
			                     null,
			                     null, 
			                     sort);
			             if (cursor != null) {
			            	 while (cursor.moveToNext()) {
			                	 if(cursor.getLong(2)>=mCameraActionTime){
			                		 mMediaCaptureUri = Uri.parse(cursor.getString(1));
				                     if (mMediaCaptureUri != null) 
				                    	 if (cursor.isLast()) 
				                    		 updateItem(itemNo, mMediaCaptureUri.toString());
			                     }
			                 }     			                 
			             }
			             // Shows a toast when the query returned nothing or no capture URI is set.
			             if (cursor == null || cursor.getCount() < 1 || mMediaCaptureUri == null)
		                	 Toast.makeText(getApplicationContext(), 
		                			 getString(R.string.not_support_the_device), Toast.LENGTH_LONG).show();
			         } else {
			             // The image camera screen sends back the absolute path of the picture it
			             // saved under IMAGE, and it is passed on to the crop screen.
			             mSavedfilePath = data.getStringExtra("savedFilePath");
			             if(mSavedfilePath != null) {
			            	 mMediaCaptureUri = (data == null) ? null : 
			            		 Uri.fromFile(new File(mSavedfilePath));
			             }
			             if (mMediaCaptureUri == null)
		                	 Toast.makeText(getApplicationContext(), 
		                			 getString(R.string.not_support_the_device), Toast.LENGTH_LONG).show();
			         }
			        
					if (cursor != null) {
						cursor.close();
			        }
				}	    
				// fall through: 이미지인 경우 crop 화면으로 넘긴다
			    
			case PICK_FROM_GALLERY: // 갤러리에서 선택한 항목 가져오기
				if (resultCode != RESULT_OK) return;
				// A camera result skips this block and goes straight to the crop step; a picked
				// video is copied from its file path and stops here, and picked audio is added
				// directly.
				if (requestCode == PICK_FROM_GALLERY) {
					mMediaCaptureUri = data.getData();
					if (mMediaType.equals(MEDIA_TYPE_VIDEO)) {
						if (mMediaCaptureUri != null)
							updateItem(itemNo, getPathFromUri(mMediaCaptureUri));
						break;
					} else if (mMediaType.equals(MEDIA_TYPE_AUDIO))
						updateItem(itemNo, data);
				}
				// Only background and foreground images are cropped; the crop screen saves into
				// the matching directory and its result comes back as CROP_FROM_CAMERA.
				if(mMediaCaptureUri != null && (mMediaType.equals(MEDIA_TYPE_BG_IMAGE)
						|| mMediaType.equals(MEDIA_TYPE_FG_IMAGE))) {
					Intent intent = new Intent(getApplicationContext(), CropImage.class);
					intent.setData(mMediaCaptureUri);
					intent.putExtra("path", (mMediaType.equals(MEDIA_TYPE_BG_IMAGE))?
							((ApplicationROBOTIS)getApplicationContext()).IMAGE_BG : 
								((ApplicationROBOTIS)getApplicationContext()).IMAGE_FG);
					intent.putExtra("savedFilePath", mSavedfilePath);
					startActivityForResult(intent, CROP_FROM_CAMERA);
				}
				break;
			case CROP_FROM_CAMERA: // Tune image & insert to DB & add into list
				// Regular files in the IMAGE directory are deleted before the result code is
				// checked, so they go on cancel as well as on success.
				File[] tempList = 
						new File(((ApplicationROBOTIS)getApplicationContext()).IMAGE).listFiles();
				for (File file : tempList) {
					 if(!file.isDirectory()) 
						 file.delete();
				}
				if (resultCode != RESULT_OK)
					return;
				// The crop screen returns the saved path, file name and dpi; those become the row
				// values for an add or a replace.
				if (extras != null) {
					String path = extras.getString("path");
					String fileName = extras.getString("filename");
					int dpi = extras.getInt("dpi");
					Log.i("ROBOTIS", "path " + path);
					ContentValues values = new ContentValues();
        			values.put("path", path);
        			values.put("file_name", fileName);
        			values.put("type", mMediaType);
					values.put("dpi", dpi);
					if (mActionType == 1) {
						values.put("item_no", itemNo);
						insertItem(values);
					}
					else if (mActionType == 3) {
						replaceItem(mClickedLineNo, values);
					}
				}
				break;
			case PICK_FROM_AUDIO:
				if (resultCode == RESULT_OK)
					updateItem(itemNo, data);
				break;
		}
	}

	// sqlite에 저장된 리스트 불러오는 부분
	public void initList() {		
		try {
			SQLiteDatabase db = 
					new DBHelper(getApplicationContext()).getReadableDB();
			// Only rows of the current media type are loaded, in item-number order.
			String selection = "type='" + mMediaType + "'";
			String sortOrder = "item_no ASC";
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("media");
			// An empty projection returns every column; each one is then looked up by name,
			// "descripton" spelled as in the table.
			Cursor cursor = 
					qb.query(db, new String[]{}, selection, 
							null, null, null, sortOrder);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					int itemNo = cursor.getInt(cursor.getColumnIndex("item_no"));
					String path = cursor.getString(cursor.getColumnIndex("path"));
					String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
					String type = cursor.getString(cursor.getColumnIndex("type"));
					int dpi = cursor.getInt(cursor.getColumnIndex("dpi"));
					String description = cursor.getString(cursor.getColumnIndex("descripton"));
					String etc = cursor.getString(cursor.getColumnIndex("etc"));
					// The stored path is rebuilt from the file name in the type's directory,
					// preferring the "_hidden" copy: "a.mp3" resolves to AUDIO/a.mp3_hidden if
					// that exists, otherwise AUDIO/a.mp3.
					if (MEDIA_TYPE_AUDIO.equals(type)) {
						path = ((ApplicationROBOTIS)getApplicationContext()).AUDIO
								+ "/" + fileName + "_hidden";  
						if (!new File(path).exists()) {
							path = ((ApplicationROBOTIS)getApplicationContext()).AUDIO 
									+ "/" + fileName;
						}  						
					} else if (MEDIA_TYPE_VIDEO.equals(type)) {
						path = ((ApplicationROBOTIS)getApplicationContext()).VIDEO
								+ "/" + fileName + "_hidden";  
						if (!new File(path).exists()) {
							path = ((ApplicationROBOTIS)getApplicationContext()).VIDEO 
									+ "/" + fileName;
						}  		
					} else if (MEDIA_TYPE_BG_IMAGE.equals(type)) {
						path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_BG
								+ "/" + fileName + "_hidden";  
						if (!new File(path).exists()) {
							path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_BG 
									+ "/" + fileName;
						}  		
					} else if (MEDIA_TYPE_FG_IMAGE.equals(type)) {
						path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_FG
								+ "/" + fileName + "_hidden";  
						if (!new File(path).exists()) {
							path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_FG 
									+ "/" + fileName;
						}  
					}
					mMediaList.add(new MediaRowModel(id, itemNo, path, 
							fileName, type, dpi, description, etc));
				}
				cursor.close();
			}
			db.close();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), 
					getString(R.string.error_db), 
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void insertItem(ContentValues values) {
		try {
			// A dpi above 0 in the values wins; otherwise the "pref_dpi" preference, defaulting to
			// 320, is used and written into the row.
			int dpi = mPref.getInt("pref_dpi", 320);
			Integer itemDpi = values.getAsInteger("dpi");
			if (itemDpi != null && itemDpi > 0)
				dpi = itemDpi;
			else
				values.put("dpi", dpi);
			int itemNo = values.getAsInteger("item_no");
			String path = values.getAsString("path");
			String fileName = values.getAsString("file_name");			
			DBHelper helper = new DBHelper(getApplicationContext());
			SQLiteDatabase db = helper.getWritableDB();
			db.beginTransaction();
			// SQLite insert returns -1 on failure, which takes the else branch.
			long rowID = db.insert("media", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
			if (rowID >= 0) {				
				mMediaList.add(new MediaRowModel((int)rowID, itemNo, path, 
						fileName, mMediaType, dpi, null, null));
				Collections.sort(mMediaList);
				((MediaViewAdapter)getListAdapter()).notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), 
						getString(R.string.item_added), 
						Toast.LENGTH_SHORT).show();
			} else {
				// A failed insert also removes the media file and its media store entry, so no
				// unlisted file is left behind.
				File file = new File(path);
				deleteFromContentResolver(file);
				file.delete();
				Toast.makeText(getApplicationContext(), 
						getString(R.string.item_isnt_added), 
						Toast.LENGTH_SHORT).show();
			}
			db.close();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), 
					getString(R.string.error_db), 
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void changeItemNo(int clickedLineNo, ContentValues values) {
		try {
			DBHelper helper = new DBHelper(getApplicationContext());
			SQLiteDatabase db = helper.getWritableDB();
			db.beginTransaction();
			// Rows are matched by their database _id, not by list position.
			String where = "_id=" + mMediaList.get(clickedLineNo).id;
			long count = db.update("media", values, where, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			if (count > 0) {
				// The dialog stores the chosen number as a string, so it is parsed back to an int
				// for the in-memory row.
				mMediaList.get(clickedLineNo).itemNo = 
						Integer.parseInt(values.get("item_no").toString());
				Collections.sort(mMediaList);
				((MediaViewAdapter)getListAdapter()).notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), 
						getString(R.string.item_added), 
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), 
						getString(R.string.item_isnt_added), 
						Toast.LENGTH_SHORT).show();
			}
			db.close();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), 
					getString(R.string.error_db), 
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void replaceItem(int clickedLineNo, ContentValues values) {
		try {
			Integer itemDpi = values.getAsInteger("dpi");
			// Rows without a positive dpi, such as audio and video, get the preference value.
			if (itemDpi == null || itemDpi <= 0)
				values.put("dpi", mPref.getInt("pref_dpi", 320));
			File old = new File(mMediaList.get(clickedLineNo).path);
			DBHelper helper = new DBHelper(getApplicationContext());
			SQLiteDatabase db = helper.getWritableDB();
			db.beginTransaction();
			String where = "_id=" + mMediaList.get(clickedLineNo).id;
			long count = db.update("media", values, where, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			if (count > 0) {
				// The old file is deleted only when the new path differs, so replacing with the
				// same path keeps the file that was just written.
				if (!old.getAbsolutePath().equals(values.getAsString("path"))) {
					deleteFromContentResolver(old);
					old.delete();
				}
				mMediaList.get(clickedLineNo).path = values.getAsString("path");
				mMediaList.get(clickedLineNo).fileName = values.getAsString("file_name");
				mMediaList.get(clickedLineNo).dpi = values.getAsInteger("dpi");
				// Clearing the cached bitmap makes the list build a new thumbnail for the replaced
				// media.
				mMediaList.get(clickedLineNo).bitmap = null;
				Collections.sort(mMediaList);
				((MediaViewAdapter)getListAdapter()).notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), 
						getString(R.string.item_added), 
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), 
						getString(R.string.item_isnt_added), 
						Toast.LENGTH_SHORT).show();
			}
			db.close();			
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), 
					getString(R.string.error_db), 
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void deleteItem(int clickedLineNo) {
		try {
			DBHelper helper = new DBHelper(getApplicationContext());
			SQLiteDatabase db = helper.getWritableDB();
			db.beginTransaction();
			// The list index must still point at the row being deleted; it is resolved to the _id
			// before anything changes.
			String where = "_id=" + mMediaList.get(clickedLineNo).id;
			long count = db.delete("media", where, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			if (count > 0) {				
				File file = new File(mMediaList.get(clickedLineNo).path);
				deleteFromContentResolver(file);
				file.delete();
				if (mMediaList.get(clickedLineNo).bitmap != null) {
					mMediaList.get(clickedLineNo).bitmap.recycle();
					mMediaList.get(clickedLineNo).bitmap = null;
				}
				// Removing shifts later indexes down by one, so CopyTask's cleanup loop walks the
				// list from the end.
				mMediaList.remove(clickedLineNo);
				Collections.sort(mMediaList);
				((MediaViewAdapter)getListAdapter()).notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), 
						getString(R.string.item_deleted), 
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), 
						getString(R.string.item_isnt_deleted), 
						Toast.LENGTH_SHORT).show();
			}
			db.close();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), 
					getString(R.string.error_db), 
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void deleteFromContentResolver(File file) {
    	// The DATA column shares its name across the image, audio and video stores, so one where
    	// clause serves all three tables.
    	String optionWhere = 
    			MediaStore.Images.Media.DATA + "=?";
    	Uri optionTable = null;
    	if (mMediaType.equals(MEDIA_TYPE_VIDEO))
    		optionTable = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    	else if (mMediaType.equals(MEDIA_TYPE_AUDIO))
    		optionTable = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    	else
    		optionTable = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;    			
    	if (optionTable != null)
    		getContentResolver().delete(optionTable, optionWhere, 
    				new String[]{ file.getAbsolutePath() });
    }

	/**
	 * Only sets the field; onCreate reads mMediaType when it loads rows and builds the popups.
	 */
	public void setMediaType(String type) {
		mMediaType = type;
	}
    
    public int getItemNo() {
		// Starts after the last row's number. Past 199 it reuses the end of the leading run 1, 2,
		// 3 and so on: rows 1, 2, 3, 199 give 4; rows starting at 2 give 1; all 199 numbers taken
		// give 200, which the add button refuses.
		int itemNo = 1;		
		if (mMediaList.size() > 0)
			itemNo = mMediaList.get(mMediaList.size() - 1).itemNo + 1;
		if (itemNo > 199) {
			if (mMediaList.size() < 199)
				itemNo = 1;
			for (int index = 0; index < mMediaList.size(); index++) {
				if (mMediaList.get(index).itemNo == index + 1)
					itemNo = mMediaList.get(index).itemNo + 1;
			}			
		}
		return itemNo;
	}    
	
	public AlertDialog dialogItemNo(final ArrayList<String> itemNoList, 
			final String[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.select_new_item_no));
		// Preselects the tapped row's current number; choosing an entry writes it as the new
		// item_no and closes the dialog.
		builder.setSingleChoiceItems(items, 
				itemNoList.indexOf(Integer.toString(mMediaList.get(mClickedLineNo).itemNo)), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {        	
				ContentValues values = new ContentValues();
				values.put("item_no", items[item]);
				changeItemNo(mClickedLineNo, values);
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	// uri로부터 file path를 얻는다
	public String getPathFromUri(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		String path = null;
		// If the cursor has several rows the last row's path is returned; with no cursor or no
		// rows the result is null.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int column_index = 
						cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(column_index);
			}     
			return path;
		}        
		return path;
	}

	// 비디오를 추가한다
	public void updateItem(int itemNo, String path) {
		// The destination name is known at once while the bytes are still being copied in the
		// background.
		File file = copyVideoFile(path);				
		ContentValues values = new ContentValues();
		values.put("path", ((ApplicationROBOTIS)getApplicationContext()).VIDEO 
				+ "/" + file.getName());
		// The stored file name drops the "_hidden" suffix: "clip.mp4_hidden" is stored as
		// "clip.mp4", and initList adds the suffix back when it finds that file.
		values.put("file_name", file.getName().replace("_hidden", ""));
		values.put("type", mMediaType);
		if (mActionType == 1) {
			values.put("item_no", itemNo);
			insertItem(values);
		} else if (mActionType == 3) {
			replaceItem(mClickedLineNo, values);
		}
	}
	
	// 오디오를 추가한다
	private void updateItem(int itemNo, Intent data) {
		File file = copyAudioFile(data);				
		ContentValues values = new ContentValues();
		values.put("path", ((ApplicationROBOTIS)getApplicationContext()).AUDIO 
				+ "/" + file.getName());
		values.put("file_name", file.getName().replace("_hidden", ""));
		// The picker's title extra is stored as the row's description.
		values.put("descripton", data.getStringExtra("title"));
		values.put("type", mMediaType);
		if (mActionType == 1) {
			values.put("item_no", itemNo);
			insertItem(values);
		} else if (mActionType == 3) {
			replaceItem(mClickedLineNo, values);
		}
	}	


	// 비디오 카피
	public File copyVideoFile(String path){			
		// Unless the gallery-display setting is on, files get the "_hidden" suffix so they are not
		// listed in the gallery as normal media.
		String hiddenSuffix="";
		if (!mPref.getBoolean(
				getString(R.string.setting_image_display_in_gallery), false))
			hiddenSuffix = "_hidden";
		File srcFile = new File(path);
		File destFile = 
				new File(((ApplicationROBOTIS)getApplicationContext()).VIDEO + 
						"/" + srcFile.getName() + hiddenSuffix);
		// copy() only works out the first free target name here, before CopyTask starts, and that
		// name is returned at once; CopyTask does the byte copy to it in the background, so the
		// name is taken before the copy's own file can make it look used.
		destFile = copy(srcFile.getName(), srcFile, destFile, 
				((ApplicationROBOTIS)getApplicationContext()).VIDEO);
		new CopyTask().execute(srcFile.getName(), srcFile.getAbsolutePath(), 
				destFile.getAbsolutePath(), 
				((ApplicationROBOTIS)getApplicationContext()).VIDEO);	
		return destFile;		
	}	
	
	// 오디오 카피
	private File copyAudioFile(Intent data) {
		// The source path and the destination name both come from the picker's extras.
		String srcPath = data.getStringExtra(MediaStore.MediaColumns.DATA);
		String title = data.getStringExtra(MediaStore.MediaColumns.DISPLAY_NAME);
		String hiddenSuffix="";
		if (!mPref.getBoolean(
				getString(R.string.setting_image_display_in_gallery), false))
			hiddenSuffix = "_hidden";
		
		File srcFile = new File(srcPath);
		File destFile = 
				new File(((ApplicationROBOTIS)getApplicationContext()).AUDIO 
						+ "/" + title + hiddenSuffix);
		
		destFile = copy(title, srcFile, destFile, 
				((ApplicationROBOTIS)getApplicationContext()).AUDIO);
		new CopyTask().execute(title, srcFile.getAbsolutePath(), 
				destFile.getAbsolutePath(), 
				((ApplicationROBOTIS)getApplicationContext()).AUDIO);		
		return destFile;
	}
	// 겹치지 않는 대상 파일 이름을 구한다
	public File copy(String fileName, File srcFile, File destFile, String dir) {
		if (srcFile != null) {			
			String hiddenSuffix="";
			if (!mPref.getBoolean(
					getString(R.string.setting_image_display_in_gallery), false))
				hiddenSuffix = "_hidden";
			// Tries numbered names until one is free, up to 199 tries: "clip.mp4" becomes
			// "clip-1.mp4_hidden", then "clip-2.mp4_hidden". A name without a dot makes substring
			// throw, giving "name-1_hidden" and stopping the search.
			for (int i = 1; i <= 199 && destFile.exists(); i++) {
				try {
					String tmp = fileName.substring(0, fileName.lastIndexOf("."));
					String tmp2 = fileName.substring(fileName.lastIndexOf("."));
					destFile = 
							new File(dir + "/" + 
									tmp + "-" + i + tmp2 
									+ hiddenSuffix);
				} catch (Exception e) {
					destFile = 
							new File(dir + "/" + 
									fileName + "-" + i + 
									hiddenSuffix);
					break;
				}
			}		
		}
		return destFile;
	}

	public void setImageThumbnail(MediaRowWrapper wrapper, 
			MediaRowModel rowModel) {
		// Decodes the full file on the calling thread, then keeps only a copy sized to fit 48 like
		// the scroll handler's.
		Bitmap bm = BitmapFactory.decodeFile(rowModel.path);
		if (bm != null) {
			int width = 48, height = 48;
			if (bm.getWidth() > bm.getHeight())
				height = (int)((double)48 * 
						((double)bm.getHeight() / (double)bm.getWidth()));
			else
				width = (int)((double)48 * 
						((double)bm.getWidth() / (double)bm.getHeight()));
			Bitmap bm1 	= ThumbnailUtils.extractThumbnail(bm, width, height);
			if (bm1 != null) {
				wrapper.getThumbnailImage().setImageBitmap(bm1);
				rowModel.bitmap = bm1;
			}
			bm.recycle();
		} else
			wrapper.getThumbnailImage().setImageResource(R.drawable.ic_no_image);
	}

	/**
	 * Parameters are file name, source path, target path and directory; copyPath is left set when
	 * the copy does not finish and is checked in onPostExecute.
	 */
	private class CopyTask extends AsyncTask<String, String, Void> {		
		private AlertDialog dialog;
		private String copyPath;
		@Override
		protected void onPreExecute() {
			// Locking the orientation to the current rotation keeps a turn of the device from
			// recreating the activity while the copy runs.
			int rotation = 
					getWindowManager().getDefaultDisplay().getRotation();
			switch (rotation) {
				case Surface.ROTATION_0:
					setRequestedOrientation(ActivityInfo.
							SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Surface.ROTATION_90:
					setRequestedOrientation(ActivityInfo.
							SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_180:
					setRequestedOrientation(ActivityInfo.
							SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case Surface.ROTATION_270:
					setRequestedOrientation(ActivityInfo.
							SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
			}

			dialog = new AlertDialog.Builder(MediaListActivity.this).create();
			dialog.setMessage(String.format(
					getString(R.string.completing_task_percent), 0));
			// The progress dialog cannot be dismissed until the copy ends.
			dialog.setCancelable(false);
			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		protected void onProgressUpdate(String... values) {
			// Bytes read over total size times 100: 512 of 2048 bytes shows 25 percent; the float
			// division keeps fractions before the cast.
			dialog.setMessage(String.format(
					getString(R.string.completing_task_percent), 
					(int)(Float.parseFloat(values[0]) 
							/ Long.parseLong(values[1]) * 100)));

		}
		@Override
		protected Void doInBackground(String... params) {
			String fileName = params[0];
			File srcFile = new File(params[1]);
			File destFile = new File(params[2]);
			String dir = params[3];
			String hiddenSuffix="";
			if (!mPref.getBoolean(
					getString(R.string.setting_image_display_in_gallery), false))
				hiddenSuffix = "_hidden";
			if(srcFile != null) {				
				int i = 1;
				try{ 
					// This is the same naming rule as copy(), which already picked destFile while it
					// was free, so the name written here matches the one returned to the caller.
					for(i=1; i <= 199; i++) {
						if (!destFile.exists()) {
							break;
						}
						try {
							String tmp = fileName.substring(0, fileName.lastIndexOf("."));
							String tmp2 = fileName.substring(fileName.lastIndexOf("."));
							destFile = new File(dir + "/" + tmp + "-" + i + tmp2
									+ hiddenSuffix);
						} catch (Exception e) {
							destFile = new File(dir + "/" + fileName + "-" + i + hiddenSuffix);
							break;
						}
					}
					// Set before copying and cleared only after both streams close, so an
					// exception leaves it set.
					copyPath = dir + "/" + destFile.getName();
					try (FileInputStream fis = new FileInputStream(srcFile);
							FileOutputStream fos = new FileOutputStream(copyPath)) {
						byte[] buf = new byte[1024];
						int len;
						float read = 0f;
						while(true){  
							len = fis.read(buf);
							if (len <= 0)
								break;
							fos.write(buf, 0, len);
							read += len;
							// Progress is published after each 1024-byte block with the running
							// total and the source length.
							publishProgress(Float.toString(read), 
									Long.toString(srcFile.length()));
						}
					}
					copyPath = null;
					// After a full copy the project directory is rescanned so the media store sees
					// the new file.
					mCustomMediaScanner.scan(
							new File(((ApplicationROBOTIS)getApplicationContext()).PROJECT_DIR)); 
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Releases the orientation lock taken in onPreExecute.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);            

			dialog.setMessage(String.format(
					getString(R.string.completing_task_percent), 100));
			dialog.setCancelable(true);            

			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A copy that failed leaves copyPath set: its row, which points at a missing or
			// partial file, is taken out again and the item is reported as not saved.
			if (copyPath != null) {
				for (int index = mMediaList.size() - 1; index >= 0; index--)
					if (mMediaList.get(index).path.equals(copyPath))
						deleteItem(index);
				Toast.makeText(getApplicationContext(), 
						getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
			}
			// Video rows get only their missing thumbnails built; other lists just redraw.
			if(mMediaType.equals(MEDIA_TYPE_VIDEO))
				new VideoThumbnailTask().execute(VideoThumbnailTask.REFRESH_NULL_ONLY);
			else
				((MediaViewAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}

	private class VideoThumbnailTask extends AsyncTask<Integer, String, Void> {
		public static final int REFRESH_ALL = 0;
		public static final int REFRESH_NULL_ONLY = 1;
		// The rows as they are when the task starts: the UI thread may add, delete or sort
		// mMediaList meanwhile, and each thumbnail goes to its own row object.
		private ArrayList<MediaRowModel> rows;
		@Override
		protected void onPreExecute() { rows = new ArrayList<MediaRowModel>(mMediaList); }
		@Override
		protected void onProgressUpdate(String... values) { }
		@Override
		protected Void doInBackground(Integer... params) {
			for (int index = 0; index < rows.size(); index++) {
				MediaRowModel rowModel = rows.get(index);
				// REFRESH_ALL rebuilds every thumbnail; REFRESH_NULL_ONLY builds only those still
				// missing.
				if (params[0] == REFRESH_ALL) {
					rowModel.bitmap = 
							ThumbnailUtils.createVideoThumbnail(rowModel.path, 
									Video.Thumbnails.MINI_KIND);
				} else if (params[0] == REFRESH_NULL_ONLY) {
					if (rowModel.bitmap == null) {
						rowModel.bitmap = 
								ThumbnailUtils.createVideoThumbnail(rowModel.path, 
										Video.Thumbnails.MINI_KIND);
					}					
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			((MediaViewAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}	

	private class MediaViewAdapter extends BaseAdapter 
	implements View.OnClickListener {
		
		private LayoutInflater mInflater;
		
		public MediaViewAdapter(Context context) {
			mInflater = 
					(LayoutInflater)context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mMediaList.size();
		}
		@Override
		public Object getItem(int position) {
			// Both item and id are the position, since rows are read straight from mMediaList.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			MediaRowWrapper wrapper;
			
			// If it's not recycled, create new row
			if (row == null) {
				row = mInflater.inflate(
						R.layout.list_view_media_item, parent, false);		
				wrapper = new MediaRowWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (MediaRowWrapper)row.getTag();
			}

			MediaRowModel rowModel = mMediaList.get(position);
			wrapper.getItemNo().setText(Integer.toString(rowModel.itemNo));
			// The position is tagged on the item-number view so onClick can tell which row was
			// tapped.
			wrapper.getItemNo().setTag(position);
			wrapper.getItemNo().setOnClickListener(this);
			wrapper.getFileName().setText(rowModel.fileName);

			// Audio rows have no thumbnail; while scrolling the cached bitmap or a placeholder is
			// shown, and when idle image rows without a cache are decoded here.
			if (mMediaType.equals(MEDIA_TYPE_AUDIO))
				wrapper.getThumbnailImage().setVisibility(View.GONE);
			else {
				if (!mBusy) { // 썸네일이 있으면 붙이고, 없으면 이미지인 경우 썸네일을 생성한다
					if (rowModel.bitmap == null) {
						if (!mMediaType.equals(MEDIA_TYPE_VIDEO))
							setImageThumbnail(wrapper, rowModel);
					} else
						wrapper.getThumbnailImage().setImageBitmap(rowModel.bitmap);
				} else {
					if (rowModel.bitmap == null)
						wrapper.getThumbnailImage().setImageResource(R.drawable.ic_no_image);
					else
						wrapper.getThumbnailImage().setImageBitmap(rowModel.bitmap);
				}
			}
			return row;
		}

		@Override
		public void onClick(View v) {			
			// Saves the tapped view as anchor for the replace popup and its position as the row
			// every edit action works on.
			mQuickActionView = v;
			mEditItem.show(v);
			mClickedLineNo = Integer.parseInt(v.getTag().toString());
		}
	}
}
