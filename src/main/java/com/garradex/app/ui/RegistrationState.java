/*
 * Shows the registration text the engine stores in the reg_status preference, and refreshes it
 * whenever SipService broadcasts a registration change. The receiver is registered on the
 * application context when the view is built and removed when the view leaves its window.
 */
package com.garradex.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garradex.app.service.SipService;
import com.garradex.app.utils.PreferencesProviderWrapper;

/**
 * Label showing the account's registration ("Registered" or not), as the engine reports it in
 * the "reg_status" preference and its registration broadcast.
 */
public class RegistrationState extends TextView {

	/** The label of the last one made. */
	public static TextView textView;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			update();
		}
	};

	public RegistrationState(Context context, AttributeSet attrs) {
		super(context, attrs);
		textView = this;
		update();
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		getContext().getApplicationContext().registerReceiver(receiver,
				new IntentFilter(SipService.ACTION_REGISTRATION_CHANGED), Context.RECEIVER_NOT_EXPORTED);
	}

	private void update() {
		// Shows Not registered until the engine has written a status.
		setText(new PreferencesProviderWrapper(getContext()).getPreferenceStringValue("reg_status", "Not registered"));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().getApplicationContext().unregisterReceiver(receiver);
	}
}
