/*
 * Routes app start. Without a stored account 1 it opens Login; with one it reloads the brand
 * settings on a background thread and then opens HomeSIP whether or not they loaded.
 */
package com.garradex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garradex.app.Iconstants.DataParsing;
import com.garradex.app.R;
import com.garradex.app.api.SipProfile;
import com.garradex.app.db.AccountDBManager;
import com.garradex.app.db.DBProvider;

/**
 * Launcher: a saved account has its brand's settings fetched again and goes to the home tabs;
 * otherwise the sign-in screen opens.
 */
public class Splash extends Activity {

	// 1 once the settings have loaded
	public static int status = 0;
	public static String userSettings_httpLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSettings_httpLink = getString(R.string.user_settings_http_link);

		// This lookup runs on the main thread; only the settings fetch needs the background
		// thread.
		if (SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION) == null) {
			startActivity(new Intent(this, Login.class));
			finish();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				AccountDBManager acc_db = new AccountDBManager(getApplicationContext());
				acc_db.open();
				String brandPin = acc_db.getRowAsString("brandpin");
				acc_db.close();
				// The brand PIN is read back from account 1, as Login saved it.
				if (DataParsing.loadSettings(getApplicationContext(), brandPin) != null) {
					// On failure, status keeps its previous value and HomeSIP still opens.
					status = 1;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(Splash.this, HomeSIP.class));
						finish();
					}
				});
			}
		}).start();
	}
}
