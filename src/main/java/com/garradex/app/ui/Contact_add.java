/*
 * Shows an "Add Contact" form by reusing the login layout: it relabels the name and password
 * fields as Name and Number and hides the email field, the show-password box and the settings
 * button. Save trims both inputs and refuses empty values with a toast. Otherwise it calls
 * saveContact, which writes a raw contact, its display name and a mobile number in one
 * ContentProvider batch. On success saveContact sets the static is_contact_added flag and closes
 * the screen. Cancel only closes the screen.
 */
package com.garradex.app.ui;

import android.app.Activity;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garradex.app.R;

import java.util.ArrayList;

public class Contact_add extends Activity{
	
	EditText et_email,et_name,et_number;
	Button submit,cancel,settings;
	TextView txt_email,txt_header,txt_number,txt_name;
	private CheckBox mshowPassword;
    private InputMethodManager mInputMethodManager;
    /**
     * Static, so other screens can read it after this activity finishes; this class only ever sets
     * it to true, after a successful batch, and never resets it.
     */
    public static boolean is_contact_added=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The login layout is reused, so every id looked up below belongs to a login control that
		// is relabeled or hidden for contact entry.
		setContentView(R.layout.login);
		mInputMethodManager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		txt_header=(TextView)findViewById(R.id.txt_loginheader);
		txt_name=(TextView)findViewById(R.id.screen_identity_textView_impi);
		txt_number=(TextView)findViewById(R.id.screen_identity_textView_password);
		et_email=(EditText)findViewById(R.id.brandpin);
		et_name=(EditText)findViewById(R.id.screen_identity_editText_impi);
		et_number=(EditText)findViewById(R.id.screen_identity_editText_password);
		mshowPassword = (CheckBox) findViewById(R.id.screen_identity_checkBox_showPassword);
		submit=(Button)findViewById(R.id.screen_identity_btnsubmit);
		cancel=(Button)findViewById(R.id.screen_identity_btncancel);
		settings=(Button)findViewById(R.id.con_add_settings);
		settings.setVisibility(View.INVISIBLE);

		txt_header.setText("Add Contact");
		txt_header.setVisibility(View.VISIBLE);
		txt_name.setText("Name");
		txt_number.setText("Number");
		submit.setText("Save");
		// txt_email is never looked up from the layout
		if(txt_email!=null){
			txt_email.setVisibility(View.INVISIBLE);
		}
		et_email.setVisibility(View.GONE);
		mshowPassword.setVisibility(View.GONE);
		// TYPE_CLASS_NUMBER brings up a digit keyboard, so characters such as '+' or spaces cannot
		// normally be typed here.
		et_number.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		
		
		
		// Together with SOFT_INPUT_STATE_ALWAYS_HIDDEN above, this keeps the keyboard closed until
		// the user taps a field.
		if(mInputMethodManager!=null){
		     mInputMethodManager.hideSoftInputFromWindow(et_name.getWindowToken(), 0);
		}
		
		  submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(mInputMethodManager!=null){
				     // Closes the keyboard before the toast or the screen change, so it does not
				     // stay on screen.
				     mInputMethodManager.hideSoftInputFromWindow(et_number.getWindowToken(), 0);
				}
				
				String DisplayName = et_name.getText().toString().trim();
				String MobileNumber = et_number.getText().toString().trim();
				
				// Both values are already trimmed, so a name of only spaces counts as empty and
				// gets the toast instead of a save.
				if(DisplayName.length()!=0 && MobileNumber.length()!=0)
				{
					saveContact(DisplayName, MobileNumber);
					finish();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Please enter Name & Number", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		  cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
	}
	
	/**
	 * Builds three inserts that must run in this order, because the second and third refer back to
	 * the row created by the first, and submits them as one batch.
	 */
	protected void saveContact(String DisplayName, String MobileNumber) {
        ArrayList < ContentProviderOperation > ops = new ArrayList < ContentProviderOperation > ();
        // Operation 0 creates the raw contact; a null account type and name leave it unattached to
        // any sync account.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        if (DisplayName != null) {
            // withValueBackReference(..., 0) fills RAW_CONTACT_ID with the id returned by
            // operation 0, so this name row attaches to the new raw contact; reordering the list
            // would break that link.
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            0).withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            DisplayName).build());
        }

        if (MobileNumber != null ) {
            // Adds the number as a Phone data row of TYPE_MOBILE, linked to the same raw contact
            // through back-reference 0.
            ops.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, MobileNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }
        try {
            // If applyBatch throws, the catch below shows the message, is_contact_added keeps its
            // value and the screen stays open so the user can try again.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
           
            is_contact_added=true;
        	 Toast.makeText(getApplicationContext(), "Contact added Successfully", Toast.LENGTH_SHORT).show();
        	 finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
