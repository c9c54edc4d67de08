/*
 * Holds no state: the constructor ignores its context and there are no methods.
 */
package com.garradex.app.db;

import android.content.Context;

/**
 * Made by Select_contact_message; it reads contacts straight from the provider, so this holds nothing.
 */
public class ContactsDatabaseManager {

	public ContactsDatabaseManager(Context context) {
	}
}
