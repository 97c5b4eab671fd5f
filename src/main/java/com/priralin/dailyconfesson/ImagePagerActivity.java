/*
 * Shows a swipeable pager of pictures, each with its like count and comments, and lets the user
 * save, share, set as wallpaper, like or unlike, and comment on the picture currently on screen.
 * The picture list arrives either in the launching intent or as the same list object held
 * statically by FragmentPopular, and every action reads the pager's current item from it. Network
 * and file work runs in helper Runnables on new threads, which report back through
 * ImagePagerHandler using integer codes in msg.what. The handler runs on the main thread, closes
 * the shared progress dialog and updates the views. A settings dialog stores a morning hour in
 * shared preferences and either schedules or cancels a daily repeating alarm, while one-shot
 * layout listeners resize the pager and its containers once their real sizes are known.
 */
package com.priralin.dailyconfesson;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.priralin.dailyconfesson.adapters.ImagePagerAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.fragments.FragmentPopular;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.webhelpers.AddCommentHelper;
import com.priralin.dailyconfesson.webhelpers.DownloadImageHelper;
import com.priralin.dailyconfesson.webhelpers.GetBlessingPictureHelper;
import com.priralin.dailyconfesson.webhelpers.GetLikeHelper;
import com.priralin.dailyconfesson.webhelpers.LikePictureHelper;
import com.priralin.dailyconfesson.webhelpers.SetImageAsWallpaperHelper;
import com.priralin.dailyconfesson.webhelpers.ShareImageHelper;
import com.priralin.dailyconfesson.webhelpers.UnlikePictureHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements View.OnClickListener so that a single switch on the view id in onClick serves every
 * action button and the comment field.
 */
