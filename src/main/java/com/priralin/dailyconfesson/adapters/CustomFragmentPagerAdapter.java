/*
 * Supplies the main pager with its tab fragments and their titles. The tab count comes from the
 * title array, so a new tab needs both a title there and a case in getItem.
 */
package com.priralin.dailyconfesson.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.fragments.FragmentFavourite;
import com.priralin.dailyconfesson.fragments.FragmentPopular;
import com.priralin.dailyconfesson.fragments.FragmentTodayBlessing;

/**
 * The main screen's three tabs: 0 today's picture, 1 popular, 2 favourites.
 */
public class CustomFragmentPagerAdapter extends FragmentPagerAdapter {

	private static final int[] TAB_TITLES = { R.string.tab_today, R.string.tab_popular, R.string.tab_favourite };

	public CustomFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return TAB_TITLES.length;
	}

	@Override
	public Fragment getItem(int position) {
		// Position 0, and any position without a case, falls to today's picture; each fragment is
		// given its own position.
		switch (position) {
		case 1:
			return FragmentPopular.newInstance(position);
		case 2:
			return FragmentFavourite.newInstance(position);
		default:
			return FragmentTodayBlessing.newInstance(position);
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are read through the application context, so no activity is needed here.
		return DailyVersesApplication.getContext().getString(TAB_TITLES[position]);
	}
}
