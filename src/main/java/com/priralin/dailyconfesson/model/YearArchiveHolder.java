package com.priralin.dailyconfesson.model;

import java.util.ArrayList;

/**
 * The month holders of one archive year, in month order.
 */
public class YearArchiveHolder {

	private String mYear;
	private ArrayList<ArchivePictureHolder> mArchivePictureHolderList;

	public YearArchiveHolder(String year, ArrayList<ArchivePictureHolder> archivePictureHolderList) {
		mYear = year;
		// Keeps the caller's list; ArchiveAdapter lays the months out three by four.
		mArchivePictureHolderList = archivePictureHolderList;
	}

	public ArrayList<ArchivePictureHolder> getArchivePictureHolderList() {
		return mArchivePictureHolderList;
	}
}
