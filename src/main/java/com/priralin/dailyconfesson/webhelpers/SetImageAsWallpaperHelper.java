/*
 * Downloads one image from the given URL through DownloadImageHelper and sets it as the device
 * wallpaper on the thread that runs it, then tells the handler the result.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.app.WallpaperManager;
import android.os.Handler;

import com.priralin.dailyconfesson.DailyVersesApplication;

/**
 * Runnable that downloads a picture and makes it the wallpaper: 15 when set, 14 on any failure.
 */
public class SetImageAsWallpaperHelper implements Runnable {

	private String mImageUrl;
	private Handler mRespHandler;

	public SetImageAsWallpaperHelper(String shortName, String imgUrl, Handler respHandler) {
		mImageUrl = imgUrl;
		mRespHandler = respHandler;
	}

	@Override
	public void run() {
		try {
			// The download result goes straight into setBitmap, so an exception from either step
			// reaches the catch.
			WallpaperManager.getInstance(DailyVersesApplication.getContext())
					.setBitmap(DownloadImageHelper.downloadBitmap(mImageUrl));
			mRespHandler.sendEmptyMessage(15);
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(14);
		}
	}
}
