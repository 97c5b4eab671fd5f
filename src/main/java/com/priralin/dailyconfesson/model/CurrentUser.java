/*
 * Immutable holder for the signed-in user's numeric id, name and email, as stored in and read from
 * the local database row.
 */
package com.priralin.dailyconfesson.model;

/**
 * The signed-in user, as kept by DatabaseHelper.
 */
public class CurrentUser {

	private int mId;
	private String mUsername, mEmail;

	public CurrentUser(int id, String username, String email) {
		mId = id;
		mUsername = username;
		mEmail = email;
	}

	public int getId() {
		return mId;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getEmail() {
		return mEmail;
	}
}
