/*
 * Reads and writes the single stored account, always row id 1, in the shared database from
 * DBProvider. open must be called before the other methods, because they use the db field it sets;
 * close only drops that reference.
 */
package com.garradex.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The stored account (id 1) in the accounts table.
 */
public class AccountDBManager {

	private final Context context;
	private SQLiteDatabase db;

	public AccountDBManager(Context context) {
		this.context = context;
	}

	public void open() {
		db = DBProvider.database(context);
	}

	// The shared database stays open for the process
	public void close() {
		db = null;
	}

	/**
	 * That column of account 1, or null when no account is stored.
	 */
	public String getRowAsString(String column) {
		// Returns null both when row 1 is missing and when the column holds NULL.
		Cursor c = db.query("accounts", new String[] { column }, "id = ?", new String[] { "1" }, null, null, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/**
	 * Stores account 1, replacing the one stored before.
	 */
	public void saveAccount(String displayName, String username, String password, String registrarIp, String brandPin) {
		ContentValues values = new ContentValues();
		values.put("id", 1);
		values.put("display_name", displayName);
		values.put("username", username);
		values.put("data", password);
		values.put("registrarIp", registrarIp);
		values.put("brandpin", brandPin);
		// replace on primary key 1 deletes any existing row before inserting, so there is never
		// more than one account.
		db.replace("accounts", null, values);
	}
}
