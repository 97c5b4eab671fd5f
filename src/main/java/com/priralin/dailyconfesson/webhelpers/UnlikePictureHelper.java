/*
 * Mirrors the like request with the unlike endpoint: FormPostHelper gets the reply handler, both
 * reply codes and the picture and user ids as form fields, the user id turned into text.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;

/**
 * Removes the user's like from the picture: 28 when removed, 29 otherwise.
 */
public class UnlikePictureHelper extends FormPostHelper {

	public UnlikePictureHelper(BlessingPicture picture, CurrentUser user, Handler respHandler) {
		super(Constants.API_UNLIKE, respHandler, 28, 29,
				"picture_id", picture.getId(), "user_id", String.valueOf(user.getId()));
	}
}
