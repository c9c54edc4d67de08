/*
 * Shows an InCallCard for one SipCallSession and keeps it current. The call in the launching
 * intent is applied in onCreate, and each call-changed broadcast from SipService replaces it; once
 * a call is past its end, the activity finishes. Taps on the card come back through onTrigger and
 * go to HomeSIP.service or to the AudioManager. The receiver and the card are released in
 * onDestroy.
 */
package com.garradex.app.ui.incall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import com.garradex.app.api.SipCallSession;
import com.garradex.app.service.SipService;
import com.garradex.app.ui.HomeSIP;
import com.garradex.app.utils.Log;

/**
 * The in-call screen: an InCallCard following the engine's call, its actions sent to the engine
 * or the AudioManager. Finishes when the call is disconnected.
 */
public class InCallActivity extends Activity implements IOnCallActionTrigger {

	private static final String THIS_FILE = "InCallActivity";

	private InCallCard card;

	private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setCall((SipCallSession) intent.getParcelableExtra(SipService.EXTRA_CALL_INFO));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		card = new InCallCard(this, null);
		card.setOnTriggerListener(this);
		setContentView(card);
		// Registered before the intent's call is applied; RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out.
		registerReceiver(callReceiver, new IntentFilter(SipService.ACTION_CALL_CHANGED), RECEIVER_NOT_EXPORTED);
		setCall((SipCallSession) getIntent().getParcelableExtra(SipService.EXTRA_CALL_INFO));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(callReceiver);
		card.terminate();
		super.onDestroy();
	}

	private void setCall(SipCallSession call) {
		// The card is updated even for an ended call, so its final state is set before finish().
		card.setCallState(call);
		if (call.isAfterEnded()) {
			finish();
		}
	}

	@Override
	public void onTrigger(int whichAction, SipCallSession call) {
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		try {
			switch (whichAction) {
			case 1: // hang up
				// Hang up and decline both end the call, with status 0 and 603; answer sends 200.
				HomeSIP.service.hangup(call.getCallId(), 0);
				break;
			case 2: // answer
				HomeSIP.service.answer(call.getCallId(), 200);
				break;
			case 3: // decline
				HomeSIP.service.hangup(call.getCallId(), 603);
				break;
			case 4: // mute on / off
			case 5:
				// Each pair of codes sets one flag: 4 mutes the microphone and 5 unmutes it, and 8
				// and 9 below work the same way for the speaker.
				audio.setMicrophoneMute(whichAction == 4);
				break;
			case 8: // speaker on / off
			case 9:
				audio.setSpeakerphoneOn(whichAction == 8);
				break;
			case 13: // contacts tab, the call stays up
			case 14: // SMS tab, the call stays up
				// Switches HomeSIP's tab to 2 for contacts or 3 for SMS, then brings the existing
				// HomeSIP forward instead of starting a new one.
				HomeSIP.getInstance().getTabHost().setCurrentTab(whichAction == 13 ? 2 : 3);
				startActivity(new Intent(this, HomeSIP.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				break;
			case 18:
				showDtmfKeypad(call.getCallId());
				break;
			// Other codes, 23 among them, do nothing here.
			default:
				break;
			}
		} catch (RemoteException e) {
			// When the engine can't be reached, the error is only logged and the action is
			// dropped.
			Log.e(THIS_FILE, "Engine not reachable: " + e);
		}
	}

	/** Keys 0-9, * and #; each press goes to the engine. */
	private void showDtmfKeypad(final int callId) {
		GridLayout grid = new GridLayout(this);
		grid.setColumnCount(3);
		String keys = "123456789*0#";
		for (int i = 0; i < keys.length(); i++) {
			final char key = keys.charAt(i);
			Button button = new Button(this);
			button.setText(String.valueOf(key));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Digit keycodes are consecutive, so '7' gives KEYCODE_0 + 7, which is
					// KEYCODE_7.
					int keyCode = key == '*' ? KeyEvent.KEYCODE_STAR : key == '#' ? KeyEvent.KEYCODE_POUND
							: KeyEvent.KEYCODE_0 + (key - '0');
					try {
						HomeSIP.service.sendDtmf(callId, keyCode);
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Engine not reachable: " + e);
					}
				}
			});
			grid.addView(button);
		}
		// The dialog stays open between presses so several tones can be sent; cancel only closes
		// it.
		new AlertDialog.Builder(this).setView(grid).setNegativeButton(android.R.string.cancel, null).show();
	}
}
