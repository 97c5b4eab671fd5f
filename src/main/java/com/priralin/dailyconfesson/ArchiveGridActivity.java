/*
 * Shows one month's archived pictures in a grid, newest first, and hosts the shared top menu.
 * onCreate reads the year, month and picture list from the launching Intent and sorts the list
 * with BlessingPictureComparator. It then binds the list to ImageAdapter, and a tap sends the same
 * sorted list and the tapped index to ImagePagerActivity. Menu buttons open the archive list, the
 * sign-up or login screens, or a settings dialog; that dialog rewrites the "morning_time"
 * preference and then cancels or reschedules the daily morning alarm through AlarmManager. A
 * banner ad is requested on create, and its container is revealed only when an ad loads.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.priralin.dailyconfesson.adapters.ImageAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.Helper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ArchiveGridActivity extends Activity implements View.OnClickListener {
	
	private GridView mArchiveImagesGrid;
	private ImageAdapter mAdapter;
	private TextView mArchiveYear;
	private ImageButton mMenuBtn;
	private ImageButton mArchivesBtn;
	private ImageButton mRegisterBtn;
	private ImageButton mSettingsBtn;
	private LinearLayout mRightBlock;
	private LinearLayout mBottomContainer;
	/**
	 * Display text from the launching Intent, joined as "month year" for the header label.
	 */
	private String mYear;
	private String mMonth;
	private AdView mAdView;
	private LinearLayout mAdContainer;
	/**
	 * Rebuilt by both alarm methods on every call; it only holds the last PendingIntent created.
	 */
	private Intent mAMAlarmIntent;
	private PendingIntent mAMPendingIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archive_grid);
		mArchiveImagesGrid = (GridView) findViewById(R.id.archive_images_grid);
		mAdContainer = (LinearLayout) findViewById(R.id.ad_container);
		mArchiveYear = (TextView) findViewById(R.id.archive_grid_year_tv);
		mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
		mArchivesBtn = (ImageButton) findViewById(R.id.archive_btn);
		mRegisterBtn = (ImageButton) findViewById(R.id.register_btn);
		mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
		mRightBlock = (LinearLayout) findViewById(R.id.right_block);
		mBottomContainer = (LinearLayout) findViewById(R.id.archives_bottom_container);
		mAdView = (AdView) findViewById(R.id.adView);
		mMenuBtn.setOnClickListener(this);
		mArchivesBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mSettingsBtn.setOnClickListener(this);
		Intent intent = getIntent();
		mYear = intent.getStringExtra("archive_year_extra");
		mMonth = intent.getStringExtra("archive_month_extra");
		// The pictures extra must be present, because the list is sorted in place right away and
		// later handed to both the adapter and the pager.
		mBlessingPics = intent.getParcelableArrayListExtra("archive_pics_list_extra");
		
		// Sorting has to happen before prepareGrid, since grid positions and the index passed to
		// the pager both refer to this sorted order.
		Collections.sort(mBlessingPics, new BlessingPictureComparator());
		
		prepareGrid();
		initAdMob();
		
		findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ArchiveGridActivity.this, PrivacyPolicyActivity.class));
			}
		});
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_btn:
			showRightBlock();
			break;
			
		case R.id.archive_btn:
			showArchives();
			break;
			
		case R.id.register_btn:
			// Without a current user the chooser dialog offers layout codes 1 or 2; with one, code
			// 3 is sent directly.
			if (!DatabaseHelper.getInstance().hasCurrentUser()) {
				showSignUpOrLoginDialog();
				break;
			}
			startSignupActivity(3);
			break;
			
		case R.id.settings_btn:
			showSettingsDialog();
			break;
			
		default:
			break;
		}
	}
	
    private void prepareGrid() {
    	mArchiveYear.setText(mMonth + " " + mYear);
		// Images are cached in memory and on disk, decoded as RGB_565, and show the app icon while
		// loading.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.icon).build();
		mAdapter = new ImageAdapter(this, mBlessingPics, options, 1);
		mArchiveImagesGrid.setAdapter(mAdapter);
		mArchiveImagesGrid.setOnItemClickListener(mGridViewClickListener);
    }
    
    private AdapterView.OnItemClickListener mGridViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The pager gets the whole list plus the tapped index; these line up because the
			// adapter was built on this same list.
			Intent intent = new Intent(ArchiveGridActivity.this, ImagePagerActivity.class);
			intent.putExtra("image_position_extra", position);
			intent.putParcelableArrayListExtra("pics_array_extra", mBlessingPics);
			startActivity(intent);
		}
	};
	
	private void initAdMob() {
		
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();

		// Load ads into Banner Ads
		mAdView.loadAd(adRequest);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Container and banner are made visible only here, on a successful load.
				mAdContainer.setVisibility(View.VISIBLE);
				mAdView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void showRightBlock() {
		// Any state other than VISIBLE, including INVISIBLE, switches to VISIBLE.
		if (mRightBlock.getVisibility() == View.VISIBLE) {
			mRightBlock.setVisibility(View.GONE);
		} else {
			mRightBlock.setVisibility(View.VISIBLE);
		}
	}
	
	private void showArchives() {
		Intent archiveActivityIntent = new Intent(this, ArchiveActivity.class);
		startActivity(archiveActivityIntent);
	}
	
	/**
	 * The layout code is passed through as "what_layout_extra"; callers in this class use 1, 2 and
	 * 3.
	 */
	private void startSignupActivity(int layout) {
		Intent intent = new Intent(this, SignupActivity.class);
		intent.putExtra("what_layout_extra", layout);
		startActivity(intent);
	}
	
	private void cancelAMAlarm() {
		// Uses the same receiver Intent and request code 0 as registerAMAlarmManger, so this
		// PendingIntent matches the scheduled one and cancel removes that alarm.
		mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
		mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
		alarmManager.cancel(mAMPendingIntent);
		
		SharedPreferences preferences = this.getSharedPreferences("daily_verses_preferences",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Records the cancellation in the shared preferences file; registerAMAlarmManger sets this
		// flag back to false.
		editor.putBoolean("key_am_alarm_cancelled", true);
		editor.commit();
	}
	
	private void registerAMAlarmManger() {
		mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
		mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		SharedPreferences preferences = this.getSharedPreferences("daily_verses_preferences",
				MODE_PRIVATE);
		// Falls back to hour 9 when nothing has been saved.
		int amHour = preferences.getInt("morning_time", 9);

		AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Targets today at amHour:00, with seconds left as they are now, and moves to tomorrow if
		// that time has passed. For example, amHour 9 at 10:30 gives tomorrow 09:00, while at
		// 08:00 it gives today 09:00.
		cal.set(Calendar.HOUR_OF_DAY, amHour);
		cal.set(Calendar.MINUTE, 0);
		if (cal.getTimeInMillis() < System.currentTimeMillis()) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		// RTC_WAKEUP with INTERVAL_DAY fires once a day from that first trigger and wakes the
		// device.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, mAMPendingIntent);

		SharedPreferences.Editor editor = preferences.edit();
		// Both flags are reset once the alarm is in place.
		editor.putBoolean("need_to_set_am_alarm_manager", false);
		editor.putBoolean("key_am_alarm_cancelled", false);
		editor.commit();
	}

	private void showSettingsDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings_dialog);
		dialog.setTitle(getString(R.string.text_settings));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_dark)));
		Spinner mAMSpinner = (Spinner) dialog.findViewById(R.id.am_notif_spinner);
		ArrayAdapter<String> amAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.am_values_arr));
		amAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAMSpinner.setAdapter(amAdapter);
		SharedPreferences preferences = this.getSharedPreferences("daily_verses_preferences",
				MODE_PRIVATE);
		int amHour = preferences.getInt("morning_time", 9);
		// The spinner starts at the entry Helper.getAMSpinnerSelection picks for the stored hour,
		// which defaults to 9.
		mAMSpinner.setSelection(Helper.getAMSpinnerSelection(getResources().getStringArray(R.array.am_values_arr), amHour));

		Button okBtn = (Button) dialog.findViewById(R.id.settings_ok_btn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.settings_cancel_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int amItemPosition = mAMSpinner.getSelectedItemPosition();
				// Position 0 turns the alarm off and stores 0 as the hour. Any other position p
				// becomes hour p + 4, so position 1 saves 5 and position 3 saves 7.
				if (amItemPosition == 0) {
					ArchiveGridActivity.this.cancelAMAlarm();
					SharedPreferences preferences = ArchiveGridActivity.this.getSharedPreferences("daily_verses_preferences",
							MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("morning_time", 0);
					editor.commit();
					dialog.dismiss();
					return;
				} else {
					// Only non-zero positions reach this branch, so the + 4 side of the ternary is
					// the one taken.
					amItemPosition = amItemPosition != 0 ? amItemPosition + 4 : amItemPosition;
					SharedPreferences preferences = ArchiveGridActivity.this.getSharedPreferences("daily_verses_preferences",
							MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("morning_time", amItemPosition);
					editor.commit();
					// The hour is committed before this call because registerAMAlarmManger reads
					// "morning_time" back from the same preferences.
					ArchiveGridActivity.this.registerAMAlarmManger();
				}
				dialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		
		// The window width is set after show() to the pixel value Helper.convertDpToPx returns for
		// 250.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = Helper.convertDpToPx(250);
		dialog.getWindow().setAttributes(lp);
	}
	
	private void showSignUpOrLoginDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_login_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_light)));
		Button regBtn = (Button) dialog.findViewById(R.id.reg_user_btn);
		Button loginBtn = (Button) dialog.findViewById(R.id.login_user_btn);
		// Each choice dismisses the chooser before opening SignupActivity, with code 1 for
		// register and code 2 for login.
		regBtn.setOnClickListener(new View.OnClickListener() {
			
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
	
	/**
	 * @return the height of mBottomContainer
	 */
	public int getBottomContainerHeight() {
		// Returns 0 until the container has been laid out.
		return mBottomContainer.getHeight();
	}
	
	/**
	 * List of all verses and stuff
	 */
	private ArrayList<BlessingPicture> mBlessingPics;

	/**
	 * Comparator to sort verses newest first
	 */
	class BlessingPictureComparator implements Comparator<BlessingPicture> {

		/**
		 * Sorts in descending order. For a morning picture and an afternoon picture on the same
		 * date, the afternoon one (15-00-00) comes first.
		 */
		public int compare(BlessingPicture lhs, BlessingPicture rhs) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");
			Date lhsDate;
			Date rhsDate;
			try {
				
				String lTime;
				String rTime;
				
				// Each date gets a fixed time appended, 09-00-00 for "morning" and 15-00-00
				// otherwise, so pictures sharing a date are ordered by time of day.
				lTime = "15-00-00";
				rTime = "15-00-00";
				
				if (lhs.getShowTime().equals("morning")) lTime = "09-00-00";
				if (rhs.getShowTime().equals("morning")) rTime = "09-00-00";
				// getShowDate must be in yyyy-MM-dd form for the combined string to parse.
				lhsDate = sdf.parse(lhs.getShowDate() + " " + lTime);
				rhsDate = sdf.parse(rhs.getShowDate() + " " + rTime);
		
				// Reversed comparison for descending order
				return rhsDate.compareTo(lhsDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when parsing or a getter throws; lhs is then reported as the greater of
			// the two.
			return 1;
		}
	}
}
