/*
 * Lists starred contacts that have a phone number, narrowed live by a search box, and opens
 * ContactDetails for a tapped row. onResume calls load(), which queries the contacts provider,
 * refills contactList and the public static name and id lists, and then binds contactList through
 * a new SimpleAdapter. That reload is skipped once after returning from ContactDetails. A long
 * press offers to write the STARRED flag for every contact whose name matches the row.
 * checkForMultipleNumbers passes a chosen number to Dialerpage through its static fields and
 * finishes, and RightDrawableOnTouchListener is a touch helper for a right-hand compound drawable.
 */
package com.garradex.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garradex.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;

public class Favorites extends Activity implements TextWatcher {

	/**
	 * Scratch fields that load() and checkForMultipleNumbers() overwrite for each row they read,
	 * so after a call they hold the values of the last row processed.
	 */
	String contactId, contactName, hasPhone, phoneNo, lookupID;

	/**
	 * Map keys for each list row; the adapter binds nameView to the name text view and numberView,
	 * which holds the contact id rather than a phone number, to the id text view.
	 */
	private static final String TAG_nameView = "nameView";
	private static final String TAG_numberView = "numberView";
	Button btn_addcontact, allcontacts, favcontacts;

	ListView lv;
	EditText et_search_contact;

	ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
	/**
	 * Public static lists rebuilt from scratch on every load(); contact_id_list maps display name
	 * to contact id, so two contacts with the same name keep only the later id.
	 */
	public static ArrayList<String> contactNames = null, contactIds = null;
	public static Hashtable<String, String> contact_id_list = null;
	public static Hashtable<String, String> contact_starred_list = null;
	/**
	 * Filled by checkForMultipleNumbers only when a contact has more than one phone row; the
	 * number chooser reads subContacts by the picked index.
	 */
	private static String[] subContacts, subLookup;
	/**
	 * Holds the number chooser so that its own click listener can dismiss it.
	 */
	private AlertDialog alert = null;
	TextView tv_label;
	private static int contacts_count = 0;
	private InputMethodManager mInputMethodManager;