public class ImagePagerActivity extends AppCompatActivity implements View.OnClickListener {
    private ImagePagerAdapter mImagePagerAdapter;
    /**
     * Its indexes match the pager positions, so mImagesPager.getCurrentItem() is used throughout
     * as an index into this list. When the activity is opened from the popular list, this is the
     * same object as FragmentPopular.mBlessingPics, so changes to a picture show up in both
     * places.
     */
    private ArrayList<BlessingPicture> mBlessingPics;
    private ViewPager mImagesPager;
    private ImagePagerPageChangeListener mPageChangeListener;
    private LinearLayout mBottomLayout;
    private RelativeLayout mCommentsContainer;
    private LinearLayout mImageCommentsContainer;
    private EditText mCommentEt;
    /**
     * Created in onCreate on the main thread, so messages sent from worker threads are handled on
     * the UI thread.
     */
    private ImagePagerHandler mRespHandler;
    /**
     * Replaced with a new dialog on each prepareAndShowProgressDialog call, so the handler always
     * dismisses the most recently shown one.
     */
    private ProgressDialog mProgressDialog;
    private LinearLayout mRightBlockContainer;
    private ImageButton mSaveImageBtn;
    private ImageButton mLikeImageBtn;
    private ImageButton mShareImageBtn;
    private ImageButton mSetAsWallpaperBtn;
    private ImageButton mRegisterBtn;
    private ImageButton mArchivesBtn;
    private ImageButton mMenuBtn;
    /**
     * Start index taken from the intent. It is -1 when the extra is absent, and in that case
     * prepareViewPager sets up nothing.
     */
    private int mCurrentPosition;
    /**
     * Rebuilt with the same receiver and request code by both the register and cancel methods, so
     * that AlarmManager can match the alarm when cancelling it.
     */
    private PendingIntent mAMPendingIntent;
    private Intent mAMAlarmIntent;
    private ImageButton mSettingsBtn;
    private ImageView mLikesCountImage;
    private TextView mLikesCountTV;
    private LinearLayout mTopContainer;
    /**
     * Refreshed from the system before each storage action, because the user can grant or revoke
     * the permission at any time.
     */
    boolean hasPermission;
    /**
     * Holds the most recently shown permission prompt so that onRequestPermissionsResult can
     * forward the result to it.
     */
    PermissionFragment permissionFragment;
    private AdView mAdView;
    private LinearLayout mAdContainer;
    private RelativeLayout mPagerScrollContainer;
    private LinearLayout mLandscapeScrollContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The connection check runs before setContentView. When offline, the activity finishes
        // before any view lookup or adapter setup happens.
        if (!Device.isOnline()) {
            Toast.makeText(this, getString(R.string.text_no_connection), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.image_pager_activity);
        mImagesPager = (ViewPager) findViewById(R.id.images_pager);
        mBottomLayout = (LinearLayout) findViewById(R.id.bottom_container);
        mCommentsContainer = (RelativeLayout) findViewById(R.id.post_comment_container);
        mTopContainer = (LinearLayout) findViewById(R.id.image_pager_top_container);
        mImageCommentsContainer = (LinearLayout) findViewById(R.id.image_comments_container);
        mRightBlockContainer = (LinearLayout) findViewById(R.id.right_block);
        mPagerScrollContainer = (RelativeLayout) findViewById(R.id.pager_scroll_container);
        mAdContainer = (LinearLayout) findViewById(R.id.ad_container);
        mLandscapeScrollContainer = (LinearLayout) findViewById(R.id.landscape_pager_scroll_container);


        mCommentEt = (EditText) findViewById(R.id.comment_et);
        mSaveImageBtn = (ImageButton) findViewById(R.id.save_btn);
        mLikeImageBtn = (ImageButton) findViewById(R.id.like_btn);
        mSetAsWallpaperBtn = (ImageButton) findViewById(R.id.wallpaper_btn);
        mShareImageBtn = (ImageButton) findViewById(R.id.share_btn);
        mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
        mArchivesBtn = (ImageButton) findViewById(R.id.archive_btn);
        mRegisterBtn = (ImageButton) findViewById(R.id.register_btn);
        mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
        mLikesCountImage = (ImageView) findViewById(R.id.likes_count_image);
        mLikesCountTV = (TextView) findViewById(R.id.image_likes_count);
        mAdView = (AdView)findViewById(R.id.adView);

        mSaveImageBtn.setOnClickListener(this);
        mLikeImageBtn.setOnClickListener(this);
        mSetAsWallpaperBtn.setOnClickListener(this);
        mShareImageBtn.setOnClickListener(this);
        mMenuBtn.setOnClickListener(this);
        mArchivesBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mSettingsBtn.setOnClickListener(this);
        mCommentEt.setOnClickListener(this);
        // A guest cannot focus the field, so a tap reaches onClick and opens the sign-up/login
        // dialog instead of the keyboard.
        if (!DatabaseHelper.getInstance().hasCurrentUser())
            mCommentEt.setFocusable(false);
        mCommentEt.setOnEditorActionListener(mCommentActionListener);
        Intent intent = getIntent();
        // Position and list must both be set before prepareViewPager runs, because that method
        // reads both.
        mCurrentPosition = intent.getIntExtra("image_position_extra", -1);
        // This assigns a reference to the static list, not a copy.
        if (intent.getBooleanExtra("IS_FROM_POPULAR", false)) {
            mBlessingPics = FragmentPopular.mBlessingPics;
        } else
            mBlessingPics = intent.getParcelableArrayListExtra("pics_array_extra");
        // The handler is created before prepareViewPager and before any action can start a worker
        // thread that posts to it.
        mRespHandler = new ImagePagerHandler();
        prepareViewPager();
        initAdMob();


        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(ImagePagerActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });
        // The first permission check only shows the prompt. The grant callback does nothing here,
        // so no action starts automatically.
        hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            permissionFragment = new PermissionFragment(new PermissionListener() {
                @Override
                public void onPermissionGrant() {
                }

                @Override
                public void onPermissionDeny() {
                    Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                }

            });

            permissionFragment.show(getSupportFragmentManager(), "frag_Permission");

        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Keeps only the lower 16 bits of the code, for example 0x10001 becomes 1, and passes the
        // same masked value to both super and the permission fragment.
        requestCode = (requestCode & 0xffff);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment is only created when the permission was missing, so on a device where it
        // was already granted there is nothing to forward.
        if(permissionFragment != null)
            permissionFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Requests a banner ad. Only when one loads are the ad views shown and the scroll containers
     * pushed up above the bottom bar.
     */
    private void initAdMob() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdContainer.setVisibility(View.VISIBLE);
                mAdView.setVisibility(View.VISIBLE);

