package com.priralin.dailyconfesson.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileHelper {

	private Context mContext;

	public FileHelper(Context context) {
		mContext = context;
	}

	/**
	 * The file behind a media store Uri, read from its DATA column; null when the store has no
	 * such row.
	 */
	public String getRealPathFromUri(Uri uri) {
		Cursor cursor = mContext.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// The resolver can return no cursor at all, so null comes back here too.
		if (cursor == null) {
			return null;
		}
		try {
			// Only the first row is read.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
