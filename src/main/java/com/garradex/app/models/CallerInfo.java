/*
 * Resolves a SIP caller to a phone contact by matching the URI's user part against stored phone
 * numbers.
 */
package com.garradex.app.models;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.garradex.app.api.SipUri;

public class CallerInfo {

	public String name;
	public Uri contactContentUri;

	/** The contact whose number is the URI's user part; null when none or on a provider error. */
	public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
		String number = SipUri.parseSipContact(sipUri).userName;
		try {
			// Matching is exact string equality on Phone.NUMBER, so the user part must be written
			// as the contact stores it. Only the first matching row is used.
			Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER },
					Phone.NUMBER + "=?", new String[] { number }, null);
			CallerInfo info = null;
			if (c.moveToFirst()) {
				info = new CallerInfo();
				info.name = c.getString(1);
				info.contactContentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
			}
			c.close();
			return info;
		} catch (Exception e) {
			return null;
		}
	}
}
