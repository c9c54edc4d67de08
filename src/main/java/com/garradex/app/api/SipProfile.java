/*
 * Loads one row of the accounts table by id into a plain holder of display name, username and
 * password.
 */
package com.garradex.app.api;

import android.content.Context;
import android.database.Cursor;

import com.garradex.app.db.DBProvider;

/**
 * A stored SIP account: display name, username and password (data).
 */
public class SipProfile {

	public String display_name;
	public String username;
	public String data;

	/**
	 * The account with that id, or null when none is stored.
	 */
	public static SipProfile getProfileFromDbId(Context context, long id, String[] projection) {
		// The projection must include display_name, username and data, or getColumnIndexOrThrow
		// throws IllegalArgumentException; extra columns are ignored.
		Cursor c = DBProvider.database(context).query("accounts", projection, "id = ?",
				new String[] { Long.toString(id) }, null, null, null);
		SipProfile profile = null;
		if (c.moveToFirst()) {
			profile = new SipProfile();
			profile.display_name = c.getString(c.getColumnIndexOrThrow("display_name"));
			profile.username = c.getString(c.getColumnIndexOrThrow("username"));
			profile.data = c.getString(c.getColumnIndexOrThrow("data"));
		}
		// The cursor is closed on both paths, whether a row was found or not.
		c.close();
		return profile;
	}
}
