/*
 * Backs a sticky-header grid from a list whose header key and header text come from a row model's
 * group name, from a CharSequence item itself, or from toString. getHeaderId groups items by that
 * string, getHeaderView fills a reused header view through a holder kept in its tag, and getView
 * fills item cells. It sizes project tiles to the screen, collapses rows of hidden project groups
 * and highlights the entry whose name and group match the values stored under pref_project_name
 * and pref_project_group. Clicks reaching onClick are relayed to a registered sub-item listener,
 * if one is set.
 */
package com.prinotra.stickygridheaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotra.iot.FunctionRowModel;
import com.prinotra.iot.ProjectRowModel;
import com.prinotra.iot.R;

import java.util.Arrays;
import java.util.List;

/**
 * A simple array adapter for StickyGridHeaders
 */
public class StickyGridHeadersSimpleArrayAdapter<T> extends BaseAdapter implements StickyGridHeadersSimpleAdapter, View.OnClickListener {
	
    protected static final String TAG = StickyGridHeadersSimpleArrayAdapter.class.getSimpleName();

    /**
     * Layout inflater
     */
    private LayoutInflater mInflater;

    /**
     * List of items
     */
    private List<T> mItems;

    /**
     * The items header layout resource id
     */
    private int mHeaderResId;

    /**
     * The items layout resource id
     */
    private int mItemResId;
    
    private Context mContext;
    
    /**
     * Pixel gap subtracted once per column from the tile width and added to the tile height; also
     * the height of a collapsed row.
     */
    private final int PADDING = 10;
    
    /**
     * Read on every getView call to find the currently selected project for the highlight check.
     */
    private SharedPreferences mPref;
    
    /**
     * Init the adapter
     *
     * @param context           The context
     * @param items             The items
     * @param headerResId The header layout resource id
     * @param itemResId   The item layout resource id
     */
    public StickyGridHeadersSimpleArrayAdapter(Context context, List<T> items, int headerResId, int itemResId) {
        init(context, items, headerResId, itemResId);
    }

    /**
     * Init the adapter.
     * <p/>
     * This is a convenience method for
     * {@link #StickyGridHeadersSimpleArrayAdapter(android.content.Context, java.util.List, int, int)}
     *
     * @param context           The context
     * @param items             The items
     * @param headerResId The header layout resource id
     * @param itemResId   The item layout resource id
     */
    public StickyGridHeadersSimpleArrayAdapter(Context context, T[] items, int headerResId, int itemResId) {
        // Arrays.asList returns a fixed-size list backed by the array, so changes to the array
        // show through and the adapter's list cannot grow or shrink.
        init(context, Arrays.asList(items), headerResId, itemResId);
    }

