/*
 * Feeds a ViewPager one ImageView per picture and loads the full-size URL with the loader's
 * default options. Each page view is added to the container and also returned as the page's key.
 * That is why isViewFromObject compares by identity and destroyItem can cast the key back to a
 * view and remove it.
 */
package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One full picture a page.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private LayoutInflater mInflater;
	private ArrayList<BlessingPicture> mBlessingPics;

	public ImagePagerAdapter(Context context, ArrayList<BlessingPicture> blessingPics) {
		mInflater = LayoutInflater.from(context);
		mBlessingPics = blessingPics;
	}

	@Override
	public int getCount() {
		return mBlessingPics.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A fresh view is inflated for every page; page views are not recycled.
		ImageView imageView = (ImageView) mInflater.inflate(R.layout.pager_image_item, container, false);
		ImageLoader.getInstance().displayImage(mBlessingPics.get(position).getUrl(), imageView);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
