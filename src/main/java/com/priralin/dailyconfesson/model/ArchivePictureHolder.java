package com.priralin.dailyconfesson.model;

import java.util.ArrayList;

/**
 * The pictures of one month of one year in the archive; monthText is one of Helper.months and
 * monthShort its number, "01" to "12".
 */
public class ArchivePictureHolder {

	private String mMonthText, mYear, mMonthShort;
	/**
	 * Starts empty; ArchiveAdapter shows a month without pictures as disabled.
	 */
	private ArrayList<BlessingPicture> mArchivePictures = new ArrayList<BlessingPicture>();

	public ArchivePictureHolder(String monthText, String year, String monthShort) {
		mMonthText = monthText;
		mYear = year;
		mMonthShort = monthShort;
	}

	public String getMonthText() {
		return mMonthText;
	}

	public String getYear() {
		return mYear;
	}

	public String getMonthShort() {
		return mMonthShort;
	}

	public void addBlessingPicture(BlessingPicture blessingPicture) {
		mArchivePictures.add(blessingPicture);
	}

	public ArrayList<BlessingPicture> getArchivePictures() {
		// This is the list itself, so changes to it change the holder.
		return mArchivePictures;
	}
}
