package com.prinotra.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid whose items are grouped under headers.
 */
public class StickyGridHeadersGridView extends GridView {

	public interface OnHeaderClickListener {
		void onHeaderClick(AdapterView<?> parent, View view, long id);
	}

	private OnHeaderClickListener mOnHeaderClickListener;

	private HeadersAdapter mAdapter;

	/** Set from the constructor too, so it takes no initial value. */
	private int mNumColumns;

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderClickListener(OnHeaderClickListener listener) {
		mOnHeaderClickListener = listener;
	}

	/**
	 * The simple adapter is shown through a wrapper that gives each group a header row.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = new HeadersAdapter((StickyGridHeadersSimpleAdapter) adapter);
		super.setAdapter(mAdapter);
	}

	/**
	 * Headers and fillers depend on the column count, so the cells are laid out again.
	 */
	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		mNumColumns = numColumns;
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	/**
	 * An item click is handed on with the item's position in the simple adapter's list, a header
	 * click goes to the header listener.
	 */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Grid positions count headers and fillers too, so the simple adapter's own position comes
		// from the cell.
		int cell = mAdapter.mCells.get(position);
		if (cell >= 0)
			return super.performItemClick(view, cell, id);
		// Fillers are never enabled, so they get no click. A header click carries the header
		// cell's grid position as its id.
		if (cell != HeadersAdapter.FILLER && mOnHeaderClickListener != null) {
			mOnHeaderClickListener.onHeaderClick(this, view, id);
			return true;
		}
		return false;
	}

	/**
	 * Lays the simple adapter's items out in cells: each group starts a row with its header and
	 * fillers to the end of that row, then its items and fillers to complete their last row.
	 */
	private class HeadersAdapter extends BaseAdapter {
		/**
		 * Header codes run from -1 down to -Integer.MAX_VALUE at most, so this value never matches
		 * one.
		 */
		static final int FILLER = Integer.MIN_VALUE;

		final StickyGridHeadersSimpleAdapter mDelegate;

		/** For each cell: an item's position, -1 - the group's first position for a header, or FILLER. */
		final List<Integer> mCells = new ArrayList<Integer>();

		HeadersAdapter(StickyGridHeadersSimpleAdapter delegate) {
			mDelegate = delegate;
			// A change in the simple adapter lays the cells out again through the
			// notifyDataSetChanged override below.
			mDelegate.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
			// fillRow takes the remainder by mNumColumns, so the column count must not be zero at
			// any layout, or it throws ArithmeticException.
			layoutCells();
		}

		@Override
		public void notifyDataSetChanged() {
			// The cells are rebuilt before observers are told, so the grid reads the new count and
			// positions.
			layoutCells();
			super.notifyDataSetChanged();
		}

		/**
		 * Example with 3 columns and header ids A,A,A,A,B: header(-1),F,F | 0,1,2 | 3,F,F |
		 * header(-5),F,F | 4,F,F, which is 15 cells. An empty simple adapter gives no cells.
		 */
		private void layoutCells() {
			mCells.clear();
			String headerId = null;
			for (int position = 0; position < mDelegate.getCount(); position++) {
				// headerId starts as null, so the first item always opens a group. A null id from
				// the simple adapter throws here.
				if (!mDelegate.getHeaderId(position).equals(headerId)) {
					// Completes the previous group's last row. It adds nothing at the start or
					// when that row is already full.
					fillRow();
					headerId = mDelegate.getHeaderId(position);
					mCells.add(-1 - position);
					fillRow();
				}
				mCells.add(position);
			}
			fillRow();
		}

		private void fillRow() {
			while (mCells.size() % mNumColumns != 0)
				mCells.add(FILLER);
		}

		@Override
		public int getCount() {
			return mCells.size();
		}

		@Override
		public Object getItem(int position) {
			int cell = mCells.get(position);
			return cell >= 0 ? mDelegate.getItem(cell) : null;
		}

		@Override
		public long getItemId(int position) {
			int cell = mCells.get(position);
			// Header and filler cells take their grid position as id.
			return cell >= 0 ? mDelegate.getItemId(cell) : position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int cell = mCells.get(position);
			return cell >= 0 ? mDelegate.isEnabled(cell) : cell != FILLER;
		}

		@Override
		public int getViewTypeCount() {
			// Headers use type getViewTypeCount() and fillers that count plus one, so the simple
			// adapter's own types must stay below its count.
			return mDelegate.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			int cell = mCells.get(position);
			if (cell >= 0)
				return mDelegate.getItemViewType(cell);
			return cell != FILLER ? mDelegate.getViewTypeCount() : mDelegate.getViewTypeCount() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int cell = mCells.get(position);
			if (cell >= 0)
				return mDelegate.getView(cell, convertView, parent);
			if (cell == FILLER)
				return new FillerView(getContext());
			// Only headers have this view type, so a recycled view here is always a HeaderView.
			// Its child is offered back to the simple adapter and replaced only when another view
			// comes back.
			HeaderView header = convertView == null ? new HeaderView(getContext()) : (HeaderView) convertView;
			View view = mDelegate.getHeaderView(-1 - cell, header.getChildAt(0), header);
			if (view != header.getChildAt(0)) {
				header.removeAllViews();
				header.addView(view);
			}
			return header;
		}
	}

	/**
	 * The header cell sits in the first column and is as wide as the whole row.
	 */
	private class HeaderView extends FrameLayout {
		HeaderView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The grid measures a cell at one column's width. The header takes the full inner
			// width so it spans the row.
			int width = StickyGridHeadersGridView.this.getWidth() - getListPaddingLeft() - getListPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	/**
	 * An empty cell as tall as the cell before it, since the grid takes a row's height from its
	 * last cell.
	 */
	private class FillerView extends View {
		FillerView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Fillers never start a row, so the child before is in the same row and sets the
			// height.
			View before = getChildAt(indexOfChild(this) - 1);
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), before.getMeasuredHeight());
		}
	}
}
