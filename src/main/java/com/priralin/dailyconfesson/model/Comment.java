/*
 * Holds one comment of a picture and can travel in intents and bundles as either a Serializable or
 * a Parcelable. The parcel flattens the author into a name and an avatar URL, written after the
 * three text fields. createFromParcel reads the five strings back in exactly that order and
 * rebuilds a CommentUser from the last two.
 */
package com.priralin.dailyconfesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One comment of a picture; create time is "yyyy-MM-dd HH:mm:ss", so it sorts as text.
 */
public class Comment implements Serializable, Parcelable {

	private String mContent, mCreateTime, mStatus;
	private CommentUser mCommentUser;

	public Comment(String content, String createTime, String status, CommentUser commentUser) {
		mContent = content;
		mCreateTime = createTime;
		mStatus = status;
		mCommentUser = commentUser;
	}

	public String getContent() {
		return mContent;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public CommentUser getCommentUser() {
		return mCommentUser;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mContent);
		dest.writeString(mCreateTime);
		dest.writeString(mStatus);
		// Parcel strings carry no names, so any change to this order must be mirrored in
		// createFromParcel.
		dest.writeString(mCommentUser.getUsername());
		dest.writeString(mCommentUser.getAvatarUrl());
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel in) {
			return new Comment(in.readString(), in.readString(), in.readString(),
					new CommentUser(in.readString(), in.readString()));
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
