// Stands in for the phone's contacts provider (authority com.android.contacts), over an in-memory SQLite database.
package com.garradex.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * One contact per raw contact (contact _id = raw contact _id). Views expose the column names the
 * app reads; selection, arguments, projection and sort order go to SQLite as given.
 */
public class ContactsProviderStub extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, PHOTO = 3, PHONES = 4, DATA = 5, RAW = 6, LOOKUP = 7;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/#/photo", PHOTO);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "raw_contacts", RAW);
		MATCHER.addURI(a, "phone_lookup/*", LOOKUP);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT,"
						+ " starred INTEGER NOT NULL DEFAULT 0, in_visible_group INTEGER NOT NULL DEFAULT 1)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
						+ " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15 BLOB)");
				db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, r.starred AS starred, r.in_visible_group AS in_visible_group,"
						+ " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = 'vnd.android.cursor.item/name') AS display_name,"
						+ " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number,"
						+ " (SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = 'vnd.android.cursor.item/photo') AS photo_id,"
						+ " r._id AS lookup FROM raw_contacts r");
				db.execSQL("CREATE VIEW view_data AS SELECT d.*, c._id AS contact_id, c.starred AS starred, c.in_visible_group AS in_visible_group,"
						+ " c.display_name AS display_name, c.has_phone_number AS has_phone_number, c.photo_id AS photo_id, c.lookup AS lookup"
						+ " FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id");
				db.execSQL("CREATE VIEW view_phones AS SELECT * FROM view_data WHERE mimetype = 'vnd.android.cursor.item/phone_v2'");
				db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type,"
						+ " data3 AS label, starred, photo_id, lookup FROM view_phones");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = "view_contacts", where = null;
		String[] args = null;
		switch (MATCHER.match(uri)) {
		case CONTACTS: break;
		case CONTACT: where = "_id = ?"; args = new String[] { uri.getPathSegments().get(1) }; break;
		case PHOTO:
			table = "view_data";
			where = "contact_id = ? AND mimetype = ?";
			args = new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE };
			break;
		case PHONES: table = "view_phones"; break;
		case DATA: table = "view_data"; break;
		// The phone_lookup match is an exact string comparison with the stored number, unlike the
		// platform's phone_lookup, which compares phone numbers loosely so that differently
		// formatted forms of one number still match.
		case LOOKUP: table = "view_phone_lookup"; where = "number = ?"; args = new String[] { uri.getLastPathSegment() }; break;
		default: throw new IllegalArgumentException("unknown uri " + uri);
		}
		if (where != null) { // the uri's part, after the caller's selection
			selection = DatabaseUtils.concatenateWhere(selection, where);
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, args);
		}
		return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int m = MATCHER.match(uri);
		if (m != RAW && m != DATA)
			throw new IllegalArgumentException("no insert into " + uri);
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(m == RAW ? "raw_contacts" : "data", null, values));
	}

	/** Contacts only (the starred flag): the caller's selection picks the contacts. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only the contacts uri can be updated here, while the platform provider also takes
		// updates on raw contacts and data rows.
		if (MATCHER.match(uri) != CONTACTS)
			throw new IllegalArgumentException("no update of " + uri);
		return helper.getWritableDatabase().update("raw_contacts", values, "_id IN (SELECT _id FROM view_contacts WHERE " + selection + ")",
				selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Every delete throws in this stub, unlike the platform provider, which deletes the
		// selected rows and returns how many it removed.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// This stub gives no MIME type for any uri, unlike the platform provider, which returns
		// the directory and item types of contacts and data.
		return null;
	}

	/** Seeds a contact through the provider: a name and its numbers with their Phone.TYPE codes. Returns the contact id. */
	public static long addContact(ContentResolver cr, String name, boolean starred, String[] numbers, int[] types) {
		ContentValues v = new ContentValues();
		v.put(RawContacts.STARRED, starred ? 1 : 0);
		long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
		v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, v);
		for (int i = 0; i < numbers.length; i++) {
			v = new ContentValues();
			v.put(Data.RAW_CONTACT_ID, id);
			v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			v.put(Phone.NUMBER, numbers[i]);
			v.put(Phone.TYPE, types[i]);
			cr.insert(Data.CONTENT_URI, v);
		}
		return id;
	}
}