	/**
	 * Choose which option the long-press dialog offers; onCreate and onResume both select the
	 * all-contacts mode.
	 */
	boolean boolallcontacts = false, boolfavcontacts = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.aa_contact_list);
		ContactDetails.iscontact_details = false; // a new list has nothing to keep

		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Keeps the keyboard closed when the search field would otherwise take focus at start.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		et_search_contact = (EditText) findViewById(R.id.et_contact_search);

		lv = (ListView) findViewById(R.id.list_contact);
		btn_addcontact = (Button) findViewById(R.id.btn_add_contact);
		// Hidden at start, so its click listener only runs if other code makes the button visible.
		btn_addcontact.setVisibility(View.GONE);

		// Each edit of the search box reaches onTextChanged, which drives the list filter.
		et_search_contact.addTextChangedListener(this);

		btn_addcontact.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (mInputMethodManager != null)
					mInputMethodManager.hideSoftInputFromWindow(et_search_contact.getWindowToken(), 0);

				Intent add_contact = new Intent(Favorites.this, Contact_add.class);
				startActivity(add_contact);

			}

		});

		boolallcontacts = true;
		boolfavcontacts = false;

		lv.setOnItemClickListener(mOnItemListViewClickListener);
		lv.setOnItemLongClickListener(mOnItemLongClickListener);

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Lets setFilterText in onTextChanged narrow the list through the adapter's filter.
		lv.setTextFilterEnabled(true);

	}

	private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			// Name and id are read back from the tapped row's own text views, so they match the
			// row that was clicked even while a filter is active.
			String str_name = ((TextView) v.findViewById(R.id.txt_contactname)).getText().toString().trim();
			String str_id = ((TextView) v.findViewById(R.id.txt_contactid)).getText().toString().trim();

			Intent contact_details = new Intent(Favorites.this, ContactDetails.class);
			contact_details.putExtra("contact_name", str_name);
			contact_details.putExtra("contact_id", str_id);

			startActivity(contact_details);

		}
	};

	private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

			if (boolallcontacts) {

				final CharSequence[] items = { "Add to Favorites" };
				AlertDialog.Builder builder = new AlertDialog.Builder(Favorites.this);
				builder.setTitle("Make your selection");
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							ContentValues values = new ContentValues();

							// The update matches on display name, so every contact with that name
							// is changed; for two contacts both named Sam, one choice stars both.
							String where = ContactsContract.Contacts.DISPLAY_NAME + "= ?";
							// position is resolved again when the option is picked, against the
							// adapter's current, possibly filtered, content.
							String[] whereArgs = new String[] { ((HashMap<String, String>) lv.getItemAtPosition(position)).get(TAG_nameView) };

							values.put(ContactsContract.Contacts.STARRED, 1);
							getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, where, whereArgs);
							break;

						default:
							break;
						}
					}

				});
				AlertDialog alert = builder.create();

				alert.show();

			} else if (boolfavcontacts) {
				final CharSequence[] items = { "Remove from Favorites" };

				AlertDialog.Builder builder = new AlertDialog.Builder(Favorites.this);
				builder.setTitle("Make your selection");
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							ContentValues values = new ContentValues();

							String where = ContactsContract.Contacts.DISPLAY_NAME + "= ?";
							String[] whereArgs = new String[] { ((HashMap<String, String>) lv.getItemAtPosition(position)).get(TAG_nameView) };

							values.put(ContactsContract.Contacts.STARRED, 0);
							getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, where, whereArgs);
							break;

						default:
							break;
						}
					}

				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// Returning true consumes the long press, so no ordinary item click follows it.
			return true;

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from ContactDetails sets this flag; the list and any filter then stay as they
		// were, and clearing the flag makes the next resume reload.
		if (!ContactDetails.iscontact_details) {
			// Clearing the text fires onTextChanged with an empty string, which drops any filter
			// before the new adapter is set.
			et_search_contact.setText("");
			Contact_add.is_contact_added = false;
			boolallcontacts = true;
			boolfavcontacts = false;
			load();

			// A new adapter is built on each reload because load() refilled contactList in place.
			ListAdapter adapter = new SimpleAdapter(Favorites.this, contactList, R.layout.aa_simple_list_item, new String[] { TAG_nameView,
					TAG_numberView }, new int[] { R.id.txt_contactname, R.id.txt_contactid });
			lv.setAdapter(adapter);

		} else {
			ContactDetails.iscontact_details = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handed to the parent activity, so this screen expects to run embedded, for
		// example as a tab; getParent() returns null otherwise.
		getParent().onBackPressed();

	}

	/**
	 * Resolves a contact id to one phone number for the dialer: with several phone rows the user
	 * picks one from a dialog, with one row it is used at once, and either path sets
	 * Dialerpage.iscontactselect and phonenumber and finishes.
	 */
	protected void checkForMultipleNumbers(String contactKey) {
		int j;
		ContentResolver cr = getApplicationContext().getContentResolver();
		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactKey }, null);

		j = 0;

		// The arrays are sized only in the several-numbers case; with one row they keep whatever
		// they held before.
		if (cursor.getCount() > 1) {

			subContacts = new String[cursor.getCount()];
			subLookup = new String[cursor.getCount()];
		}

		while (cursor.moveToNext()) {

			phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			lookupID = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
			contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

			cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

			if (cursor.getCount() > 1) {
				subContacts[j] = phoneNo;
				subLookup[j] = lookupID;
				j++;

			}

		}

		// Several numbers: let the user pick one
		if (cursor.getCount() > 1) {

			AlertDialog.Builder builder = new AlertDialog.Builder(Favorites.this);
			builder.setTitle("Select one Contact");
			builder.setSingleChoiceItems(subContacts, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// alert is assigned before show(), so it is set by the time a choice is
					// clicked.
					alert.dismiss();

					Dialerpage.iscontactselect = true;
					Dialerpage.phonenumber = subContacts[item].toString();
					finish();

				}
			});
			alert = builder.create();
			alert.show();

		} else {

			Dialerpage.iscontactselect = true;
			// With a single row, phoneNo holds that row's number from the loop above.
			Dialerpage.phonenumber = phoneNo.toString();
			finish();

		}

		// The chooser works from the copied subContacts array, so closing the cursor while it is
		// shown does not affect it.
		cursor.close();

	}

	/**
	 * Rebuilds contactList and the static lists from the contacts provider, visiting visible
	 * contacts in localized name order and keeping only starred ones with a phone number.
	 */
	public void load() {
		Context context = getApplicationContext();
		contactList.clear();

		// Any exception, such as parseInt on an unexpected column value, ends loading with the
		// rows added so far and skips the sort and the cursor close.
		try {
			ContentResolver cr = context.getContentResolver();
			String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.STARRED };
			// in_visible_group = '1' limits the query to contacts in visible groups.
			String selection = "in_visible_group" + " = '" + ("1") + "'";

			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

			Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, sortOrder);

			contactNames = new ArrayList<String>();
			contactIds = new ArrayList<String>();
			contact_id_list = new Hashtable<String, String>();
			contact_starred_list = new Hashtable<String, String>();

			while (cursor.moveToNext()) {

				contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				String starred = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));

				// only starred contacts that have a phone number
				if (Integer.parseInt(hasPhone) > 0 && Integer.parseInt(starred) == 1) {

					// The phone loop replaces contactName with each phone row's display name, so
					// the last phone row decides the name; with no phone rows the name from the
					// contacts row stays.
					Cursor phones_cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
							new String[] { contactId }, null);

					while (phones_cursor.moveToNext()) {

						phoneNo = phones_cursor.getString(phones_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						contactName = phones_cursor.getString(phones_cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

						phones_cursor.getString(phones_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

					}

					if (contactName != null) {
						contactNames.add(contactName);
						contactIds.add(contactId);
						contact_id_list.put(contactName, contactId);

						HashMap<String, String> map = new HashMap<String, String>();
						// adding each child node to HashMap key => value
						map.put(TAG_nameView, contactName);
						map.put(TAG_numberView, contactId);
						// adding HashList to ArrayList
						contactList.add(map);

					}

					if (phones_cursor != null) {

						phones_cursor.close();
					}

				}
			}

			// contactNames is re-sorted case-insensitively. contactList keeps the localized order from
			// the query.
			Collections.sort(contactNames, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareToIgnoreCase(rhs);
				}

			});
			if (cursor != null) {

				cursor.close();
			}

		} catch (Exception e) {
		}

	}

	private boolean onClickSearch(View v) {

		if (mInputMethodManager != null)
			mInputMethodManager.hideSoftInputFromWindow(et_search_contact.getWindowToken(), 0);

		Intent add_contact = new Intent(Favorites.this, Contact_add.class);
		startActivity(add_contact);

		return false;
	}

	public void afterTextChanged(Editable s) {

	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * An empty query clears the filter so every loaded row shows again; any other text goes to the
	 * list's filter as typed.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		if (s.toString().length() == 0) {
			lv.clearTextFilter();
		} else {
			lv.setFilterText(s.toString());
		}
	}

	/**
	 * Reports touches on the right compound drawable, which is index 2 of getCompoundDrawables(),
	 * with a 10 px tolerance. Example: width 500, drawable width 40, right padding 8 gives a hit
	 * range of x from 450 to 502.
	 */
	public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
		/**
		 * Right-hand compound drawable captured at construction; it stays null when the view has
		 * none, and then onTouch never reports a hit.
		 */
		Drawable drawable;
		/**
		 * Extra pixels accepted on each side of the drawable in the hit test.
		 */
		private int fuzz = 10;

		public RightDrawableOnTouchListener(TextView view) {
			super();
			final Drawable[] drawables = view.getCompoundDrawables();
			// getCompoundDrawables returns left, top, right and bottom, so index 2 is the right
			// one.
			if (drawables != null && drawables.length == 4)
				this.drawable = drawables[2];
		}

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			// Only the initial press is tested; other actions and misses return false so the view
			// still handles them.
			if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				final Rect bounds = drawable.getBounds();
				if (x >= v.getWidth() - bounds.width() - fuzz && x <= v.getWidth() - v.getPaddingRight() + fuzz && y >= v.getPaddingTop() - fuzz
						&& y <= v.getHeight() - v.getPaddingBottom() + fuzz) {
					return onDrawableTouch(event);
				}
			}
			return false;
		}

		/**
		 * Called on a hit, and its result becomes the result of onTouch.
		 */
		public abstract boolean onDrawableTouch(final MotionEvent event);

	}
}
