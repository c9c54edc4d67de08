/*
 * Stores the brand's prefix-to-rate table and finds the rate for dialled digits by the longest
 * matching prefix. setRates is fed by DataParsing.loadSettings each time settings load.
 */
package com.garradex.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The brand's call rates: prefix -> rate text.
 */
public class RatesDBManager {

	private final Context context;

	public RatesDBManager(Context context) {
		this.context = context;
	}

	/**
	 * The rate text of the longest stored prefix that starts the digits, or null.
	 */
	public String getAllRowsAsArrays(String digits) {
		Cursor c = DBProvider.database(context).query("rates", new String[] { "rate" },
				"substr(?, 1, length(prefix)) = prefix", new String[] { digits }, null, null, "length(prefix) DESC", "1");
		String rate = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return rate;
	}

	/**
	 * Replaces all rates with the settings' list of {prefix, rate}.
	 */
	public void setRates(JSONArray rates) throws JSONException {
		SQLiteDatabase db = DBProvider.database(context);
		db.beginTransaction();
		try {
			// The delete and the inserts share one transaction. A JSON error in any entry skips
			// setTransactionSuccessful, so endTransaction rolls back and the old rates remain. A
			// duplicate prefix makes insert return -1 without throwing, so the first entry for
			// that prefix is kept.
			db.delete("rates", null, null);
			for (int i = 0; i < rates.length(); i++) {
				JSONObject r = rates.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("prefix", r.getString("prefix"));
				values.put("rate", r.getString("rate"));
				db.insert("rates", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
