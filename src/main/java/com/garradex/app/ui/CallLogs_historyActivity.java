/*
 * Shows the call history for one phone number and lets the user call it back. The number comes
 * from the launching intent, the saved state or the last number stored in preferences. onCreate
 * resolves and stores the number and looks up a contact name for the header. onResume reads the
 * stored number back and rebuilds the list from CallLogsDBManager rows, filtered by the call-type
 * extra. The static iscall_Start flag blocks repeated dial taps until the screen resumes.
 */
package com.garradex.app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garradex.app.R;
import com.garradex.app.db.CallLogsDBManager;
import com.garradex.app.utils.PreferencesProviderWrapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class CallLogs_historyActivity extends Activity {

	private PreferencesProviderWrapper prefsWrapper;
	private RegistrationState registrationState_calls;
	ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
	static final String TAG_nameView = "nameView";
	static final String TAG_numberView = "numberView";
	static final String TAG_dateView = "dateView";
	static final String TAG_durationView = "smsView";
	static final String TAG_typeView = "typeView";
	LazyAdapter adapter;
	public static boolean iscall_Start = false;

	TextView tv_callhistory_number;
	LinearLayout ll_callhistory;
	Button btn_call;

	ListView lv;
	String str_number;
	String str_type;
	Bundle extras;
	CallLogsDBManager db_callLogs;
	ArrayList<String> al;
	String str_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aa_call_log_history);

		prefsWrapper = new PreferencesProviderWrapper(getApplicationContext());
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			if (extras == null) {
				str_number = null;
				str_type = null;

			} else {
				str_number = extras.getString("STRING_NUMBER");
				str_type = extras.getString("STRING_CALLTYPE");
			}
		} else {
			str_number = savedInstanceState.getString("STRING_NUMBER");
			str_type = savedInstanceState.getString("STRING_CALLTYPE");
		}

		db_callLogs = new CallLogsDBManager(this);
		al = new ArrayList<String>();

		// The literal string "null" counts as a missing number because the preference default
		// below is that same string. Storing the number means a later launch without extras still
		// shows the last number viewed.
		if (str_number != null && !str_number.equals("null")) {
			prefsWrapper.setPreferenceStringValue("call_history_number", str_number);
		}
		// Reading back from preferences gives onCreate and onResume one source for the number; if
		// nothing was ever stored, the value is the string "null".
		str_number = prefsWrapper.getPreferenceStringValue("call_history_number", "null");
		str_name = getContactName(str_number, getApplicationContext());

		registrationState_calls = (RegistrationState) findViewById(R.id.accountChooserButton_callLog_history);

		ll_callhistory = (LinearLayout) findViewById(R.id.ll_callhistoryitem);
		tv_callhistory_number = (TextView) findViewById(R.id.call_history_text);
		tv_callhistory_number.setText(str_name);
		btn_call = (Button) findViewById(R.id.btn_calllg_history_call);

		lv = (ListView) findViewById(R.id.list_callloghistory);
		lv.setVerticalFadingEdgeEnabled(true);

		btn_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!TextUtils.isEmpty(str_number)) {
					try {
						// Dialing needs the shared registration label to read exactly
						// "Registered", HomeSIP.service to exist and no call already started here.
						// The flag stays set until onResume clears it, so repeated taps place at
						// most one call.
						if (RegistrationState.textView.getText().equals("Registered")) {
							if (HomeSIP.service != null && !iscall_Start) {
								iscall_Start = true;
								HomeSIP.service.makeCallWithOptions(str_number, 1, null);
							}
						} else {
							Toast.makeText(getApplicationContext(), "Please Register",
									Toast.LENGTH_SHORT).show();
						}

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	public void onResume() {
		super.onResume();
		// Returning to this screen re-enables the call button and reloads the list, so calls
		// logged in the meantime appear.
		iscall_Start = false;
		str_number = new PreferencesProviderWrapper(getApplicationContext()).getPreferenceStringValue("call_history_number",
				"null");

		updateCallLoghistory(str_number);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the screen is recreated
		outState.putString("STRING_NUMBER", str_number);
		outState.putString("STRING_CALLTYPE", str_type);
	}

	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Both collections are cleared first, so repeated onResume calls do not append duplicates. Row
	 * columns are read by position: 1 the number, 2 the time in milliseconds, 3 the duration in
	 * seconds, 4 the call type.
	 */
	private void updateCallLoghistory(String number) {

		contactList.clear();
		al.clear();
		db_callLogs.open();
		ArrayList<ArrayList<Object>> rows = db_callLogs.getAllRowsAsArraysAllNums(number);
		for (int position = 0; position < rows.size(); position++) {
			ArrayList<Object> row = rows.get(position);

			HashMap<String, String> map = new HashMap<String, String>();

			// Only rows whose stored number equals the requested one exactly are kept; the same
			// number in another format is skipped.
			if (row.get(1).toString().equals(number)) {
				String type = row.get(4).toString();

				String name = row.get(1).toString();
				String date = row.get(2).toString();
				String duration = row.get(3).toString();
				long date_l = Long.parseLong(date);
				CharSequence dateText = DateUtils.getRelativeTimeSpanString(date_l, System.currentTimeMillis(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
				duration = formatDuration(Long.parseLong(duration));
				map.put(TAG_nameView, name);
				map.put(TAG_dateView, "" + dateText);
				map.put(TAG_durationView, duration);
				map.put(TAG_numberView, row.get(1).toString());

				// Types 1, 2 and 3 select the incoming, outgoing and missed icons; any other type
				// leaves the icon key unset, so that row shows no icon.
				if (type.equals("1")) {
					map.put(TAG_typeView, Integer.toString(android.R.drawable.sym_call_incoming));
				} else if (type.equals("2")) {
					map.put(TAG_typeView, Integer.toString(android.R.drawable.sym_call_outgoing));
				} else if (type.equals("3")) {
					map.put(TAG_typeView, Integer.toString(android.R.drawable.sym_call_missed));
				}

				// With str_type "All" every matching row is listed, and with "Missed" only type 3;
				// any other value, including null, leaves the list empty.
				if ("All".equals(str_type)) {
					contactList.add(map);
				} else if ("Missed".equals(str_type) && type.equals("3")) {
					contactList.add(map);
				}

			}
		}

		// Keys pair with view ids by position, so the number appears both in R.id.number (through
		// TAG_nameView) and in R.id.textView_remote_number.
		ListAdapter adapter = new SimpleAdapter(this, contactList, R.layout.aa_calllog__item, new String[] {
				TAG_nameView, TAG_dateView, TAG_durationView, TAG_numberView, TAG_typeView }, new int[] {
				R.id.number, R.id.textView_date, R.id.textView_duration, R.id.textView_remote_number,
				R.id.image_calltype });

		lv.setAdapter(adapter);
		db_callLogs.close();

	}

	/**
	 * Splits seconds into whole minutes and a remainder before formatting; for example 125 becomes
	 * 2 and 5, while 45 stays 0 and 45.
	 */
	private String formatDuration(long elapsedSeconds) {
		long minutes = 0;
		long seconds = elapsedSeconds;
		if (seconds >= 60) {
			minutes = seconds / 60;
			seconds -= minutes * 60;
		}
		return getApplicationContext().getString(R.string.callDetailsDurationFormat, minutes, seconds);
	}

	/**
	 * Returns the name from the first matching contact row, or the number unchanged when no row
	 * matches.
	 */
	public static String getContactName(final String phoneNumber, Context mContext) {

		String displayname = phoneNumber;
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;

		String[] projection = new String[] { Contacts.People.NAME };

		// use the phone lookup uri if it is available
		try {
			// Reflection selects the PhoneLookup filter URI and DISPLAY_NAME when that class
			// resolves; otherwise the legacy Contacts.Phones URL and People.NAME stay. The field
			// is static, so the argument to get is ignored.
			Field f = Class.forName("android.provider.ContactsContract$PhoneLookup").getField("CONTENT_FILTER_URI");
			mBaseUri = (Uri) f.get(mBaseUri);
			projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
		} catch (Exception e) {
		}

		// Encoding keeps characters such as '+' or '#' inside a single path segment.
		Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(displayname));

		String name = "";

		Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
		if (cursor.moveToFirst()) {
			name = cursor.getString(0);
		} else {
			name = displayname;
		}
		cursor.close();
		return name;
	}
}
