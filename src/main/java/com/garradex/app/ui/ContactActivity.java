/*
 * Lists the device contacts that have at least one phone number, sorted by display name, and opens
 * ContactDetails for the tapped row. Each onResume calls load() to refill contactList and then
 * sets a fresh NativeContactsAdapter, so contacts added through the add button appear on return.
 * Typing in the search field drives the ListView's text filter, and onResume empties that field
 * first.
 */
package com.garradex.app.ui;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garradex.app.R;
import com.garradex.app.utils.PreferencesProviderWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ContactActivity extends Activity implements TextWatcher {
	private static final String TAG_nameView = "nameView";
	private static final String TAG_numberView = "numberView";
	private static final int ADD_DATA = 2;
	public static Hashtable<String, String> contact_id_list;
	ListView lv;
	Button btn_addcontact;
	String contactId, phoneNo;
	String contactName;
	String hasPhone;
	String lookupID;
	ListAdapter adapter_native_contacts;
	ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
	/**
	 * Kept so the keyboard can be hidden before opening the contact editor and on each resume.
	 */
	private InputMethodManager mInputMethodManager;

	EditText et_search_contact;
	boolean boolallcontacts = false;
	boolean boolfavcontacts = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.aa_contact_list);
		mInputMethodManager =

		(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Set up search field
		et_search_contact = (EditText) findViewById(R.id.contactsearch);
		lv = (ListView) findViewById(R.id.list_contact);
		btn_addcontact = (Button) findViewById(R.id.btn_add_contact);
		et_search_contact.addTextChangedListener(this);

		btn_addcontact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mInputMethodManager != null) {
					mInputMethodManager.hideSoftInputFromWindow(et_search_contact.getWindowToken(), 0);
				}
				// Opens the system editor for a new contact; onResume reloads the list when this
				// screen comes back.
				Intent in = new Intent(Intent.ACTION_INSERT);
				in.setType(ContactsContract.Contacts.CONTENT_TYPE);
				startActivityForResult(in, ADD_DATA);

			}
		});

		lv.setOnItemClickListener(mOnItemListViewClickListener);

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setTextFilterEnabled(true);
		lv.setVerticalFadingEdgeEnabled(true);

	}

	@Override
	protected void onResume() {
		super.onResume();
		et_search_contact.setText("");

		if (mInputMethodManager != null) {
			mInputMethodManager.hideSoftInputFromWindow(et_search_contact.getWindowToken(), 0);
		}
		load();
		if (contactList != null) {
			adapter_native_contacts = new NativeContactsAdapter(getApplicationContext(), contactList, R.layout.aa_simple_list_item, new String[] {TAG_nameView, TAG_numberView }, new int[] { R.id.txt_contactname,
							R.id.txt_contactid });
			lv.setAdapter(adapter_native_contacts);

		}
		// Records "2" under "tab_num" each time this screen becomes visible.
		new PreferencesProviderWrapper(getApplicationContext()).setPreferenceStringValue("tab_num", "2");
	}

	@Override
	public void onBackPressed() {
		// Back is handed to the embedding parent activity instead of finishing this one.
		super.getParent().onBackPressed();
	}

	/**
	 * Touch listener that calls onDrawableTouch only when a press lands on a TextView's right
	 * compound drawable. getCompoundDrawables returns left, top, right and bottom in that order,
	 * hence index 2.
	 */
	public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
		Drawable drawable;
		private int fuzz = 10;

		public RightDrawableOnTouchListener(TextView view) {
			super();
			final Drawable[] drawables = view.getCompoundDrawables();
			if (drawables != null && drawables.length == 4)
				this.drawable = drawables[2];
		}

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				final Rect bounds = drawable.getBounds();
				// The hit box is the drawable's width measured in from the right edge, widened by
				// fuzz (10 px): with getRight() 300, drawable width 40 and right padding 8, x must
				// lie between 250 and 302. Vertically it spans the padded area, also widened by
				// 10.
				if (x >= (v.getRight() - bounds.width() - fuzz) && x <= (v.getRight() - v.getPaddingRight() + fuzz)
						&& y >= (v.getPaddingTop() - fuzz) && y <= (v.getHeight() - v.getPaddingBottom()) + fuzz) {
					return onDrawableTouch(event);
				}
			}
			return false;
		}

		public abstract boolean onDrawableTouch(final MotionEvent event);

	}

	/**
	 * Rebuilds contactList from the Contacts provider in locale-aware name order. Each entry
	 * stores the display name, plus the contact _ID under TAG_numberView; the row shows that id in
	 * txt_contactid and the click handler forwards it. Contacts without phone numbers or with a
	 * null name are skipped. An exception ends the scan and keeps whatever was already collected.
	 */
	public void load() {

		contactList.clear();
		try {

			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
					sortOrder);

			while (cursor.moveToNext()) {
				contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

				contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				if ((Integer.parseInt(hasPhone) > 0)) {
					if (contactName != null) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_nameView, contactName);
						map.put(TAG_numberView, contactId);
						contactList.add(map);
					}
				}
			}
			cursor.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Row backgrounds alternate by position parity: position 3 gives 3 % 2 = 1, so list_click2.
	 */
	private int[] colors = new int[] { R.drawable.list_click1, R.drawable.list_click2 };

	private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			try {
				// Name and id are read from the tapped row's views, so they match the screen even
				// while a filter hides rows. They become the "contact_name" and "contact_id"
				// extras that ContactDetails reads.
				String str_name = ((TextView) view.findViewById(R.id.txt_contactname)).getText().toString().trim();
				String str_id = ((TextView) view.findViewById(R.id.txt_contactid)).getText().toString().trim();
				ImageView infoImage = (ImageView) view.findViewById(R.id.info_image);
				infoImage.setImageResource(R.drawable.info_active);
				int colorPos = position % colors.length;
				view.setBackgroundResource(colors[colorPos]);
				Intent contact_details = new Intent(getApplicationContext(), ContactDetails.class);
				contact_details.putExtra("contact_name", str_name);
				contact_details.putExtra("contact_id", str_id);
				contact_details.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(contact_details);
			} catch (Exception e) {
			}
		}
	};

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// An empty query removes the filter so that every contact shows again.
		if (s.toString().length() == 0) {
			// edittext filter is empty, user wants to clear search term
			lv.clearTextFilter();
		} else {
			lv.setFilterText(s.toString());
		}

	}

}
