/*
 * Shows an archive screen: a grid of month entries for one year at a time, loaded off the main
 * thread, with arrows to move between years and a menu for sign-up, settings and a privacy page.
 * When Device.isOnline allows it, onCreate binds the views, records the grid's size after its
 * first layout, loads an ad and calls showArchives. showArchives shows a blocking progress dialog
 * and runs GetArchivePicturesHelper on a new thread, which reports back through
 * ArchiveResponseHandler on the main thread. On success the year list is stored, and the year at
 * currentArchiveNum is wrapped in a fresh ArchiveAdapter, which is also what prevArchive and
 * nextArchive do after moving that index. The settings dialog saves a morning hour in shared
 * preferences and schedules or cancels a daily repeating broadcast to DailyAMAlarmReceiver.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.priralin.dailyconfesson.adapters.ArchiveAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.YearArchiveHolder;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.webhelpers.GetArchivePicturesHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;

public class ArchiveActivity extends Activity implements View.OnClickListener {

    private ImageButton mMenuBtn;
    private ImageButton mRegisterBtn;
    private ImageButton mSettingsBtn;
    private ImageButton mRefreshArchives;
    private LinearLayout mRightBlock;
    private GridView mArchivesGrid;

    /**
     * Arrows for stepping between years; their visibility tracks currentArchiveNum against the
     * size of mYearArchiveHolderList.
     */
    private ImageView mPrevArchiveBtn;
    private ImageView mNextArchiveBtn;
    private RelativeLayout mArchiveNavigationContainer;

    /**
     * Replaced by a new dialog on every showArchives call; closeDialog and onDestroy dismiss
     * whichever one is current.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Both alarm fields are rebuilt by cancelAMAlarm and registerAMAlarmManger on every call, so
     * they only hold the most recent intent.
     */
    private Intent mAMAlarmIntent;
    private PendingIntent mAMPendingIntent;

    private ArchiveResponseHandler mRespHandler;
    /**
     * Always the adapter currently set on the grid; the item click listener reads tapped items
     * from this field, so it must be replaced together with setAdapter.
     */
    private ArchiveAdapter mArchiveAdapter;

    private LinearLayout mAdContainer;
    private AdView mAdView;

    /**
     * One entry per year, filled by the handler when loading succeeds; it stays null until then.
     */
    private ArrayList<YearArchiveHolder> mYearArchiveHolderList;

    /**
     * Measured grid size, passed to each ArchiveAdapter; both stay 0 until the first layout pass
     * has run.
     */
    private int mGridWidth;
    private int mGridHeight;
    /**
     * Index into mYearArchiveHolderList of the year on screen. A refresh keeps it, so reloading
     * shows the same year again.
     */
    private int currentArchiveNum;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The offline check runs before setContentView, and the return skips inflating views and
        // starting a load that could not succeed.
        if (!Device.isOnline()) {
            Toast.makeText(ArchiveActivity.this, getString(R.string.text_no_connection), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_archives);
        mArchivesGrid = (GridView) findViewById(R.id.archives_grid);
        mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
        mPrevArchiveBtn = (ImageView) findViewById(R.id.prev_archive_btn);
        mNextArchiveBtn = (ImageView) findViewById(R.id.next_archive_btn);
        mRegisterBtn = (ImageButton) findViewById(R.id.register_btn);
        mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
        mRefreshArchives = (ImageButton) findViewById(R.id.refresh_archives);
        mArchiveNavigationContainer = (RelativeLayout) findViewById(R.id.archive_navigation_container);
        mRightBlock = (LinearLayout) findViewById(R.id.right_block);
        mAdContainer = (LinearLayout) findViewById(R.id.ad_container);
        mAdView = (AdView) findViewById(R.id.adView);
        currentArchiveNum = 0;
        // Created on the main thread with the no-argument Handler constructor, so it is bound to
        // the main looper and handleMessage may touch views even though the worker thread sends
        // the message.
        mRespHandler = new ArchiveResponseHandler();

        mPrevArchiveBtn.setOnClickListener(this);
        mNextArchiveBtn.setOnClickListener(this);
        mMenuBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mSettingsBtn.setOnClickListener(this);
        mRefreshArchives.setOnClickListener(this);

        ViewTreeObserver observer = mArchivesGrid.getViewTreeObserver();
        // Width and height are zero until layout, so they are read in a one-shot global layout
        // callback; the listener removes itself so later layouts do not overwrite the values.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mArchivesGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mGridWidth = mArchivesGrid.getWidth();
                mGridHeight = mArchivesGrid.getHeight();
            }
        });
        initAdMob();
        showArchives();

        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ArchiveActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connectivity is checked again on each resume, so losing the connection while away closes
        // the screen when the user returns.
        if (!Device.isOnline()) {
            Toast.makeText(ArchiveActivity.this, getString(R.string.text_no_connection), Toast.LENGTH_SHORT).show();
            finish();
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
            case R.id.menu_btn:
                showRightBlock();
                break;
            case R.id.prev_archive_btn:
                prevArchive();
                break;
            case R.id.next_archive_btn:
                nextArchive();
                break;
            case R.id.register_btn:
                // SignupActivity gets a layout code: 3 when a current user already exists,
                // otherwise the user picks 1 (register) or 2 (login) in the dialog.
                DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                if (dbHelper.hasCurrentUser()) {
                    startSignupActivity(3);
                } else {
                    showSignUpOrLoginDialog();
                }
                break;
            case R.id.settings_btn:
                showSettingsDialog();
                break;
            case R.id.refresh_archives:
                showArchives();
                break;
            default:
                break;
        }
    }

    /**
     * The ad container and the ad view become visible only once onAdLoaded fires, so a failed or
     * pending ad leaves them as the layout defines them.
     */
    private void initAdMob() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdContainer.setVisibility(View.VISIBLE);
                mAdView.setVisibility(View.VISIBLE);
            }

        });
    }

    /**
     * Toggles the side menu between VISIBLE and GONE; any other state counts as hidden and becomes
     * VISIBLE.
     */
    private void showRightBlock() {
        if (mRightBlock.getVisibility() == View.VISIBLE) {
            mRightBlock.setVisibility(View.GONE);
        } else {
            mRightBlock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves one year forward unless already on the last one. Example with 3 years at index 1: it
     * moves to index 2, and since 2 + 1 equals 3 the next arrow is hidden, while the previous
     * arrow is always shown afterwards.
     */
    private void nextArchive() {
        if (currentArchiveNum + 1 != mYearArchiveHolderList.size()) {
            currentArchiveNum++;
            YearArchiveHolder yearArchiveHolder = mYearArchiveHolderList.get(currentArchiveNum);
            // A new adapter is built for each year rather than changing the data of the old one,
            // and the click listener is set again alongside it.
            mArchiveAdapter = new ArchiveAdapter(ArchiveActivity.this, yearArchiveHolder.getArchivePictureHolderList(), mGridWidth, mGridHeight);
            mArchivesGrid.setAdapter(mArchiveAdapter);
            mArchivesGrid.setOnItemClickListener(mArchivesGridClickListener);
            if (currentArchiveNum + 1 == mYearArchiveHolderList.size()) {
                mNextArchiveBtn.setVisibility(View.GONE);
            } else {
                mNextArchiveBtn.setVisibility(View.VISIBLE);
            }
            mPrevArchiveBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors nextArchive going back one year. Example: from index 1 it moves to 0, and 0 - 1 is
     * below zero, so the previous arrow is hidden and the next arrow shown.
     */
    private void prevArchive() {
        if (currentArchiveNum - 1 >= 0) {
            currentArchiveNum--;
            YearArchiveHolder yearArchiveHolder = mYearArchiveHolderList.get(currentArchiveNum);
            mArchiveAdapter = new ArchiveAdapter(ArchiveActivity.this, yearArchiveHolder.getArchivePictureHolderList(), mGridWidth, mGridHeight);
            mArchivesGrid.setAdapter(mArchiveAdapter);
            mArchivesGrid.setOnItemClickListener(mArchivesGridClickListener);
            if (currentArchiveNum - 1 < 0) {
                mPrevArchiveBtn.setVisibility(View.GONE);
            } else {
                mPrevArchiveBtn.setVisibility(View.VISIBLE);
            }
            mNextArchiveBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call, including the refresh button, starts a new unpooled thread; the result arrives
     * later through mRespHandler, which closes the dialog for both outcomes it handles.
     */
    private void showArchives() {
        prepareAndShowProgressDialog();
        GetArchivePicturesHelper getArchivePics = new GetArchivePicturesHelper(mRespHandler);
        Thread thread = new Thread(getArchivePics);
        thread.start();
    }

    private AdapterView.OnItemClickListener mArchivesGridClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items are ArchivePictureHolder objects. The month is opened only if
            // Helper.canSeeArchive allows it for that year and month text; otherwise a toast names
            // the month.
            ArchivePictureHolder archivePictureHolder = (ArchivePictureHolder) mArchiveAdapter.getItem(position);
            ArrayList<BlessingPicture> pictureList = archivePictureHolder.getArchivePictures();
            boolean canSeeArchiveForMonth = Helper.canSeeArchive(archivePictureHolder.getYear(), archivePictureHolder.getMonthText());
            if (canSeeArchiveForMonth) {
                Intent intent = new Intent(ArchiveActivity.this, ArchiveGridActivity.class);
                intent.putExtra("archive_year_extra", archivePictureHolder.getYear());
                intent.putExtra("archive_month_extra", archivePictureHolder.getMonthText());
                // The picture list is passed as a parcelable array list, so BlessingPicture must
                // implement Parcelable for this call to compile.
                intent.putParcelableArrayListExtra("archive_pics_list_extra", pictureList);
                startActivity(intent);
            } else {
                Toast.makeText(ArchiveActivity.this, getString(R.string.text_you_cant_see_this_archive) + " " + archivePictureHolder.getMonthText(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private class ArchiveResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // loading the archives failed
                case 19:
                    closeDialog();
                    break;
                // archives loaded
                case 20:
                    mYearArchiveHolderList = (ArrayList<YearArchiveHolder>) msg.obj;
                    // The navigation arrows only appear when there is more than one year, and the
                    // previous arrow is hidden only while the first year, index 0, is shown.
                    if (mYearArchiveHolderList.size() > 1) {
                        mArchiveNavigationContainer.setVisibility(View.VISIBLE);
                        mPrevArchiveBtn.setVisibility(currentArchiveNum > 0 ? View.VISIBLE : View.GONE);
                    }
                    // currentArchiveNum is 0 on first load, and after a refresh it keeps the year
                    // the user was viewing.
                    YearArchiveHolder yearArchiveHolder = mYearArchiveHolderList.get(currentArchiveNum);
                    mArchiveAdapter = new ArchiveAdapter(ArchiveActivity.this, yearArchiveHolder.getArchivePictureHolderList(),
                            mGridWidth, mGridHeight);
                    mArchivesGrid.setAdapter(mArchiveAdapter);
                    mArchivesGrid.setOnItemClickListener(mArchivesGridClickListener);
                    closeDialog();
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * The code goes in the what_layout_extra extra; this screen passes 1 to register, 2 to log in
     * and 3 when a user already exists.
     */
    private void startSignupActivity(int what) {
        Intent intent = new Intent(ArchiveActivity.this, SignupActivity.class);
        intent.putExtra("what_layout_extra", what);
        startActivity(intent);
    }

    private void prepareAndShowProgressDialog() {
        mProgressDialog = new ProgressDialog(ArchiveActivity.this);
        mProgressDialog.setMessage(getString(R.string.text_wait));
        // Neither back nor an outside touch can close the dialog; only closeDialog or onDestroy
        // dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void showSettingsDialog() {
        final Dialog dialog = new Dialog(ArchiveActivity.this);
        dialog.setContentView(R.layout.settings_dialog);
        dialog.setTitle(getString(R.string.text_settings));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_dark)));

        final Spinner mAMSpinner = (Spinner) dialog.findViewById(R.id.am_notif_spinner);
        ArrayAdapter<String> mAMNoticeableAdapter = new ArrayAdapter<String>(ArchiveActivity.this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.am_values_arr));
        mAMNoticeableAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAMSpinner.setAdapter(mAMNoticeableAdapter);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "daily_verses_preferences", Context.MODE_PRIVATE);
        // The stored hour defaults to 9 when unset, and Helper.getAMSpinnerSelection maps it to a
        // spinner position.
        int amTimeFromPref = sharedPreferences.getInt("morning_time",
                9);
        mAMSpinner.setSelection(Helper.getAMSpinnerSelection(
                getResources().getStringArray(R.array.am_values_arr), amTimeFromPref));

        Button mInputDialogOkButton = (Button) dialog
                .findViewById(R.id.settings_ok_btn);
        Button mInputDialogCancelButton = (Button) dialog
                .findViewById(R.id.settings_cancel_btn);

        mInputDialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int itemPos = mAMSpinner.getSelectedItemPosition();
                int amHours = 0;

                // Position 0 turns the morning alarm off: the alarm is cancelled, 0 is stored as
                // the hour, and the method returns before any alarm is scheduled.
                if (itemPos == 0) {
                    cancelAMAlarm();
                    SharedPreferences.Editor editor = getSharedPreferences(
                            "daily_verses_preferences",
                            Context.MODE_PRIVATE).edit();
                    editor.putInt("morning_time", 0);
                    editor.commit();
                    dialog.dismiss();
                    return;
                }

                if (itemPos != 0) {
                    // Any other position maps to an hour by adding 4: position 1 stores 5,
                    // position 5 stores 9. registerAMAlarmManger then reads this stored value
                    // back.
                    amHours = itemPos + 4;
                }
                SharedPreferences.Editor editor = getSharedPreferences(
                        "daily_verses_preferences", Context.MODE_PRIVATE)
                        .edit();
                editor.putInt("morning_time", amHours);
                // commit writes synchronously, so the hour is on disk before registerAMAlarmManger
                // reads it from the same preferences.
                editor.commit();
                registerAMAlarmManger();
                dialog.dismiss();
            }
        });

        mInputDialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The width, 250 dp converted to pixels by Helper.convertDpToPx, is applied to the window
        // attributes after show().
        params.width = Helper.convertDpToPx(250);
        dialog.getWindow().setAttributes(params);
    }

    private void showSignUpOrLoginDialog() {
        final Dialog dialog = new Dialog(ArchiveActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_login_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_light)));

        Button mRegUserBtn = (Button) dialog.findViewById(R.id.reg_user_btn);
        Button mLoginUserBtn = (Button) dialog.findViewById(R.id.login_user_btn);

        mRegUserBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startSignupActivity(1);
            }
        });

        mLoginUserBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startSignupActivity(2);
            }
        });
        dialog.show();
    }

    /**
     * Builds the same broadcast PendingIntent as registerAMAlarmManger (same receiver, request
     * code 0), so the system matches it and cancel removes the scheduled alarm.
     */
    private void cancelAMAlarm() {
        mAMAlarmIntent = new Intent(ArchiveActivity.this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(ArchiveActivity.this, 0, mAMAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManger = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManger.cancel(mAMPendingIntent);
        SharedPreferences.Editor editor = getSharedPreferences(
                "daily_verses_preferences",
                Context.MODE_PRIVATE).edit();
        // Records that the user turned the alarm off; registerAMAlarmManger sets this flag back to
        // false.
        editor.putBoolean("key_am_alarm_cancelled", true);
        editor.commit();
    }

    private void registerAMAlarmManger() {
        mAMAlarmIntent = new Intent(ArchiveActivity.this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(ArchiveActivity.this, 0, mAMAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        SharedPreferences preferences = getSharedPreferences(
                "daily_verses_preferences", MODE_PRIVATE);
        // Reads the hour just saved by the settings dialog, with 9 as the fallback when nothing is
        // stored.
        int amHours = preferences.getInt("morning_time", 9);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, amHours);
        calendar.set(Calendar.MINUTE, 0);

        // If today's time at that hour has already passed, the first trigger moves to tomorrow.
        // Example: hour 9 at 10:30 gives today 9:00, which is past, so it becomes tomorrow 9:00;
        // at 7:00 it stays today.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // A repeating RTC_WAKEUP alarm fires daily from that first time. Because the PendingIntent
        // matches earlier ones, scheduling it again replaces the old alarm instead of adding
        // another.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                mAMPendingIntent);
        SharedPreferences.Editor editor = preferences.edit();
        // Both flags are cleared together once the alarm is set, so the stored state says that a
        // morning alarm is active.
        editor.putBoolean("need_to_set_am_alarm_manager", false);
        editor.putBoolean("key_am_alarm_cancelled", false);
        editor.commit();
    }

    private void closeDialog() {
        // Dismisses only a dialog that exists and is showing, and only while the activity is not
        // finishing, because the worker's reply can arrive at any point in the activity's
        // lifecycle.
        if ((mProgressDialog != null) && mProgressDialog.isShowing() && !isFinishing()) {
            mProgressDialog.dismiss();
        }
    }
}
