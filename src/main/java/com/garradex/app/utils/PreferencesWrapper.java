/*
 * Delegates the default reset to a new PreferencesProviderWrapper on the same context, which works
 * on the same default SharedPreferences.
 */
package com.garradex.app.utils;

import android.content.Context;

/**
 * Resets the defaults of PreferencesProviderWrapper's table.
 */
public class PreferencesWrapper {

	private final Context context;

	public PreferencesWrapper(Context context) {
		this.context = context;
	}

	public void resetAllDefaultValues() {
		new PreferencesProviderWrapper(context).resetAllDefaultValues();
	}
}
