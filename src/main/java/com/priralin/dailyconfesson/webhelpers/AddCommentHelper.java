package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;

import com.priralin.dailyconfesson.util.Constants;

/**
 * Posts the user's comment on the picture: 7 when it was added, 6 otherwise.
 */
public class AddCommentHelper extends FormPostHelper {

	public AddCommentHelper(String userId, String pictureId, String content, Handler respHandler) {
		// Field names and values alternate, as FormPostHelper pairs them.
		super(Constants.API_ADD_COMMENT, respHandler, 7, 6,
				"user_id", userId, "picture_id", pictureId, "content", content);
	}
}
