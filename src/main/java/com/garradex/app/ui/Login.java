/*
 * Collects the brand PIN and credentials and checks them with the operator by fetching settings
 * for the PIN. On success it saves the account and opens HomeSIP. The network fetch runs on a new
 * thread, and every UI and database step after it is posted back with runOnUiThread.
 */
package com.garradex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.garradex.app.Iconstants.DataParsing;
import com.garradex.app.R;
import com.garradex.app.db.AccountDBManager;

/**
 * Sign-in with brand PIN, username and password: the brand's settings are fetched, account 1 is
 * saved and the home tabs open.
 */
public class Login extends Activity {

	public static boolean reg_bal = false;

	EditText et_brandpin, et_username, et_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		et_brandpin = (EditText) findViewById(R.id.brandpin);
		et_username = (EditText) findViewById(R.id.screen_identity_editText_impi);
		et_password = (EditText) findViewById(R.id.screen_identity_editText_password);
		// The extra-settings section of the layout is hidden on this screen.
		findViewById(R.id.con_add_settings).setVisibility(View.GONE);

		((CheckBox) findViewById(R.id.screen_identity_checkBox_showPassword))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// null removes the transformation, so the password shows as plain text.
						et_password.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
					}
				});

		findViewById(R.id.screen_identity_btnsubmit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});

		findViewById(R.id.screen_identity_btncancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void signIn() {
		// The fields are trimmed, so input of only spaces counts as empty and surrounding spaces
		// never reach the server or the database.
		final String brandPin = et_brandpin.getText().toString().trim();
		final String username = et_username.getText().toString().trim();
		final String password = et_password.getText().toString().trim();
		if (brandPin.length() == 0 || username.length() == 0 || password.length() == 0) {
			Toast.makeText(getApplicationContext(), "Please enter Brand PIN, Username & Password", Toast.LENGTH_LONG).show();
			return;
		}
		// loadSettings does network I/O, which Android does not allow on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String registrar = DataParsing.loadSettings(getApplicationContext(), brandPin);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// null means the PIN was refused or the request failed, and the user stays
						// on this screen.
						if (registrar == null) {
							Toast.makeText(getApplicationContext(), "Invalid Brand PIN", Toast.LENGTH_LONG).show();
							return;
						}
						AccountDBManager acc_db = new AccountDBManager(getApplicationContext());
						acc_db.open();
						// The username also serves as the display name, and the registrar address
						// from the settings is stored with the account.
						acc_db.saveAccount(username, username, password, registrar, brandPin);
						acc_db.close();
						startActivity(new Intent(Login.this, HomeSIP.class));
						// Finishing removes the sign-in screen from the back stack.
						finish();
					}
				});
			}
		}).start();
	}
}
