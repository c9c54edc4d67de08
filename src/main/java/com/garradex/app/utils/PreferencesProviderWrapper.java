/*
 * Reads and writes the app's settings in the context's default SharedPreferences. String reads
 * without a default fall back to STRING_DEFAULTS, and resetAllDefaultValues writes those defaults
 * for keys not yet stored. Each setter commits at once. The two network methods read the
 * use_wifi_in and use_3g_in switches, both of which count as on when unset.
 */
package com.garradex.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
@SuppressWarnings("deprecation")
public class PreferencesProviderWrapper {

	// Defaults for keys read without a default of their own
	static final HashMap<String, String> STRING_DEFAULTS = new HashMap<String, String>();
	static {
		STRING_DEFAULTS.put("settabhost", "1");
	}

	private final Context context;
	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getPreferenceStringValue(String key) {
		// A key that is missing from STRING_DEFAULTS and from storage gives null.
		return prefs.getString(key, STRING_DEFAULTS.get(key));
	}

	public String getPreferenceStringValue(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void setPreferenceStringValue(String key, String value) {
		// commit() writes synchronously, so the next read sees the new value.
		prefs.edit().putString(key, value).commit();
	}

	public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * Writes the defaults of the keys not stored yet; stored values stay.
	 */
	public void resetAllDefaultValues() {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : STRING_DEFAULTS.keySet()) {
			if (!prefs.contains(key)) {
				editor.putString(key, STRING_DEFAULTS.get(key));
			}
		}
		// All missing keys go out in a single commit.
		editor.commit();
	}

	/**
	 * True when the active network is Wi-Fi or mobile and its incoming preference is on.
	 */
	public boolean isValidConnectionForIncoming() {
		NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or one that is not connected, gives false.
		if (ni == null || !ni.isConnected()) {
			return false;
		}
		if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return getPreferenceBooleanValue("use_wifi_in", true);
		}
		// Any other network type gives false, whatever the switches say.
		return ni.getType() == ConnectivityManager.TYPE_MOBILE && getPreferenceBooleanValue("use_3g_in", true);
	}

	/**
	 * Names of the networks whose incoming preference is on.
	 */
	public ArrayList<String> getAllIncomingNetworks() {
		ArrayList<String> names = new ArrayList<String>();
		// Each switch reads as on when unset, so settings with neither switch stored list both
		// names.
		if (getPreferenceBooleanValue("use_wifi_in", true)) {
			names.add("Wi-Fi");
		}
		if (getPreferenceBooleanValue("use_3g_in", true)) {
			names.add("3G");
		}
		return names;
	}
}
