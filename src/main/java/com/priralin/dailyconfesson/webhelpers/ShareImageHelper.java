/*
 * Downloads an image from a URL, stores it as a media entry or a file, and opens the system share
 * chooser with it. run saves through SaveMediaUtil above API 29 and into the DailyConfession
 * folder otherwise, then calls share. Empty message 14 reports any failure, and 26 is sent just
 * before the chooser opens.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.util.SaveMediaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShareImageHelper implements Runnable {
	
	private String mImageUrl;
	private String mShortName;
	private Handler mRespHandler;
	private Activity mActivity;
	
	
	public ShareImageHelper(Activity activity, String shortName, String imgUrl, Handler respHandler){
		mActivity = activity;
		mShortName = shortName;
		mImageUrl = imgUrl;
		mRespHandler = respHandler;
	}
	
	@Override
	public void run() {
		
		try {
			URL url = new URL(mImageUrl);
		    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		    connection.setDoInput(true);
		    connection.connect();
		    InputStream input = connection.getInputStream();
		    // decodeStream can return null for data it cannot decode. On the file path that makes
		    // compress throw, which ends in message 14.
		    Bitmap bitmap = BitmapFactory.decodeStream(input);
		    input.close();
		    connection.disconnect();
		    // Above API 29 the bitmap is saved through the media store helper; if that returns no
		    // Uri, nothing is shared and message 14 is sent.
		    if(Build.VERSION.SDK_INT > 29){
		    	Uri uri = SaveMediaUtil.saveImage(mActivity, bitmap, mShortName);
		    	if(uri != null){
		    		share(uri);
		    	}else{
		    		mRespHandler.sendEmptyMessage(14);
		    	}
		    }else{
		    	String path  = Environment.getExternalStorageDirectory() + "/DailyConfession";
				File fileDir = new File(path);
				if(!fileDir.exists()){
					fileDir.mkdir();
				}
				
				// If a file with this name is already present, it is shared as it is and the
				// downloaded bitmap is not written over it.
				File file = new File(Environment.getExternalStorageDirectory() + "/DailyConfession", mShortName);
				if (!file.exists()) {
					FileOutputStream fos;
					try {
						fos = new FileOutputStream(file);
						// PNG is lossless, so compress ignores the quality value 75.
						bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
						// A file that could not be written is neither shared nor kept for reuse.
						file.delete();
						mRespHandler.sendEmptyMessage(14);
						return;
					}
					
				}
				Uri uri = Uri.fromFile(file);
				share(uri);
		    	
		    }
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(14);
		}

	}
	
	private void share(Uri uri){
		// A policy built with no detections replaces the current one and turns off all VM checks.
		// This lets the file Uri be handed to another app without a FileUriExposedException.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
	    StrictMode.setVmPolicy(builder.build());
	    
	    mRespHandler.sendEmptyMessage(26);
	    
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("image/png");
	    intent.putExtra(Intent.EXTRA_TEXT, "Shared from https://play.google.com/store/apps/details?id="+ DailyVersesApplication.getContext().getPackageName());
	    intent.putExtra(Intent.EXTRA_STREAM, uri);
	    mActivity.startActivity(Intent.createChooser(intent,mActivity.getString(R.string.text_share_image)));
	}

}
