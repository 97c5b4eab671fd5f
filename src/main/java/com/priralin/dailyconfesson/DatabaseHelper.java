/*
 * Stores the signed-in user in a one-table SQLite database and reads it back. getInstance hands
 * out one shared helper for the application context. addNewUser clears the table and inserts
 * inside one transaction, so getCurrentUser, which reads only the first row, sees either the old
 * user or the new one. hasCurrentUser is only a null test on that read.
 */
package com.priralin.dailyconfesson;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priralin.dailyconfesson.model.CurrentUser;

/**
 * Keeps the signed-in user in SQLite; there is at most one, the last one added.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "daily_confession.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_CURRENT_USER = "current_user";

	private static DatabaseHelper sInstance;
	private Context mContext;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	public static synchronized DatabaseHelper getInstance() {
		Context context = DailyVersesApplication.getContext();
		// A new helper is built when none exists yet or when the application context is a
		// different object from the one the current helper was built with.
		if (sInstance == null || sInstance.mContext != context) {
			sInstance = new DatabaseHelper(context);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_CURRENT_USER
				+ " (id INTEGER NOT NULL, username TEXT NOT NULL, email TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean hasCurrentUser() {
		return getCurrentUser() != null;
	}

	public CurrentUser getCurrentUser() {
		Cursor cursor = getReadableDatabase().query(TABLE_CURRENT_USER,
				new String[] { "id", "username", "email" }, null, null, null, null, null, "1");
		try {
			// An empty table means nobody is signed in, and the caller gets null.
			if (!cursor.moveToFirst()) {
				return null;
			}
			return new CurrentUser(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
		} finally {
			cursor.close();
		}
	}

	/**
	 * Replaces whoever was signed in before.
	 */
	public void addNewUser(CurrentUser user) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", user.getId());
		values.put("username", user.getUsername());
		values.put("email", user.getEmail());
		// The delete and the insert commit together; otherwise a failed insert could leave the
		// table with no user at all.
		db.beginTransaction();
		try {
			db.delete(TABLE_CURRENT_USER, null, null);
			db.insert(TABLE_CURRENT_USER, null, values);
			// Without this mark, endTransaction rolls back both the delete and the insert.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
