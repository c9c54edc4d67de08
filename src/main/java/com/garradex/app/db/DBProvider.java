/*
 * Owns the single SQLite helper for the process, creates the four tables on first open, and turns
 * query cursors into lists for the managers in this package. Every manager goes through
 * database(), so they all share one connection.
 */
package com.garradex.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's one SQLite database: tables accounts, rates, calllogs and sms.
 */
public class DBProvider extends SQLiteOpenHelper {

	public static final String[] ACCOUNT_FULL_PROJECTION = { "id", "display_name", "username", "data", "registrarIp", "brandpin" };

	private static DBProvider helper;
	private final Context context;

	private DBProvider(Context context) {
		super(context, "garradex.db", null, 1);
		this.context = context;
	}

	/**
	 * The open database, shared by the whole process; a new application context gets a new helper.
	 */
	public static synchronized SQLiteDatabase database(Context context) {
		Context app = context.getApplicationContext();
		// Comparing against the stored application context rebuilds the helper only when the
		// application context itself changes. Any activity context maps to the same application
		// context.
		if (helper == null || helper.context != app) {
			helper = new DBProvider(app);
		}
		// The first call creates the file and runs onCreate; later calls return the database
		// already open.
		return helper.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY, display_name TEXT, username TEXT, data TEXT, registrarIp TEXT, brandpin TEXT)");
		db.execSQL("CREATE TABLE rates (prefix TEXT PRIMARY KEY, rate TEXT)");
		db.execSQL("CREATE TABLE calllogs (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
		db.execSQL("CREATE TABLE sms (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, body TEXT, date TEXT, username TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Every row of the cursor as a list of its column values (strings); closes the cursor.
	 */
	static ArrayList<ArrayList<Object>> rows(Cursor c) {
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		while (c.moveToNext()) {
			ArrayList<Object> row = new ArrayList<Object>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// getString turns each column into text, so integers arrive as strings and SQL
				// NULL arrives as null. Callers index each row by the column order of their
				// projection.
				row.add(c.getString(i));
			}
			rows.add(row);
		}
		c.close();
		return rows;
	}
}
