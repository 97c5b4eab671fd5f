package com.priralin.dailyconfesson.util;

/**
 * Addresses of the content server and the app's fixed settings.
 */
public class Constants {

	/** The content server; stubs/server/ContentServer.java serves it on this machine. */
	public static final String HOST_URL = "http://localhost:8086/";

	/**
	 * Paths are appended to HOST_URL, which ends in a slash, so they start without one.
	 */
	public static final String API_BLESSING_PICTURE = "api/picture";
	public static final String API_GET_ALL_PICS = "api/pictures";
	public static final String API_GET_LIKED_PICS = "api/liked";
	public static final String API_GET_LIKED_BY_USER_PICS = "api/liked_by_user";
	public static final String API_GET_AVATAR = "api/avatar";
	public static final String API_REGISTRATION = "api/register";
	public static final String API_LOGIN = "api/login";
	public static final String API_ADD_COMMENT = "api/comment";
	public static final String API_LIKE = "api/like";
	public static final String API_UNLIKE = "api/unlike";
	public static final String API_GET_LIKE = "api/has_liked";

	/**
	 * Picture and avatar files are served under the same host.
	 */
	public static final String PICS_URL = HOST_URL + "pics/";
	public static final String AVATARS_URL = HOST_URL + "avatars/";

	/** A comment holding any of these, in lower case, is not sent. */
	public static final String[] bannedWords = {"idiot", "stupid", "damn", "shut up"};

	public static final boolean adsInterstitial = true;
}
