/*
 * Wraps one like's server id so it can be passed between components as a Serializable or a
 * Parcelable; the parcel holds only that id string.
 */
package com.priralin.dailyconfesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One like of a picture, known by its id on the server.
 */
public class Like implements Serializable, Parcelable {

	private String mId;

	public Like(String id) {
		mId = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
	}

	public static final Parcelable.Creator<Like> CREATOR = new Parcelable.Creator<Like>() {
		public Like createFromParcel(Parcel in) {
			return new Like(in.readString());
		}

		public Like[] newArray(int size) {
			return new Like[size];
		}
	};
}
