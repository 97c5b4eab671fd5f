/*
 * Date helpers built on the "dd-MMM-yyyy" pattern, which gives strings like "05-Jul-2017". A URL
 * pass-through is also used for thumbnail addresses.
 */
package com.priralin.dailyconfesson.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

	
	public static String DATE_FORMAT = "dd-MMM-yyyy";
	
	public static String getCurrentData(){
		
		
		// Formats the current time with the default locale and logs it to standard output.
		Date c = Calendar.getInstance().getTime();

		SimpleDateFormat  df = new SimpleDateFormat(DATE_FORMAT);
		
		String formattedDate = df.format(c);
		
		System.out.println("Current time => " + formattedDate);
		return formattedDate;
		
	}
	
	
	/**
	 * Returns whole days from startDate to endDate, truncated toward zero. The result is negative
	 * when end is earlier and 0 when either date fails to parse. Month names are read in English,
	 * so "01-Jul-2017" to "05-Jul-2017" gives 4.
	 */
	public static long getDaysDiff(String startDate,String endDate){
		
		
		SimpleDateFormat sdf =  new SimpleDateFormat(DATE_FORMAT,Locale.ENGLISH);
		Date start=null,end=null;
		try {
			start = sdf.parse(startDate);
			end  =sdf.parse(endDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		if(start!=null&&end!=null){
			long dif = end.getTime()-start.getTime();
			long diffDates = dif / (24 * 60 * 60 * 1000);
			
			return diffDates;
		}
		
		return 0;
	
		
	}

	/**
	 * Returns its argument as given.
	 */
	public static String getCorrectURL(String url) {
		// A secure URL stays secure on every platform version.
		return url;
	}
	
}
