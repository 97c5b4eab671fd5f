/*
 * Sends a like for one picture and one user through FormPostHelper, handing it the like endpoint,
 * the reply handler, both reply codes and the two form fields.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;

/**
 * Adds the user's like to the picture: 8 when added, 9 otherwise.
 */
public class LikePictureHelper extends FormPostHelper {

	public LikePictureHelper(BlessingPicture picture, CurrentUser user, Handler respHandler) {
		super(Constants.API_LIKE, respHandler, 8, 9,
				"picture_id", picture.getId(), "user_id", String.valueOf(user.getId()));
	}
}
