package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.ArchivePictureHolder;

import java.util.ArrayList;

/**
 * One cell a month of an archive year, three to a row; the cells share the grid's width and
 * height so that a year's months fill it.
 */
public class ArchiveAdapter extends BaseAdapter {

	/**
	 * Three columns by four rows holds the twelve months of a year.
	 */
	private static final int COLUMNS = 3;
	private static final int ROWS = 4;

	private LayoutInflater mInflater;
	private ArrayList<ArchivePictureHolder> mHolders;
	private int mGridWidth, mGridHeight;

	public ArchiveAdapter(Context context, ArrayList<ArchivePictureHolder> holders, int gridWidth, int gridHeight) {
		mInflater = LayoutInflater.from(context);
		mHolders = holders;
		mGridWidth = gridWidth;
		mGridHeight = gridHeight;
	}

	@Override
	public int getCount() {
		return mHolders.size();
	}

	@Override
	public Object getItem(int position) {
		return mHolders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) convertView;
		// Only new cells get the size; recycled cells keep the size set when they were inflated.
		if (cell == null) {
			cell = (TextView) mInflater.inflate(R.layout.archive_item, parent, false);
			// Before the grid's first layout its size is 0 and the cell keeps the layout's size.
			if (mGridWidth > 0 && mGridHeight > 0) {
				// A 720 by 960 grid gives cells of 240 by 240; the integer division drops any
				// remainder.
				cell.setLayoutParams(new AbsListView.LayoutParams(mGridWidth / COLUMNS, mGridHeight / ROWS));
			}
		}
		ArchivePictureHolder holder = mHolders.get(position);
		// Two lines: the month name, then the year.
		cell.setText(holder.getMonthText() + "\n" + holder.getYear());
		// A month without pictures is shown disabled.
		cell.setEnabled(!holder.getArchivePictures().isEmpty());
		return cell;
	}
}
