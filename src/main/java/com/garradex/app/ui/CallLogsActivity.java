/*
 * Shows the account's call records from a remote web service as a list, and lets the user call a
 * number or open its history. onCreate wires the refresh button and the list's tap and long-press
 * handlers. onResume loads the account with database id 1 and, when the shared HomeSIP.calloghit
 * flag is set, clears it and starts an updatecallogs task. That task shows a blocking progress
 * dialog, downloads and parses a JSON array off the UI thread, and formats each record's billed
 * seconds. In onPostExecute it swaps the result into the static callLog_add_List and binds that
 * list to the screen.
 */
package com.garradex.app.ui;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garradex.app.Iconstants.DataParsing;
import com.garradex.app.R;
import com.garradex.app.api.SipProfile;
import com.garradex.app.db.CallLogsDBManager;
import com.garradex.app.db.DBProvider;
import com.garradex.app.utils.PreferencesProviderWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Activity listing the account's call records fetched from the web CDR service.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class CallLogsActivity extends ListActivity {

    /**
     * Log tag.
     */
    private static final String THIS_FILE = "CallLogFragment";

    private static final int SAVE_CALL = 1;

    static boolean is_web_loading = false;

    CallLogsDBManager db_callLogs;
    /**
     * Static, so it outlives this activity instance; onPostExecute replaces it only when a fetch
     * produced a list, and the adapter is bound directly to it.
     */
    public static ArrayList<HashMap<String, String>> callLog_add_List = new ArrayList<HashMap<String, String>>();
    ArrayList<String> al;
    public static final int MENU_ITEM_DELETE_CALL = 1;
    public static final int MENU_ITEM_DELETE_ALL = 2;
    public static final int MENU_ITEM_SAVE_CALL = 3;

    EditText et_search_contact;
    boolean alreadyLoaded = false;

    ListAdapter adapter_native_calllogs;

    static InputStream iStream = null;
    static JSONArray jarray = null;
    static String json = "";

    /**
     * Keys for each record map, reused as the adapter's source keys; the fetch fills only STIME,
     * BILLSEC, SALECOST and DIALNUMBER.
     */
    private final static String STIME = "stime", BILLSEC = "billsec", SALECOST = "salecost", DIALNUMBER = "dialnumber", DIALEDSTATUS = "dialedstatus", SALERATE = "salerate", DESTINATIONNAME = "destination_name";
    ProgressDialog pDialog;

    String webcdr;

    static ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
    /**
     * Stops repeated taps from starting several calls; it is cleared again on refresh and in
     * onResume.
     */
    public static boolean is_call_start = false;

    /**
     * Row backgrounds chosen by position in the tap handler: even rows get list_click2, odd rows
     * list_click1.
     */
    private int[] colors = {R.drawable.list_click2, R.drawable.list_click1};

    private RegistrationState registrationState_calls;

    private InputMethodManager mInputMethodManager;

    /**
     * Set in onResume; doInBackground reads its username, so any fetch needs onResume to have run
     * first.
     */
    private SipProfile account = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aa_call_logs);

        db_callLogs = new CallLogsDBManager(CallLogsActivity.this);

        al = new ArrayList<String>();

        Button refresh = (Button) findViewById(R.id.refresh);

        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is set and then tested, so this branch always runs and leaves calloghit
                // false, meaning a following onResume will not fetch again on its own.
                HomeSIP.calloghit = true;
                is_call_start = false;
                if (HomeSIP.calloghit) {
                    HomeSIP.calloghit = false;

                    // A new task object is needed each time, because an AsyncTask instance can
                    // execute only once.
                    new updatecallogs().execute();
                }
            }
        });

        ListView lv = getListView();
        lv.setOnItemClickListener(mOnItemListViewClickListener);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the number from the row's bound text, not from the list data, so it passes
                // whatever the adapter put in R.id.number.
                String number = ((TextView) view.findViewById(R.id.number)).getText().toString();
                startActivity(new Intent(CallLogsActivity.this, CallLogs_historyActivity.class)
                        .putExtra("STRING_NUMBER", number).putExtra("STRING_CALLTYPE", "All"));
                return true;
            }
        });
        lv.setVerticalFadingEdgeEnabled(true);

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        al = new ArrayList<String>();

        // The search box is kept hidden
        et_search_contact = (EditText)findViewById(R.id.et_contact_search);
        // Although hidden, the field is still used in onResume for its window token when hiding
        // the keyboard.
        et_search_contact.setVisibility(View.GONE);

        registrationState_calls = (RegistrationState) findViewById(R.id.accountChooserButton_callLog_history);

    }

    /**
     * Splits seconds into hours, minutes and seconds, e.g. 3725 gives 3725/3600 = 1, 125/60 = 2,
     * 3725%60 = 5, so "01 : 02 : 05"; hours above 99 print with more digits.
     */
    static String getDurationString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        return twoDigitString(hours) + " : " + twoDigitString(minutes) + " : " + twoDigitString(seconds);
    }

    /**
     * Pads values 0 to 9 with a leading zero, e.g. 7 gives "07", while 42 stays "42".
     */
    private static String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * Only the first child is read, so the result is the text of a text or CDATA first node; an
     * element with no children or an element child yields "?".
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "?";
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume so that account changes made elsewhere take effect before the
        // next fetch.
        account = SipProfile.getProfileFromDbId(this, 1L, DBProvider.ACCOUNT_FULL_PROJECTION);

        if (mInputMethodManager != null) {
            mInputMethodManager.hideSoftInputFromWindow(et_search_contact.getWindowToken(), 0);
        }

        is_call_start = false;

        // Allow network access on the main thread
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        PreferencesProviderWrapper prefW = new PreferencesProviderWrapper(getApplicationContext());
        // Records this screen's tab index as "0" in preferences.
        prefW.setPreferenceStringValue("tab_num", "0");
        is_call_start = false;
        // The fetch runs only when the flag is set, for example after a call was placed from this
        // list.
        if (HomeSIP.calloghit) {

            HomeSIP.calloghit = false;
            new updatecallogs().execute();
        }
    }

    /**
     * Splits seconds into minutes and seconds for the format string, e.g. 125 gives 2 and 5; under
     * 60, minutes stays 0.
     */
    private String formatDuration(long duration) {
        long seconds;
        long minutes = 0;
        seconds = duration;
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= minutes * 60;
        }
        return getApplicationContext().getString(R.string.callDetailsDurationFormat,
                minutes, seconds);
    }

    @Override
    public void onBackPressed() {
        // Back handling is delegated to the activity that embeds this one.
        super.getParent().onBackPressed();
    }

    private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView txtNum = (TextView) view.findViewById(R.id.number);
            String number = txtNum.getText().toString();
            try {
                if (HomeSIP.service != null) {
                    // Place the call unless one is already being started
                    if (!is_call_start) {
                        // Marks the log for reloading, so coming back to this screen after the
                        // call refetches the records.
                        HomeSIP.calloghit = true;
                        is_call_start = true;
                        HomeSIP.service.makeCallWithOptions(number, 1, null);

                    }
                } else {

                    Toast.makeText(getApplicationContext(), "Please Register", Toast.LENGTH_SHORT).show();
                }
            } catch (RemoteException e) {

                e.printStackTrace();
            }
            // The tapped row gets its background by position modulo the two-entry array.
            int pos = position % colors.length;
            view.setBackgroundResource(colors[pos]);

        }
    };

    /**
     * Fetches the records from the web service into a new list, which onPostExecute hands to the
     * shared static list and the adapter on the UI thread.
     */
    public class updatecallogs extends AsyncTask<Void, Void, Void> {

        /**
         * Stays null until a response has been parsed into a list; onPostExecute uses null to keep
         * the previous list on screen.
         */
        ArrayList<HashMap<String, String>> fetched;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(CallLogsActivity.this);
            pDialog.setMessage("Please wait...");
            // The dialog cannot be dismissed by the user and closes only in onPostExecute, once
            // the fetch has ended in any way.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {

                String cdrUrl = DataParsing.webcdr;

                // Fill in the account user name and restore '&' separators
                cdrUrl = cdrUrl.replace("u1s1er", account.username);
                cdrUrl = cdrUrl.replace("zz", "&");

                StringBuilder builder = new StringBuilder();
                HttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(
                        cdrUrl);
                try {
                    HttpResponse response = client.execute(httpGet);
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();
                    if (statusCode == 200) {
                        HttpEntity entity = response.getEntity();
                        InputStream content = entity.getContent();
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(content));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        // Lines are joined without separators and parsed as one array; a body that
                        // is not an array throws JSONException, caught below, with fetched left
                        // null.
                        jarray = new JSONArray(builder.toString());
                    } else
                        Log.e("==>", "Failed to download file");

                    // On a status other than 200, jarray keeps the array from the last successful
                    // fetch, so the list is rebuilt from that. If no fetch has succeeded yet, the
                    // null access ends in the outer catch and the list is emptied.
                    fetched = new ArrayList<HashMap<String, String>>();

                    // looping through all call records
                    for (int i = 0; i < jarray.length(); i++) {
                        String jstime, jbillseconds, jsalecost, jdialnumber;
                        try {
                            // A record missing a field is logged and skipped, and the rest are
                            // still added. A non-numeric billsec throws NumberFormatException,
                            // which no inner catch takes; it ends in the outer catch, and the
                            // records gathered so far are still shown.
                            JSONObject c = jarray.getJSONObject(i);
                            jstime = c.getString("stime");
                            String stringseconds = c.getString("billsec");

                            int jbillseconds_int = Integer.parseInt(stringseconds);
                            // The duration is stored preformatted, e.g. "65" becomes "00 : 01 :
                            // 05".
                            jbillseconds = getDurationString(jbillseconds_int);

                            jsalecost = c.getString("salecost");
                            jdialnumber = c.getString("dialnumber");

                            HashMap<String, String> map = new HashMap<String, String>();

                            map.put(STIME, jstime);
                            map.put(BILLSEC, jbillseconds);
                            map.put(SALECOST, jsalecost);
                            map.put(DIALNUMBER, jdialnumber);
                            fetched.add(map);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Returning here still runs the finally block, so the connection is shut down
                    // on success too.
                    return null;
				} catch (JSONException e) {
					Log.e("JSON Parser", "Error parsing data " + e.toString());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closes the connection and with it the response stream, read or not
					client.getConnectionManager().shutdown();
				}

			} catch (Exception e) {
			}
			// Reached after any caught failure; onPostExecute then decides from fetched whether to
			// replace the list.
			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed first, so the dialog closes even when no records arrived.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // On a failed fetch the previous static list is kept and shown again.
            if (fetched != null) {
                callLog_add_List = fetched;
            }

            // With no records the adapter is removed, so the list shows empty.
            if (callLog_add_List.size() != 0 && callLog_add_List != null) {

                // Keys and view ids pair up by position: the number goes to number, stime to date,
                // the formatted billsec to duration and salecost to cost.
                adapter_native_calllogs = new NativeCallLogsAdapter(
                        getApplicationContext(), CallLogsActivity.callLog_add_List, // Pass List
                        R.layout.call_log_list_item_new, // Pass layout for call log list item
                        new String[]{DIALNUMBER, STIME, BILLSEC, SALECOST}, // Keys to map
                        new int[]{R.id.number,R.id.date, R.id.duration, R.id.cost} // Target view ids
                );

                setListAdapter(adapter_native_calllogs); // Assign to local view

            } else {

                setListAdapter(null);

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every request code falls to the default branch and is handled by the superclass.
        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }


}
