/*
 * Runs on a worker thread: it fetches the image over HTTP, decodes it, then saves it and reports
 * to the handler with the saved path in obj. Saving goes through SaveMediaUtil or writes a PNG
 * into a DailyConfession folder on external storage.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.util.FileHelper;
import com.priralin.dailyconfesson.util.SaveMediaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runnable that downloads a picture and saves it on the device: 12 with the saved file's path,
 * 13 on any failure.
 */
public class DownloadImageHelper implements Runnable {

	private String mShortName;
	private String mImageUrl;
	private Handler mRespHandler;

	public DownloadImageHelper(String shortName, String imgUrl, Handler respHandler) {
		mShortName = shortName;
		mImageUrl = imgUrl;
		mRespHandler = respHandler;
	}

	static Bitmap downloadBitmap(String imageUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
		connection.setDoInput(true);
		connection.connect();
		// decodeStream gives null for data that is not an image; the exception turns that into
		// code 13 in run.
		Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
		if (bitmap == null) {
			throw new IOException("not an image: " + imageUrl);
		}
		return bitmap;
	}

	@Override
	public void run() {
		try {
			Bitmap bitmap = downloadBitmap(mImageUrl);
			Context context = DailyVersesApplication.getContext();
			String path;
			// Above API 29 the picture goes through the media store, as ShareImageHelper does.
			if (Build.VERSION.SDK_INT > 29) {
				Uri uri = SaveMediaUtil.saveImage(context, bitmap, mShortName);
				// getRealPathFromUri gives null when the media store has no row for the uri, and
				// that null path leads to code 13 below.
				path = new FileHelper(context).getRealPathFromUri(uri);
			} else {
				File folder = new File(Environment.getExternalStorageDirectory(), "DailyConfession");
				folder.mkdirs();
				// The short name is the file name, and an existing file with that name is
				// overwritten.
				File file = new File(folder, mShortName);
				FileOutputStream fos = new FileOutputStream(file);
				// PNG is lossless, so the quality value 100 has no effect here.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				path = file.getAbsolutePath();
			}
			mRespHandler.sendMessage(mRespHandler.obtainMessage(path != null ? 12 : 13, path));
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(13);
		}
	}
}
