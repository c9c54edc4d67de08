/*
 * Shows the stored messages exchanged with one remote number and sends new ones through an HTTP
 * request. The number comes from the intent extra or saved state. The send button checks the text,
 * the registration status and the configured SMS URL, then sendSMSoverHTTP_smshistory fills that
 * URL and starts a RequestTask. The task's onPostExecute reads the JSON answer and, on success,
 * stores the message with addRow and starts checkBalance. It then shows an alert and rebuilds the
 * list with updateTable, which also runs on every resume.
 */
package com.garradex.app.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garradex.app.Iconstants.DataParsing;
import com.garradex.app.R;
import com.garradex.app.api.SipProfile;
import com.garradex.app.db.AccountDBManager;
import com.garradex.app.db.DBProvider;
import com.garradex.app.db.ServiceHandler;
import com.garradex.app.db.SmsDBManager;
import com.garradex.app.utils.PreferencesProviderWrapper;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class Sms_history_Activity extends Activity {
	Bundle extras;
	ListView lv_chat;
	String remote_party;
	SmsDBManager db;
	private InputMethodManager mInputMethodManager;
	Button btn_im_send;
	EditText et_msgbody;
	TextView tv_remotenum;
	ArrayList<String> al;
	public static boolean is_history = false;
	AccountDBManager acc_db;
	String st_username, st_regip;
	String reg_status;
	SharedPreferences sp_username;
	ArrayList<HashMap<String, String>> smsList = new ArrayList<HashMap<String, String>>();
	private static final String TAG_numberView = "numberView";
	private static final String TAG_dateView = "dateView";
	private static String TAG_smsView = "smsView";
	private SipProfile account;
	String balance_link;
	PreferencesProviderWrapper prefProviderWrapper;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_history);
		prefProviderWrapper = new PreferencesProviderWrapper(
				getApplicationContext());
		// Link read from the preferences under "balance"; checkBalance passes it on.
		balance_link = prefProviderWrapper.getPreferenceStringValue(
				"balance", "");
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		al = new ArrayList<String>();
		db = new SmsDBManager(this);
		acc_db = new AccountDBManager(getApplicationContext());
		// Relaxes the platform's ban on network calls on the UI thread. Sending no longer needs it:
		// its call runs in a RequestTask.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		is_history = true;
		// Uses the account with database id 1; its username selects stored rows and fills the SMS
		// URL.
		account = SipProfile.getProfileFromDbId(this, 1,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		st_username = account.username;
		// The number comes from the intent extra on first creation and from the saved bundle
		// afterwards; onSaveInstanceState writes it under the same key.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			if (extras != null) {
				remote_party = extras.getString("STRING_NUMBER");
			}
		} else {
			remote_party = savedInstanceState
					.getString("STRING_NUMBER");
		}
		acc_db.open();
		// The registrar IP is read once here, between open and close of the account database.
		st_regip = acc_db.getRowAsString("registrarIp");
		acc_db.close();

		btn_im_send = (Button) findViewById(R.id.screen_chat_button_send);
		et_msgbody = (EditText) findViewById(R.id.screen_chat_editText_compose);
		tv_remotenum = (TextView) findViewById(R.id.screen_chat_remotenum);
		lv_chat = (ListView) findViewById(R.id.screen_chat_listView);
		lv_chat.setVerticalFadingEdgeEnabled(true);
		lv_chat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		// Stacking from the bottom and always scrolling keep the newest message in view.
		lv_chat.setStackFromBottom(true);
		tv_remotenum.setText(remote_party);
		// Read once at creation with the text "null" as default; the send handler only sends when
		// this equals "Registered".
		reg_status = prefProviderWrapper.getPreferenceStringValue(
				"reg_status", "null");
		btn_im_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Login.reg_bal = true;
				// An empty message is ignored without any notice.
				if (et_msgbody.getText().toString().length() != 0) {
					if (reg_status.equals("Registered")) {
						// DataParsing.sms holds the configured SMS URL template; null or empty
						// stops the send with a toast.
						if (DataParsing.sms == null || DataParsing.sms.equals("")) {
							Toast.makeText(getApplicationContext(),
									"Cannot configured to SMS ",
									Toast.LENGTH_SHORT).show();
						} else {
							sendSMSoverHTTP_smshistory(DataParsing.sms);
							// The field is cleared only after the call, because
							// sendSMSoverHTTP_smshistory reads its text for both the URL and the
							// stored body; clearing first would send an empty message.
							et_msgbody.setText("");
							if (mInputMethodManager != null) {
								mInputMethodManager.hideSoftInputFromWindow(
										et_msgbody.getWindowToken(), 0);
							}
						}
					} else {
						Toast.makeText(getApplicationContext(),
								"Please Register", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	protected void checkBalance() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The profile is loaded again on the worker thread; the balance update is skipped
				// when it is missing.
				SipProfile account = SipProfile.getProfileFromDbId(
						getApplicationContext(), 1,
						DBProvider.ACCOUNT_FULL_PROJECTION);
				if (account != null) {
					DataParsing.setBalance(balance_link,
							Splash.userSettings_httpLink,
							account.display_name, account.username,
							account.data);

				}
			}
		}).start();
	}

	public void onResume() {
		super.onResume();
		updateTable();
		// Binds the message body of each row to the t2 view of the smsimage layout.
		ListAdapter adapter = new SimpleAdapter(this, smsList, R.layout.smsimage,
				new String[] { TAG_smsView }, new int[] { R.id.t2 });
		lv_chat.setAdapter(adapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads it back when the screen is built again (rotation, process restore).
		outState.putString("STRING_NUMBER", remote_party);
	}

	protected void onPause() {
		if (mInputMethodManager != null) {
			mInputMethodManager.hideSoftInputFromWindow(
					et_msgbody.getWindowToken(), 0);
		}
		super.onPause();
	}

	protected void sendSMSoverHTTP_smshistory(String smsUrl) {
		try {
			String smsnumber = remote_party.trim();
			// URLEncoder turns spaces into "+", which is then rewritten to "%20": "hi there"
			// becomes "hi+there", then "hi%20there". A literal plus is already encoded as %2B, so
			// the replace leaves it alone.
			String smsmsg = URLEncoder.encode(et_msgbody.getText().toString().trim(),
					"UTF-8").replace("+", "%20");
			if (smsUrl != null) {
				// Fill the placeholders of the configured SMS URL
				String sendSMSUrl = smsUrl.replace("zz", "&");
				sendSMSUrl = sendSMSUrl.replace("u1s1er",
						account.username);
				sendSMSUrl = sendSMSUrl.replace(
						"d1n2u3m",
						smsnumber.replace(" ", "").replace(",", "").trim());
				sendSMSUrl = sendSMSUrl.replace("smstext", smsmsg);
				// The request runs off the UI thread; RequestTask stores the body and shows the answer.
				new RequestTask().execute(sendSMSUrl, et_msgbody.getText().toString());
			} else {
				Toast.makeText(getApplicationContext(),
						"Cannot configured to SMS ", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			alert("Talkwave", "Invalid Request");
		}
	}

	// params[0] is the filled URL and params[1] the unencoded message text, which is kept in body
	// so onPostExecute can store it.
	class RequestTask extends AsyncTask<String, String, String> {
		String body;

		@Override
		protected String doInBackground(String... params) {
			body = params[1];
			try {
				// Any exception gives null, which makes the JSON parse in onPostExecute fail and
				// show "Invalid Request".
				return new ServiceHandler().makeServiceCall(params[0], 1);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String jsonStr) {
			try {
				// Expects JSON with a string "responsecode"; only "0" counts as sent. No answer,
				// non-JSON or a missing key lands in the catch and shows "Invalid Request".
				JSONObject responseObject = new JSONObject(jsonStr);
				String responseCode = responseObject.getString(
						"responsecode");
				if (responseCode.equals("0")) {
					// Messages are stored locally only on success.
					addRow(body);
					checkBalance();
					alert("Talkwave",
							"Your Message Sent Successfully");
				} else {
					alert("Talkwave", "Failed To send Message");
				}
			} catch (Exception e) {
				e.printStackTrace();
				alert("Talkwave", "Invalid Request");
			}
			// The list is rebuilt whether the send succeeded or not.
			updateTable();
		}

	}

	// Shows a modal message whose only button closes it.
	private void alert(String title, String message) {
		if (isFinishing()) // the answer can come after the user has left the chat
			return;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void addRow(String body) {
		try {
			// DATE
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy hh:mm:ss aaa");
			// Hours use the 12-hour clock with an AM/PM marker; SmsChat parses dates with this
			// same pattern.
			String currentDateandTime = sdf.format(new Date());
			db.addRow(
					remote_party.replaceAll(",", ""),
					body,
					currentDateandTime, account.username);
		} catch (Exception e) {
			Log.e("Add Error", e.toString());
			e.printStackTrace();
		}
	}

	// Rebuilds smsList from the database and binds a new adapter; each row gives number, body and
	// date from columns 1 to 3.
	private void updateTable() {
		smsList.clear();
		// Selects the rows stored for this remote number under the current account's username.
		ArrayList<ArrayList<Object>> data = db.getAllRowsAsArraysAllNums(
				remote_party, account.username);
		for (int position = 0; position < data.size(); ++position) {
			ArrayList<Object> row = data.get(position);
			HashMap<String, String> map = new HashMap<String, String>();
			String numberView = row.get(1).toString();
			String smsBody = row.get(2).toString();
			String smsDate = row.get(3).toString();
			map.put(TAG_numberView, numberView);
			map.put(TAG_smsView, smsBody);
			map.put(TAG_dateView, smsDate);
			smsList.add(map);
		}
		// Only the body is shown; the number and date stay in the maps without a bound view.
		ListAdapter adapter = new SimpleAdapter(this, smsList, R.layout.smsimage,
				new String[] { TAG_smsView }, new int[] { R.id.t2 });
		lv_chat.setAdapter(adapter);
	}
}
