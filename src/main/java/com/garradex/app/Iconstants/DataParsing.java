/*
 * Fetches the brand's settings from the operator's web service as JSON. It saves their rate list
 * through RatesDBManager and copies the other values into static fields that the rest of the app
 * reads. It also fetches the account balance and shows it on the dialer. Both methods block on
 * network I/O: Login and Splash call loadSettings from background threads, and setBalance posts
 * its label update to the main looper. The static fields are shared by the whole process, so a
 * later successful loadSettings overwrites what an earlier one stored.
 */
package com.garradex.app.Iconstants;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garradex.app.R;
import com.garradex.app.db.RatesDBManager;
import com.garradex.app.db.ServiceHandler;
import com.garradex.app.ui.Dialerpage;
import com.garradex.app.utils.Log;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * The brand's settings from the operator's server, and the balance request.
 */
public class DataParsing {

	// size null means nothing parsed yet
	public static String size, vpn, newkey, en_pref, prefix, webcdr, sprt, rtrp, bal_url, sms, vrecharge, pin2pin;
	/**
	 * These start as empty strings, while the other fields stay null until settings load.
	 */
	public static String header = "", footer = "";

	/**
	 * Fetches and parses the settings for a brand PIN and stores its rates. Returns the registrar
	 * address, or null when the PIN is refused (the fields then stay as they were).
	 */
	public static String loadSettings(Context context, String brandPin) {
		try {
			// The PIN is URL-encoded so characters such as & or a space cannot break the query
			// string.
			String url = context.getString(R.string.user_settings_http_link) + "settings?pin=" + URLEncoder.encode(brandPin, "UTF-8");
			JSONObject o = new JSONObject(new ServiceHandler().makeServiceCall(url, 1));
			// registrar is read first, so a response without it throws before the rates or any
			// field is touched.
			String registrar = o.getString("registrar");
			new RatesDBManager(context).setRates(o.getJSONArray("rates"));
			vpn = o.getString("vpn");
			newkey = o.getString("newkey");
			en_pref = o.getString("en_pref");
			prefix = o.getString("prefix");
			webcdr = o.getString("webcdr");
			// sprt and rtrp are optional: a missing key gives null here, where the getString
			// fields throw.
			sprt = o.optString("sprt", null);
			rtrp = o.optString("rtrp", null);
			bal_url = o.getString("bal_url");
			header = o.getString("header");
			footer = o.getString("footer");
			sms = o.getString("sms");
			vrecharge = o.getString("vrecharge");
			pin2pin = o.getString("pin2pin");
			// size is assigned last, so a non-null size means every earlier getString in that call
			// succeeded.
			size = o.getString("size");
			return registrar;
		} catch (Exception e) {
			// Any failure lands here and reads as a refused PIN: network error, malformed JSON or
			// a missing key.
			Log.e("DataParsing", "Settings refused: " + e);
			return null;
		}
	}

	/**
	 * Asks the balance service (template with u1s1er, p1a2s3s and zz) for this account and shows
	 * the answer in Dialerpage.bal; a refused request leaves it as it was. Runs on the caller's thread.
	 */
	public static void setBalance(String balanceLink, String httpLink, String displayName, String username, String password) {
		try {
			// zz is replaced before the credentials go in, so an encoded username or password
			// containing zz is not turned into &. Example: the template bal?u=u1s1erzzp=p1a2s3s
			// with user 12 and password ab gives bal?u=12&p=ab.
			String url = balanceLink.replace("zz", "&").replace("u1s1er", URLEncoder.encode(username, "UTF-8"))
					.replace("p1a2s3s", URLEncoder.encode(password, "UTF-8"));
			final String balance = new JSONObject(new ServiceHandler().makeServiceCall(url, 1)).getString("balance");
			// The request ran on the caller's thread, but the label is a view, so its update is
			// posted to the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Dialerpage.bal.setText("Balance: " + balance);
				}
			});
		} catch (Exception e) {
			Log.e("DataParsing", "No balance: " + e);
		}
	}
}
