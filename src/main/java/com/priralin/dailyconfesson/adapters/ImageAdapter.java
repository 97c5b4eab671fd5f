/*
 * Feeds a grid one ImageView per picture and loads each thumbnail URL through the shared Universal
 * Image Loader, using the display options the caller passes in. The list is held by reference, so
 * the grid follows changes to the caller's list once it is told the data changed.
 */
package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Grid cells showing each picture's thumbnail.
 */
public class ImageAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<BlessingPicture> mBlessingPics;
	private DisplayImageOptions mOptions;

	/**
	 * @param type the kind of grid; every grid of the app passes 1, square thumbnails
	 */
	public ImageAdapter(Context context, ArrayList<BlessingPicture> blessingPics, DisplayImageOptions options, int type) {
		mInflater = LayoutInflater.from(context);
		mBlessingPics = blessingPics;
		mOptions = options;
	}

	@Override
	public int getCount() {
		return mBlessingPics.size();
	}

	@Override
	public Object getItem(int position) {
		return mBlessingPics.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is and displayImage loads the new thumbnail into it, so
		// every cell must be an ImageView from grid_image_item.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = (ImageView) mInflater.inflate(R.layout.grid_image_item, parent, false);
		}
		ImageLoader.getInstance().displayImage(mBlessingPics.get(position).getThumbnail(), imageView, mOptions);
		return imageView;
	}
}
