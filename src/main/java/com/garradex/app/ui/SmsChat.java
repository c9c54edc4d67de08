/*
 * Shows one list entry per stored SMS for the current account, grouped by remote number, and opens
 * the chat history for a tapped number. onResume starts the update_Sms_table task, which reads the
 * SmsDBManager rows, resolves each number to a contact name and binds the result to the list in
 * onPostExecute. A long press offers to delete one number's messages or all rows, then reruns the
 * same task. The add button opens the contact picker for a new message.
 */
package com.garradex.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garradex.app.R;
import com.garradex.app.api.SipProfile;
import com.garradex.app.db.DBProvider;
import com.garradex.app.db.SmsDBManager;
import com.garradex.app.utils.PreferencesProviderWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class SmsChat extends ListActivity {

	/**
	 * One map per message, keyed by the TAG constants; update_Sms_table rebuilds it and its
	 * onPostExecute binds it to the list.
	 */
	ArrayList<HashMap<String, String>> smsList = new ArrayList<HashMap<String, String>>();
	private static final String TAG_nameView = "nameView";
	private static final String TAG_msgView = "msgView";
	private static final String TAG_numberView = "numberView";
	private static final String TAG_dateView = "dateView";
	private static final String TAG_typeView = "typeView";
	private static String TAG_smsView = "smsView";
	private SipProfile account;
	SmsDBManager db_sms;
	String st_username;
	ListView lv;
	/**
	 * Remote numbers of the current user's messages, reduced to distinct values by the background
	 * task.
	 */
	ArrayList<String> numbers;
	Button addchat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smslayout);
		numbers = new ArrayList<String>();
		addchat = (Button) findViewById(R.id.addchat);
		db_sms = new SmsDBManager(this);
		// Loads the account with database id 1; its username filters every SMS query in this
		// class.
		account = SipProfile.getProfileFromDbId(this, 1,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		lv = getListView();
		st_username = account.username;
		lv.setOnItemClickListener(mOnItemListViewClickListener);
		lv.setOnItemLongClickListener(mOnItemListViewLongClickListener);
		lv.setVerticalFadingEdgeEnabled(true);
		// Together with the adapter being replaced on each reload, this keeps the list scrolled to
		// its last entry.
		lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		addchat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						Select_contact_message.class);
				// The picker gets the value "sms" under the same key that Sms_history_Activity
				// reads as the remote number.
				i.putExtra("STRING_NUMBER", "sms");
				startActivity(i);

			}
		});
	}

	/**
	 * Reloads on every return to this screen, so messages sent from the history screen or rows
	 * deleted elsewhere show up.
	 */
	protected void onResume() {
		super.onResume();
		new update_Sms_table().execute();
		new PreferencesProviderWrapper(getApplicationContext())
				.setPreferenceStringValue("tab_num", "3");
	}

	/**
	 * Fills the smsList and numbers fields off the UI thread. onPostExecute then binds smsList to the
	 * list.
	 */
	public class update_Sms_table extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected Void doInBackground(Void... params) {
			// Both lists are cleared first because the task runs again on each resume and after
			// each delete; otherwise entries would repeat.
			smsList.clear();
			numbers.clear();
			ArrayList<ArrayList<Object>> data = db_sms
					.getAllRowsAsArrays(st_username);
			System.out.println("data over sms is" + data);
			// First pass takes the remote number from column 1 of every row for this user; column
			// 2 is the body and column 3 the date text.
			for (int position = 0; position < data.size(); ++position) {
				ArrayList<Object> row = data.get(position);
				HashMap<String, String> map = new HashMap<String, String>();
				String numberView = row.get(1).toString();
				String smsBody = row.get(2).toString();
				String smsDate = row.get(3).toString();
				ArrayList<Date> dates = new ArrayList<Date>();
				// Same pattern that Sms_history_Activity.addRow writes: two-digit day, month and
				// year, then a 12-hour clock with an AM/PM marker.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"dd/MM/yy hh:mm:ss aaa");
				try {
					try {
						Date d = sdf.parse(smsDate);
						System.out.println(d);
						dates.add(d);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} catch (android.net.ParseException e) {
					e.printStackTrace();
				}
				numbers.add(numberView);
				Collections.sort(dates, new Comparator<Date>() {
					@Override
					public int compare(Date lhs, Date rhs) {
						return lhs.getTime() < rhs.getTime() ? -1 : (lhs.getTime() == rhs.getTime() ? 0
								: 1);
					}
				});
			}
			// Keep each number only once
			HashSet<String> uniqueSet = new HashSet<String>(numbers);
			// The HashSet drops duplicate numbers but keeps no order, so the second pass groups
			// each number's messages together while the numbers themselves come out in hash order.
			numbers.clear();
			numbers.addAll(uniqueSet);
			for (int i = 0; i < numbers.size(); i++) {
				String number_ar = numbers.get(i);
				ArrayList<ArrayList<Object>> data_ar = db_sms
						.getAllRowsAsArraysOneNum(number_ar, st_username);
				for (int j = 0; j < data_ar.size(); j++) {
					ArrayList<Object> row = data_ar.get(j);
					HashMap<String, String> map = new HashMap<String, String>();
					String numberView = row.get(1).toString();
					String smsBody = row.get(2).toString();
					String smsDate = row.get(3).toString();

					if (numberView != null) {
						// The name lookup runs once per message, so the contacts provider is
						// queried again for each row of the same number.
						numberView = getContactName(numberView, getApplicationContext());
						map.put(TAG_nameView, numberView);
						// The raw number is kept next to the display name; the click handlers read
						// it back from the view bound to this key.
						map.put(TAG_numberView, row.get(1).toString());
						map.put(TAG_smsView, smsBody);
						map.put(TAG_dateView, smsDate);
						smsList.add(map);
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (smsList != null) {
				// Binds name to the remote view, date to the date view, body to the content view
				// and the raw number to the unseen view.
				ListAdapter adapter_native_sms = new NativesmsAdapter(
						SmsChat.this,
						smsList,
						R.layout.messages_item,
						new String[] { TAG_nameView, TAG_dateView, TAG_smsView,
								TAG_numberView },
						new int[] { R.id.screen_tab_messages_item_textView_remote,
								R.id.screen_tab_messages_item_textView_date,
								R.id.screen_tab_messages_item_textView_content,
								R.id.screen_tab_messages_item_textView_unseen });
				setListAdapter(adapter_native_sms);
			} else {
				setListAdapter(null);
			}
		}

	}

	public void onBackPressed() {
		// Hands the back press to the parent activity that hosts this screen.
		super.getParent().onBackPressed();
	}

	/**
	 * Resolves a phone number to a display name through the contacts provider. The result is an
	 * empty string when the query gives no cursor, the number itself when no contact matches, and
	 * otherwise column 0 of the first match.
	 */
	public static String getContactName(final String phoneNumber, Context context) {
		String remoteParty = phoneNumber;
		Uri baseUri = Contacts.Phones.CONTENT_FILTER_URL;
		String[] projection = new String[] { "name" };
		// Prefer ContactsContract.PhoneLookup when it is available
		try {
			// CONTENT_FILTER_URI is a static field, so the argument to get is ignored; if the
			// class or field is missing, the exception leaves the old Contacts URI and its "name"
			// column in place.
			baseUri = (Uri) Class.forName("android.provider.ContactsContract$PhoneLookup")
					.getField("CONTENT_FILTER_URI").get(baseUri);
			projection = new String[] { "display_name" };
		} catch (Exception e) {
		}
		// The number is URI-encoded and appended as the filter path segment.
		Uri uri = Uri.withAppendedPath(baseUri, Uri.encode(remoteParty));
		String name = "";
		Cursor cursor = context.getContentResolver().query(uri, projection,
				null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			} else {
				name = remoteParty;
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * Two backgrounds that alternate by list position when an entry is tapped.
	 */
	private int[] colors = new int[] { R.drawable.list_click1,
			R.drawable.list_click2 };

	/**
	 * Listens to item clicked events.
	 */
	private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// For example, position 3 gives 3 % 2 = 1 and so list_click2; even positions get
			// list_click1.
			int colorPos = position % colors.length;
			view.setBackgroundResource(colors[colorPos]);
			// The unseen TextView holds the raw number, not the contact name shown in the remote
			// view.
			String number = ((TextView) view
					.findViewById(R.id.screen_tab_messages_item_textView_unseen))
					.getText().toString();
			Intent sms_history = new Intent(SmsChat.this,
					Sms_history_Activity.class);
			sms_history.putExtra("STRING_NUMBER", number);
			startActivity(sms_history);
		}
	};
	/**
	 * Listens to item long clicked events.
	 */
	private final AdapterView.OnItemLongClickListener mOnItemListViewLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, final View view,
				int position, long id) {
			String name = ((TextView) view
					.findViewById(R.id.screen_tab_messages_item_textView_remote))
					.getText().toString();
			final CharSequence[] items = { "Delete selected Chat session",
					"Delete all Chat sessions" };
			AlertDialog.Builder builder = new AlertDialog.Builder(SmsChat.this);
			builder.setTitle("Make your selection");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						// A fresh manager is created before the delete; the task rerun afterwards
						// rebuilds the list from the database.
						db_sms = new SmsDBManager(SmsChat.this);
						String number = ((TextView) view
								.findViewById(R.id.screen_tab_messages_item_textView_unseen))
								.getText().toString();
						// Removes the rows of this number for the current username only.
						db_sms.deleteRow(number, st_username);
						new update_Sms_table().execute();
						break;
					case 1:
						db_sms = new SmsDBManager(SmsChat.this);
						// Unlike deleteRow, this call takes no username.
						db_sms.deleteAllRows();
						new update_Sms_table().execute();
						break;
					default:
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
	};
}