    /**
     * Initialize the adapter
     *
     * @param context      The context
     * @param items        The items
     * @param headerResId  The header layout resource id
     * @param itemResId    The item layout resource id
     */
    private void init(Context context, List<T> items, int headerResId, int itemResId) {
    	mContext = context;
        mItems = items;
        mHeaderResId = headerResId;
        mItemResId = itemResId;
        mInflater = LayoutInflater.from(context);
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports that not every item is enabled; the inherited BaseAdapter isEnabled still
        // returns true for each position.
        return false;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getHeaderId(int position) {
        // Items whose strings are equal share a header id; for example, two ProjectRowModel
        // entries with the same groupName fall under one header. A null item or a null groupName
        // makes this throw a NullPointerException.
        T item = getItem(position);
        CharSequence value;
        if (item instanceof CharSequence) {
            value = (CharSequence) item;
        } else if (item instanceof ProjectRowModel) {
			value = ((ProjectRowModel)item).groupName;
        } else if (item instanceof FunctionRowModel) {
			value = ((FunctionRowModel)item).groupName;
		} else {
            value = item.toString();
        }
        return value.toString();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // Only fresh views are inflated and given a holder; a recycled view carries its holder in
        // its tag, so it must come from this same header layout.
        if (convertView == null) {
            convertView = mInflater.inflate(mHeaderResId, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView)convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder)convertView.getTag();
        }

        CharSequence string;
        
        T item = getItem(position);
        if (item instanceof CharSequence) {
            string = (CharSequence) item;
        } else if (item instanceof ProjectRowModel) {
			string = ((ProjectRowModel)item).groupName;
			// Only project headers set the right-hand drawable, choosing the show or hide icon
			// from the item's show flag.
			if(((ProjectRowModel) item).show)
				holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_group_show, 0);
			else
				holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_group_hide, 0);
		} else if (item instanceof FunctionRowModel)
			string = ((FunctionRowModel)item).groupName;
		else
            string = item.toString();
        holder.textView.setText(string);

        return convertView;
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions rather than items when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Same holder pattern as headers: the label and icon lookups run once per inflated item
        // view.
        if (convertView == null) {
            convertView = mInflater.inflate(mItemResId, parent, false);
            holder = new ViewHolder();
            holder.label = (TextView)convertView.findViewById(R.id.label);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
            
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        String string;
        
        T item = getItem(position);
        if (item instanceof CharSequence) {
            string = item.toString();
        } else if (item instanceof ProjectRowModel) {
        	// For projects the cell shows the project name, while groupName is kept for the
        	// selection check below.
        	string = ((ProjectRowModel)item).projectName;
        	String groupName = ((ProjectRowModel)item).groupName;
        	// Only items with a positive drawable resource get a sized tile and an icon; others
        	// hide the icon.
        	if(((ProjectRowModel)item).resid > 0) {
        		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        		int width;
        		// The shorter screen side is the base width in either orientation.
        		if(display.getWidth() < display.getHeight())
        			width = display.getWidth();
        		else
        			width = display.getHeight();
        		
        		// Two columns in portrait, three in landscape
        		int divide;
        		if(display.getWidth() < display.getHeight())
        			divide = 2;
        		else
        			divide = 3;
        		
        		// For example, a 1080x1920 portrait screen gives 1080 / 2 - 2 * 10 = 520 px wide
        		// and 530 px tall, and a 1920x1080 landscape screen gives 1080 / 3 - 3 * 10 = 330
        		// px.
        		width = width / divide - divide * PADDING;
        		
        		convertView.setLayoutParams(new AbsListView.LayoutParams(width, width + PADDING));
        		holder.icon.setVisibility(View.VISIBLE);
        		holder.icon.setImageResource(((ProjectRowModel)item).resid); 
        		// The custom lesson image gets transparent backgrounds and every other image the
        		// label color. Both branches set both views, so a recycled cell does not keep a
        		// previous item's background.
        		if(((ProjectRowModel)item).resid != R.drawable.img_lesson_custom) {
        			holder.label.setBackgroundResource(R.color.label_background);
            		holder.icon.setBackgroundResource(R.color.label_background);
        		} else {
        			holder.label.setBackgroundResource(android.R.color.transparent);
            		holder.icon.setBackgroundResource(android.R.color.transparent);
        		}
        		
        		// String.valueOf turns a missing preference into the text "null", so with nothing
        		// stored the case-insensitive match fails for any ordinary name. A match needs
        		// both the project name and the group to agree.
        		if(string.equalsIgnoreCase(String.valueOf(mPref.getString("pref_project_name", null))) &&
        				groupName.equalsIgnoreCase(String.valueOf(mPref.getString("pref_project_group", null))))
        			convertView.setBackgroundResource(R.drawable.border_yellow_bold);
        		else
        			convertView.setBackgroundResource(R.drawable.border_none_bold);
            } else {
            	holder.icon.setVisibility(View.GONE);
            }
        	
        	// Items of a hidden group shrink to a 0 x PADDING cell and are set GONE. Shown items
        	// are set VISIBLE again because the recycled view may have been hidden before.
        	if(((ProjectRowModel) item).show)
	        	convertView.setVisibility(View.VISIBLE);
	        else {
	        	convertView.setLayoutParams(new AbsListView.LayoutParams(0, PADDING));
	        	convertView.setVisibility(View.GONE);
	        }
        } else if (item instanceof FunctionRowModel) {
        	string = ((FunctionRowModel)item).functionName;
        	String groupName = ((FunctionRowModel)item).groupName;
        	// Function items keep the inflated layout size and get no background colors. They
        	// still use the highlight, comparing functionName against pref_project_name and
        	// groupName against pref_project_group.
        	if(((FunctionRowModel)item).resid > 0) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(((FunctionRowModel)item).resid); 
				
        		if(string.equalsIgnoreCase(String.valueOf(mPref.getString("pref_project_name", null))) &&
        				groupName.equalsIgnoreCase(String.valueOf(mPref.getString("pref_project_group", null))))
        			convertView.setBackgroundResource(R.drawable.border_yellow_bold);
				else
        			convertView.setBackgroundResource(R.drawable.border_none_bold);
	        } else {
	        	holder.icon.setVisibility(View.GONE);
	        }
		} else
            string = item.toString();
        holder.label.setText(string);

        return convertView;
    }

    /**
     * Cached child views stored in each item view's tag.
     */
    protected class ViewHolder {
    	public TextView label;
    	public ImageView icon;
    }
    
    protected class HeaderViewHolder {
    	public TextView textView;
    }

	/**
	 * Stays null until set, and onClick does nothing while it is null.
	 */
	private setOnSubItemClickListener listener;
	
	/**
	 * Receives the view that reached onClick.
	 */
	public interface setOnSubItemClickListener {
		void onSubItemClick(View v);
	}
	
	public void setOnSubItemClickListener(setOnSubItemClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v) {
        // Nothing in this class registers the adapter as a click listener on its views; whoever
        // does so gets those clicks relayed here.
        if(listener != null) {
        	listener.onSubItemClick(v);
        }
	}
}
