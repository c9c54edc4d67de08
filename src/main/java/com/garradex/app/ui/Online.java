/*
 * Runs a voucher recharge screen: the user types a code, and submit checks it, then posts it on a
 * worker thread with the account username to DataParsing.vrecharge. The server's JSON reply is
 * shown in a dialog, and a success reply also starts a balance refresh on another thread. The
 * account loaded in onCreate must exist before a send, since its username is read without a null
 * check. The code field is cleared unless the request fails at the network level.
 */
package com.garradex.app.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garradex.app.Iconstants.DataParsing;
import com.garradex.app.R;
import com.garradex.app.api.SipProfile;
import com.garradex.app.db.DBProvider;
import com.garradex.app.utils.PreferencesProviderWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Full-screen activity for entering and submitting a recharge voucher code.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class Online extends Activity {

	
	private EditText Vouchercode;
	/**
	 * Profile with database id 1, read once in onCreate; its username is the first field posted.
	 */
	private SipProfile account;
	PreferencesProviderWrapper prefProviderWrapper;
	/**
	 * Preference value "balance", passed unchanged to DataParsing.setBalance by checkBalance.
	 */
	String balance_link;
	Button vsubmit, vcancel;
	private InputMethodManager mInputMethodManager;
	/**
	 * Key that encryptString cycles through, character by character.
	 */
	static final String key = "";
	String response_text;
	/**
	 * Written by both buildAccount and sendVoucherOverHTTP from the edit text, so it holds the
	 * latest code read.
	 */
	String voucherpin;
	SharedPreferences sp_username;
	String st_username;

	
	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher);
		
		// The permit-all thread policy is installed only where StrictMode exists, API level 9 and
		// up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			/*If you are using min level is 9 than no need to add this If LEVEL*/
			 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		        StrictMode.setThreadPolicy(policy);
		} 
		
		
		account = SipProfile.getProfileFromDbId(this, 1L, DBProvider.ACCOUNT_FULL_PROJECTION);
		prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());
		balance_link = prefProviderWrapper.getPreferenceStringValue("balance", "");
		mInputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard stays hidden when the screen opens, until the user taps the field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Vouchercode = (EditText) findViewById(R.id.screen_identity_editText_rechargecode);
		vsubmit = (Button) findViewById(R.id.vouchersubmit);
		vcancel = (Button) findViewById(R.id.vouchercancel);
	
		
		vsubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sets the shared flag Login.reg_bal on every tap, even when the code then fails
				// validation.
				Login.reg_bal = true;
				if (mInputMethodManager != null) {
					mInputMethodManager.hideSoftInputFromWindow(Vouchercode.getWindowToken(), 0);
				}
				buildAccount();
			}
		});
		
		vcancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
	}
 
	/**
	 * Reads the profile from the database again on its own thread instead of reusing the field,
	 * and does nothing when no profile with id 1 exists.
	 */
	protected void checkBalance() {
		 new Thread(new Runnable() {
				
				@Override
				public void run() {
					SipProfile account = SipProfile.getProfileFromDbId(getApplicationContext(), 1L, DBProvider.ACCOUNT_FULL_PROJECTION);
					if (account != null) 
						DataParsing.setBalance(balance_link, Splash.userSettings_httpLink,account.display_name,account.username,account.data);
				}
			}).start();
	}

	/**
	 * XORs each character of msg with the key character at the same position modulo the key
	 * length, so the output has the input's length and encoding it twice gives back the input.
	 * Example: with a 3-character key, a 5-character message uses key positions 0, 1, 2, 0, 1.
	 */
	private static String encryptString(String msg) {
		 
		StringBuffer sb = new StringBuffer(msg);
		int lenStr = msg.length();
		int lenKey = key.length();
		
		for (int i = 0, j = 0; i < lenStr; i++, j++) {
			if (j >= lenKey) {
				j = 0; 
			}
			sb.setCharAt(i, (char) (msg.charAt(i) ^ key.charAt(j)));
		}
		
		return sb.toString();
		
	}

	/** Sends the voucher; false when the server could not be reached. */
	protected boolean sendVoucherOverHTTP() {
		// A fresh client is made per call and shut down in the finally block on every path.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(DataParsing.vrecharge);
		voucherpin = Vouchercode.getText().toString();
		String pin, value, data;
		// Three fields are posted in this order: account username, an empty value and the voucher
		// code, each passed through encryptString.
		pin = account.username;
		value = "";
		data = voucherpin;		
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("", encryptString(pin)));
			nameValuePairs.add(new BasicNameValuePair("", encryptString(value)));
			nameValuePairs.add(new BasicNameValuePair("", encryptString(data)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream is = response.getEntity().getContent();
			// The reply is decoded as ISO-8859-1 and its lines are joined with a trailing newline
			// each before JSON parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			
			is.close();
			String json = sb.toString();
			JSONObject jObj = new JSONObject(json);
			// "error" is checked first, so a reply holding both keys shows only the error; a reply
			// with neither shows nothing and still returns true.
			if (jObj.has("error")) {
				String res = jObj.getString("error");
				alert("Error", res);
			} else if (jObj.has("success")) {
				String res = jObj.getString("success");
				// The balance refresh starts before the success dialog and runs independently of
				// it.
				checkBalance();
				alert("Success", res);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			alert("Garradex", "Network error, please try again");
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			alert("Garradex", "Network error, please try again");
			return false;
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
			alert("Garradex", "Invalid Request");
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return true;
	}

	
	/**
	 * Rejects an empty or blank code and any code containing a space, each with an alert;
	 * otherwise sends it on a new thread and returns without waiting.
	 */
	protected void buildAccount() {
		
		 voucherpin = Vouchercode.getText().toString();

		if(voucherpin.trim().length() == 0) {
			vsubmit.setEnabled(true);

		    AlertDialog.Builder adb =new AlertDialog.Builder(this);
		    adb.setTitle("ALERT");
		    adb.setMessage("Please enter the required voucher number ");
		    adb.show();
		}
		else if(voucherpin.contains(" ")){
			vsubmit.setEnabled(true);

		    AlertDialog.Builder adb =new AlertDialog.Builder(this);
		    adb.setTitle("ALERT");
		    adb.setMessage("Please enter the required voucher number");
		    adb.show();
		}
		
		else
		{		
	 
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The field is cleared on the UI thread, and only when the send did not fail at
				// the network level.
				if (sendVoucherOverHTTP())
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Vouchercode.setText("");
						}
					});
			}
		}).start();
		
		vsubmit.setEnabled(true);

		
	   }
	}
	/**
	 * Callers run on worker threads, so the dialog is built on the UI thread; it is not
	 * cancelable, so only its button, which does nothing else, closes it.
	 */
	private void alert(final String title, final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) // the answer can come after the user has left the screen
					return;
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Online.this);
				 alertDialogBuilder.setTitle(title);
				 alertDialogBuilder
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton("",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						}
					});
		 
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}
}
