/*
 * Appends calls to the calllogs table and reads back one number's history through the shared
 * database. open must come before addRow and the query.
 */
package com.garradex.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The local call log: rows [id, number, date millis, duration s, type 1 in / 2 out / 3 missed].
 */
public class CallLogsDBManager {

	private final Context context;
	private SQLiteDatabase db;

	public CallLogsDBManager(Context context) {
		this.context = context;
	}

	public void open() {
		db = DBProvider.database(context);
	}

	// The shared database stays open for the process
	public void close() {
		db = null;
	}

	public long addRow(String number, long dateMillis, long durationSeconds, int type) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("date", dateMillis);
		values.put("duration", durationSeconds);
		values.put("type", type);
		// Returns the new row id, or -1 when the insert fails.
		return db.insert("calllogs", null, values);
	}

	/**
	 * The calls with that number, newest first.
	 */
	public ArrayList<ArrayList<Object>> getAllRowsAsArraysAllNums(String number) {
		// Values come back as strings from DBProvider.rows: a duration of 42 arrives as "42", and
		// callers convert as needed.
		return DBProvider.rows(db.query("calllogs", new String[] { "id", "number", "date", "duration", "type" },
				"number = ?", new String[] { number }, null, null, "date DESC"));
	}
}
