package com.priralin.dailyconfesson.customviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView whose header views each fill a whole row above the items. A header stands at the
 * first position of its row and the row's other columns are empty, so with two columns one
 * header takes positions 0 and 1 and the first item is at 2. Headers are added while no adapter
 * is set.
 */
public class HeaderGridView extends GridView {

	private ArrayList<View> mHeaderViews = new ArrayList<View>();

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Headers must be added before setAdapter, because the wrapping happens there.
	 */
	public void addHeaderView(View view) {
		FrameLayout row = new FullWidthLayout(getContext());
		row.addView(view);
		mHeaderViews.add(row);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// With no headers, or with a null adapter, the grid gets the adapter as passed.
		super.setAdapter(adapter == null || mHeaderViews.isEmpty() ? adapter : new HeaderViewGridAdapter(adapter));
	}

	/**
	 * Measures itself as wide as the grid, though it stands in the first column's cell.
	 */
	private class FullWidthLayout extends FrameLayout {

		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// A 1080 wide grid with 16 padding on each side gives headers 1048 wide.
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
					- HeaderGridView.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	private class HeaderViewGridAdapter extends BaseAdapter {

		private ListAdapter mAdapter;

		HeaderViewGridAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		private int headerPositions() {
			// Each header fills a whole row: 2 headers in 3 columns take positions 0 to 5.
			return mHeaderViews.size() * getNumColumns();
		}

		@Override
		public int getCount() {
			return headerPositions() + mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerPositions() ? null : mAdapter.getItem(position - headerPositions());
		}

		@Override
		public long getItemId(int position) {
			// Header positions have no item, so the id is -1.
			return position < headerPositions() ? -1 : mAdapter.getItemId(position - headerPositions());
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Header cells and their empty cells can't be clicked.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= headerPositions() && mAdapter.isEnabled(position - headerPositions());
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// IGNORE_ITEM_VIEW_TYPE keeps header views out of recycling into the wrapped adapter's
			// items.
			return position < headerPositions() ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(position - headerPositions());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerPositions()) {
				return mAdapter.getView(position - headerPositions(), convertView, parent);
			}
			// With 3 columns, position 3 is the second header and positions 4 and 5 are its empty
			// cells.
			if (position % getNumColumns() == 0) {
				return mHeaderViews.get(position / getNumColumns());
			}
			// The next row starts below the row's last cell, so the empty cells are as tall as the
			// header, which the grid has laid out just before them.
			View filler = new View(getContext());
			// A header that has not been laid out yet has height 0.
			filler.setMinimumHeight(mHeaderViews.get(position / getNumColumns()).getHeight());
			return filler;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Registered on both, so changes in the wrapped adapter also reach the grid.
			super.registerDataSetObserver(observer);
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
