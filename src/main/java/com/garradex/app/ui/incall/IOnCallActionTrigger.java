/*
 * Callback through which the in-call card reports one user action, as an int code, together with
 * its call.
 */
package com.garradex.app.ui.incall;

import com.garradex.app.api.SipCallSession;

/**
 * Actions from InCallCard: 1 hang up, 2 answer, 3 decline, 4/5 mute on/off, 8/9 speaker on/off,
 * 13 contacts, 14 SMS, 18 DTMF keypad, 23 call jump.
 */
public interface IOnCallActionTrigger {

	void onTrigger(int whichAction, SipCallSession call);
}
