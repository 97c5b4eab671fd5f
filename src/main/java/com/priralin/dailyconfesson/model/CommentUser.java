package com.priralin.dailyconfesson.model;

import java.io.Serializable;

/**
 * The author of a comment: name and full avatar URL.
 */
public class CommentUser implements Serializable {

	private String mUsername, mAvatarUrl;

	public CommentUser(String username, String avatarUrl) {
		mUsername = username;
		// Kept as given; nothing here checks for null.
		mAvatarUrl = avatarUrl;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}
}
