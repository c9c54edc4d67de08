/*
 * Shows one contact's phone numbers, photo and starred state, for a contact name and id taken from
 * the intent or the saved state. checkForMultipleNumbers reads that id's Phone rows, fills the
 * list with type labels and numbers, and sets contact_starred. The star button then toggles that
 * value in the Contacts provider. Tapping a number stores it under the "number" preference,
 * switches the HomeSIP tab host to tab 1 and closes this screen; Dialerpage's static fields also
 * receive the number.
 */
package com.garradex.app.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garradex.app.R;
import com.garradex.app.utils.PreferencesProviderWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactDetails extends Activity {
	private static final String TAG_typeView = "typeView";
	private static final String TAG_numberView = "numberView";
	ListView lv_contactdetails;
	ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();

	/**
	 * Filled only when the contact has more than one phone number, one entry per Phone row in
	 * cursor order; subLookup holds the matching lookup key at the same index.
	 */
	private static String[] subContacts;
	private static String[] subLookup;
	TextView tv_contactname;
	String string_contact_name, string_contact_id;
	private int[] colors = new int[] { R.drawable.list_click1, R.drawable.list_click2 };
	Bitmap mPhoto = null;
	ImageView image_contact, iv_favorite;
	String contactName, phoneNo, lookupID, hasPhone, contact_starred;
	public static boolean iscall_Start = false;
	/**
	 * Static flag set in onCreate and readable by other screens.
	 */
	public static boolean iscontact_details = false;
	private RegistrationState registrationState;
	Bundle bndl_contact_extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_details);
		iscontact_details = true;

		if (savedInstanceState == null) {
			bndl_contact_extras = getIntent().getExtras();
			if (bndl_contact_extras == null) {
				string_contact_name = null;
			} else {
				string_contact_name = bndl_contact_extras.getString("contact_name");
				string_contact_id = bndl_contact_extras.getString("contact_id");
			}
		} else {
			string_contact_name = savedInstanceState.getString("contact_name");
			string_contact_id = savedInstanceState.getString("contact_id");
		}

		registrationState = (RegistrationState) findViewById(R.id.accountChooserButton_contact_details);

		image_contact = (ImageView) findViewById(R.id.contact_photo);
		tv_contactname = (TextView) findViewById(R.id.contact_name);
		iv_favorite = (ImageView) findViewById(R.id.cb_favourite);
		lv_contactdetails = (ListView) findViewById(R.id.list_contactdetails);

		tv_contactname.setText(string_contact_name);
		lv_contactdetails.setOnItemClickListener(mOnItemListViewClickListener);
		lv_contactdetails.setVerticalFadingEdgeEnabled(true);
		// Must run before the star listener is used, because it sets the contact_starred value
		// that the listener compares.
		checkForMultipleNumbers(string_contact_id);

		iv_favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Toggle the contact's starred state
				if (contact_starred.equals("0")) {
					ContentValues mUpdateValues = new ContentValues();
					String mSelectionClause = ContactsContract.Contacts._ID + "= ?";
					String[] mSelectionArgs = { string_contact_id };
					mUpdateValues.put(ContactsContract.Contacts.STARRED, 1);
					getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, mUpdateValues,
							mSelectionClause, mSelectionArgs);

					iv_favorite.setBackgroundResource(android.R.drawable.star_big_on);
					contact_starred = "1";
				} else if (contact_starred.equals("1")) {
					ContentValues mUpdateValues = new ContentValues();
					String mSelectionClause = ContactsContract.Contacts._ID + "= ?";
					String[] mSelectionArgs = { string_contact_id };
					mUpdateValues.put(ContactsContract.Contacts.STARRED, 0);
					getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, mUpdateValues,
							mSelectionClause, mSelectionArgs);

					iv_favorite.setBackgroundResource(android.R.drawable.star_big_off);
					contact_starred = "0";
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		iscall_Start = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads these back when the screen is built again (rotation, process restore).
		outState.putString("contact_name", string_contact_name);
		outState.putString("contact_id", string_contact_id);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void checkForMultipleNumbers(String contactId) {

		// fetch the phone numbers for the selected contact.

		Cursor phone = getApplicationContext().getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);

		String type;
		int i = 0;
		// Arrays are sized to the row count only when there are two or more numbers; with one or
		// none they keep their earlier value and are not written below.
		if (phone.getCount() > 1) {
			subContacts = new String[phone.getCount()];
			subLookup = new String[phone.getCount()];

		}

		// collect every phone number of the contact.
		while (phone.moveToNext()) {

			phoneNo = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			lookupID = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
			// Phone rows also expose contact-level columns, so DISPLAY_NAME and STARRED come from
			// this cursor; each pass overwrites them, leaving the last row's values.
			contactName = phone.getString(phone.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			contact_starred = phone.getString(phone.getColumnIndex(ContactsContract.Contacts.STARRED));
			type = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

			HashMap<String, String> map = new HashMap<String, String>();

			// Maps Phone TYPE codes to labels: 1 Home, 2 Mobile, 3 Work, 4 Work Fax, 5 Home Fax, 6
			// Pager, 7 Other, 8 Callback, 0 Custom. Any other code leaves the type key unset, and
			// that row shows no label.
			if (type.equals("2")) {
				map.put(TAG_typeView, "Mobile");
			} else if (type.equals("1")) {
				map.put(TAG_typeView, "Home");
			} else if (type.equals("3")) {
				map.put(TAG_typeView, "Work");
			} else if (type.equals("4")) {
				map.put(TAG_typeView, "Work Fax");
			} else if (type.equals("5")) {
				map.put(TAG_typeView, "Home Fax");
			} else if (type.equals("6")) {
				map.put(TAG_typeView, "Pager");
			} else if (type.equals("7")) {
				map.put(TAG_typeView, "Other");
			} else if (type.equals("8")) {
				map.put(TAG_typeView, "Callback");
			} else if (type.equals("0")) {
				map.put(TAG_typeView, "Custom");
			}

			map.put(TAG_numberView, phoneNo);
			contactList.add(map);

			// The adapter is rebuilt and set after every row, so the final one holds every
			// collected number.
			ListAdapter adapter_native_contacts_details = new NativeContactDetailsAdapter(this, contactList,
					R.layout.contact_details_item, new String[] { TAG_typeView, TAG_numberView }, new int[] {
							R.id.contact_detail_type, R.id.contact_detail_number });
			lv_contactdetails.setAdapter(adapter_native_contacts_details);
			if (phone.getCount() > 1) {
				subContacts[i] = phoneNo;
				subLookup[i] = lookupID;
				i++;

			}
		}

		try {
			// The contact id must parse as an int for the star and photo lookups; otherwise the
			// exception is printed and neither the photo nor the star icon is set.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(contactId));
			// A contact with no numbers has no phone rows: its starred flag comes from the contact row.
			if (contact_starred == null) {
				Cursor contact = getContentResolver().query(uri, new String[] { ContactsContract.Contacts.STARRED }, null, null, null);
				contact_starred = contact.moveToFirst() ? contact.getString(0) : "0";
				contact.close();
			}
			// Returns null when the contact has no photo, and the layout's image is then left
			// unchanged.
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getApplicationContext()
					.getContentResolver(), uri);
			if (input != null) {
				mPhoto = BitmapFactory.decodeStream(input);
				image_contact.setImageBitmap(mPhoto);
				input.close();
			}
			// Only the starred case changes the icon here.
			if (contact_starred.equals("1")) {
				iv_favorite.setBackgroundResource(android.R.drawable.star_big_on);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		phone.close();
	}

	private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			String number = ((TextView) view.findViewById(R.id.contact_detail_number)).getText().toString();
			int colorPos = position % colors.length;
			view.setBackgroundResource(colors[colorPos]);
			if (HomeSIP.service != null) {
				// An empty number does nothing; a number of up to 25 characters goes to the dialer
				// tab, and a longer one only shows a toast. For example, a 12-character number is
				// stored and tab 1 is selected, unless iscall_Start is set.
				if (number.length() == 0) {
				} else if (number.length() <= 25) {
					if (!iscall_Start) {
						new PreferencesProviderWrapper(getApplicationContext()).setPreferenceStringValue("number", number);

						HomeSIP.getInstance().getTabHost().setCurrentTab(1);
						finish();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Selected number is too Long",
							Toast.LENGTH_SHORT).show();
				}
			}
			// These statics are set on every tap, including taps on empty numbers and taps made
			// while HomeSIP.service is null.
			Dialerpage.iscontactselect = true;
			Dialerpage.phonenumber = number;
		}
	};
}
