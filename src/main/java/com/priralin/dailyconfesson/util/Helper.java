/*
 * Static helpers for dates, month names, unit conversion, spinner positions and local storage,
 * mostly built on the app context from DailyVersesApplication. Dates are produced as
 * year-month-day without zero padding and parsed back with SimpleDateFormat.
 * picNeedToBeAddedToArchive combines them with the morning and afternoon hours stored in the
 * "daily_verses_preferences" preferences to decide whether a picture's show time has passed. The
 * months and monthsShort arrays are parallel, with index 0 for January, and several methods rely
 * on that alignment.
 */
package com.priralin.dailyconfesson.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.BlessingPicture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Helper {

	public static String TAG = "MyLog";

	public final static String months[] = new String[] {
		"JAN", "FEB", "MAR", "APR", "MAY",
		"JUNE", "JULY", "AUG", "SEPT", "OCT",
		"NOV", "DEC"
	};

	public final static String monthsShort[] = new String[] {
		"01", "02", "03", "04", "05",
		"06", "07", "08", "09", "10",
		"11", "12"
	};

	/**
	 * Maps a name from months to its two-digit code by shared index, so "JULY" gives "07".
	 * Matching is exact and case-sensitive, so "JUL" or "july" gives null.
	 */
	public static String monthToShortMonth(String str) {
		for(int i = 0; i < months.length; i++) {
			if(months[i].equals(str)) {
				return monthsShort[i];
			}
		}
		return null;
	}

	/**
	 * Looks the URI up in MediaStore's DATA column to get a file path. When the resolver returns
	 * no cursor, it falls back to the URI's own path.
	 */
	public static String uriToPath(Uri uri){

		if (uri == null) {
			return null;
		}

		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = DailyVersesApplication.getContext().getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String path = cursor.getString(column_index);
			cursor.close();
			return path;
		}
		return uri.getPath();
	}

	public static final String getCurrentDate() {
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		String currentDate = String.valueOf(year);
		int month = calendar.get(Calendar.MONTH);
		// Calendar months are 0-based, hence the +1. Parts are not zero-padded, so the fifth of
		// July 2017 gives "2017-7-5".
		currentDate += "-" + (month+1);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		currentDate += "-" + day;
		return currentDate;
	}
	
	public static final String getCurrentDateForArchive() {
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		String currentDate = String.valueOf(year);
		int month = calendar.get(Calendar.MONTH);
		currentDate += "-" + (month+1);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		currentDate += "-" + day;
			
		// Appends the current hour with zero minutes and seconds, unpadded. At 9 a.m. this gives
		// "2017-7-5 9-00-00", the layout parsed in picNeedToBeAddedToArchive.
		currentDate += " " + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)+"-00-00");
		return currentDate;
	}

	public final static String getPreviousDayDate() {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Calendar.add rolls over month and year, so the first of January 2018 gives "2017-12-31".
		calendar.add(Calendar.DAY_OF_MONTH, -1);
			
		String date = String.valueOf(calendar.get(Calendar.YEAR));
		date += "-" + (calendar.get(Calendar.MONTH) + 1);
		date += "-" + (calendar.get(Calendar.DAY_OF_MONTH));
		return date;
	}

	/**
	 * Returns true only when the picture is not dated today and its scheduled show hour is
	 * strictly before the current hour. A date that cannot be parsed gives false.
	 */
	public static boolean picNeedToBeAddedToArchive(BlessingPicture pic) {
		String currentDate = getCurrentDate();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			String picDate = pic.getShowDate();
			if (sdf.parse(currentDate).compareTo(sdf.parse(picDate)) == 0) return false;
		} catch (Exception e) {
			return false;
		}
			
		String cuttentDateForArchive = getCurrentDateForArchive();
		String picDateStr = pic.getShowDate();
		Context context = DailyVersesApplication.getContext();
		SharedPreferences sharedPreferences =
				context.getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
		// Morning pictures use the stored morning_time hour, which defaults to 9. Others convert
		// the stored afternoon_time, which defaults to 3, with selection 2, which adds 12, so the
		// default gives 15.
		if (pic.getShowTime().equals("morning")) {
			picDateStr += " " + String.valueOf(sharedPreferences.getInt("morning_time", 9) + "-00-00");
		} else {
			picDateStr += " "
					+ String.valueOf(Helper.AMPMTimeTo24Format(sharedPreferences.getInt("afternoon_time", 3), 2)
							+ "-00-00");
		}
		try {
			SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
			Date date0 = sdf0.parse(cuttentDateForArchive);
			Date date1 = sdf0.parse(picDateStr);

			// Together with the next line this means date1 is strictly before date0. For example,
			// a picture at "2017-7-4 15-00-00" against a current "2017-7-5 9-00-00" returns true.
			if (date1.compareTo(date0) <= 0) {
				if (date1.compareTo(date0) != 0) return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static String monthToString(int month) {
		// month is 1-based, so 7 gives "JULY". Values outside 1 to 12 throw
		// ArrayIndexOutOfBoundsException.
		return months[month-1];
	}
	
	/**
	 * 
	 * @param str e.g. "2017-07-31"
	 * @return "2017"
	 */
	public static String getYearFromDateStr(String str) {
		String[] arr = str.split("-");
		return arr[0];
	}
	
	/**
	 * 
	 * @param str e.g. "2017-07-31"
	 * @return 7 (July)
	 */
	public static int getMonthFromString(String str) {
		String[] arr = str.split("-");
		// Integer.parseInt drops the leading zero that getMonthShortStrFromDate keeps. Input
		// without "-" throws ArrayIndexOutOfBoundsException.
		return Integer.parseInt(arr[1]);
	}

	/**
	 * 
	 * @param str e.g. 2017-07-31
	 * @return "07"
	 */
	public static final String getMonthShortStrFromDate(String str) {
		String dateArr[] = str.split("-");
		return dateArr[1];
	}

	public static final int convertDpToPx(int dp) {
		Resources r = DailyVersesApplication.getContext().getResources();
		// Scales by display density and truncates, so 10 dp at density 2.625 gives 26 px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				r.getDisplayMetrics());
		return px;
	}
	
	/**
	 * True when the given year and month name are no later than the current month. Names map to
	 * 0-based indexes, which matches Calendar.MONTH, and an unknown name counts as January.
	 */
	public static boolean canSeeArchive(String year, String month) {
		Calendar c = Calendar.getInstance();
		int currentMonth = c.get(Calendar.MONTH);
		int currentYear = c.get(Calendar.YEAR);
		int month0 = 0;
		for (int i = 0; i < months.length; i++) {
			if (month.equals(months[i])) {
				month0 = i;
				break;
			}
		}
		
		int year0 = Integer.parseInt(year);
		// For example, "2017" with "JULY" during June 2017 compares 6 with 5 and returns false.
		return (year0 < currentYear || (year0 == currentYear && month0 <= currentMonth));
	}

	/**
	 * Writes the bundled user_default drawable as a PNG. Only on success does it store where the
	 * image went under key_user_avatar. Any exception gives false and leaves the preference
	 * unchanged.
	 */
	public static boolean saveDefaultAvatar(String photoName) {
		boolean success = false;

		try {
			Resources resources = DailyVersesApplication.getContext().getResources();
			Bitmap bm = BitmapFactory.decodeResource(resources, R.drawable.user_default);
			String avatarUrl = photoName;
			// write the bytes in file
			if(Build.VERSION.SDK_INT > 29){
				Uri uri = SaveMediaUtil.saveImage(DailyVersesApplication.getContext(), bm, new File(avatarUrl).getName());
				if(uri!=null){
					success = true;
					avatarUrl = String.valueOf(uri);
				}
			}else  {
				File imageFile = new File(avatarUrl);
				FileOutputStream fos = new FileOutputStream(imageFile);
				bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				success = true;
			}

			if(success){
				SharedPreferences preferences = DailyVersesApplication.getContext().getSharedPreferences("daily_verses_preferences",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("key_user_avatar", avatarUrl);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}
	
	/**
	 * Returns the index of the first entry containing the decimal text of time. A time of 0
	 * returns 0, and no match returns time itself. Matching is by substring, so time 1 also
	 * matches an earlier "10".
	 */
	public static final int getAMSpinnerSelection(String[] array, int time) {
		if (time == 0) return time;
		String str = String.valueOf(time);
		int selection = time;
		for (int i = 0; i < array.length; i++) {
			if (array[i].contains(str)) {
				selection = i;
				break;
			}
		}
		
		return selection;
	}
	
	/**
	 * Performs the same lookup as getAMSpinnerSelection.
	 */
	public static final int getPMSpinnerSelection(String[] array, int time) {
		if (time == 0) return time;
		String str = String.valueOf(time);
		int selection = time;
		for (int i = 0; i < array.length; i++) {
			if (array[i].contains(str)) {
				selection = i;
				break;
			}
		}
		
		return selection;
	}
	
	/**
	 * Selection 1 keeps the hour and any other selection adds 12, so 3 with selection 2 gives 15.
	 */
	public static final int AMPMTimeTo24Format(int time, int ampmSelection) {
		if (ampmSelection == 1) return time;
		return time + 12;
	}
	
	/**
	 * Writes pic with Java serialization to DailyConfession/cached_image on external storage,
	 * replacing any earlier copy. Transient view fields are skipped, and any failure while writing
	 * returns false.
	 */
	public static boolean serializePictureToFile(BlessingPicture pic) {
		File folder = new File(Environment.getExternalStorageDirectory() + "/DailyConfession");
		if (!folder.exists()) {
			folder.mkdir();
		}
		File file = new File(Environment.getExternalStorageDirectory() + "/DailyConfession", "cached_image");
		ObjectOutputStream os;
		try {
			os = new ObjectOutputStream(new FileOutputStream(file));
			os.writeObject(pic);
			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * True only when date1 is strictly earlier than date2 under the pattern, which defaults to
	 * "yyyy-MM-dd" when null. Equal dates and parse failures give false.
	 */
	public static boolean compareDate(String date1, String date2, String dateFormatPattern) {
		try {
			
			if (dateFormatPattern == null) dateFormatPattern = "yyyy-MM-dd";
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
			if (sdf.parse(date1).compareTo(sdf.parse(date2)) < 0) return true;
			
		} catch (ParseException e) {
			return false;
		}
		
		return false;
	}
}
