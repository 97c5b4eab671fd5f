package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;

import org.json.JSONObject;

/**
 * Asks whether the user liked the picture: 30 liked, 31 not liked, 9 when the server can't tell.
 */
public class GetLikeHelper extends FormPostHelper {

	public GetLikeHelper(BlessingPicture picture, CurrentUser user, Handler respHandler) {
		// 30 is never sent from the base class, since successCode is overridden; 9 covers any
		// result other than 1 and any error.
		super(Constants.API_GET_LIKE, respHandler, 30, 9,
				"picture_id", picture.getId(), "user_id", String.valueOf(user.getId()));
	}

	@Override
	int successCode(JSONObject reply) throws Exception {
		// A reply without "liked" throws, which sends 9.
		return reply.getBoolean("liked") ? 30 : 31;
	}
}
