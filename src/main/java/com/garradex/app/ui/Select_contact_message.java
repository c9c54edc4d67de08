/*
 * Lists device contacts that have a phone number, sorted by display name, each row showing the
 * name and the contact id. Tapping a row looks up that contact's phone numbers: one number opens
 * Sms_history_Activity with it as STRING_NUMBER, several open a choice dialog first. A typed
 * number can be sent the same way from the entry box. The contact and number fields, and the
 * static arrays behind the dialog, are overwritten on each load or lookup.
 */
package com.garradex.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garradex.app.R;
import com.garradex.app.db.ContactsDatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

@SuppressLint("NewApi")
public class Select_contact_message extends ListActivity {

	public static ArrayList<String> contactNames;
	/**
	 * Map keys the adapter binds to the name and id text views; the "number" entry actually holds
	 * the contact id.
	 */
	private static final String TAG_nameView = "nameView";
	private static final String TAG_numberView = "numberView";
	ListView lv;
	/**
	 * Rows for the list adapter, emptied and rebuilt by load.
	 */
	ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
	String remote_party;
	Bundle extras;
	RelativeLayout relative;
	EditText et_enter_num;
	Button btn_ok;
	ContactsDatabaseManager db_contacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_logs);

		TextView txt_hdr = (TextView) findViewById(R.id.txt_hdr);
		txt_hdr.setText("Select Contact");

		db_contacts = new ContactsDatabaseManager(this);
		al = new ArrayList<String>();

		// STRING_NUMBER is read into remote_party only on a fresh start, not after the activity is
		// recreated.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			if (extras != null) {
				remote_party = extras.getString("STRING_NUMBER");
			}
		}

		relative = (RelativeLayout) findViewById(R.id.rl_enter_num);
		et_enter_num = (EditText) findViewById(R.id.et_entered_num);
		btn_ok = (Button) findViewById(R.id.btn_select_num);

		lv = getListView();
		lv.setOnItemClickListener(mOnItemListViewClickListener);
		load();
		if (contactList != null) {
			// The id is bound to txt_contactid so the click listener can read it back from the
			// tapped row.
			adapter_native_contacts = new NativeContactsAdapter(
					getApplicationContext(), contactList,
					R.layout.aa_simple_list_item, new String[] {
							TAG_nameView, TAG_numberView }, new int[] {
							R.id.txt_contactname, R.id.txt_contactid });
			lv.setAdapter(adapter_native_contacts);
		}
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A blank entry shows a toast and the screen stays open.
				String num = et_enter_num.getText().toString().trim();

				if (num.length() > 0) {
					Intent add = new Intent(Select_contact_message.this,
							Sms_history_Activity.class);
					add.putExtra("STRING_NUMBER", num);
					startActivity(add);
					// Finishing means Back from the history screen skips this picker.
					finish();
				} else 
					Toast.makeText(getApplicationContext(),
							"Enter number", Toast.LENGTH_LONG)
							.show();
				}
			
		});
	}
	public static Hashtable<String, String> contact_id_list, contact_starred_list;
	public static ArrayList<String> contactIds;
	public static int contact_size = 0;

	ArrayList<String> al;

	ListAdapter adapter_native_contacts;

	/**
	 * Queries every contact with COLLATE LOCALIZED ASC ordering and keeps only those with a
	 * non-null name and a HAS_PHONE_NUMBER flag above zero, storing each one's id rather than a
	 * number.
	 */
	@SuppressLint("NewApi")
	public void load() {
		contactList.clear();
		try {
			ContentResolver cr = getContentResolver();
			Cursor cursor;
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
					+ " COLLATE LOCALIZED ASC";
			Uri uri = ContactsContract.Contacts.CONTENT_URI;

			cursor = cr.query(uri, null, null, null, sortOrder);

			while (cursor.moveToNext()) {
				contactId = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts._ID));

				contactName = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				String hasPhone = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				if (Integer.parseInt(hasPhone) > 0 && contactName != null) {

					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TAG_nameView, contactName);
					map.put(TAG_numberView, contactId);

					contactList.add(map);
					
				}

			}

			cursor.close();
		} catch (Exception e) {
			// Contacts that cannot be read leave the list as it is
		}

	}

	String hasPhone;
	String contactId;
	String lookupID;
	String contactName;
	String phoneNo;
	private static String[] subContacts;
	private static String[] subLookup;
	private AlertDialog alert = null;

	/**
	 * Queries the phone rows whose CONTACT_ID equals contactKey; the dialog path needs the arrays
	 * filled, while the single-row path relies on phoneNo being left from the loop.
	 */
	protected void checkForMultipleNumbers(String contactKey, View view) {
		Cursor phones = getApplicationContext()
				.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { contactKey }, null);
		int i = 0;
		// Arrays are allocated only for more than one number; with exactly one row, phoneNo simply
		// keeps that row's value.
		if (phones.getCount() > 1) {
			subContacts = new String[phones.getCount()];
			subLookup = new String[phones.getCount()];
		}
		while (phones.moveToNext()) {
			phoneNo = phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			lookupID = phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
			contactName = phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			String type = phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

			// i fills the arrays in cursor order; with 3 rows it takes indices 0, 1, 2, matching
			// the dialog item positions.
			if (phones.getCount() > 1) {
				subContacts[i] = phoneNo;
				subLookup[i] = lookupID;
				i++;
			}
		}

		if (phones.getCount() > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					Select_contact_message.this);
			builder.setTitle("Select one Contact");
			// -1 preselects nothing, so the first tap chooses a number and leaves at once.
			builder.setSingleChoiceItems(subContacts, -1,
					new DialogInterface.OnClickListener() {

						@SuppressLint("NewApi")
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// alert is assigned below before show, so it is set by the time an
							// item can be tapped.
							alert.dismiss();
							phoneNo = subContacts[item].toString();
							
							
							Intent add = new Intent(Select_contact_message.this,
									Sms_history_Activity.class);
							add.putExtra("STRING_NUMBER", phoneNo);
							startActivity(add);
							finish();
							
						}
					});
			alert = builder.create();
			alert.show();
		} else {
			Intent add = new Intent(Select_contact_message.this,
					Sms_history_Activity.class);
			add.putExtra("STRING_NUMBER", phoneNo);
			startActivity(add);
			finish();
		}
		// The dialog reads only the copied arrays, so closing the cursor while it is showing is
		// fine.
		phones.close();
	}

	private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The contact id comes from the tapped row's views, not from contactList by position.
			TextView txt_contact_title = (TextView) view
					.findViewById(R.id.txt_contactname);
			String str_title = txt_contact_title.getText().toString().trim();
			TextView txt_contact_id = (TextView) view
					.findViewById(R.id.txt_contactid);
			String str_id = txt_contact_id.getText().toString().trim();
			checkForMultipleNumbers(str_id, view);

			// Switches the tapped row's info icon to its active image after the lookup starts.
			ImageView img_info = (ImageView) view.findViewById(R.id.info_image);
			img_info.setImageResource(R.drawable.info_active);
		}
	};
}
