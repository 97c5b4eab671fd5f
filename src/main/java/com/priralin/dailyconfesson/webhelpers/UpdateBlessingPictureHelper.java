package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

/**
 * Fetches a picture again by its date and time through GetBlessingPictureHelper and replies
 * 24 with the fresh picture or 25 on failure.
 */
public class UpdateBlessingPictureHelper implements Runnable {

	private GetBlessingPictureHelper mHelper;

	public UpdateBlessingPictureHelper(String showDate, String showTime, final Handler respHandler) {
		mHelper = new GetBlessingPictureHelper(showDate, showTime, new Handler(respHandler.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Code 4 from GetBlessingPictureHelper becomes 24 and any other code 25; obj is
				// passed on unchanged.
				respHandler.sendMessage(respHandler.obtainMessage(msg.what == 4 ? 24 : 25, msg.obj));
			}
		});
	}

	@Override
	public void run() {
		// Runs the fetch on the calling thread; the reply is delivered on respHandler's looper.
		mHelper.run();
	}
}
