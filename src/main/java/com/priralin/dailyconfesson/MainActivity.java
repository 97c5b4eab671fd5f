/*
 * Runs the main screen: a tabbed ViewPager whose first page shows the daily picture, a bottom row
 * of buttons that save, share, set as wallpaper or like that picture, a settings dialog for the
 * daily morning alarm, banner and interstitial ads, and a rate-the-app prompt on back. Picture
 * work runs on plain threads built from helper Runnables, and each of them is given the one
 * RespHandler, whose handleMessage switches on msg.what to dismiss the shared progress dialog,
 * store the picture or update the like count. mBlessingPicture, mProgressDialog and the static
 * mImageLoaded flag are shared across these paths, and ImageClickReceiver reads that flag to
 * decide whether the buttons may reappear. Alarm, splash and rating state lives in a few named
 * SharedPreferences files, so it carries over between launches.
 */
package com.priralin.dailyconfesson;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.astuetz.PagerSlidingTabStrip;
import com.priralin.dailyconfesson.adapters.CustomFragmentPagerAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.fragments.FragmentTodayBlessing;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.Utils;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Calendar;
import java.util.Stack;

public class MainActivity extends FragmentActivity implements OnClickListener {



    /**
     * Two-press exit guard for onBackPressed. The first press sets it to 1 and a Handler puts it
     * back to 0 after 2000 ms, so only a second press inside that window finishes the activity.
     * Because it is static, it is shared by every instance in the process.
     */
    public static int backPress = 0;
    private static final String ADS_SHOWN = "ads_shown";
    private static final String AD_LAST_SHOWN = "ad_last_shown";
    private static final int SAVE_IMAGE_REQUEST = 1000;
    private static final int SET_WALLPAPER_REQUEST = 2000;
    private static final int SHARE_IMAGE_REQUEST = 3000;

    private static final int TWICE_EVERY_24_HOURS = 2;
    private static final int ONCE_EVERY_24_HOURS = 1;
    private static final int ONCE_EVERY_SESSION = 0;
    private static final String MY_PREFS_NAME = "PREF_RATE_APP";
    /**
     * Selects the branch taken by decideCondition. Its value of 1 equals ONCE_EVERY_24_HOURS, so
     * decideCondition answers through moreThan24Hours.
     */
    private static final int CONDITION = 1;

    /**
     * Pre-incremented in interstitialAds. Because it starts at 2, the first call reaches 3 and
     * skips the "<= 2" shortcut, so the very first date tap may show an ad.
     */
    public static int clickCountForAds = 2;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The product is computed in int and fits well within its
     * range.
     */
    private static final long TIME_LIMIT = 24 * 60 * 60 * 1000; //Once in every 24 hours

    /**
     * Stays false until RespHandler has handled its first message. From then on, onResume
     * dismisses a progress dialog that is still showing.
     */
    private boolean shouldDismissDialog = false;
    /**
     * The date last passed to interstitialAds. The interstitial's onAdClosed listener reads it to
     * load that date's picture once the ad goes away.
     */
    String confessionDate;

    private ImageButton mArchivesBtn;
    private ImageButton mRegisterBtn;
    private ImageButton mMenuBtn;
    private ImageButton mLikeBtn;
    private ImageButton mSettingsBtn;
    private ImageButton mSaveBtn;
    private ImageButton mWallpaperBtn;
    private ImageButton mShareBtn;
    private LinearLayout mRightBlock;
    private ImageView mLikesCountImage;
    private TextView mLikesCountTv;

    private RelativeLayout mSplashScreenContainer;
    private LinearLayout mBottomContainer;
    private Spinner mAMSpinner;
    private Intent mAMAlarmIntent;
    /**
     * Rebuilt in both registerAMAlarmManger and cancelAMAlarm from the same receiver class and
     * request code 0, so the PendingIntent that cancel builds matches the one the alarm was set
     * with.
     */
    private PendingIntent mAMPendingIntent;

    private BlessingPicture mBlessingPicture;

    private ViewPager mViewPager;
    private PagerSlidingTabStrip mTabStrip;

    private FragmentViewPagerChangeListener mFragmentViewPageChangeListener;
    /**
     * History of selected pages. It starts with page 0, and onPageSelected pushes each newly
     * selected position while mSaveFragmentToHistory is true.
     */
    private Stack<Integer> mFragmentsStack;
    private boolean mSaveFragmentToHistory;

    private ImageClickReceiver mImageClickReceiver;
    private IntentFilter mIntentFilter;

    private ProgressDialog mProgressDialog;
    /**
     * Static, so it keeps its value across instances in the process. The exit paths reset it to
     * false before finishing, and RespHandler's case 4 sets it to true.
     */
    private static boolean mImageLoaded; // Will be true when cached Image is loaded
    private LinearLayout mButtonsBlock;
    private LinearLayout mAdContainer;

