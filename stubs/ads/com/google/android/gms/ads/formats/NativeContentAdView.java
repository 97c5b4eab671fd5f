/*
 * Stand-in for the mobile ads SDK, which no registry serves: in it no ad ever loads.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** The view a native content ad is shown in; it only remembers which child shows what. */
public class NativeContentAdView extends FrameLayout {

    private View mHeadlineView, mImageView, mBodyView, mCallToActionView, mAdvertiserView;

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        mHeadlineView = view;
    }

    public View getHeadlineView() {
        return mHeadlineView;
    }

    public void setImageView(View view) {
        mImageView = view;
    }

    public View getImageView() {
        return mImageView;
    }

    public void setBodyView(View view) {
        mBodyView = view;
    }

    public View getBodyView() {
        return mBodyView;
    }

    public void setCallToActionView(View view) {
        mCallToActionView = view;
    }

    public View getCallToActionView() {
        return mCallToActionView;
    }

    public void setAdvertiserView(View view) {
        mAdvertiserView = view;
    }

    public View getAdvertiserView() {
        return mAdvertiserView;
    }

    /**
     * Empty in this stub, unlike the SDK, whose setNativeAd ties the ad to this view for clicks
     * and impressions.
     */
    public void setNativeAd(NativeAd ad) {
    }
}
