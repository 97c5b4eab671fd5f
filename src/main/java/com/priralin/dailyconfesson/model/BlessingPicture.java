/*
 * Holds one blessing picture with its comments and likes, and can refresh itself from the network
 * and redraw its comment list. updateItself stores an inflater and a target layout, then runs
 * UpdateBlessingPictureHelper on a new thread together with a Handler. The handler's reply
 * replaces the comment and like lists and rebuilds one row per comment in that layout. The comment
 * list is sorted by CustomComparator when it is set through the constructor or setNewCommentsList.
 * mLikesCount is recomputed from mLikes wherever that list is replaced. The object moves between
 * components either as a Parcelable or through Java serialization, and both skip the view fields.
 */
package com.priralin.dailyconfesson.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Utils;
import com.priralin.dailyconfesson.webhelpers.UpdateBlessingPictureHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BlessingPicture implements Serializable, Parcelable{

	private String mId, mShortName, mUrl, mShowDate, mShowTime, mThumbnail;
	private ArrayList<Comment> mComments;
	private ArrayList<Like> mLikes;

	/**
	 * Tracks the like total alongside mLikes. addLike and unlike change both together, and each
	 * constructor and onSuccess reset it to mLikes.size().
	 */
	private int mLikesCount;

	/**
	 * Transient, so Java serialization skips the inflater and the layout. Both are also left out
	 * of the parcel, so only updateItself sets them, and it must do so before a reply reaches
	 * onSuccess or onError.
	 */
	private transient LayoutInflater mInflater;
	private transient LinearLayout mMainLayout;

	public BlessingPicture(String id, String shortName, String url, String showDate, String showTime
			, ArrayList<Comment> comments, ArrayList<Like> likes) {
		mId = id;
		mShortName =shortName;
		mUrl = url;
		// The thumbnail URL is built from the short name rather than passed in. For example, short
		// name "a.jpg" gives Constants.PICS_URL followed by "thumb_a.jpg".
		mThumbnail = Utils.getCorrectURL(Constants.PICS_URL + "thumb_" + shortName);
		mShowDate = showDate;
		mShowTime = showTime;
		mComments = comments;
		mLikes = likes;
		// likes must be non-null here, since its size seeds the counter.
		mLikesCount = likes.size();

		// Sorts the caller's list in place, newest first, as defined by CustomComparator.
		Collections.sort(mComments, new CustomComparator());
	}

	public String getId() {
		return mId;
	}

	public String getShortName() {
		return mShortName;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getThumbnail() {
		return mThumbnail;
	}

	public String getShowDate() {
		return mShowDate;
	}

	public String getShowTime() {
		return mShowTime;
	}

	/**
	 * Returns the held list object itself, so changes made by callers show up in this picture.
	 */
	public ArrayList<Comment> getComments() {
		return mComments;
	}

	public ArrayList<Like> getLikes() {
		return mLikes;
	}

	public void setNewCommentsList(ArrayList<Comment> comments) {
		mComments = comments;
		Collections.sort(mComments, new CustomComparator());
	}
	
	public int getLikesCount() {
		return mLikesCount;
	}

	/**
	 * Appends a Like built from an empty string, so the list length keeps pace with mLikesCount.
	 */
	public void addLike() {
		mLikes.add(new Like(""));
		mLikesCount++;
	}

	/**
	 * Reverses one like by dropping the first list entry, whichever Like that is, and lowering the
	 * count by one.
	 */
	public void unlike() {
		mLikesCount--;
		mLikes.remove(0);
	}

	/**
	 * Created in updateItself with the no-argument Handler constructor, so it binds to the calling
	 * thread's Looper. handleMessage therefore runs on that thread, which lets onSuccess and
	 * onError touch views when it is the UI thread.
	 */
	private class BlessingResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 24 carries the refreshed BlessingPicture in msg.obj and code 25 signals
			// failure. Any other code is ignored.
			case 24:
				BlessingPicture p = (BlessingPicture) msg.obj;
				onSuccess(p);
				break;
			case 25:
				onError();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Adopts the fetched lists as they arrive, without re-sorting them. It then clears the layout
	 * and inflates one comment_item row per comment, in list order.
	 */
	private void onSuccess(BlessingPicture p) {
		mComments = p.getComments();
		mLikes = p.getLikes();
		mLikesCount = mLikes.size();
		mMainLayout.removeAllViews();
		
		// Avatar options: clear the ImageView before loading, cache on disk, decode to the exact
		// target size in RGB_565, honor EXIF orientation, and fade in over 300 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()

		.resetViewBeforeLoading(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .considerExifParams(true)
        .displayer(new FadeInBitmapDisplayer(300))
        .build();

		for (Comment item : mComments) {
			// Inflated with a null parent, so the row has no layout params until lp is set below.
			View itemView = mInflater.inflate(R.layout.comment_item, null, false);
			TextView commentContentTV = (TextView) itemView.findViewById(R.id.comment_tv);
			TextView commentCreateUserTV = (TextView) itemView.findViewById(R.id.username_tv);
			TextView commentCreateTimeTV = (TextView) itemView.findViewById(R.id.date_tv);
			ImageView mUserAvatarImgV = (ImageView) itemView.findViewById(R.id.user_avatar_im_view);
			
			commentContentTV.setText(item.getContent());
			commentCreateUserTV.setText(item.getCommentUser().getUsername());
			commentCreateTimeTV.setText(item.getCreateTime());
			
			// The listener's callbacks are empty, so load progress and failures have no effect
			// here.
			ImageLoader.getInstance().displayImage(item.getCommentUser().getAvatarUrl(), mUserAvatarImgV, options, new SimpleImageLoadingListener(){

	            @Override
	            public void onLoadingStarted(String imageUri, View view) {
	            }
	            @Override
	            public void onLoadingFailed(String imageUri, View view, final FailReason failReason) {
	            }
	            @Override
	            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	            }
	        });
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels: 5 above and 5 below each row.
			lp.setMargins(0, 5, 0, 5);
			itemView.setLayoutParams(lp);
			mMainLayout.addView(itemView);
		} // end of for.
	}
	
	/**
	 * On failure the comment area is left empty, while the picture's data stays as it was.
	 */
	private void onError() {
		mMainLayout.removeAllViews();
	}
	
	/**
	 * Orders comments by getCreateTime() in descending order: o2 is compared with o1, so a greater
	 * create time comes first.
	 */
	public class CustomComparator implements Comparator<Comment> {
	    @Override
	    public int compare(Comment o1, Comment o2) {
	        return o2.getCreateTime().compareTo(o1.getCreateTime());
	    }
	}

	/**
	 * Must run on a thread that has a Looper, because the Handler is created here. The inflater
	 * and layout are kept for the reply. A second call before the first reply arrives replaces
	 * them, and both replies then use the new ones.
	 */
	public  void updateItself(LayoutInflater inflater, LinearLayout mainLayout) {
		mInflater = inflater;
		mMainLayout = mainLayout;
		BlessingResponseHandler bRespH = new BlessingResponseHandler();
		UpdateBlessingPictureHelper helper = new UpdateBlessingPictureHelper(this.mShowDate, this.mShowTime, bRespH);
		Thread t = new Thread(helper);
		t.start();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the private Parcel constructor exactly. mLikesCount is not
	 * written and is rebuilt from the likes list on read.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mShortName);
		dest.writeString(mUrl);
		dest.writeString(mThumbnail);
		dest.writeString(mShowDate);
		dest.writeString(mShowTime);
		dest.writeTypedList(mComments);
		dest.writeTypedList(mLikes);
	}
	
	public static final Parcelable.Creator<BlessingPicture> CREATOR = new Parcelable.Creator<BlessingPicture>() {
        public BlessingPicture createFromParcel(Parcel in) {
            return new BlessingPicture(in); 
        }

        public BlessingPicture[] newArray(int size) {
            return new BlessingPicture[size];
        }
    };
	
    /**
     * Reads the stored thumbnail rather than rebuilding it from the short name. The comments are
     * not re-sorted, so they keep the order in which they were written.
     */
    private BlessingPicture(Parcel in) {
    	mId = in.readString();
    	mShortName = in.readString();
    	mUrl = in.readString();
    	mThumbnail = in.readString();
    	mShowDate = in.readString();
    	mShowTime = in.readString();
    	
    	mComments = new ArrayList<Comment>();
    	mLikes = new ArrayList<Like>();
    	in.readTypedList(mComments, Comment.CREATOR);
    	in.readTypedList(mLikes, Like.CREATOR);
    	mLikesCount = mLikes.size();
    }
}
