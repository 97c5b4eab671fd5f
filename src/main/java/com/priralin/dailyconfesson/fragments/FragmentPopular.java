/*
 * Shows a grid of popular pictures with a loading spinner and, once loaded, a native content ad as
 * a grid header. getLikedPics runs GetLikedPicturesHelper on a new thread, and
 * PopularResponseHandler hides the spinner, stores the result in a static list and calls
 * prepareGrid, which sets the adapter and requests an ad. When the ad arrives, it is attached as a
 * header once, and isAdLoded makes the click listener shift positions to skip it. A tap sends only
 * an index plus the IS_FROM_POPULAR flag, not the list itself. While resumed, a
 * LikePictureReceiver refetches the list on each like broadcast.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.priralin.dailyconfesson.ImagePagerActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.adapters.ImageAdapter;
import com.priralin.dailyconfesson.customviews.HeaderGridView;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.webhelpers.GetLikedPicturesHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class FragmentPopular extends Fragment {

	public static final String ARG_PAGE = "ARG_PAGE";

	private int mPage;

	private HeaderGridView mPopularImagesGrid;
	private ImageAdapter mAdapter;
	/**
	 * Static, so the list outlives this fragment instance and is the same for every instance; the
	 * click intent carries only an index into it.
	 */
	public static ArrayList<BlessingPicture> mBlessingPics;
	private PopularResponseHandler mRespHandler;
	private LikePictureReceiver mLikePictureReceiver;
	private IntentFilter mIntentFilter;

	private ProgressBar mPopularLoading;


	/**
	 * Set once an ad header has been added and never reset afterwards, so each fragment instance
	 * adds at most one header.
	 */
	boolean isAdLoded = false;

	public static FragmentPopular newInstance(int page) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		FragmentPopular fragment = new FragmentPopular();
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
		rootView = inflater.inflate(R.layout.fragment_popular, container, false);

		mPopularLoading = (ProgressBar) rootView.findViewById(R.id.popular_loading);

		mPopularImagesGrid = (HeaderGridView) rootView.findViewById(R.id.popular_images_grid);

		mRespHandler = new PopularResponseHandler();
		System.out.println("==== onCreateView getLikedPics()");
		getLikedPics();

		mLikePictureReceiver = new LikePictureReceiver();
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unlike the favourites grid, resuming only registers the receiver and does not refetch.
		getActivity().registerReceiver(mLikePictureReceiver, mIntentFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mLikePictureReceiver);
	}
	
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if(isVisibleToUser && getActivity() != null) {
    		Intent intentRefresh = new Intent("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION");
    		getActivity().sendBroadcast(intentRefresh);
		}
	}
	
	

	private void getLikedPics() {
		if(Device.isOnline()) {
			// The spinner is shown only when a request is actually started; offline, nothing is
			// fetched and no message ever hides it.
			mPopularLoading.setVisibility(View.VISIBLE);
			System.out.println("==== GetLikedPicturesHelper Call 2");
			GetLikedPicturesHelper likedPicturesHelper;
			// Passes an empty user id instead of the current user's id, and needs no stored user.
			likedPicturesHelper = new GetLikedPicturesHelper(mRespHandler, "");

			new Thread(likedPicturesHelper).start();
		}
	}

	@SuppressWarnings("deprecation")
	private void prepareGrid() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showImageOnLoading(R.drawable.icon)
		.build();

		mAdapter = new ImageAdapter(getActivity(), mBlessingPics, options, 1);



		// The click listener is reattached together with each new adapter.
		mPopularImagesGrid.setAdapter(mAdapter);

		mPopularImagesGrid.setOnItemClickListener(mGridViewClickListener);

		// The ad request calls getResources and needs an attached fragment, so it is skipped if
		// the response arrives after detach.
		if(isAdded()){
			loadNativeAdvanceAdd();
		}

	}

	/**
	 * Each call requests a new ad; only the first success adds a header, since the click offset
	 * assumes exactly one.
	 */
	private void loadNativeAdvanceAdd() {
		// The ad unit id is read from a string resource.
		AdLoader.Builder builder = new AdLoader.Builder(getActivity(), getResources().getString(R.string.native_ad_id));
		builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
			@Override
			public void onContentAdLoaded(NativeContentAd contentAd) {
				// The ad can arrive after the fragment is detached, or after a header was already
				// added on an earlier grid rebuild, so all three conditions are checked.
				if(isAdded()&& getActivity()!=null && !isAdLoded) {
					LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					NativeContentAdView contentAdView =
							(NativeContentAdView) inflater.inflate(R.layout.ad_content, null);

					if (contentAdView != null && contentAd != null) {
						isAdLoded = true;
						populateContentAdView(contentAd, contentAdView);
						// The adapter is detached around addHeaderView and set again, so the grid
						// lays out the new header before the items; the listener is then attached
						// again.
						mPopularImagesGrid.setAdapter(null);
						mPopularImagesGrid.addHeaderView(contentAdView);
						mPopularImagesGrid.setAdapter(mAdapter);
						mPopularImagesGrid.setOnItemClickListener(mGridViewClickListener);
					} else {
						isAdLoded = false;
					}
				}


			}
		});
		AdLoader adLoader = builder.withAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
			}
		})
				.build();

		adLoader.loadAd(new AdRequest.Builder().build());
	}

	private void populateContentAdView(NativeContentAd contentAd,
									   NativeContentAdView adView) {

		// Each asset view is registered with the ad view before it is filled, so getHeadlineView
		// and the other getters used below return these views.
		adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
		adView.setImageView(adView.findViewById(R.id.contentad_image));
		adView.setBodyView(adView.findViewById(R.id.contentad_body));
		adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
		adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

		((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
		((TextView) adView.getBodyView()).setText(contentAd.getBody());
		((TextView) adView.getCallToActionView()).setText(
				contentAd.getCallToAction());
		((TextView) adView.getAdvertiserView()).setText(contentAd.getAdvertiser());

		List<NativeAd.Image> images = contentAd.getImages();

		// Only the first image is shown, and the image view keeps its layout default when the ad
		// has no images.
		if (images.size() > 0) {
			((ImageView) adView.getImageView()).setImageDrawable(
					images.get(0).getDrawable());
		}

		// Called last, after every asset view is registered and filled.
		adView.setNativeAd(contentAd);
	}

	private class PopularResponseHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// liked pictures fetched
			case 17 :
				mPopularLoading.setVisibility(View.GONE);
				// The list object from the helper is stored as the static list and given to the
				// new adapter.
				mBlessingPics = (ArrayList<BlessingPicture>)msg.obj;
				prepareGrid();
				mPopularImagesGrid.setVisibility(View.VISIBLE);
				break;
			// fetching liked pictures failed
			case 16 :
				mPopularLoading.setVisibility(View.GONE);
				// A failed fetch still rebuilds the grid, now empty, and still requests an ad.
				mBlessingPics = new ArrayList<BlessingPicture>();
				mPopularImagesGrid.setVisibility(View.VISIBLE);
				prepareGrid();
				break;
			}
		}
	}

	private AdapterView.OnItemClickListener mGridViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

			// the ad header occupies the first two grid positions
			int index=isAdLoded?position-2:position;

			Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
			intent.putExtra("image_position_extra", index);
			// The flag tells ImagePagerActivity the tap came from this grid, since no list is
			// attached to the intent.
			intent.putExtra("IS_FROM_POPULAR", true);
			startActivity(intent);
		}

	};



	/**
	 * Returns the static list, which is null until some instance has handled a response.
	 */
	public ArrayList<BlessingPicture> getBlessingPics() {
		return mBlessingPics;
	}

	private class LikePictureReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION")) {
				// Shows the spinner again and rebuilds the grid with a new adapter when the
				// response arrives.
				getLikedPics();
				System.out.println("==== LikePictureReceiver getLikedPics()");
			}
		}

	}

}
