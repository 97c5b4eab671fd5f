/*
 * Shows one dated picture with its comments, lets a signed-in user post a comment on it, and
 * offers a choice between today's and yesterday's date. Each date button passes a yyyy-MM-dd
 * string to MainActivity.interstitialAds and hides the chooser; the picture itself arrives through
 * setBlessingPicture, which loads the image and has the picture fill the comment container.
 * Posting runs AddCommentHelper on a new thread, and the replies reach BlessingFragmentRespHandler
 * on the main thread, where they dismiss the shared progress dialog and may trigger a refetch
 * whose result prepends its first comment. onCreateView must run before setBlessingPicture,
 * onClick or the handler, since they use the views and mMainActivity it assigns.
 */
package com.priralin.dailyconfesson.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.MainActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.SignupActivity;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.webhelpers.AddCommentHelper;
import com.priralin.dailyconfesson.webhelpers.GetBlessingPictureHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Calendar;

/**
 * Registers itself as the click listener of its own views, so onClick tells them apart by view id.
 */
public class FragmentTodayBlessing extends Fragment implements View.OnClickListener {

	/**
	 * Shared by postComment and the handler: replaced on each post, and dismissed by handler
	 * messages 6 and 7 and in onDestroy.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Key under which newInstance stores the page number in the arguments bundle.
	 */
	public static final String ARG_PAGE = "ARG_PAGE";

	private MainActivity mMainActivity;

	/**
	 * Built in onCreateView on the main thread, so its messages are handled there; both worker
	 * helpers get this instance to reply to.
	 */
	private BlessingFragmentRespHandler mRespHandler;
	private ImageView mBlessingImage;
	private ImageButton mAddCommentBtn;
	private RelativeLayout mAddCommentsContainer;
	private LinearLayout mScrollContainer;
	private EditText mCommentEt;

	/**
	 * Trimmed text of the latest post attempt; assigned only after postComment has confirmed a
	 * signed-in user.
	 */
	private String mComment;
	private ProgressBar mBlessingLoading;

	private ScrollView mScrollView;

	/**
	 * Picture on screen: null until setBlessingPicture runs, and replaced by the one carried in
	 * handler message 4.
	 */
	private BlessingPicture mBlessingPicture;

	/**
	 * Holds the today and yesterday buttons; its visibility is what isSplitVisible reports.
	 */
	private LinearLayout mTypeContainer;
	private ImageView mTodaysBtn;
	private ImageView mYesterdaysBtn;

