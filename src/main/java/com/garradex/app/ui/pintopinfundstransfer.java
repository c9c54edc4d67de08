/*
 * Collects a subscriber PIN and an amount, posts a PIN-to-PIN transfer to the server and shows the
 * reply. The transfer button calls buildAccount on the UI thread, which rejects empty or
 * space-containing input and otherwise runs sendTransferOverHTTP on a worker thread. That method
 * XORs each form value with key, posts them to DataParsing.pin2pin and parses the JSON reply; an
 * "error" or "success" member is shown through alert, which moves to the UI thread, and a success
 * also starts checkBalance. The account loaded in onCreate supplies the username, so onCreate must
 * run before any transfer.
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
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class pintopinfundstransfer extends Activity{
	Button transfer,cancel;

	private SipProfile account;

	private EditText SubscriberPin;
	private EditText PinAmount;
	SharedPreferences sp_username;
	String st_username;
	private InputMethodManager mInputMethodManager;
	String pamount,psubscriberpin;

	String response_text;
	String balance_link;
	static final String key = "";
	PreferencesProviderWrapper prefProviderWrapper;
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pin);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// permitAll lifts StrictMode thread checks, such as network or disk access, for the
			// calling UI thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// The profile with database id 1 supplies the username sent with each transfer.
		account = SipProfile.getProfileFromDbId(this, 1L, DBProvider.ACCOUNT_FULL_PROJECTION);
		prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());
		// Passed later to DataParsing.setBalance by checkBalance.
		balance_link 	= prefProviderWrapper.getPreferenceStringValue("balance", "");
		mInputMethodManager 	= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		SubscriberPin         		= (EditText) this.findViewById(R.id.screen_identity_editText_account);
		PinAmount         		= (EditText) this.findViewById(R.id.screen_identity_editText_amount);
		transfer 		= (Button) this.findViewById(R.id.screen_identity_btnpintransfer);
		cancel 		= (Button) this.findViewById(R.id.screen_identity_btnpincancel);


		transfer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Login.reg_bal	=true;
				if (mInputMethodManager!= null) {
					mInputMethodManager.hideSoftInputFromWindow(PinAmount.getWindowToken(), 0);
				}
				buildAccount();
			}
		});


		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/*
	 * Refreshes the balance on a background thread
	 */
	protected void checkBalance() {
		// Reloads the profile on the worker thread and refreshes the balance only when a profile
		// exists.
		new Thread(new Runnable() {

			@Override
			public void run() {
				SipProfile account = SipProfile.getProfileFromDbId( getApplicationContext() ,1L, DBProvider.ACCOUNT_FULL_PROJECTION);

				if (account != null) {
					DataParsing.setBalance( balance_link,Splash.userSettings_httpLink ,account.display_name,account.username,account.data );
				}

			}
		}).start();
	}


	/**
	 * XORs each character with the key character at the same index, wrapping the key index: with a
	 * 3-character key, characters 0 to 5 use key positions 0, 1, 2, 0, 1, 2. The length is
	 * unchanged, and applying it twice with the same key restores the input.
	 */
	private static String encryptString(String str){
		StringBuffer encrypted=new StringBuffer(str);
		int len = str.length(),keyLen=key.length();
		for(int i=0,j=0;i<len;i++,j++)
		{
			if(j>=keyLen)
				j=0;
			encrypted.setCharAt(i, (char)(str.charAt(i)^key.charAt(j)));
		}
		return encrypted.toString();
	}
	/** Sends the transfer; false when the server could not be reached. */
	protected boolean sendTransferOverHTTP() {
		HttpClient 			httpclient 		= new DefaultHttpClient();
		HttpPost 			httppost 		= new HttpPost(DataParsing.pin2pin);

		PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		psubscriberpin	=	SubscriberPin.getText().toString();
		pamount	=	PinAmount.getText().toString();

		String username  =	account.username;
		String transfer_type	="";
		// PIN and amount joined with a star, e.g. "12345*50".
		String data	  	 	=	psubscriberpin+"*"+pamount;


		try{

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

			// Three form fields, each value XOR-encoded here before the form entity URL-encodes
			// it.
			nameValuePairs.add(new BasicNameValuePair("",encryptString(username)));
			nameValuePairs.add(new BasicNameValuePair("",encryptString(transfer_type)));
			nameValuePairs.add(new BasicNameValuePair("",encryptString(data)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse 		response 		= httpclient.execute(httppost);
			HttpEntity 			entity 			= response.getEntity();
			InputStream 		is 				= entity.getContent();
			// Reads the reply as ISO-8859-1 with an 8-character buffer, appending a newline after
			// each line before the JSON parse.
			BufferedReader 		reader 			= new BufferedReader(new InputStreamReader(is, "iso-8859-1"),8);
			StringBuilder 		sb 				= new StringBuilder();
			String 				line 			= null;

			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();

			String 				json 			= sb.toString();
			JSONObject 			jObj 			= new JSONObject(json);

			// "error" is checked first; a reply with neither member shows nothing and still
			// returns true.
			if(jObj.has("error")){
				String 				res 			= jObj.getString("error");

				alert("Error", res);
			}else if(jObj.has("success")){
				String 				res 			= jObj.getString("success");
				alert("Success", res);
				checkBalance();
			}

		}catch(UnsupportedEncodingException e){
			// An encoding failure is only logged and falls through to return true.
			e.printStackTrace();
		}catch(ClientProtocolException e){
			e.printStackTrace();
			// Network failures return false, so the caller leaves the fields filled for another
			// try.
			alert("Garradex","Network error, please try again");
			return false;
		}catch(IOException e){
			e.printStackTrace();
			alert("Garradex","Network error, please try again");
			return false;
		}catch(Exception e){
			// Any other failure, such as a reply that is not JSON, shows an invalid-request
			// message but returns true, so the fields are cleared.
			Log.e("Buffer Error", "Error converting result "+e.toString());
			alert("Garradex","Invalid Request");
		}finally{
			// Shuts down the connection manager on every path, including the early returns.
			httpclient.getConnectionManager().shutdown();
		}
		return true;
	}


	protected void buildAccount(){

		psubscriberpin	=	SubscriberPin.getText().toString();
		pamount	=	PinAmount.getText().toString();


		// Trimmed-empty input is rejected first, then any space anywhere, e.g. an amount of "5 0".
		if((psubscriberpin.trim().length()==0)||(pamount.trim().length()==0)){
			transfer.setEnabled( true );
			new AlertDialog.Builder( this ).setTitle( "ALERT" ).setMessage( "Please enter the required details to transfer" ).show();
		}else if(pamount.contains(" ") || psubscriberpin.contains(" ")){
			transfer.setEnabled( true );
			new AlertDialog.Builder( this ).setTitle( "ALERT" ).setMessage( "Please enter the required details to transfer" ).show();
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The fields are cleared on the UI thread only when the send returns true.
					if (sendTransferOverHTTP())
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SubscriberPin.setText("");
								PinAmount.setText("");
							}
						});
				}
			}).start();

			// Runs as soon as the worker starts, not after the reply.
			transfer.setEnabled( true );
		}
	}

	private void alert(final String title,final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) // the answer can come after the user has left the screen
					return;
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(pintopinfundstransfer.this);
				alertDialogBuilder.setTitle(title);
				// Not cancelable, so only the positive button dismisses the dialog.
				alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("", new DialogInterface.OnClickListener() {
					// Empty handler; an AlertDialog button still dismisses the dialog after it
					// runs.
					public void onClick(DialogInterface dialog,int id) {

					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}
}
