/*
 * Shows the current user's liked pictures in a grid and opens a tapped one in ImagePagerActivity.
 * getLikedPics runs GetLikedPicturesHelper on a new thread, and the helper reports back through
 * FavouriteResponseHandler, which stores the list and rebuilds the grid adapter in prepareGrid. A
 * LikePictureReceiver, registered only between onResume and onPause, refetches the list whenever a
 * like broadcast arrives. onCreateView must run before onResume, because it creates the handler,
 * the receiver and the intent filter that onResume registers.
 */
package com.priralin.dailyconfesson.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.ImagePagerActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.adapters.ImageAdapter;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.webhelpers.GetLikedPicturesHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class FragmentFavourite extends Fragment {
	
	public static final String ARG_PAGE = "ARG_PAGE";

	private int mPage;
	
	private GridView mFavouriteImagesGrid;
	private ImageAdapter mAdapter;
	/**
	 * Stays null until the first handler message arrives, and is replaced rather than edited on
	 * each later fetch.
	 */
	private ArrayList<BlessingPicture> mBlessingPics; 
	private FavouriteResponseHandler mRespHandler;
	private LikePictureReceiver mLikePictureReceiver;
	private IntentFilter mIntentFilter;
	
	public static FragmentFavourite newInstance(int page) {
		Bundle args = new Bundle();
	    args.putInt(ARG_PAGE, page);
	    FragmentFavourite fragment = new FragmentFavourite();
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mPage = getArguments().getInt(ARG_PAGE);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = null;
    	rootView = inflater.inflate(R.layout.fragment_favourite, container, false);
    	
    	mFavouriteImagesGrid = (GridView) rootView.findViewById(R.id.favourite_images_grid);
    	
    	// A no-argument Handler binds to the looper of the thread creating it, which here is the
    	// main thread, so handleMessage can touch the views safely.
    	mRespHandler = new FavouriteResponseHandler();

		getLikedPics();
		
		mLikePictureReceiver = new LikePictureReceiver();
		mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
		
        return rootView;
	}
	
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Runs only when shown and attached; getActivity() is null if the hint arrives before the
		// fragment is attached.
		if(isVisibleToUser && getActivity() != null) {
    		Intent intentRefresh = new Intent("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION");
    		getActivity().sendBroadcast(intentRefresh);
		}
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(mLikePictureReceiver, mIntentFilter);
		// Refetches on each resume, so likes made while the fragment was paused appear; on first
		// display this is a second request after the one in onCreateView.
		getLikedPics();
	}
    
	
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mLikePictureReceiver);
	}
	
	
	
	private void getLikedPics() {
        // Offline, or when no user is stored, nothing is fetched and no message is posted, so the
        // grid keeps whatever adapter it already had (none on first load).
        if(Device.isOnline()) {
        	if(!DatabaseHelper.getInstance().hasCurrentUser()) {
        		return;
        	}
            // The numeric id is sent as a string, e.g. id 42 becomes "42".
            String userId = String.valueOf(DatabaseHelper.getInstance().getCurrentUser().getId());
            System.out.println("==== GetLikedPicturesHelper Call 1");
            GetLikedPicturesHelper likedPicturesHelper = new GetLikedPicturesHelper(mRespHandler, userId);
    		new Thread(likedPicturesHelper).start();
        }
	}
	
	
	
	@SuppressWarnings("deprecation")
	private void prepareGrid() {
		// Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
		// pixel instead of four; the icon is shown while each image loads.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.showImageOnLoading(R.drawable.icon)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// A new adapter is built on every response, so the grid always shows exactly the latest
		// list; an empty list gives an empty grid.
		mAdapter = new ImageAdapter(getActivity(), mBlessingPics, options, 1);
		mFavouriteImagesGrid.setAdapter(mAdapter);
		
		mFavouriteImagesGrid.setOnItemClickListener(mGridViewClickListener);
	}
	
	
	
	private class FavouriteResponseHandler extends Handler {
    	
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// liked pictures fetched
			case 17 :
				// The list object from the helper is kept as is and shared with the adapter.
				mBlessingPics = (ArrayList<BlessingPicture>)msg.obj;
				prepareGrid();
			    break;
			// fetching liked pictures failed
			case 16 :
				mBlessingPics = new ArrayList<BlessingPicture>();
				prepareGrid();
				break;
			}
		}
    }
    
	
	
    /**
     * The grid has no header, so the adapter position is the list index and is passed through
     * unchanged.
     */
    private AdapterView.OnItemClickListener mGridViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
			intent.putExtra("image_position_extra", position);
			// The whole current list travels with the intent, which BlessingPicture being
			// Parcelable makes possible.
			intent.putParcelableArrayListExtra("pics_array_extra", mBlessingPics);
			startActivity(intent);
		}
	 
    };
    
    
    
    /**
     * Returns null if no fetch has completed yet.
     */
    public ArrayList<BlessingPicture> getBlessingPics() {
    	return mBlessingPics;
    }
    
    
    
    private class LikePictureReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // Refetches through the same path as onResume, so the grid is rebuilt when the new
            // response arrives.
            if(action.equals("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION")) {
                getLikedPics();
            }
		}
    	
    }
}
