/*
 * Shows a fixed list of three shapes and opens the preview screen for the tapped one. initList
 * fills mShapeList in display order, and the adapter renders each entry into a reused media-style
 * row. onListItemClick uses the row position to pick the entry whose type string is sent on as an
 * extra.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.prinotra.iot.util.CustomTitleBar;

import java.util.ArrayList;

public class ShapeListActivity extends ListActivity  {
	
	/**
	 * Extra key for the shape type string; it is also the value stored under the "type" extra.
	 */
	public static String SHAPE_TYPE = "shape";
	
	public static String SHAPE_TYPE_CIRCLE = "circle";
	public static String SHAPE_TYPE_RECTANGLE = "rectangle";
	public static String SHAPE_TYPE_TRIANGLE = "triangle";
	
	// Index 0 is left empty so that item numbers (1..3) map directly to shape types
	public static String[] SHAPE_TYPE_ARRAY = { null, SHAPE_TYPE_CIRCLE, SHAPE_TYPE_RECTANGLE, SHAPE_TYPE_TRIANGLE }; 
			
	private ArrayList<ShapeRowModel> mShapeList;

	CustomTitleBar   mTitleBar;
	
	Activity mActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTitleBar = new CustomTitleBar(this, R.layout.list_view);
		
		mTitleBar.setTitle(R.string.shape);
		mShapeList = new ArrayList<ShapeRowModel>();
		initList();
		
		setListAdapter(new ShapeViewAdapter(this));
		
		mActivity = this;
		
		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Position indexes mShapeList directly because the adapter shows entries in list order;
		// the intent carries "type"="shape" plus the chosen type under key "shape".
		Intent intent = new Intent(getApplicationContext(), PreViewActivity.class);
		intent.putExtra("type", SHAPE_TYPE );
		intent.putExtra(SHAPE_TYPE, mShapeList.get(position).type);
		startActivity(intent);
		
		
		
	}
	
	private class ShapeViewAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater mInflater;
		
		public ShapeViewAdapter( Context context ) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mShapeList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the model; onListItemClick does not use it.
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
        	
            // A new row is inflated only when no recycled view is given; the wrapper is stored as
            // the tag so that reuse skips the view lookups.
            if (row == null) {
                row = (LinearLayout) mInflater.inflate(R.layout.list_view_media_item, parent, false);
                wrapper = new MediaRowWrapper(row);
                row.setTag(wrapper);
            } else {
                wrapper = (MediaRowWrapper) row.getTag();
            }
            
            ShapeRowModel m = mShapeList.get(position);
            
            wrapper.getItemNo().setText(Integer.toString(m.itemNo));
            // Tapping the number cell shows a can't-edit toast instead of opening the preview.
            wrapper.getItemNo().setOnClickListener(this);
            
            // Shapes have no thumbnail, so the image view is hidden in every row, recycled ones
            // included.
            wrapper.getThumbnailImage().setVisibility(View.GONE);
            
            wrapper.getFileName().setText(m.text);
						
			return row;
		}
		
		@Override
		public void onClick(View v) {

			Toast.makeText(getApplicationContext(), getString(R.string.can_not_edit_item), Toast.LENGTH_SHORT).show();
		}
	}
	
	private class ShapeRowModel {
		int itemNo;
		String text;
		String type;
		public ShapeRowModel(int itemNo, String text, String type ) {
			this.itemNo = itemNo;
			this.text = text;
			this.type = type;
		}
	}
	
	
	public void initList() {
		// Item numbers 1..3 match the SHAPE_TYPE_ARRAY indexes of the same types, and the order of
		// the adds sets the list positions 0..2.
		mShapeList.add(new ShapeRowModel(1, getString(R.string.shape_circle), SHAPE_TYPE_CIRCLE));
		mShapeList.add(new ShapeRowModel(2, getString(R.string.shape_rectangle), SHAPE_TYPE_RECTANGLE));
		mShapeList.add(new ShapeRowModel(3, getString(R.string.shape_triangle), SHAPE_TYPE_TRIANGLE));
	}
}
