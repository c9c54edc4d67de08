/*
 * Hosts five main screens as tabs and manages the SIP service around them. onCreate copies
 * DataParsing values into preferences and builds the tabs. Each onResume binds to the SIP service,
 * whose proxy is kept in the static service field, and starts it on a background thread that also
 * applies default preferences on first setup. Exit through the menu or the back key first checks
 * the first byte of the private file abc.txt, then confirms through a dialog and ends in
 * exit_dialog, which unregisters and finishes. A static instance set in the constructor lets other
 * code reach the most recent activity.
 */
package com.garradex.app.ui;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.garradex.app.Iconstants.DataParsing;
import com.garradex.app.R;
import com.garradex.app.api.ISipService;
import com.garradex.app.ui.contacts.ContactsActivity;
import com.garradex.app.utils.Log;
import com.garradex.app.utils.PreferencesProviderWrapper;
import com.garradex.app.utils.PreferencesWrapper;

import java.io.FileInputStream;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class HomeSIP extends TabActivity {

	/**
	 * Set by the constructor, so getInstance returns the most recently constructed HomeSIP, even
	 * before its onCreate has run.
	 */
	private static HomeSIP theInstance;
	public static boolean home_status = false;
	public static boolean call_conn_status = false;
	public static boolean calloghit = false;

	public static int status = 0;

	private PreferencesWrapper prefWrapper;
	private PreferencesProviderWrapper prefProviderWrapper;

	public static final int ACCOUNTS_MENU = Menu.FIRST + 1;

	public static final int CLOSE_MENU = Menu.FIRST + 3;

	public TabHost tabHost;

	/**
	 * Static binder proxy shared by all instances; it is null before the first connection and
	 * after a disconnect.
	 */
	public static ISipService service;
	TabWidget tabWidget;

	int Calls_icon, dialer_icon, contacts_icon, more_icon, sms_icon;

	Bundle extras;
	String numberToCall;
	/**
	 * Result of the latest bindService call; onDestroy unbinds only when it is true.
	 */
	boolean bound;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public static HomeSIP getInstance() {
		return theInstance;
	}

	public HomeSIP() {
		theInstance = this;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aa_home_tab);
		// Copies Splash.status at creation and resets home_status.
		status = Splash.status;
		home_status = false;

		// A fresh start takes number_call from the launching intent, while a recreation takes it
		// from the state written by onSaveInstanceState.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			if (extras == null) {
				numberToCall = null;
			} else {
				numberToCall = extras.getString("number_call");
			}
		} else {
			numberToCall = savedInstanceState.getString("number_call");
		}

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		prefWrapper = new PreferencesWrapper(this);
		prefProviderWrapper = new PreferencesProviderWrapper(this);

		// DataParsing values reach the provider preferences only when size is set; ptime, vpn,
		// newkey and pref are trimmed, and the rest are stored as they are.
		if (DataParsing.size != null) {
			prefProviderWrapper.setPreferenceStringValue("ptime", DataParsing.size.trim());
			prefProviderWrapper.setPreferenceStringValue("vpn", DataParsing.vpn.trim());
			prefProviderWrapper.setPreferenceStringValue("newkey", DataParsing.newkey.trim());
			prefProviderWrapper.setPreferenceStringValue("en_pref", DataParsing.en_pref);
			prefProviderWrapper.setPreferenceStringValue("pref", DataParsing.prefix.trim());
			prefProviderWrapper.setPreferenceStringValue("webcdr", DataParsing.webcdr);

			prefWrapper.resetAllDefaultValues();

			// sprt and rtrp are written only when present, so earlier stored values survive
			// otherwise.
			if (DataParsing.sprt != null)
				prefProviderWrapper.setPreferenceStringValue("sprt", DataParsing.sprt);

			if (DataParsing.rtrp != null)
				prefProviderWrapper.setPreferenceStringValue("rtrp", DataParsing.rtrp);

			prefProviderWrapper.setPreferenceStringValue("balance", DataParsing.bal_url);
		}

		tabWidget = getTabWidget();

		tabHost = getTabHost();

		// Tabs are added in order, giving index 0 call logs, 1 dialer, 2 contacts, 3 SMS and 4
		// More; setCurrentTab here and in onResume rely on these indices.
		Intent intent = new Intent().setClass(this, CallLogsActivity.class);
		Calls_icon = R.drawable.ic_tab_recents_selector;
		View tabViewrecents = createTabView(this, "", Calls_icon);
		TabHost.TabSpec spec = tabHost.newTabSpec("tab1").setIndicator(tabViewrecents).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, Dialerpage.class);
		dialer_icon = R.drawable.ic_tab_dialer_selector;
		View tabViewdialer = createTabView(this, "", dialer_icon);
		spec = tabHost.newTabSpec("tab2").setIndicator(tabViewdialer).setContent(intent);
		tabHost.addTab(spec);
		// This intent will invoke the Contacts Tab
		intent = new Intent().setClass(this, ContactsActivity.class);
		// create the view for third tab
		contacts_icon = R.drawable.ic_tab_contacts_selector;
		View tabViewconts = createTabView(this, "", contacts_icon);

		spec = tabHost.newTabSpec("tab3").setIndicator(tabViewconts).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, SmsChat.class);
		sms_icon = R.drawable.ic_tab_sms_selector;
		View tabViewsms = createTabView(this, "", sms_icon);

		spec = tabHost.newTabSpec("tab4").setIndicator(tabViewsms).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, More.class);
		more_icon = R.drawable.ic_tab_exit_selector;
		View tabViewExit = createTabView(this, "", more_icon);
		spec = tabHost.newTabSpec("tab5").setIndicator(tabViewExit).setContent(intent);
		tabHost.addTab(spec);

		// Opens on the dialer tab.
		tabHost.setCurrentTab(1);
	}

	/**
	 * Shows only the icon, set as the background of the centered title view.
	 */
	private static View createTabView(final Context context, final String text, final int image) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_custom, null, false);
		TextView tv = (TextView) view.findViewById(R.id.tabTitleText);
		tv.setBackgroundResource(image);
		tv.setGravity(Gravity.CENTER);
		return view;
	}

	@Override
	protected void onResume() {

		prefProviderWrapper = new PreferencesProviderWrapper(this);
		System.out.println("value is " + prefProviderWrapper.getPreferenceStringValue("settabhost"));
		// A stored settabhost of 4 switches once to the More tab and is reset to 1, so later
		// resumes keep the current tab.
		if (prefProviderWrapper.getPreferenceStringValue("settabhost").equals("4")) {
			prefProviderWrapper.setPreferenceStringValue("settabhost", "1");

			tabHost.setCurrentTab(4);
		}

		// Binding runs on every resume, and BIND_AUTO_CREATE creates the service if it is not
		// running; the explicit start follows on a background thread.
		bound = bindService(new Intent("com.garradex.app.service.SipService"), connection, BIND_AUTO_CREATE);
		startSipService();

		super.onResume();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("number_call", numberToCall);
	}

	@Override
	protected void onDestroy() {
		try {
			// Unbinds when onResume bound the service, connected or not; errors during unbinding
			// are ignored.
			if (bound) {
				unbindService(connection);
			}
		} catch (Exception e) {
			// For now there not much to do here
		}
		Log.e("HomeSIP", "---DESTROY SIP HOME END---");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, CLOSE_MENU, 0, "Exit").setIcon(R.drawable.ic_lock_power_off);

		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Exit is allowed only when abc.txt is missing, empty or starts with a zero byte: a missing
	 * file throws and leaves i at 0, an empty file reads -1, and a first byte of 1 leads to the
	 * disconnect-first dialog.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int i = 0;

		try {

			FileInputStream fis = openFileInput("abc.txt");
			i = fis.read();
			fis.close();

		} catch (Exception e) {
		}
		if (i == 0 || i == -1) {

			switch (item.getItemId()) {
				case CLOSE_MENU: {

					// With valid incoming connections, exit waits for confirmation and OK also
					// sets has_been_quit; otherwise the app exits at once after a toast naming any
					// incoming networks, without setting that flag.
					if (prefProviderWrapper.isValidConnectionForIncoming()) {

						final Dialog dialog = new Dialog(this);

						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

						dialog.setContentView(R.layout.dialog);

						Button btn_ok = (Button) dialog.findViewById(R.id.btn_alert_ok);

						Button btn_cancel = (Button) dialog.findViewById(R.id.btn_alert_cancel);

						btn_ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
								exit_dialog();
							}
						});

						btn_cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

						dialog.show();
						return true;
					}
					ArrayList<String> allIncomingNames = prefProviderWrapper.getAllIncomingNetworks();
					if (allIncomingNames.size() > 0) {
						String notifString = getString(R.string.disconnect_and_will_restart, TextUtils.join(", ", allIncomingNames));
						Toast.makeText(this, notifString, Toast.LENGTH_LONG).show();
					}

					exit_dialog();

					return true;
				}
				case ACCOUNTS_MENU: {
					Intent settingsActivity = new Intent(getBaseContext(), Login.class);
					startActivity(settingsActivity);
					return true;
				}

			}

		} else if (i != 0 || i != -1) // a call is still in progress
		{
			invokeCloseDialog("Please disconnect the call first");

		}
		// Reached for unmatched items and for the blocked case, which has already shown its
		// dialog.
		return super.onOptionsItemSelected(item);

	}

	/**
	 * The service start runs off the UI thread, and postStartSipService then runs on that same
	 * background thread.
	 */
	private void startSipService() {

		Thread t = new Thread("StartSip") {
			public void run() {
				// Ensure sip stack is started
				Intent serviceIntent = new Intent("com.garradex.app.service.SipService");
				serviceIntent.putExtra("outgoing_activity", new ComponentName(HomeSIP.this, HomeSIP.class));
				startService(serviceIntent);
				postStartSipService();
			}
		};
		t.start();

	}

	protected void postStartSipService() {
		// firstTime is read before the flag is written, so defaults are reset only on a run where
		// has_already_setup was still unset.
		boolean firstTime = !prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false);
		prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", true);

		if (firstTime) {
			// On first start, ensures preferences have default values set
			prefProviderWrapper.resetAllDefaultValues();
		}
	}

	@Override
	public void onBackPressed() {

		prefProviderWrapper.getPreferenceStringValue("tab_num", "1");
		prefProviderWrapper.getPreferenceBooleanValue("back", false);

		int i = 0;

		try {

			FileInputStream fis = openFileInput("abc.txt");
			i = fis.read();
			fis.close();

		} catch (Exception e) {
		}
		// Same abc.txt gate as the exit menu item, but both outcomes go through the confirmation
		// dialog.
		if (i == 0 || i == -1) {
			invokeCloseDialog(this.getString(R.string.disconnect_and_incoming_explaination));
		} else if (i != 0 || i != -1) // a call is still in progress
		{
			invokeCloseDialog("Please disconnect the call first");

		}
	}

	/**
	 * Shows a confirmation with msg as its title; OK decides by the text, only dismissing when msg
	 * starts with Please and otherwise setting has_been_quit and exiting, so rewording either
	 * message changes what OK does.
	 */
	private void invokeCloseDialog(final String msg) {
		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dialog);

		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_alert_title);

		Button btn_ok = (Button) dialog.findViewById(R.id.btn_alert_ok);

		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_alert_cancel);

		tv_title.setText(msg);

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (msg.startsWith("Please")) {
					dialog.dismiss();
				} else {
					prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
					exit_dialog();
				}
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Deregisters through the bound service when connected, printing a RemoteException without
	 * stopping the exit, then always broadcasts ACTION_OUTGOING_UNREGISTER naming this activity
	 * and finishes.
	 */
	private void exit_dialog() {

		Log.d("HomeSIP", "True disconnection...");

		try {
			if (service != null) {
				service.setAccountRegistration(1, 0);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent("com.garradex.app.service.ACTION_OUTGOING_UNREGISTER");
		intent.putExtra("outgoing_activity", new ComponentName(HomeSIP.this, HomeSIP.class));
		sendBroadcast(intent);
		finish();
	}

}
