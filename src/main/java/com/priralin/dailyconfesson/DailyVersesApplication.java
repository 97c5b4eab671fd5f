/*
 * Application subclass that installs MultiDex, keeps the application Context in a static field and
 * starts loading one shared interstitial ad when the process starts.
 */
package com.priralin.dailyconfesson;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class DailyVersesApplication extends Application {

	public DailyVersesApplication() {
		super();
	}

	private static Context mContext;
	/**
	 * Static, so any screen can show the ad loaded here; it is created once per process in
	 * onCreate.
	 */
	public static InterstitialAd mInterstitialAd;

	public void onCreate() {
		super.onCreate();
		MultiDex.install(getApplicationContext());
		mContext = getApplicationContext();
		loadInterstitialAds(); // init Ad mobs
	}

	private void loadInterstitialAds() {
		mInterstitialAd = new InterstitialAd(DailyVersesApplication.this);
		mInterstitialAd.setAdUnitId(
				getResources().getString(R.string.fullscreen_ad_id_splash));
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}



	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext() {
		return mContext;
	}
}
