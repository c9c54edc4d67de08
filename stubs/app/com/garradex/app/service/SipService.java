// Stand-in for the SIP stack: no SIP is spoken; registration and calls are simulated. An incoming call is injected by starting the service with extra "incoming_number" (the caller's number).
// While a call is up, an ongoing notification leads back to the in-call screen, as an engine's does.
package com.garradex.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.garradex.app.api.ISipService;
import com.garradex.app.api.SipCallSession;
import com.garradex.app.api.SipProfile;
import com.garradex.app.db.CallLogsDBManager;
import com.garradex.app.db.DBProvider;
import com.garradex.app.ui.incall.InCallActivity;
import com.garradex.app.utils.Log;
import com.garradex.app.utils.PreferencesProviderWrapper;

import java.io.FileOutputStream;
import java.io.IOException;

public class SipService extends Service {

	private static final String THIS_FILE = "SipService";

	/** Sent when "reg_status" changes. */
	public static final String ACTION_REGISTRATION_CHANGED = "com.garradex.app.service.REGISTRATION_CHANGED";
	/** Sent when the call changes; extra EXTRA_CALL_INFO holds the SipCallSession. */
	public static final String ACTION_CALL_CHANGED = "com.garradex.app.service.CALL_CHANGED";
	public static final String EXTRA_CALL_INFO = "call_info";
	public static final String EXTRA_INCOMING_NUMBER = "incoming_number";
	/** Milliseconds before the far end answers an outgoing call. */
	public static final long ANSWER_DELAY = 2000;
	private static final int CALL_NOTIFICATION = 1;

	private static SipCallSession currentCall;
	/** Digits sent by sendDtmf during the current call, e.g. "1#". */
	public static String dtmfSent = "";

	private PreferencesProviderWrapper prefs;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String callNumber;
	private long callStartMillis;

	/** The last call (null before any), also after it ended (state 6). */
	public static SipCallSession getCurrentCall() {
		return currentCall;
	}

	/** No video. */
	public static void setVideoWindow(int callId, SurfaceView window, boolean local) {
	}

	private final BroadcastReceiver unregisterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setRegistered(false);
		}
	};

	private final Runnable farEndAnswers = new Runnable() {
		public void run() {
			confirm();
		}
	};

	private final ISipService.Stub binder = new ISipService.Stub() {

		public void setAccountRegistration(int accountId, int renew) {
			setRegistered(renew != 0 && hasAccount());
		}

		public void makeCallWithOptions(String callee, int accountId, Bundle options) {
			prefs.setPreferenceStringValue("LastCall", callee);
			startCall(callee, false);
			handler.postDelayed(farEndAnswers, ANSWER_DELAY);
		}

		public void confAdjustTxLevel(int port, float value) {
		}

		public void confAdjustRxLevel(int port, float value) {
		}

		public void hangup(int callId, int code) {
			endCall();
		}

		public void answer(int callId, int code) {
			confirm();
		}

		public void sendDtmf(int callId, int keyCode) {
			dtmfSent += keyCode == KeyEvent.KEYCODE_STAR ? "*" : keyCode == KeyEvent.KEYCODE_POUND ? "#"
					: String.valueOf(keyCode - KeyEvent.KEYCODE_0);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = new PreferencesProviderWrapper(this);
		currentCall = null;
		// a new engine has no call up, whatever an earlier run left
		prefs.setPreferenceStringValue("totalCalls", "0");
		writeCallFlag(false);
		updateNotification();
		registerReceiver(unregisterReceiver, new IntentFilter("com.garradex.app.service.ACTION_OUTGOING_UNREGISTER"),
				Context.RECEIVER_NOT_EXPORTED);
		setRegistered(hasAccount());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String incoming = intent == null ? null : intent.getStringExtra(EXTRA_INCOMING_NUMBER);
		if (incoming != null) {
			startCall(incoming, true);
		} else {
			setRegistered(hasAccount());
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(unregisterReceiver);
		super.onDestroy();
	}

	private boolean hasAccount() {
		return SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION) != null;
	}

	private void setRegistered(boolean registered) {
		prefs.setPreferenceStringValue("reg_status", registered ? "Registered" : "Not registered");
		sendBroadcast(new Intent(ACTION_REGISTRATION_CHANGED));
	}

	private void startCall(String number, boolean incoming) {
		SipCallSession call = new SipCallSession();
		call.callId = currentCall == null ? 1 : currentCall.callId + 1;
		call.callState = incoming ? 2 : 1;
		call.incoming = incoming;
		call.remoteContact = "sip:" + number;
		currentCall = call;
		callNumber = number;
		callStartMillis = System.currentTimeMillis();
		dtmfSent = "";
		prefs.setPreferenceStringValue("totalCalls", "1");
		prefs.setPreferenceBooleanValue("call_disconnected", false);
		writeCallFlag(true);
		updateNotification();
		startActivity(new Intent(this, InCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(EXTRA_CALL_INFO, call));
	}

	private void confirm() {
		currentCall.callState = 5;
		currentCall.connectStart = SystemClock.elapsedRealtime();
		notifyCall();
	}

	/** Hang up or decline: an incoming call never answered is logged as type 3. */
	private void endCall() {
		handler.removeCallbacks(farEndAnswers);
		SipCallSession call = currentCall;
		boolean answered = call.connectStart != 0;
		long seconds = answered ? (SystemClock.elapsedRealtime() - call.connectStart) / 1000 : 0;
		int type = !call.incoming ? 2 : answered ? 1 : 3;
		call.callState = 6;
		call.lastStatusComment = "Call ended";
		CallLogsDBManager db = new CallLogsDBManager(this);
		db.open();
		db.addRow(callNumber, callStartMillis, seconds, type);
		db.close();
		prefs.setPreferenceStringValue("totalCalls", "0");
		prefs.setPreferenceBooleanValue("call_disconnected", true);
		writeCallFlag(false);
		notifyCall();
	}

	private void notifyCall() {
		sendBroadcast(new Intent(ACTION_CALL_CHANGED).putExtra(EXTRA_CALL_INFO, currentCall));
		updateNotification();
	}

	/**
	 * While a call is up: an ongoing notification whose tap shows the in-call screen with the call
	 * as it is now, bringing back the one already open. Gone when no call is up.
	 */
	private void updateNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (currentCall == null || currentCall.isAfterEnded()) {
			manager.cancel(CALL_NOTIFICATION);
			return;
		}
		Intent show = new Intent(this, InCallActivity.class).putExtra(EXTRA_CALL_INFO, currentCall)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		manager.notify(CALL_NOTIFICATION, new Notification.Builder(this).setSmallIcon(android.R.drawable.sym_action_call)
				.setContentTitle(callNumber).setContentText("Call in progress")
				.setOngoing(true).setContentIntent(PendingIntent.getActivity(this, 0, show, PendingIntent.FLAG_UPDATE_CURRENT))
				.build());
	}

	/** abc.txt: first byte 1 while a call is up, empty after. */
	private void writeCallFlag(boolean up) {
		try {
			FileOutputStream fos = openFileOutput("abc.txt", MODE_PRIVATE);
			if (up) {
				fos.write(1);
			}
			fos.close();
		} catch (IOException e) {
			Log.e(THIS_FILE, "abc.txt: " + e);
		}
	}
}
