/*
 * Builds a popup of clickable text rows inside one LinearLayout. The constructor makes the window,
 * addActionItem appends a row for each ActionItem, and show drops the popup below an anchor. A
 * click on a row reports its position and action id to the listener.
 */
package com.prinotra.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup menu of action items shown under an anchor view; it closes itself when an item is
 * clicked, after telling the listener.
 */
public class QuickAction {
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 2;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final LinearLayout mTrack;
	private final PopupWindow mWindow;
	private OnActionItemClickListener mListener;

	public QuickAction(Context context, int orientation) {
		mContext = context;
		mTrack = new LinearLayout(context);
		// Any orientation value other than HORIZONTAL lays the items out vertically.
		mTrack.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		mTrack.setBackgroundColor(Color.rgb(40, 40, 40));
		mWindow = new PopupWindow(mTrack, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so that a touch outside the popup can close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		// The position is the item's index at the moment it is added, so the first item gets 0 and
		// positions follow the order of adding.
		final int pos = mTrack.getChildCount();
		TextView item = new TextView(mContext);
		// Ten density-independent pixels converted to pixels: at density 2.0 the padding is 20 px.
		int padding = (int) (10 * mContext.getResources().getDisplayMetrics().density);
		item.setPadding(padding, padding, padding, padding);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setTextColor(Color.WHITE);
		item.setText(action.title);
		item.setCompoundDrawablesWithIntrinsicBounds(action.icon, null, null, null);
		item.setCompoundDrawablePadding(padding);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so it may be set after the items are added.
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, action.actionId);
				}
				mWindow.dismiss();
			}
		});
		mTrack.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}
}
