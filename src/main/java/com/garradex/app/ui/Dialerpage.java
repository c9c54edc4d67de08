/*
 * Runs a phone dialer screen inside a tabbed host: a keypad edits a number field, and each edit
 * looks up a call rate for the typed prefix and shows it under the field. The call key places a
 * SIP call through HomeSIP.service, but only while RegistrationState reports "Registered" and the
 * "totalCalls" preference is 0. The add-contact key opens the system contact-insert screen.
 * onResume checks network state, may start a background balance refresh, and loads a number that
 * another screen left in the "number" preference. The rate text travels through the "final"
 * preference: onTextChanged stores it and afterTextChanged displays it. Swipes switch to the
 * call-log tab or open the login screen.
 */
package com.garradex.app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garradex.app.Iconstants.DataParsing;
import com.garradex.app.R;
import com.garradex.app.api.SipProfile;
import com.garradex.app.db.DBProvider;
import com.garradex.app.db.RatesDBManager;
import com.garradex.app.utils.Log;
import com.garradex.app.utils.PreferencesProviderWrapper;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class Dialerpage extends Activity implements SimpleGestureFilter.SimpleGestureListener {
   

	private static final String THIS_FILE = "DialerFragment";

    private static final int ADD_DATA = 2;
    private PreferencesProviderWrapper prefProviderWrapper;
    private SharedPreferences sp_headerkey;
    private SharedPreferences sp_footerkey;
	private InputMethodManager mInputMethodManager;
	/**
	 * Static UI fields and flags below are shared with other classes, so the views they hold are
	 * replaced each time this activity is created.
	 */
	public static String phonenumber;
	
    // UI
	public static TextView txt_header,txt_footer;
	public static String balance_link;
	
    public static EditText mEtNumber; 
    public static RegistrationState accountChooserButton;
    public static TextView bal,Rate_prefix;
    public static boolean iscontactselect=false;
    boolean is3g=false;
    boolean isWifi=false;
	
	RatesDBManager db;
	String rateText;
	
	
	/**
	 * True when the last rate lookup found a row; both the backspace handler and afterTextChanged
	 * read it.
	 */
	boolean prefixMatched;
	private SimpleGestureFilter detector;
	
	   @Override
	   public void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   getWindow().setSoftInputMode(
	                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	       	setContentView(R.layout.aa_dialer);
	       	detector = new SimpleGestureFilter(this, this);
	       	bal=(TextView)findViewById(R.id.balance);
	       	txt_footer=(TextView)findViewById(R.id.footer);
	       	txt_header=(TextView)findViewById(R.id.AppHeader);
	       	Rate_prefix=(TextView)findViewById(R.id.prefix_values);
	       	Rate_prefix.setText("");
	       
	       	db = new RatesDBManager(this);
	       	
	       	mInputMethodManager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
	       	
	       	// getNetworkInfo returns null for a network type the device lacks: no mobile radio
	       	// leaves is3g false; no Wi-Fi ends in the empty catch and leaves isWifi false.
	       	try {
	    		 
	    			ConnectivityManager cm = (ConnectivityManager) getSystemService
	    		(Context.CONNECTIVITY_SERVICE);
	    			is3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(
	    		ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
	    			isWifi = cm .getNetworkInfo(ConnectivityManager.TYPE_WIFI)
	    		.isConnectedOrConnecting();
	    	} catch (Exception e) {
	    		
	    	}
	    		
	       	if(!is3g && !isWifi)
			{
				RegistrationState.textView.setText(getResources().getString(R.string.no_internet));
			}
			
			
	       
			sp_headerkey = getApplicationContext().getSharedPreferences("headerkey", Context.MODE_PRIVATE);
			sp_headerkey = getApplicationContext().getSharedPreferences("footerkey", Context.MODE_PRIVATE);
	    	
	    	
			// A header or footer is saved to preferences only when DataParsing holds a non-empty
			// value; the text views then read from preferences, so the last saved text still shows
			// when DataParsing is empty.
			if(DataParsing.header.length()!=0 && !DataParsing.header.equals(null))
			{	
				Editor save_key = sp_headerkey.edit();
	        	save_key.putString("header", DataParsing.header);
	        	save_key.commit();
	        	
				}
			
			if(DataParsing.footer.length()!=0 && !DataParsing.footer.equals(null))
			{
				Editor save_key = sp_headerkey.edit();
	        	save_key.putString("footer", DataParsing.footer);
	        	save_key.commit();
				}
			
			
			txt_header.setText(sp_headerkey.getString("header", "").trim());
			txt_footer.setText(sp_headerkey.getString("footer", "").trim());
	       
	       	
	       	prefProviderWrapper=new PreferencesProviderWrapper(this);
	       	
	       	// The balance link is read once here and reused by every later checkBalance call.
	       	balance_link=prefProviderWrapper.getPreferenceStringValue("balance", "");
	       	accountChooserButton = (RegistrationState) findViewById(R.id.accountChooserButton);
	     
	       	mEtNumber = (EditText) findViewById(R.id.screen_tab_dialer_editText_number);
	        // The field starts unfocusable so touching it does not open the keyboard;
	        // onTextChanged makes it focusable once it holds text, which lets the caret show.
	        mEtNumber.setFocusable(false);
	        mEtNumber.setFocusableInTouchMode(false);
	        
	        mEtNumber.addTextChangedListener(new TextWatcher() {
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {

	            	boolean bShowCaret = (mEtNumber.getText().toString().length() > 0);
	            	mEtNumber.setFocusableInTouchMode(bShowCaret);
	                mEtNumber.setFocusable(bShowCaret);
	                 if(mEtNumber.getText().toString() != null) {
	       	         // Looks up a rate for the whole current text on each change; the result goes
	       	         // into the "final" preference and is shown by afterTextChanged below.
	       	         rateText = db.getAllRowsAsArrays(mEtNumber.getText().toString());}	   

	   	             if(rateText != null) {
	                      prefixMatched = true;
	                      prefProviderWrapper.setPreferenceStringValue("final",rateText);
	   	    	        }else{
	   	    	        	prefixMatched = false;
	   	    	        	Rate_prefix.setText("");
	   	    	        }
	    	       }
	            

	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	            }

	            @Override
	            public void afterTextChanged(Editable s) {  
	            	// Displays the rate only when the lookup in onTextChanged matched; with no
	            	// match onTextChanged has already cleared the label.
	            	if(prefixMatched){ if(prefProviderWrapper.getPreferenceStringValue("final")!= null)
	            	 {Rate_prefix.setText(prefProviderWrapper.getPreferenceStringValue("final"));}}
	            }
	        });

	        
	        // Buttons
	        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_0, "0", "   + ", 0, mOnDialerClick);
	        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_1, "1", "     ", 1, mOnDialerClick);
	        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_2, "2", " ABC ", 2, mOnDialerClick);
	      
	        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_3, "3", " DEF ", 3, mOnDialerClick);
	        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_4, "4", " GHI ", 4, mOnDialerClick);
	        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_5, "5", " JKL ", 5, mOnDialerClick);
	        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_6, "6", " MNO ", 6, mOnDialerClick);
	        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_7, "7", " PQRS", 7, mOnDialerClick);
	        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_8, "8", " TUV ", 8, mOnDialerClick);
	        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_9, "9", " WXYZ", 9, mOnDialerClick);
	        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_star, "*", "    ", 10, mOnDialerClick);
	        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_sharp, "#", "    ", 11, mOnDialerClick);

	        
	        // The audio button is the call key (code 13) and the video button is the add-contact
	        // key (code 14).
	        DialerUtils.setDialerImageButton(this, R.id.screen_tab_dialer_button_audio, R.drawable.sel_keypad_call_icon, 13, mOnDialerClick);
	        DialerUtils.setDialerImageButton(this, R.id.screen_tab_dialer_button_video, R.drawable.sel_keypad_add_contact, 14, mOnDialerClick);
	        DialerUtils.setLongDialerImageButton(this, R.id.screen_tab_dialer_button_del, R.drawable.sel_keypad_clear, 15, mOnDialerClick, mOnDialerLongClick);
	  }
	   
	
	
		/**
		 * Runs on a new thread so that the profile read from the database and
		 * DataParsing.setBalance stay off the main thread; nothing happens when no profile has
		 * database id 1.
		 */
		private void checkBalance(){
	    		new Thread(new Runnable() {
					
					@Override
					public void run() {
						SipProfile account = SipProfile.getProfileFromDbId(getApplicationContext(), 1, DBProvider.ACCOUNT_FULL_PROJECTION);

		        	     if(account != null)
		    	   	     {
		        	    	 DataParsing.setBalance(balance_link, Splash.userSettings_httpLink, account.display_name,account.username,account.data);
							
		    	   	     }
					}
				}).start();
	    	}
 
    private final OnClickListener mOnDialerClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must parse as an integer, or parseInt throws.
            int keyCode = Integer.parseInt(v.getTag().toString());
            Editable digits = mEtNumber.getText();
			String number = digits.toString();
            if (keyCode == 15) { // Back space
            	// Deletes the character just before the cursor: with "12345" and the cursor at 3,
            	// the text becomes "1245" and the cursor moves to 2. When the cursor is at 0,
            	// nothing happens.
            	int selStart1 = mEtNumber.getSelectionStart();
				if( selStart1>0)
                {
					StringBuffer sb = new StringBuffer(number);
				     sb.delete(selStart1-1, selStart1);
				     mEtNumber.setText(sb.toString());
                     mEtNumber.setSelection(selStart1-1);
                    // The lookup repeats only while a prefix is matched. No match, or an emptied
                    // field, clears the stored prefix and sets prefixMatched false.
                    if(prefixMatched){
                    	rateText = db.getAllRowsAsArrays(mEtNumber.getText().toString());	
	                    if(rateText != null) {
				          prefixMatched = true;
				          prefProviderWrapper.setPreferenceStringValue("final",rateText);
    		    	        }else{
    		    	        	prefProviderWrapper.setPreferenceStringValue("final","");
    		    	        	Rate_prefix.setText("");
    		    	        	prefixMatched = false;
    		    	        }
				          
				          if(mEtNumber.length() == 0)
		       				  {
				        	    prefProviderWrapper.setPreferenceStringValue("final","");
		    		    	    Rate_prefix.setText("");
		    		    	    prefixMatched = false;
		       				  }
                    }
                }
            }  else if (keyCode == 13) { 
            	if (RegistrationState.textView.getText().equals("Registered"))
            	{
				  // A call is placed only while "totalCalls" is 0; any other value shows the
				  // disconnect-first toast. A non-numeric value would make parseInt throw.
				  String totCalls=prefProviderWrapper.getPreferenceStringValue("totalCalls", "0");
				  int totCall_int=Integer.parseInt(totCalls);
				  if(totCall_int==0)
				  {
                    if(mEtNumber.getText().length() > 0)
                    {
                    	placeCall();
                    }
                    else
                    {
                    	// Pressing call with an empty field does not place a call; it fills in the
                    	// "LastCall" number and moves the cursor to the end, so a second press
                    	// dials it.
                    	mEtNumber.setText(prefProviderWrapper.getPreferenceStringValue("LastCall", ""));
                    	int selStart1=mEtNumber.getText().length();
                    	mEtNumber.setSelection(selStart1);
                    	
                    }
				  }
				  else
				  {
					  Toast.makeText(getApplicationContext(), "Please disconnect the call first", 100).show();
				  }
            	}else{
					Toast.makeText(getApplicationContext(), "Please Register", 100).show();  
				}
            } else if(keyCode == 14) {
			   // The insert screen opens only when a number is present; that number is passed as
			   // the PHONE extra so it arrives already filled in.
			   if(mEtNumber.getText().length() != 0)
				   {
				   Intent i = new Intent(ContactsContract.Intents.Insert.ACTION);
				   i.setType(ContactsContract.Contacts.CONTENT_TYPE);
					
				   i.putExtra(ContactsContract.Intents.Insert.PHONE,mEtNumber.getText().toString());
					
				   startActivityForResult(i, ADD_DATA);
				   }
			    } 
            else {
                // Every code not handled above, which covers 0 to 9, 10 and 11, ends here and is
                // turned into a single character for appendText.
                String toAdd="";
	    		if(keyCode == 10)
				{
	    			toAdd="*";
				}
				else if(keyCode==11)
                {
					toAdd="#";
                }else
	          	    {
	            	toAdd=Integer.toString(keyCode);
	             	}
	             appendText(toAdd);
            }
        }
    };
    
    private void appendText(String textToAppend) {
  		
      	// The check runs before inserting, so the field can reach 25 characters: at length 24 one
      	// more key is still accepted.
      	if(mEtNumber.getText().toString().length()<=24)     	
  
      	{
      	int pos= mEtNumber.getSelectionStart();
        StringBuffer sb = new StringBuffer(mEtNumber.getText().toString());
        // Inserts at the cursor rather than at the end, and then moves the cursor past the new
        // character; this relies on each inserted string being one character long.
        sb.insert(pos, textToAppend);
        mEtNumber.setText(sb.toString());
	    mEtNumber.setSelection(pos+1);
       }
    }
	
	
	 private final OnLongClickListener mOnDialerLongClick = new OnLongClickListener() {
			
				@Override
				public boolean onLongClick(View v) {
					int keyCode = Integer.parseInt(v.getTag().toString());
					if (keyCode == 15) { // Back space: drop everything before the cursor
				                	 prefProviderWrapper.setPreferenceStringValue("final","");
					    		     Rate_prefix.setText("");
							    	 int selStart = mEtNumber.getSelectionStart();
							        String myText= mEtNumber.getText().toString();   
							        // Keeps only the text from the cursor onward: with "12345" and
							        // the cursor at 2, the field becomes "345". The rate label and
							        // the "final" value are cleared first.
							        String subStringed = myText.substring(selStart,myText.length());
							        mEtNumber.setText(subStringed);
				}
						// Returning true consumes the long press, so a plain click does not also
						// fire.
						return true;
					}
	 };
    
    
    @Override
    public void onResume() {
    	
		getWindow().setSoftInputMode(
	                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	super.onResume();
     	try {
	   		 
    			ConnectivityManager cm = (ConnectivityManager) getSystemService
    		(Context.CONNECTIVITY_SERVICE);
    			is3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(
    		ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
    			isWifi = cm .getNetworkInfo(ConnectivityManager.TYPE_WIFI)
    		.isConnectedOrConnecting();
    	} catch (Exception e) {
    		
    	}
    		
       	if(!is3g && !isWifi)
		{
			RegistrationState.textView.setText(getResources().getString(R.string.no_internet));
		}
		
		
	          
    	// The balance is refreshed only when the saved registration status is "Registered", no
    	// call is connected and the "call_disconnected" flag is set.
    	if(prefProviderWrapper.getPreferenceStringValue("reg_status", "null").equals("Registered")&&HomeSIP.call_conn_status==false)
    	{
    		
    		boolean is_call_disconnected=prefProviderWrapper.getPreferenceBooleanValue("call_disconnected", false);
    		if(is_call_disconnected)
    		{
    			prefProviderWrapper.setPreferenceBooleanValue("call_ended", false);
    			checkBalance();
    		}
    	}
    	
    	if(mInputMethodManager!=null){
   		     mInputMethodManager.hideSoftInputFromWindow(mEtNumber.getWindowToken(), 0);
   		}
    	 // Another screen can pass a number through the "number" preference; "null" is the value
    	 // that means none is waiting.
    	 PreferencesProviderWrapper ppp = new PreferencesProviderWrapper(getApplicationContext());
		 String num=ppp.getPreferenceStringValue("number", "null");
		 if(!num.equals("null"))
		 {	
			
			 // Removes brackets, slashes, 'N', dots, semicolons and hyphens: "(020) 555-0100"
			 // becomes "020 5550100". Spaces and '+' are kept.
			 mEtNumber.setText(num.replace("(", "").replace("/", "").replace(")", "").replace("N", "") .replace(".", "").replace(";", "").replace("-", ""));
		     mEtNumber.setSelection((mEtNumber.getText().toString().length()));
		     // Resetting the value to "null" means a passed number is loaded only once, not on
		     // every later resume.
		     ppp.setPreferenceStringValue("number", "null");
		 }
			ppp.setPreferenceStringValue("tab_num", "1");
    }
    
    
    public void placeCall() {
    	// Sets HomeSIP.home_status before dialing; placeCallWithOption does nothing while
    	// HomeSIP.service is null.
    	HomeSIP.home_status=true;
    	placeCallWithOption(null);
    }

    /**
     * Place a call to the number in the entry view
     * @param b Bundle 
     */
    
    private void placeCallWithOption(Bundle b) {

    	String toCall;
		if(HomeSIP.service != null)
		{
			// Strips spaces, '+', commas, '#' and '*' before dialing: "+44 20,7*" becomes "44207".
			// A number that is empty after stripping places no call.
			toCall = mEtNumber.getText().toString().trim().replace(" ", "").replace("+", "").replace(",", "").replace("#", "").replace("*", "");
			
	        
			    if (!TextUtils.isEmpty(toCall)) {
			   
			            // The field is cleared before the registration check, so even the "Please
			            // Register" path leaves it empty; the number to call is already held in
			            // toCall.
			            mEtNumber.getText().clear();  //toCall is passed in as argument so this is ok
			            
			            if(RegistrationState.textView.getText().equals("Registered"))
			            {
			    	      try {

			    			 // The field was just cleared, so the stored rate and the rate label
			    			 // are reset as well.
			    			 if(mEtNumber.length() == 0)
		       				 {
		       					prefProviderWrapper.setPreferenceStringValue("final","");
		    		    	    Rate_prefix.setText("");
		       				 }
			    	        HomeSIP.calloghit=true;
			    	        // Cached call-log additions are dropped before each outgoing call: a new list, so
			    	        // the one the recents list shows changes only when that list reloads.
			    	        if (CallLogsActivity.callLog_add_List != null && CallLogsActivity.callLog_add_List.size() > 0)
					 		  {
					 			  CallLogsActivity.callLog_add_List = new ArrayList<HashMap<String, String>>();
					 		  }
			    	        
			    	        
			    	        // RemoteException is caught below and only logged, so a failed call
			    	        // leaves the field empty and shows the user nothing.
			    	        HomeSIP.service.makeCallWithOptions(toCall, 1, b);
			    	        
			    	        
			    	      } catch (RemoteException e) {
			    	        Log.e(THIS_FILE, "Service can't be called to make the call");
			    	      }
			   }
			   else{  
				
				
				   Toast.makeText(getApplicationContext(), "Please Register", Toast.LENGTH_SHORT).show();  
			   }
			        
		
			    }
		 }
	}
    
    
    @Override
    public void onBackPressed() {
    	// Back is passed to the parent activity, because this screen runs inside a tabbed host.
    	super.getParent().onBackPressed(); 
    }   
    
    @Override  
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
    	super.onActivityResult(reqCode, resultCode, data);     

    	// Only request code 0 is read here, which is the contact-pick result; other request codes
    	// pass through without action.
    	switch (reqCode)
    	{
    	case 0 :
    		if (resultCode == RESULT_OK)
    		{
    			String mobileNumber="",contactId,name,hasPhone;
    			Cursor c =  managedQuery(data.getData(), null, null, null, null);
    			// Each contact row overwrites the field. For a contact with a phone, the inner
    			// loop keeps the last number the cursor returns, so a contact with several numbers
    			// shows the last one.
    			while (c.moveToNext())
    			{
    			
    				contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
    				name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
    				hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
    				if(hasPhone.equalsIgnoreCase("1"))
    				{    				
    					hasPhone="true";
    					}
    				else
    				{
    					hasPhone="false";
    				}
    				
    				if (Boolean.parseBoolean(hasPhone)) 
    				{
    					Cursor phones = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
    						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",new String[]{contactId}, null);
    					while (phones.moveToNext())
    					{
    						mobileNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
    					}
    					phones.close();
    				
    				}
    				// Removes '+', brackets, slashes, 'N', commas, dots, '*', ';', '#' and '-':
    				// "+1 (555) 123-4567" becomes "1 555 1234567". Spaces are kept.
    				mEtNumber.setText(mobileNumber.replace("+", "").replace("(", "").replace("/", "").replace(")", "").replace("N", "").replace(",", "") .replace(".", "").replace("*", "").replace(";", "").replace("#", "").replace("-", ""));
    				
    				mEtNumber.setFocusable(true);
    				mEtNumber.setSelection((mEtNumber.getText().length()));
    			}
    		
    		}
    		break;
    	
    	}
    	
    }
    
    @Override
    public void onSwipe(int direction) {
    	
    	String str = "";
    	
    	// Right switches the host to tab 0 and left opens the Login activity; up and down only set
    	// the toast text. Any other direction shows an empty toast.
    	switch (direction) {
    	
    	// Right and left open the call logs and login screens. Up and down only show the
    	// toast.
    	case SimpleGestureFilter.SWIPE_RIGHT : str = "Swipe Right";
    									HomeSIP.getInstance().getTabHost().setCurrentTab(0);
    									
    									
    									break;
    	
    	case SimpleGestureFilter.SWIPE_LEFT :  str = "Swipe Left";
    									
    									Intent intent = new Intent(Dialerpage.this,
    											Login.class);
    									
    									startActivity(intent);
    									break;
    	
    	case SimpleGestureFilter.SWIPE_DOWN :  str = "Swipe Down";
    											break;
    	
    	case SimpleGestureFilter.SWIPE_UP :    str = "Swipe Up";
    											break;
    	
    	}
    	
    	Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    	
    }
    
    
    @Override
    public void onDoubleTap() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
    	// Every touch goes to the gesture detector first and then to normal dispatch, so swipes
    	// are detected while buttons and the field still get their events.
    	detector.onTouchEvent(me);
    	return super.dispatchTouchEvent(me);
    }

    public interface OnAccountChangeListener {
        void onChooseAccount(SipProfile account);
    }
    
}
