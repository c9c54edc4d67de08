/*
 * Stores sent messages per account username in the sms table and reads them back in the order they
 * were added. Each method fetches the shared database itself, so no open or close is needed.
 */
package com.garradex.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Sent messages: rows [id, number, body, date, username].
 */
public class SmsDBManager {

	private static final String[] COLUMNS = { "id", "number", "body", "date", "username" };
	private final Context context;

	public SmsDBManager(Context context) {
		this.context = context;
	}

	private SQLiteDatabase db() {
		return DBProvider.database(context);
	}

	public void addRow(String number, String body, String date, String username) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("body", body);
		values.put("date", date);
		values.put("username", username);
		db().insert("sms", null, values);
	}

	public ArrayList<ArrayList<Object>> getAllRowsAsArrays(String username) {
		// Ordering by the autoincrement id gives insertion order, whatever the date text says.
		return DBProvider.rows(db().query("sms", COLUMNS, "username = ?", new String[] { username }, null, null, "id"));
	}

	public ArrayList<ArrayList<Object>> getAllRowsAsArraysOneNum(String number, String username) {
		// Same result as getAllRowsAsArraysAllNums: both filter on number and username.
		return getAllRowsAsArraysAllNums(number, username);
	}

	public ArrayList<ArrayList<Object>> getAllRowsAsArraysAllNums(String number, String username) {
		return DBProvider.rows(db().query("sms", COLUMNS, "number = ? AND username = ?", new String[] { number, username },
				null, null, "id"));
	}

	public void deleteRow(String number, String username) {
		// Removes the whole conversation with that number, for that username only.
		db().delete("sms", "number = ? AND username = ?", new String[] { number, username });
	}

	public void deleteAllRows() {
		// Clears the messages of every username, not only the current one.
		db().delete("sms", null, null);
	}
}