    /**
     * Created in onCreate on the main thread without a Looper argument, so it is bound to that
     * thread's looper. Messages posted by the worker threads are therefore handled where views can
     * be touched.
     */
    private RespHandler mRespHanlder;
    private AdView mAdView;


    /**
     * Rechecked before each save, wallpaper and share tap. permissionFragment keeps the most
     * recent fragment so that onRequestPermissionsResult can forward results to it.
     */
    boolean hasPermission;
    PermissionFragment permissionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Installs a VmPolicy built with no detections, replacing the process-wide VM policy. No
        // VM-level StrictMode checks, such as the file Uri exposure check on newer platforms,
        // apply after this.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Storage permission is requested once at launch. Granting does nothing here; denying only
        // shows a toast. The buttons repeat the check before doing any file work.
        hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            permissionFragment = new PermissionFragment(new PermissionListener() {
                @Override
                public void onPermissionGrant() {

                }

                @Override
                public void onPermissionDeny() {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                }
            });
            permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
        }
        mViewPager = findViewById(R.id.viewpager);
        mTabStrip = findViewById(R.id.tabs);
        mTabStrip.setDividerColor(getResources().getColor(R.color.blue_dark));
        mTabStrip.setIndicatorColor(getResources().getColor(R.color.white));
        mTabStrip.setUnderlineColor(getResources().getColor(R.color.yellow_dark));
        // Makes the tabs share the strip's width equally instead of wrapping their titles.
        mTabStrip.setShouldExpand(true);

        mArchivesBtn = findViewById(R.id.archive_btn);
        mRegisterBtn = findViewById(R.id.register_btn);
        mMenuBtn = findViewById(R.id.menu_btn);
        mLikeBtn = findViewById(R.id.like_btn);
        mSettingsBtn = findViewById(R.id.settings_btn);
        mSaveBtn = findViewById(R.id.save_btn);
        mWallpaperBtn = findViewById(R.id.wallpaper_btn);
        mShareBtn = findViewById(R.id.share_btn);
        mLikesCountImage = findViewById(R.id.likes_count_image);
        mLikesCountTv = findViewById(R.id.image_likes_count);
        mRightBlock = findViewById(R.id.right_block);

        mSplashScreenContainer = findViewById(R.id.splash_screen_container);
        mBottomContainer = findViewById(R.id.bottom_container);
        mButtonsBlock = findViewById(R.id.buttons_block);
        mAdContainer = findViewById(R.id.ad_container);

        //ad view
        mAdView = findViewById(R.id.adView);

        // Every bottom and side button is routed to this activity's onClick, which switches on the
        // view id.
        mArchivesBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mMenuBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mLikeBtn.setOnClickListener(this);
        mSettingsBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        mWallpaperBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);

        mViewPager.setAdapter(new CustomFragmentPagerAdapter(getSupportFragmentManager()));
        mTabStrip.setViewPager(mViewPager);
        // Keeps up to four pages on each side of the current one alive. Pages are then not
        // destroyed on swipes, so the first page's fragment can still be found by its pager tag.
        mViewPager.setOffscreenPageLimit(4);
        mFragmentViewPageChangeListener = new FragmentViewPagerChangeListener();
        // The listener is set on the strip rather than on the pager. The strip was bound to the
        // pager just above and forwards the pager's page events to this listener.
        mTabStrip.setOnPageChangeListener(mFragmentViewPageChangeListener);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        // Initialises the ImageLoader singleton with a default configuration. This must run before
        // any code uses ImageLoader.getInstance() to display images.
        ImageLoader.getInstance().init(config);

        //initialize response handler;
        mRespHanlder = new RespHandler();
        final Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // Check if activity is called after clicking on notification panel notification.
            if (incomingIntent.hasExtra("get_morning_blessing_extra")) {
                mViewPager.setCurrentItem(0);
            } else {
                // showSplashScreen returns false, so this branch is skipped. If it ran, the
                // container would hide after 5000 ms and show_splash_screen would be stored as
                // false.
                if (showSplashScreen()) {
                    mSplashScreenContainer.setVisibility(View.VISIBLE);
                    mSplashScreenContainer.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mSplashScreenContainer.setVisibility(View.GONE);
                            SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("show_splash_screen", false);
                            editor.commit();
                        }
                    }, 5000L);
                }
            }
        }
        //check if we have to register our AMAlarmManager
        if (needToActivateAMAlarmManager()) {
            registerAMAlarmManger();
        }

        mSaveFragmentToHistory = true;
        mFragmentsStack = new Stack<Integer>();
        mFragmentsStack.push(0);

        // Initailize broadcast receiver and it's intent filters
        mImageClickReceiver = new ImageClickReceiver();
        // Only these two actions are listened for. The receiver is registered in onResume and
        // unregistered in onPause, so broadcasts arrive only while the activity is in the
        // foreground.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION");
        mIntentFilter.addAction("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION");

        findViewById(R.id.btn_privacy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity.class));

            }
        });
        //load admob banner ads
        initAdMob();
    }

    /**
     * Called on every onResume, so the application-wide interstitial's listener is replaced each
     * time. It returns early when the application has no interstitial.
     */
    private void loadInterstitialAds() {
        if (DailyVersesApplication.mInterstitialAd == null) {
            return;
        }
        DailyVersesApplication.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // When the ad closes, the next ad is requested and the picture for the stored date
                // is loaded. When no date has been stored yet, closing the ad does nothing.
                if (null != confessionDate && confessionDate.length() > 0) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    DailyVersesApplication.mInterstitialAd.loadAd(adRequest);
                    getMorningBlessingPicture(confessionDate);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        // Keeps only the low 16 bits. FragmentActivity packs a fragment index into the upper bits
        // of request codes issued from fragments, and masking recovers the code the fragment used.
        requestCode = requestCode & 0xffff;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets PermissionFragment pass the result to its listener's grant or deny
        // callback.
        if (permissionFragment != null)
            permissionFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);


    }

    /**
     * The container and ad view keep their layout visibility until a banner arrives. Then both are
     * made visible and the first page is scrolled to the top.
     */
    private void initAdMob() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdContainer.setVisibility(View.VISIBLE);
                mAdView.setVisibility(View.VISIBLE);
                setFragmentScrollToTop();
            }
        });

    }

    private void setFragmentScrollToTop() {
        // Looks the first page up by the FragmentPagerAdapter tag format
        // "android:switcher:<pagerId>:<itemId>". Any exception, such as a missing adapter or
        // fragment or a wrong cast, is swallowed, so nothing happens when the page doesn't exist
        // yet.
        try {
            CustomFragmentPagerAdapter adapter = (CustomFragmentPagerAdapter) mViewPager.getAdapter();
            FragmentTodayBlessing fragment = (FragmentTodayBlessing) getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + mViewPager.getId() + ":" + adapter.getItemId(0));
            fragment.scrollToTop();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        // Runs before super.onResume so the listener is attached before the interstitial can be
        // shown again from this screen.
        loadInterstitialAds();
        super.onResume();
        if (!Device.isOnline()) {
            Toast.makeText(this, getResources().getString(R.string.text_no_connection),
                    Toast.LENGTH_SHORT).show();
            // finish() does not return, so the receiver below is still registered. The onPause
            // that follows finishing then unregisters it, keeping the two calls balanced.
            finish();
        }
        registerReceiver(mImageClickReceiver, mIntentFilter);
        // The like-count image belongs to the first page only, so it is hidden when the activity
        // resumes on any other page.
        if (mViewPager.getCurrentItem() != 0) {
            mLikesCountImage.setVisibility(View.GONE);
        }
        if (mProgressDialog != null
                && mProgressDialog.isShowing()
                && shouldDismissDialog) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!Device.isOnline()) {
            Toast.makeText(this, getResources().getString(R.string.text_no_connection),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A notification intent carries the date in alarm_date_extra. That date's picture is
        // fetched, the first page is shown, and the buttons are revealed.
        if (intent.hasExtra("get_morning_blessing_extra")) {
            String date = intent.getStringExtra("alarm_date_extra");
            getMorningBlessingPicture(date);
            mViewPager.setCurrentItem(0);
            mButtonsBlock.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume. Unregistering without that earlier registration
        // would throw.
        unregisterReceiver(mImageClickReceiver);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The first back press only reopens the first page's split view and hides the buttons.
        // Once the split is visible, users who tapped Rate exit normally. Other users either get
        // the rate dialog when its interval has passed, or go through the two-press exit guard.
        SharedPreferences userLikedAppPrefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        boolean userLikedApp = userLikedAppPrefs.getBoolean("key_user_liked_app", false);
        CustomFragmentPagerAdapter adapter = (CustomFragmentPagerAdapter) mViewPager.getAdapter();
        FragmentTodayBlessing fragment = (FragmentTodayBlessing) getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + mViewPager.getId() + ":" + adapter.getItemId(0));
        if (!fragment.isSplitVisible()) {
            fragment.showSplit();
            mButtonsBlock.setVisibility(View.INVISIBLE);
        } else {
            if (!userLikedApp) {
                SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
                String strLastShownDate = prefs.getString("rate_app_date", null);

                if (strLastShownDate != null) {

                    // The interval starts at 3 days and grows each time the dialog is shown. For
                    // example, 3 becomes 7 after 3 days, 7 becomes 30 after another 7, and it
                    // stays at 30 from then on. The stored date itself only changes when "Not now"
                    // is tapped.
                    int dayDiff = prefs.getInt("diff_to_show_dialog", 3);
                    String strCurrentDate = Utils.getCurrentData();
                    if (Utils.getDaysDiff(strLastShownDate, strCurrentDate) >= dayDiff) {
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();

                        if (dayDiff >= 3 && dayDiff < 7) {
                            editor.putInt("diff_to_show_dialog", 7);
                        } else if (dayDiff >= 7 && dayDiff < 30) {
                            editor.putInt("diff_to_show_dialog", 30);
                        } else if (dayDiff >= 30) {
                            editor.putInt("diff_to_show_dialog", 30);
                        }
                        editor.apply();
                        showRateMeDialog();
                    } else {
                        // First press: the counter is armed, cleared 2 seconds later, and a toast
                        // asks for a second press. A second press inside that window resets the
                        // image flag and finishes.
                        if (backPress == 0) {

                            backPress = 1;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    backPress = 0;
                                }
                            }, 2000);
                            Toast.makeText(this, "Press Again to exit App", Toast.LENGTH_LONG).show();
                        } else {
                            mImageLoaded = false;
                            finish();
                        }
                    }

                } else {
                    // No date is stored until "Not now" is tapped, so every back press that
                    // reaches this point shows the dialog.
                    showRateMeDialog();
                }

            } else {
                // Once key_user_liked_app is true, back takes the default path, with no rate
                // prompt and no two-press guard.
                mImageLoaded = false;
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.archive_btn:
                showArchives();
                break;
            case R.id.register_btn:
                // Users without a current user get the register-or-login choice. Users who already
                // have one open SignupActivity with layout value 3.
                if (!DatabaseHelper.getInstance().hasCurrentUser()) {
                    showSignUpOrLoginDialog();
                } else {
                    startSignupActivity(3);
                }
                break;
            case R.id.menu_btn:
                showHideRightBlock();
                break;
            case R.id.like_btn:
                if (!DatabaseHelper.getInstance().hasCurrentUser()) {
                    showSignUpOrLoginDialog();
                } else {
                    // Starts a like check. RespHandler then receives 30 or 31 and unlikes or
                    // likes, so this one button toggles the user's like.
                    checkUserLikedPicture();
                }
                break;
            case R.id.settings_btn:
                showSettingsDialog();
                break;
            case R.id.save_btn:
                // Save, wallpaper and share share one pattern: an offline check returns early,
                // then a fresh storage-permission check runs. A missing permission shows a new
                // PermissionFragment whose grant callback runs the same action.
                if (!Device.isOnline()) {
                    Toast.makeText(this, getString(R.string.text_no_connection),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    permissionFragment = new PermissionFragment(new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            saveImageOnDevice();
                        }

                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                        }
                    });
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
                } else
                    saveImageOnDevice();
                break;
            case R.id.wallpaper_btn:
                if (!Device.isOnline()) {
                    Toast.makeText(this, getString(R.string.text_no_connection),
                            Toast.LENGTH_SHORT).show();

                    return;
                }
                hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    permissionFragment = new PermissionFragment(new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            showSetWallpaperDialog();
                        }

                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                        }
                    });
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
                } else
                    showSetWallpaperDialog();
                break;
            case R.id.share_btn:
                if (!Device.isOnline()) {
                    Toast.makeText(this, getString(R.string.text_no_connection),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    permissionFragment = new PermissionFragment(new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            shareImage();
                        }

                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                        }
                    });
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
                } else
                    shareImage();
                break;
            default:
                break;
        }
    }

    private void showHideRightBlock() {
        // Toggles between GONE and VISIBLE. INVISIBLE counts as shown and switches to GONE.
        if (mRightBlock.getVisibility() == View.GONE) {
            mRightBlock.setVisibility(View.VISIBLE);
        } else {
            mRightBlock.setVisibility(View.GONE);
        }
    }

    private void showArchives() {
        Intent intent = new Intent(this, ArchiveActivity.class);
        startActivity(intent);
    }

    private void showLikesCount() {
        // With zero likes the views are left as they are. updateLikesCount, by contrast, hides
        // them on zero.
        if (mBlessingPicture.getLikesCount() == 0) {
            return;
        }
        mLikesCountImage.setVisibility(View.VISIBLE);
        mLikesCountTv.setText(String.valueOf(mBlessingPicture.getLikesCount()));
    }

    private void startSignupActivity(int extraValue) {
        Intent intent = new Intent(this, SignupActivity.class);
        // Passed as "what_layout_extra": 1 from the register choice, 2 from the login choice, 3
        // when a user is already signed in.
        intent.putExtra("what_layout_extra", extraValue);
        startActivity(intent);
    }

    private void prepareAndShowProgressDialog() {
        // Only one progress dialog exists at a time; a previous one is dismissed first. The new
        // one is not cancelable, so back cannot close it, and it goes away only through
        // RespHandler, onResume or onDestroy.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.text_wait), false,
                false);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    private void saveImageOnDevice() {
        prepareAndShowProgressDialog();
        // The worker receives the picture's short name, URL and the handler. RespHandler's case 12
        // shows the saved path and case 13 the save error.
        DownloadImageHelper downloadRunn = new DownloadImageHelper(mBlessingPicture.getShortName(),
                mBlessingPicture.getUrl(), mRespHanlder);
        new Thread(downloadRunn).start();
    }

    private void setImageAsWallpaper() {
        prepareAndShowProgressDialog();
        // RespHandler's cases 15 and 14 show the wallpaper success and error toasts and dismiss
        // this dialog.
        SetImageAsWallpaperHelper setWallpaperRunn = new SetImageAsWallpaperHelper(
                mBlessingPicture.getShortName(), mBlessingPicture.getUrl(), mRespHanlder);
        new Thread(setWallpaperRunn).start();
    }

    private void shareImage() {
        // No progress dialog is shown for sharing. The activity itself is handed to the worker
        // along with the name and URL.
        ShareImageHelper shareRunn = new ShareImageHelper(MainActivity.this,
                mBlessingPicture.getShortName(), mBlessingPicture.getUrl(), mRespHanlder);
        new Thread(shareRunn).start();
    }

    public int getBottomContainerHeight() {
        // Returns the laid-out height, which is 0 until the first layout pass.
        return mBottomContainer.getHeight();
    }

    private void getBlessingPictureOnStart() {
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String currentDateString = Helper.getCurrentDate();
        // HOUR_OF_DAY is always 0 to 23, so exactly one branch runs. For example, 03:30 fetches
        // the previous day's "morning" picture, while 05:00 fetches today's.
        if (currentHour >= 0 && currentHour < 5) {
            String prevDateString = Helper.getPreviousDayDate();
            prepareAndShowProgressDialog();
            GetBlessingPictureHelper getBlessingPictureRunn = new GetBlessingPictureHelper(
                    prevDateString, "morning", mRespHanlder);
            new Thread(getBlessingPictureRunn).start();
        } else if (currentHour >= 5 && currentHour <= 23) {
            prepareAndShowProgressDialog();
            GetBlessingPictureHelper getBlessingPictureRunn = new GetBlessingPictureHelper(
                    currentDateString, "morning", mRespHanlder);
            new Thread(getBlessingPictureRunn).start();
        }
    }


    public void getMorningBlessingPicture(String date) {
        // Public so interstitialAds and the ad-closed listener can call it. The result comes back
        // as message 4 carrying a BlessingPicture.
        prepareAndShowProgressDialog();
        GetBlessingPictureHelper getBlessingPictureRunn = new GetBlessingPictureHelper(date,
                "morning", mRespHanlder);
        new Thread(getBlessingPictureRunn).start();
    }

    private void setBlessingPicture(BlessingPicture Blessingpic) {
        // The picture is stored before the fragment lookup, so the buttons work on it even when
        // the first page isn't created yet. In that case the like count and file copy are skipped.
        mBlessingPicture = Blessingpic;
        CustomFragmentPagerAdapter adapter = (CustomFragmentPagerAdapter) mViewPager.getAdapter();
        FragmentTodayBlessing fragment = (FragmentTodayBlessing) getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + mViewPager.getId() + ":" + adapter.getItemId(0));

        if(null == fragment){
            return;
        }
        fragment.setBlessingPicture(mBlessingPicture);
        showLikesCount();
        Helper.serializePictureToFile(mBlessingPicture);
    }

    private void likePicture() {
        // No new progress dialog is shown. The one opened by checkUserLikedPicture stays up until
        // case 8 or 9 arrives.
        LikePictureHelper likePictureRunn = new LikePictureHelper(mBlessingPicture,
                DatabaseHelper.getInstance().getCurrentUser(), mRespHanlder);
        new Thread(likePictureRunn).start();
    }

    private void checkUserLikedPicture() {
        // The check reports 30 when the user already liked the picture and 31 otherwise, and
        // RespHandler starts the matching worker.
        prepareAndShowProgressDialog();
        GetLikeHelper getLikeRunn = new GetLikeHelper(mBlessingPicture,
                DatabaseHelper.getInstance().getCurrentUser(), mRespHanlder);
        new Thread(getLikeRunn).start();
    }

    private void unlikePicture() {
        // Like likePicture, this reuses the progress dialog from the check, which case 28 or 29
        // dismisses.
        UnlikePictureHelper unlikePictureRunn = new UnlikePictureHelper(mBlessingPicture,
                DatabaseHelper.getInstance().getCurrentUser(), mRespHanlder);
        new Thread(unlikePictureRunn).start();
    }

    private void updateLikesCount() {
        // Zero hides the image and clears the text. Otherwise both views are shown with the new
        // count and the like action is broadcast.
        if (mBlessingPicture.getLikesCount() == 0) {
            mLikesCountImage.setVisibility(View.GONE);
            mLikesCountTv.setText("");
            return;
        }
        mLikesCountImage.setVisibility(View.VISIBLE);
        mLikesCountTv.setVisibility(View.VISIBLE);
        mLikesCountTv.setText(String.valueOf(mBlessingPicture.getLikesCount()));
        // Send a broadcast
        Intent broadcastIntent = new Intent("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
        sendBroadcast(broadcastIntent);
    }

    // This method ask the user whether to signup or login
    private void showSignUpOrLoginDialog() {
        // A title-less dialog. Each button dismisses it before opening SignupActivity with layout
        // value 1 or 2.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_login_dialog);
        // Explicitly setting the background color of the title-less dialog
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.yellow_light));
        dialog.getWindow().setBackgroundDrawable(colorDrawable);

        Button registerBtn = dialog.findViewById(R.id.reg_user_btn);
        Button loginBtn = dialog.findViewById(R.id.login_user_btn);
        registerBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                startSignupActivity(1);
            }
        });
        loginBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                startSignupActivity(2);
            }
        });
        dialog.show();
    }

    private boolean showSplashScreen() {
        // The splash screen is currently disabled.
        // Always returns false, so the splash screen never appears.
        return false;
    }

    private void cancelAMAlarm() {
        // Builds a PendingIntent equal to the one registerAMAlarmManger used (same receiver,
        // request code 0), so cancel removes that alarm. commit writes the cancelled flag
        // synchronously.
        mAMAlarmIntent = new Intent(MainActivity.this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, mAMAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(mAMPendingIntent);

        SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_am_alarm_cancelled", true);
        editor.commit();
    }

    private void registerAMAlarmManger() {
        mAMAlarmIntent = new Intent(MainActivity.this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, mAMAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        SharedPreferences mPrefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        // Reads the stored hour, defaulting to 9. The trigger is today at that hour, or tomorrow
        // if that moment has passed: at 10:15 with hour 9 it becomes tomorrow 09:00. Seconds and
        // milliseconds keep their current values.
        int hourOfDay = mPrefs.getInt("morning_time", 9);
        AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, 00);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        // Create it only once for a day, because we are using repeating intent
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, mAMPendingIntent);

        SharedPreferences.Editor editor = mPrefs.edit();
        // Clearing the need flag stops onCreate from registering again. Clearing the cancelled
        // flag records that the alarm is active.
        editor.putBoolean("need_to_set_am_alarm_manager", false);
        editor.putBoolean("key_am_alarm_cancelled", false);
        editor.commit();
    }

    // Responsible for showing "Rate and Review" Dialog
    private void showRateMeDialog() {
        final Dialog dialog;
        dialog = new Dialog(MainActivity.this);
        // The window is sized to fill the screen before the title feature and content are set.
        Window window = dialog.getWindow();
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rateme_dialog);

        Button btnRateApp, btnNotNow, btnExitApp;
        btnRateApp = dialog.findViewById(R.id.btnRateApp);
        btnNotNow = dialog.findViewById(R.id.btnNotNow);
        btnExitApp = dialog.findViewById(R.id.btnExitApp);

        //Set on click for btnNotNow
        btnNotNow.setOnClickListener(new OnClickListener() {
            // "Not now" stores today's date, which starts the interval check in onBackPressed.
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                editor.putString("rate_app_date", Utils.getCurrentData());
                editor.apply();
                dialog.dismiss();
            }
        });

        //Set on Click for btnRateApp
        btnRateApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("key_user_liked_app", true);
                editor.commit();
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                mImageLoaded = false;
            }
        });

        //Set on Click for btnExitApp
        btnExitApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mImageLoaded = false;
                finish();
            }
        });

        dialog.show();
    }

    // Responsible for showing "Set as wallpaper" dialog
    private void showSetWallpaperDialog() {
        // A yes/no confirmation. Only yes starts the wallpaper worker.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.set_wallpaper_dialog);
        Button yesBtn = dialog.findViewById(R.id.set_wallpaper_yes_btn);
        Button noBtn = dialog.findViewById(R.id.set_wallpaper_no_btn);
        yesBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setImageAsWallpaper();
            }
        });
        noBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showSettingsDialog() {
        // The spinner lists am_values_arr, and the stored hour is mapped back to a position
        // through Helper.getAMSpinnerSelection.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.settings_dialog);
        dialog.setTitle(getString(R.string.text_settings));
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.yellow_dark));
        dialog.getWindow().setBackgroundDrawable(colorDrawable);

        mAMSpinner = dialog.findViewById(R.id.am_notif_spinner);
        ArrayAdapter<String> amAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(
                R.array.am_values_arr));
        amAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAMSpinner.setAdapter(amAdapter);

        SharedPreferences mPrefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        int hourOfDay = mPrefs.getInt("morning_time", 9);
        int spinnerPos = Helper.getAMSpinnerSelection(getResources().getStringArray(
                R.array.am_values_arr), hourOfDay);
        mAMSpinner.setSelection(spinnerPos);

        Button okBtn = dialog.findViewById(R.id.settings_ok_btn);
        Button cancelBtn = dialog.findViewById(R.id.settings_cancel_btn);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int spinnerPos = mAMSpinner.getSelectedItemPosition();
                // Position 0 cancels the alarm and stores hour 0. Any other position becomes hour
                // position + 4, so position 1 gives 05:00 and position 5 gives 09:00, and the
                // alarm is re-registered at that hour.
                if (spinnerPos == 0) {
                    cancelAMAlarm();
                    SharedPreferences pref = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("morning_time", 0);
                    editor.commit();
                    dialog.dismiss();
                    return;
                }
                int hourOfDay = spinnerPos != 0 ? (spinnerPos + 4) : spinnerPos;
                SharedPreferences pref = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("morning_time", hourOfDay);
                editor.commit();
                registerAMAlarmManger();
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

        // Set dialogs width
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = Helper.convertDpToPx(250);
        dialog.getWindow().setAttributes(lp);
    }

    private boolean needToActivateAMAlarmManager() {
        SharedPreferences mPrefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        // Defaults to true, which is why a fresh install registers the alarm on its first launch.
        boolean needToActivateAMAlarmManager = mPrefs.getBoolean(
                "need_to_set_am_alarm_manager", true);
        return needToActivateAMAlarmManager;
    }

    public void interstitialAds(String confessionDate) {
        // The date is stored before any checks so the ad-closed listener can load it later. Trace
        // from 2: the first call goes to 3 and shows a loaded ad, resetting to 0. The next two
        // calls reach 1 and 2 and load directly, and the fourth reaches 3 again. While no ad is
        // loaded the counter keeps rising, so each later call tries the ad.
        this.confessionDate = confessionDate;


        if (null == confessionDate || confessionDate.length() < 1) {
            return;

        }
        if (++clickCountForAds <= 2) {
            getMorningBlessingPicture(confessionDate);
            return;
        }
        if (DailyVersesApplication.mInterstitialAd != null && DailyVersesApplication.mInterstitialAd.isLoaded()) {
            // When the ad is shown, the picture is not loaded here. The onAdClosed listener loads
            // it after the ad closes.
            DailyVersesApplication.mInterstitialAd.show();
            clickCountForAds = 0;
        } else {
            getMorningBlessingPicture(confessionDate);

        }
    }

    /**
     * With CONDITION at 1, this returns the result of moreThan24Hours.
     */
    private boolean decideCondition() {
        /**
         * Method to set condition on which the ad would be shown
         */
        if (CONDITION == TWICE_EVERY_24_HOURS) {
            return lessThanTwiceWithin24Hours();
        } else if (CONDITION == ONCE_EVERY_24_HOURS) {
            return moreThan24Hours();
        } else if (CONDITION == ONCE_EVERY_SESSION) {
            return true; //the default behaviour, always show ad
        }
        return false;
    }

    private boolean moreThan24Hours() {
        SharedPreferences sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        // A missing AD_LAST_SHOWN reads as 0, so the elapsed time equals the current epoch time
        // and the first check returns true.
        long lastShown = sharedPreferences.getLong(AD_LAST_SHOWN, 0);
        long elapsedTime = System.currentTimeMillis() - lastShown;
        if (elapsedTime > TIME_LIMIT) {
            return true;
        }
        return false;
    }

    /**
     * Within 24 hours of AD_LAST_SHOWN, this returns true while ADS_SHOWN is below 2. After 24
     * hours it resets ADS_SHOWN to 0 and returns true.
     */
    private boolean lessThanTwiceWithin24Hours() {
        SharedPreferences sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        long lastShown = sharedPreferences.getLong(AD_LAST_SHOWN, 0);
        long timeElapsed = System.currentTimeMillis() - lastShown;
        int count = sharedPreferences.getInt(ADS_SHOWN, 0);
        if (timeElapsed < TIME_LIMIT) {
            //within 24 hours
            if (count < 2) {
                //show ad
                return true;
            } else {
                return false;
            }
        } else {
            //24 hours elapsed since we last showed an ad, lets show again
            //and reset the counter.
            SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
            prefs.edit().putInt(ADS_SHOWN, 0).apply();
            return true;
        }
    }

    public void requestNewInterstitial(final int counter) {

        // A timer of counter seconds whose tick and finish callbacks are empty. It is started only
        // when Constants.adsInterstitial is false; otherwise cancel is called on it.
        android.os.CountDownTimer countDownTimer = new android.os.CountDownTimer((counter) * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
            }
        };
        if (Constants.adsInterstitial) {
            countDownTimer.cancel();
        } else {
            countDownTimer.start();
        }

    }

    /**
     * Hide sets both like views to GONE and the buttons to INVISIBLE, so the buttons keep their
     * layout space. Show reveals the like views only when the picture has likes, and the buttons
     * only after an image has loaded.
     */
    private class ImageClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action
                    .equals("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION")) {
                mLikesCountImage.setVisibility(View.GONE);
                mLikesCountTv.setVisibility(View.GONE);
                mButtonsBlock.setVisibility(View.INVISIBLE);

            } else if (action
                    .equals("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION")) {
                if ((mBlessingPicture != null) && (mBlessingPicture.getLikesCount() > 0)) {
                    mLikesCountImage.setVisibility(View.VISIBLE);
                    mLikesCountTv.setVisibility(View.VISIBLE);
                }
                if (mImageLoaded) {
                    mButtonsBlock.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public class RespHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Once the activity is finishing, every message is dropped, so late worker replies
            // never touch views or dialogs. shouldDismissDialog is not set in that case.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                // Picture loaded
                case 4: {
                    // Dismiss progressdialog
                    try {
                        // The dismiss and the flag sit inside a try block, so an exception there
                        // cannot stop the picture from being stored below. A null obj leaves the
                        // previous picture in place.
                        if (mProgressDialog != null && !isFinishing()) {
                            mProgressDialog.dismiss();
                        }
                        mImageLoaded = true;
                        mButtonsBlock.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }

                    BlessingPicture blessingPic = (BlessingPicture) msg.obj;
                    if (blessingPic != null) {
                        setBlessingPicture(blessingPic);
                    }
                    break;
                }
                // Only dismisses the progress dialog.
                case 5: {
                    // Dismiss progressdialog
                    if (mProgressDialog != null && !isFinishing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
                }
                // Like added
                case 8: {
                    // The like count is changed locally rather than fetched again, then redrawn
                    // and broadcast.
                    mBlessingPicture.addLike();
                    updateLikesCount();
                    if (mProgressDialog != null && !isFinishing()) {
                        mProgressDialog.dismiss();
                    }
                    Intent intent = new Intent("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
                    sendBroadcast(intent);
                    break;
                }
                // Shows the like-error text and dismisses the dialog. The local count is left
                // unchanged.
                case 9: {
                    Toast.makeText(getApplicationContext(), getString(R.string.text_like_error),
                            Toast.LENGTH_SHORT).show();
                    if (mProgressDialog != null && !isFinishing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
                }
                // Like removed
                case 28: {
                    // Mirrors case 8, lowering the local count before redrawing and broadcasting.
                    mBlessingPicture.unlike();
                    updateLikesCount();
                    if (mProgressDialog != null && !isFinishing()) {
                        mProgressDialog.dismiss();
                    }
                    Intent intent = new Intent("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
                    sendBroadcast(intent);
                    break;
                }
                // Only dismisses the progress dialog.
                case 29: {
                    if (mProgressDialog != null && !isFinishing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
                }
                // User already liked this image, so delete the like
                case 30: {
                    // The progress dialog from the check stays up while this follow-up worker
                    // runs.
                    unlikePicture();
                    break;
                }
                // User has not liked this image yet, so add a like
                case 31: {
                    likePicture();
                    break;
                }
                case 12: {
                    if (mProgressDialog != null && !isFinishing()) {
                        mProgressDialog.dismiss();
                    }
                    // obj carries the saved path, which is appended to the success text.
                    String path = (String) msg.obj;
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.text_image_saved_success) + path, Toast.LENGTH_LONG)
                            .show();
                    break;
                }
                // Shows the save-error text after dismissing the dialog.
                case 13: {
                    if (mProgressDialog != null && !isFinishing()) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.text_image_saved_error), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Shows the wallpaper success text after dismissing the dialog.
                case 15: {
                    if (mProgressDialog != null && !isFinishing()) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.text_set_wallpaper_success), Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                // Shows the wallpaper error text after dismissing the dialog.
                case 14: {
                    if (mProgressDialog != null && !isFinishing()) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.text_set_wallpaper_error), Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                default: {
                    break;
                }
            }
            // Set after every handled message, unknown codes included, so onResume may dismiss a
            // dialog that is still showing.
            shouldDismissDialog = true;
        }
    }

    /**
     * Selecting page 1 hides the ad container and any other page shows it. Each selected position
     * is also pushed onto the page history while saving is enabled.
     */
    private class FragmentViewPagerChangeListener implements OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            if (position == 1) {
                mAdContainer.setVisibility(View.GONE);
            } else {
                mAdContainer.setVisibility(View.VISIBLE);
            }
            if (mSaveFragmentToHistory) {
                mFragmentsStack.push(position);
            }
        }
    }

}