	/**
	 * Puts the page into the arguments bundle rather than a constructor, so the framework can
	 * re-create the fragment with it.
	 */
	public static FragmentTodayBlessing newInstance(int page) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		FragmentTodayBlessing fragmentFirst = new FragmentTodayBlessing();
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_today_blessing, container, false);
		mAddCommentsContainer = (RelativeLayout) view
				.findViewById(R.id.add_comments_container);
		mScrollContainer = (LinearLayout) view
				.findViewById(R.id.scroll_container);
		mBlessingImage = (ImageView) view.findViewById(R.id.blessing_image);
		mAddCommentBtn = (ImageButton) view.findViewById(R.id.post_comment_btn);
		mCommentEt = (EditText) view.findViewById(R.id.comments_et);
		mBlessingLoading = (ProgressBar) view
				.findViewById(R.id.blessing_loading);
		mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
		mTypeContainer = (LinearLayout) view.findViewById(R.id.typeContainer);
		mTodaysBtn = (ImageView) view.findViewById(R.id.todayBtn);
		mYesterdaysBtn = (ImageView) view.findViewById(R.id.yesterdayBtn);
		// The comment field gets both a click and an editor listener: a tap with no user opens the
		// sign-up dialog, and the keyboard's Done key posts.
		mTodaysBtn.setOnClickListener(this);
		mYesterdaysBtn.setOnClickListener(this);
		mAddCommentBtn.setOnClickListener(this);
		mCommentEt.setOnClickListener(this);
		mCommentEt.setOnEditorActionListener(mCommentActionListener);
		// Only registers a layout listener; view and container heights are unknown until the first
		// layout pass.
		setViewWidth();
		mRespHandler = new BlessingFragmentRespHandler();
		// The cast requires the host to be MainActivity, otherwise it throws ClassCastException.
		mMainActivity = ((MainActivity) getActivity());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no user the field cannot take focus, so a tap reaches onClick instead of opening
		// the keyboard; coming back after logging in makes it editable again.
		if (!DatabaseHelper.getInstance().hasCurrentUser()) {
			mCommentEt.setFocusable(false);
		} else {
			mCommentEt.setFocusable(true);
			mCommentEt.setFocusableInTouchMode(true);
		}
	}

	@Override
	public void onDestroy() {
		// A comment worker may still answer after the activity is gone; its dialog goes with the
		// window.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The framework can call this before the view exists; the whole call, super included, is
		// then skipped. On becoming visible it broadcasts a fixed action string.
		if (this.getView() != null) {
			super.setUserVisibleHint(isVisibleToUser);
			if (isVisibleToUser) {
				// If we are becoming visible, then...
				Intent intent = new Intent(
						"com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION");
				getActivity().sendBroadcast(intent);

			}
		}
	}

	/**
	 * Builds a zero-padded yyyy-MM-dd string from the device clock. With isYesterday on the first
	 * of a month, the result is the last day of the previous month.
	 */
	private String getDateString(boolean isYesterday) {
		Calendar c = Calendar.getInstance();
		// step back one day; Calendar rolls month and year over
		if (isYesterday) {
			c.add(Calendar.DAY_OF_MONTH, -1);
		}

		int curYear = c.get(Calendar.YEAR);
		int curMonth = c.get(Calendar.MONTH);
		int curDay = c.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from zero, so index 2 becomes 3 and is padded to "03"; a day of 5
		// likewise becomes "05".
		curMonth++;
		// prepare string to send
		String whatDay;
		if (curDay < 10)
			whatDay = "0" + String.valueOf(curDay);
		else
			whatDay = String.valueOf(curDay);
		String whatMonth;
		if (curMonth < 10)
			whatMonth = "0" + String.valueOf(curMonth);
		else
			whatMonth = String.valueOf(curMonth);

		return String.valueOf(curYear) + "-" + whatMonth + "-" + whatDay;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_comment_btn:
			postComment();
			break;
		case R.id.comments_et:

			if (!DatabaseHelper.getInstance().hasCurrentUser()) {
				showSignUpOrLoginDialog();
			}
			break;

		case R.id.todayBtn:
			// The chooser is hidden after the date is passed on; showSplit is what brings it back.
			mMainActivity.interstitialAds(getDateString(false));
			mTypeContainer.setVisibility(View.GONE);
			break;
		case R.id.yesterdayBtn:
			mMainActivity.interstitialAds(getDateString(true));
			mTypeContainer.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}

	/**
	 * Returns false in every case, so the editor's own Done handling still runs after postComment.
	 */
	private TextView.OnEditorActionListener mCommentActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				postComment();
				return false;
			}
			return false;
		}

	};

	/**
	 * A dialog still showing is dismissed before the reference is replaced, so it is not left on
	 * screen. The new one cannot be cancelled and stays until the handler or onDestroy dismisses
	 * it.
	 */
	private void prepareAndShowProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.text_wait));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	/**
	 * whatLayout is sent as "what_layout_extra": 1 from the register button, 2 from the login
	 * button.
	 */
	private void startSignupActivity(int whatLayout) {
		Intent i = new Intent(getActivity(), SignupActivity.class);
		i.putExtra("what_layout_extra", whatLayout);
		startActivity(i);
	}

	/**
	 * Each button dismisses the dialog before starting SignupActivity.
	 */
	private void showSignUpOrLoginDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_login_dialog);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.yellow_light)));
		final Button regBtn = (Button) dialog
				.findViewById(R.id.reg_user_btn);
		final Button logBtn = (Button) dialog
				.findViewById(R.id.login_user_btn);

		regBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startSignupActivity(1);
			}
		});

		logBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startSignupActivity(2);
			}
		});

		dialog.show();

	}

	/**
	 * Checks run in order: connection, signed-in user, non-empty text, banned words, picture id.
	 * Each failing check returns before any dialog or thread; the first three show a toast, while
	 * the last two return without any message.
	 */
	private void postComment() {
		if (Device.isOnline()) {

			// first check if user is logged in?
			if (!DatabaseHelper.getInstance().hasCurrentUser()) {
				Toast.makeText(getActivity(),
						getString(R.string.text_please_register_comment),
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				mComment = mCommentEt.getText().toString().trim();
				if (mComment.length() == 0) {
					Toast.makeText(getActivity(),
							getString(R.string.text_enter_comment),
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					// check for banned words

					String lowerCasedComment = mComment.toLowerCase();
					// Matching is by substring on the lower-cased comment, so a listed word inside
					// a longer word also stops the post.
					for (String word : Constants.bannedWords) {
						if (lowerCasedComment.contains(word)) {
							// invalid entry
							return;
						}
					}
					// With no picture, or one without an id, there is nothing to comment on, so no
					// dialog is shown and no request starts.
					if (mBlessingPicture == null || mBlessingPicture.getId() == null) {
						return;
					}
					// Shown before the worker starts; only the handler's messages or onDestroy
					// take it down.
					prepareAndShowProgressDialog();
					CurrentUser user = DatabaseHelper.getInstance()
							.getCurrentUser();
					// The user id is sent as a string, along with the picture id, the trimmed
					// text, and the handler that receives the reply.
					AddCommentHelper helper = new AddCommentHelper(
							String.valueOf(user.getId()),
							mBlessingPicture.getId(), mComment,
							mRespHandler);
					new Thread(helper).start();
				}
			}

		} else {
			Toast.makeText(getActivity(),
					getString(R.string.text_no_connection), Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * The listener removes itself on its first call, so sizing happens once. In portrait the image
	 * height is the screen height plus 130 on API 11 and up, minus twice the sum of the comment
	 * field height and the host's bottom container height. For example, 1920 + 130 − (100 + 150) ×
	 * 2 = 1550. In landscape the XML height stays. The params cast requires a FrameLayout parent.
	 */
	private void setViewWidth() {
		mBlessingImage.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						mBlessingImage.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBlessingImage
								.getLayoutParams();
						Resources resources = getActivity().getResources();
						Display display = getActivity().getWindowManager()
								.getDefaultDisplay();

						// set image height in portrait orientation
						int width = 0, height = 0;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							Point size = new Point();
							display.getSize(size);
							height = size.y + 130;
							width = size.x;
						} else {
							DisplayMetrics metrics = getActivity()
									.getResources().getDisplayMetrics();
							height = metrics.heightPixels;
							width = metrics.widthPixels;
						}

						if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

							int reservedHeight = (mCommentEt.getHeight() + mMainActivity
									.getBottomContainerHeight()) * 2;
							params.height = height - reservedHeight;
							mBlessingImage.setLayoutParams(params);
						}

					}
				});
	}

	/**
	 * The picture is stored first, so postComment and the handler's refetch use its id, date and
	 * time. The image loads with disk caching, exact scaling, RGB_565 and a 300 ms fade, and the
	 * spinner shows from start until failure or completion.
	 */
	public void setBlessingPicture(BlessingPicture blessingPicture) {
		mBlessingPicture = blessingPicture;

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		// set blessing image
		ImageLoader.getInstance().displayImage(blessingPicture.getUrl(),
				mBlessingImage, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String uri, View view) {
						mBlessingLoading.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String uri, View view,
							FailReason failReason) {
						mBlessingLoading.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String uri, View view,
							Bitmap loadedImage) {
						mBlessingLoading.setVisibility(View.GONE);
					}
				});

		// load all comments

		loadAllComments();
	}

	/**
	 * Returns while detached, since inflating and loading need the activity. Only element 0 of the
	 * picture's comment list is shown, and it goes in at index 0 of the container, above the
	 * existing rows.
	 */
	private void addNewCommentToLayout() {
		if (!isAdded() || getActivity() == null) {
			return;
		}

		Comment comment = mBlessingPicture.getComments().get(0);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		// Inflating with a null parent drops the XML root's layout params, which is why new ones
		// are set before the view is added.
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		// create a new view
		View commentView = inflater.inflate(R.layout.comment_item, null, false);

		TextView commentTv = (TextView) commentView
				.findViewById(R.id.comment_tv);
		TextView usernameTv = (TextView) commentView
				.findViewById(R.id.username_tv);
		TextView dateTv = (TextView) commentView.findViewById(R.id.date_tv);

		final ImageView avatarView = (ImageView) commentView
				.findViewById(R.id.user_avatar_im_view);

		commentTv.setText(comment.getContent());

		usernameTv.setText(comment.getCommentUser().getUsername());
		dateTv.setText(comment.getCreateTime());

		// The avatar uses the same options as the picture; the listener's callbacks do nothing.
		ImageLoader.getInstance().displayImage(
				comment.getCommentUser().getAvatarUrl(), avatarView, options,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

					}
				});

		// create layout params so we won't loose xml properties
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// These margins are raw pixels, not dp, so the gap shrinks on denser screens.
		params.setMargins(0, 5, 0, 5);

		// and add it to scroll container layout
		commentView.setLayoutParams(params);
		mScrollContainer.addView(commentView, 0);

	}

	/**
	 * Scrolls only in portrait. getResources throws IllegalStateException once the fragment is
	 * detached, and the empty catch swallows that along with any other exception.
	 */
	public void scrollToTop() {
		// just to be sure, surround this block in try catch
		try {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mScrollView.smoothScrollTo(0, 0);
				mScrollView.fullScroll(ScrollView.FOCUS_UP);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Needs mBlessingPicture set; the picture itself fills mScrollContainer using an inflater from
	 * the activity.
	 */
	private void loadAllComments() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		mBlessingPicture.updateItself(inflater, mScrollContainer);
	}

	/**
	 * Message 4 carries a BlessingPicture in obj and shows its first comment. Message 7 clears the
	 * field and refetches the picture. Message 6 shows an error toast. Both 7 and 6 dismiss the
	 * progress dialog.
	 */
	public class BlessingFragmentRespHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 4:
				// The replacement picture's id is what later posts are sent against.
				mBlessingPicture = (BlessingPicture) msg.obj;
				addNewCommentToLayout();
				break;

			case 7:
				// After clearing the field, it refetches the same picture by show date and time
				// with this handler, which receives the reply.
				mCommentEt.setText("");
				mProgressDialog.dismiss();
				// reload the blessing picture to get the latest comments
				GetBlessingPictureHelper helper = new GetBlessingPictureHelper(
						mBlessingPicture.getShowDate(),
						mBlessingPicture.getShowTime(), mRespHandler);
				new Thread(helper).start();
				break;

			case 6:
				mProgressDialog.dismiss();
				// A reply that comes after the fragment has left its activity shows no toast.
				if (isAdded()) {
					Toast.makeText(getActivity(),
							getString(R.string.text_error_comment),
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * True while the date chooser is showing.
	 */
	public boolean isSplitVisible() {
		return mTypeContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows the chooser and clears the current image; a new one appears only when
	 * setBlessingPicture runs again.
	 */
	public void showSplit() {
		mTypeContainer.setVisibility(View.VISIBLE);
		mBlessingImage.setImageDrawable(null);
	}
}