                // The margin depends on the bottom bar's height, which is only known after the
                // next layout pass, so the work waits for that pass.
                ViewTreeObserver observer = mBottomLayout.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so the margin is applied
                        // once per loaded ad. Pre-Jelly Bean devices only have the older method
                        // name.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            mBottomLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            mBottomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        // The bottom bar's height becomes the bottom margin of whichever scroll
                        // container the current orientation uses, so the content is not covered by
                        // the bar.
                        int bottomHeight = mBottomLayout.getHeight();
                        int pos = getResources().getConfiguration().orientation;
                        if (pos == Configuration.ORIENTATION_LANDSCAPE) {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLandscapeScrollContainer.getLayoutParams();
                            params.bottomMargin = bottomHeight;
                            mLandscapeScrollContainer.setLayoutParams(params);
                            mLandscapeScrollContainer.invalidate();
                        } else {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPagerScrollContainer.getLayoutParams();
                            params.bottomMargin = bottomHeight;
                            mPagerScrollContainer.setLayoutParams(params);
                            mPagerScrollContainer.invalidate();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // This repeats the onCreate check, so coming back to the activity while offline closes it
        // as well.
        if (!Device.isOnline()) {
            Toast.makeText(this, getString(R.string.text_no_connection), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // update this if user is logged in now
        if (!DatabaseHelper.getInstance().hasCurrentUser()) {
            mCommentEt.setFocusable(false);
        } else {
            // Focusable-in-touch-mode is restored too; without it, a tap on a touch screen would
            // not give the field focus after it had been disabled for a guest.
            mCommentEt.setFocusable(true);
            mCommentEt.setFocusableInTouchMode(true);
        }
    }

    @Override
    protected void onDestroy() {
        // A worker may still answer after the activity is gone; its dialog goes with the window.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                // Save, share and wallpaper all follow the same pattern. The permission is
                // rechecked; if it is missing, the prompt is shown and the action runs only from
                // onPermissionGrant; otherwise the action runs at once.
                hasPermission = (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                if (!hasPermission) {
                    permissionFragment = new PermissionFragment(new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            saveImageOnDevice();
                        }

                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                        }

                    });
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");

                } else
                    saveImageOnDevice();
                break;
            case R.id.like_btn:
                // Liking needs a logged-in user. A guest gets the sign-up/login dialog instead.
                if (!DatabaseHelper.getInstance().hasCurrentUser()) {
                    showSignUpOrLoginDialog();
                } else {
                    // No like or unlike is sent directly. The server is first asked whether this
                    // user already liked the picture, and handler codes 30 and 31 choose between
                    // unlike and like.
                    checkUserLikedPicture();
                }
                break;
            case R.id.share_btn:
                hasPermission = (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                if (!hasPermission) {
                    permissionFragment = new PermissionFragment(new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            shareImage();
                        }


                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                        }
                    });
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");

                } else
                    shareImage();
                break;
            case R.id.wallpaper_btn:
                hasPermission = (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                if (!hasPermission) {
                    permissionFragment = new PermissionFragment(new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            showSetWallpaperDialog();
                        }

                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                        }
                    });
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");

                } else
                    showSetWallpaperDialog();
                break;
            // This only matters for guests, because their field is not focusable; a logged-in
            // user's tap just focuses the field.
            case R.id.comment_et:
                if (!DatabaseHelper.getInstance().hasCurrentUser())
                    showSignUpOrLoginDialog();
                break;
            case R.id.register_btn:
                if (!DatabaseHelper.getInstance().hasCurrentUser())
                    showSignUpOrLoginDialog();
                else startSignupActivity(3);
                break;
            case R.id.menu_btn:
                showRightBlock();
                break;
            case R.id.archive_btn:
                showArchives();
                break;
            case R.id.settings_btn:
                showSettingsDialog();
                break;
        }
    }

    private void prepareViewPager() {
        // A negative position leaves the pager without an adapter or a page listener.
        if (mCurrentPosition >= 0) {
            // A position past the end is clamped to the last picture. For example, with 5 pictures
            // a position of 7 becomes 4.
            if (mCurrentPosition >= mBlessingPics.size()) {
                mCurrentPosition = mBlessingPics.size() - 1;
            }
            mImagePagerAdapter = new ImagePagerAdapter(this, mBlessingPics);
            mImagesPager.setAdapter(mImagePagerAdapter);
            mImagesPager.setCurrentItem(mCurrentPosition);
            mPageChangeListener = new ImagePagerPageChangeListener();
            // The listener is attached only after setCurrentItem, so the starting page's likes and
            // comments are filled in directly below rather than through onPageSelected.
            mImagesPager.setOnPageChangeListener(mPageChangeListener);

            BlessingPicture pic = mBlessingPics.get(mCurrentPosition);
            setCommentsForPicture(pic);
            setLikesForPicture(pic);

            // Runs last so that the comments for the starting picture are already in their
            // container when its height is measured.
            setImagePagerHeight();
        }
    }

    private void setCommentsForPicture(BlessingPicture pic) {
        // BlessingPicture fills the shared comments container itself, using the inflater given to
        // it.
        pic.updateItself(LayoutInflater.from(this), mImageCommentsContainer);
    }

    private void setLikesForPicture(BlessingPicture pic) {
        // A picture with zero likes hides both the heart icon and the number, rather than showing
        // "0".
        if (pic.getLikesCount() == 0) {
            mLikesCountImage.setVisibility(View.GONE);
            mLikesCountTV.setVisibility(View.GONE);
        } else {
            mLikesCountImage.setVisibility(View.VISIBLE);
            mLikesCountTV.setVisibility(View.VISIBLE);
            mLikesCountTV.setText(String.valueOf(pic.getLikesCount()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Called from handler code 4 after the current picture's comments have been replaced by the
     * server's list. It takes the comment at index 0 and inserts its view at the top, then closes
     * the progress dialog that postComment opened.
     */
    private void addNewCommentToLayout() {
        int curPosition = mImagesPager.getCurrentItem();
        BlessingPicture curPic = mBlessingPics.get(curPosition);
        Comment comment = curPic.getComments().get(0);

        ImageLoader imageLoader = ImageLoader.getInstance();
        // The avatar is loaded asynchronously with disk caching, RGB_565 bitmaps and a 300 ms
        // fade-in. The listener callbacks are empty, so a failed load just leaves the view reset.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        View view = getLayoutInflater().inflate(R.layout.comment_item, null, false);
        TextView commentTv = (TextView) view.findViewById(R.id.comment_tv);
        TextView userTv = (TextView) view.findViewById(R.id.username_tv);
        TextView dateTv = (TextView) view.findViewById(R.id.date_tv);
        ImageView avatar = (ImageView) view.findViewById(R.id.user_avatar_im_view);

        commentTv.setText(comment.getContent());
        userTv.setText(comment.getCommentUser().getUsername());
        dateTv.setText(comment.getCreateTime());
        imageLoader.displayImage(comment.getCommentUser().getAvatarUrl(), avatar, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }
        });
        // Index 0 places the new comment above the ones already shown.
        mImageCommentsContainer.addView(view, 0);
        mProgressDialog.dismiss();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setImagePagerHeight() {
        // Only portrait mode resizes the pager. In landscape, the layout's own sizes are kept.
        int pos = getResources().getConfiguration().orientation;
        if (pos == Configuration.ORIENTATION_LANDSCAPE)
            return;
        ViewTreeObserver observer = mPagerScrollContainer.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mPagerScrollContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mPagerScrollContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // The scroll container's height is read only after its first layout, when the real
                // value is known.
                int scrollViewHeight = mPagerScrollContainer.getHeight();

                // A second one-shot listener waits for the comments box to be laid out, then gives
                // the pager whatever height is left. For example, a 1200 px container with a 300
                // px comments box gives a 900 px pager.
                ViewTreeObserver observer2 = mCommentsContainer.getViewTreeObserver();
                if (observer2.isAlive()) {
                    observer2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                mCommentsContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                mCommentsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                            int commentsHeight = mCommentsContainer.getHeight();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImagesPager.getLayoutParams();
                            params.height = scrollViewHeight - commentsHeight;
                            mImagesPager.setLayoutParams(params);
                            mCommentsContainer.invalidate();
                        }
                    });
                }
            }
        });

    }


    /**
     * Each new page refreshes the like count and comments for the picture at that index. The other
     * two callbacks do nothing.
     */
    private class ImagePagerPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            BlessingPicture pic = mBlessingPics.get(i);
            setLikesForPicture(pic);
            setCommentsForPicture(pic);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    /**
     * Posting happens from the keyboard's Done action; no send button is involved. Returning false
     * leaves the event to the default handling as well.
     */
    private TextView.OnEditorActionListener mCommentActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The connection is checked before posting, so an offline user gets a toast and
                // the text stays in the field.
                if (!Device.isOnline()) {
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_no_connection), Toast.LENGTH_SHORT).show();
                } else postComment();
            }
            return false;
        }
    };


    /**
     * Each tap on the menu button toggles the right-hand block between shown and gone.
     */
    private void showRightBlock() {
        if (mRightBlockContainer.getVisibility() == View.GONE)
            mRightBlockContainer.setVisibility(View.VISIBLE);
        else mRightBlockContainer.setVisibility(View.GONE);
    }

    private void showArchives() {
        Intent intent = new Intent(this, ArchiveActivity.class);
        startActivity(intent);
    }

    /**
     * Asks for confirmation before setting the wallpaper. Only the yes button starts the job,
     * after closing this dialog.
     */
    private void showSetWallpaperDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.set_wallpaper_dialog);

        final Button yesButton = (Button) dialog.findViewById(R.id.set_wallpaper_yes_btn);
        Button noButton = (Button) dialog.findViewById(R.id.set_wallpaper_no_btn);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setImageAsWallpaper();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void postComment() {
        // The text is trimmed first, so input made only of spaces counts as empty and gets the
        // prompt toast.
        String text = mCommentEt.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(ImagePagerActivity.this, getString(R.string.text_enter_comment), Toast.LENGTH_SHORT).show();
            return;
        }
        // Words are matched as lowercase substrings anywhere in the comment, so a banned entry
        // also matches inside a longer word. A match stops the post with no message and leaves the
        // text in the field.
        boolean isAbuseWordFound = false;
        String test = text.toLowerCase();
        for (String abuse : Constants.bannedWords) {
            if (test.contains(abuse)) {
                isAbuseWordFound = true;
                break;
            }
        }
        if (isAbuseWordFound) {
            return;
        }
        // The target picture is whichever page is showing now, not the start position from the
        // intent.
        int curPosition = mImagesPager.getCurrentItem();
        BlessingPicture curPic = mBlessingPics.get(curPosition);
        CurrentUser currentUser = DatabaseHelper.getInstance().getCurrentUser();
        // The dialog is shown before the worker starts. It stays up through code 7, the reload it
        // triggers, and code 4, or it closes on error code 6.
        prepareAndShowProgressDialog();
        AddCommentHelper addCommentHelper = new AddCommentHelper(String.valueOf(currentUser.getId()),
                curPic.getId(), text, mRespHandler);
        Thread thread = new Thread(addCommentHelper);
        thread.start();

    }

    private void startSignupActivity(int whatLayout) {
        Intent intent = new Intent(this, SignupActivity.class);
        intent.putExtra("what_layout_extra", whatLayout);
        startActivity(intent);
    }

    /**
     * No dialog is opened here, because checkUserLikedPicture already showed one before the server
     * check that leads to this call.
     */
    private void likePicture() {
        int curPosition = mImagesPager.getCurrentItem();
        BlessingPicture curPic = mBlessingPics.get(curPosition);
        LikePictureHelper helper = new LikePictureHelper(curPic, DatabaseHelper.getInstance().getCurrentUser(), mRespHandler);
        new Thread(helper).start();
    }

    /**
     * The picture and user are captured when the request starts. The reply code then decides
     * between unlikePicture and likePicture.
     */
    private void checkUserLikedPicture() {
        prepareAndShowProgressDialog();
        GetLikeHelper helper = new GetLikeHelper(mBlessingPics.get(mImagesPager.getCurrentItem()),
                DatabaseHelper.getInstance().getCurrentUser(), mRespHandler);
        new Thread(helper).start();
    }

    /**
     * Like likePicture, this relies on the progress dialog opened by checkUserLikedPicture. Codes
     * 28 and 29 close it.
     */
    private void unlikePicture() {
        UnlikePictureHelper unlikeHelper = new UnlikePictureHelper(mBlessingPics.get(mImagesPager.getCurrentItem()),
                DatabaseHelper.getInstance().getCurrentUser(), mRespHandler);
        new Thread(unlikeHelper).start();
    }

    /**
     * The picture's short name and URL go to the download helper. Code 12 returns the saved path
     * and code 13 reports a failure.
     */
    private void saveImageOnDevice() {
        prepareAndShowProgressDialog();
        int curPosition = mImagesPager.getCurrentItem();
        BlessingPicture curPic = mBlessingPics.get(curPosition);
        DownloadImageHelper helper = new DownloadImageHelper(curPic.getShortName(), curPic.getUrl(), mRespHandler);
        new Thread(helper).start();
    }

    /**
     * This is the only helper that receives the activity itself along with the name, URL and
     * handler.
     */
    private void shareImage() {
        prepareAndShowProgressDialog();
        int curPosition = mImagesPager.getCurrentItem();
        BlessingPicture curPic = mBlessingPics.get(curPosition);
        ShareImageHelper helper = new ShareImageHelper(ImagePagerActivity.this, curPic.getShortName(),
                curPic.getUrl(), mRespHandler);
        new Thread(helper).start();
    }

    /**
     * Codes 15 and 14 report success or failure of setting the wallpaper.
     */
    private void setImageAsWallpaper() {
        prepareAndShowProgressDialog();
        int curPosition = mImagesPager.getCurrentItem();
        BlessingPicture curPic = mBlessingPics.get(curPosition);
        SetImageAsWallpaperHelper helper = new SetImageAsWallpaperHelper(curPic.getShortName(),
                curPic.getUrl(), mRespHandler);
        new Thread(helper).start();
    }

    /**
     * A pending intent with the same receiver and request code 0 is built again, so
     * AlarmManager.cancel finds the alarm set by registerAMAlarmManger. The cancelled flag is then
     * saved to preferences.
     */
    private void cancelAMAlarm() {
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(mAMPendingIntent);
        SharedPreferences.Editor editor = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("key_am_alarm_cancelled", true);
        editor.commit();
    }

    /**
     * The first alarm is today at the stored hour, minute 0, moved to tomorrow if that time has
     * already passed. For example, at 10:30 with the hour 9, it becomes 9:00 the next day; the
     * alarm then repeats every day.
     */
    private void registerAMAlarmManger() {
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        SharedPreferences settings = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        // Nine is the default when no hour has been saved yet.
        int ampos = settings.getInt("morning_time", 9);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Calendar alarmCal = Calendar.getInstance();
        alarmCal.setTimeInMillis(System.currentTimeMillis());
        alarmCal.set(Calendar.HOUR_OF_DAY, ampos); //alarm will repeat daily at the given hour
        alarmCal.set(Calendar.MINUTE, 0); // 0 minutes
        if (alarmCal.getTimeInMillis() < System.currentTimeMillis()) {
            alarmCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, mAMPendingIntent);
        // Both flags are saved together: the alarm no longer needs to be set, and it is not
        // cancelled.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("need_to_set_am_alarm_manager", false);
        editor.putBoolean("key_am_alarm_cancelled", false);
        editor.commit();
    }

    /**
     * Offered to guests. Register opens SignupActivity with layout value 1 and login with value 2,
     * closing the dialog first.
     */
    private void showSignUpOrLoginDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_login_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_light)));
        Button regUserBtn = (Button) dialog.findViewById(R.id.reg_user_btn);
        Button loginBtn = (Button) dialog.findViewById(R.id.login_user_btn);
        regUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startSignupActivity(1);
            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startSignupActivity(2);
            }
        });
        dialog.show();
    }

    private void showSettingsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.settings_dialog);
        dialog.setTitle(getString(R.string.text_settings));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_dark)));
        final Spinner mAMSpinner = (Spinner) dialog.findViewById(R.id.am_notif_spinner);
        String[] items = getResources().getStringArray(R.array.am_values_arr);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAMSpinner.setAdapter(adapter);
        SharedPreferences settings = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        // The stored hour is converted by Helper.getAMSpinnerSelection into the spinner index that
        // is preselected when the dialog opens.
        int ampos = settings.getInt("morning_time", 9);
        int am_pos = Helper.getAMSpinnerSelection(items, ampos);
        mAMSpinner.setSelection(am_pos);
        Button okBtn = (Button) dialog.findViewById(R.id.settings_ok_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.settings_cancel_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedPosition = mAMSpinner.getSelectedItemPosition();
                // The first spinner entry turns the morning alarm off: it cancels the alarm and
                // stores 0 as the hour.
                if (selectedPosition == 0) {
                    cancelAMAlarm();
                    SharedPreferences settings = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("morning_time", 0); // 0 means alarm is off here
                    editor.commit();
                    dialog.dismiss();
                    return;
                } else {
                    int ampos;
                    // Position 0 was handled above, so this branch always adds 4. For example,
                    // position 1 gives hour 5 and position 3 gives hour 7.
                    ampos = selectedPosition == 0 ? selectedPosition : selectedPosition + 4;

                    SharedPreferences settings = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // The hour is committed before registerAMAlarmManger runs, because that method
                    // reads it back from the same preferences.
                    editor.putInt("morning_time", ampos);
                    editor.commit();
                    registerAMAlarmManger();
                    dialog.dismiss();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The width is changed after show(), to 250 dp converted to pixels.
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        int width = Helper.convertDpToPx(250);
        wlp.width = width;
        dialog.getWindow().setAttributes(wlp);
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so only the handler, onDestroy or
     * addNewCommentToLayout closes it.
     */
    private void prepareAndShowProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.text_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Handles every worker reply on the main thread. msg.what selects the case, and msg.obj
     * carries a payload only for codes 4 and 12.
     */
    private class ImagePagerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Codes 26, 5 and 29 only close the progress dialog.
                case 26:
                    mProgressDialog.dismiss();
                    break;
                case 5:
                    mProgressDialog.dismiss();
                    break;
                case 7:
                    // comment posted: clear the input and reload the picture to get its comments
                    mCommentEt.setText("");
                    BlessingPicture blessingPicture = mBlessingPics.get(mImagesPager.getCurrentItem());
                    GetBlessingPictureHelper blessingPictureHelper = new GetBlessingPictureHelper(blessingPicture.getShowDate(),
                            blessingPicture.getShowTime(), mRespHandler);
                    Thread thread = new Thread(blessingPictureHelper);
                    thread.start();
                    break;
                case 4:
                    // The reloaded picture from code 7's request supplies the new comment list,
                    // which then replaces the list on the picture currently on screen.
                    BlessingPicture blessingPicture1 = (BlessingPicture) msg.obj;
                    BlessingPicture mPicture = mBlessingPics.get(mImagesPager.getCurrentItem());
                    mPicture.setNewCommentsList(blessingPicture1.getComments());
                    addNewCommentToLayout();
                    break;
                case 6:
                    mProgressDialog.dismiss();
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_error_comment), Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    mProgressDialog.dismiss();
                    // The like is counted locally with addLike and the count redrawn without
                    // fetching the picture again, and then a broadcast is sent.
                    int curPosition = mImagesPager.getCurrentItem();
                    BlessingPicture curPic = mBlessingPics.get(curPosition);
                    curPic.addLike();
                    setLikesForPicture(curPic);
                    Intent intent = new Intent("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION");
                    sendBroadcast(intent);
                    break;
                case 9:
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_like_error), Toast.LENGTH_SHORT).show();
                    mProgressDialog.dismiss();
                    break;
                case 30:
                    // user already liked the picture, so remove the like
                    unlikePicture();
                    break;
                case 31:
                    // assume user didn't like picture, and like it now
                    likePicture();
                    break;
                case 28:
                    mProgressDialog.dismiss();
                    // The unlike is reflected locally with unlike, and the count for the current
                    // page is redrawn.
                    BlessingPicture curPic2 = mBlessingPics.get(mImagesPager.getCurrentItem());
                    curPic2.unlike();
                    setLikesForPicture(mBlessingPics.get(mImagesPager.getCurrentItem()));
                    break;
                case 29:
                    mProgressDialog.dismiss();
                    break;
                case 12:
                    mProgressDialog.dismiss();
                    // The helper's path string is appended to the success text, so the toast shows
                    // where the file was saved.
                    String savedFilePath = (String) msg.obj;
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_image_saved_success) + savedFilePath, Toast.LENGTH_LONG).show();
                    break;
                case 13:
                    mProgressDialog.dismiss();
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_image_saved_error), Toast.LENGTH_SHORT).show();
                    break;
                case 14:
                    mProgressDialog.dismiss();
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_set_wallpaper_error), Toast.LENGTH_SHORT).show();
                    break;
                case 15:
                    mProgressDialog.dismiss();
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_set_wallpaper_success), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
