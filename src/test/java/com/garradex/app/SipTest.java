/*
 * Tests of the SIP calling flow: the registration display, placing and receiving calls, the
 * in-call controls, and what outlives the in-call screen. The tests read the engine field for the
 * current call, its state and the DTMF it was sent. Helpers read back what the app keeps: default
 * shared preferences, the first byte of the private file abc.txt, and the local call log rows for
 * a number.
 */
package com.garradex.app;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.garradex.app.db.CallLogsDBManager;
import com.garradex.app.ui.CallLogsActivity;
import com.garradex.app.ui.Dialerpage;
import com.garradex.app.ui.HomeSIP;
import com.garradex.app.ui.SmsChat;
import com.garradex.app.ui.contacts.ContactsActivity;
import com.garradex.app.ui.incall.InCallActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SipTest extends AppTest {

	private Activity dial(String number) {
		type("screen_tab_dialer_editText_number", number);
		return click("screen_tab_dialer_button_audio");
	}

	private String pref(String key) {
		// String.valueOf turns a missing key into "null", so any preference can be compared as
		// text.
		return String.valueOf(PreferenceManager.getDefaultSharedPreferences(app).getAll().get(key));
	}

	/** The first byte of abc.txt, -1 when empty. */
	private int callFlag() throws Exception {
		try (FileInputStream in = app.openFileInput("abc.txt")) {
			return in.read();
		}
	}

	/** The local call log's "type/seconds" for a number, sorted. */
	private List<String> logged(String number) {
		CallLogsDBManager db = new CallLogsDBManager(app);
		db.open();
		List<String> out = new ArrayList<>();
		for (ArrayList<Object> row : db.getAllRowsAsArraysAllNums(number))
			out.add(row.get(4) + "/" + row.get(3));
		db.close();
		// Sorting makes the result independent of the order in which the rows were read.
		Collections.sort(out);
		return out;
	}

	@Test
	public void homeTabsOpenOnDialerWithEngineBound() {
		assertTrue(signIn("1111", "alice", "alice123") instanceof HomeSIP);
		assertTrue(current() instanceof Dialerpage);
		assertNotNull(HomeSIP.service);
	}

	@Test
	public void smsAndMoreTabsKeepTheirScreens() {
		signIn("1111", "alice", "alice123");
		tab(3);
		Activity sms = current();
		tab(4);
		tab(3);
		// Coming back to tab 3 gives the very same activity, not a new one.
		assertSame(sms, current());
	}

	@Test
	public void registrationShownAndFollowed() throws Exception {
		signIn("1111", "alice", "alice123");
		assertTrue(texts().contains("Registered"));
		tab(0);
		assertTrue(current() instanceof CallLogsActivity);
		assertTrue(texts().contains("Registered"));
		HomeSIP.service.setAccountRegistration(1, 0); // the engine loses the registration
		// settle lets the registration change reach the screen before the label is checked.
		settle();
		assertFalse(texts().contains("Registered"));
	}

	@Test
	public void callButtonNeedsRegistered() throws Exception {
		signIn("1111", "alice", "alice123");
		HomeSIP.service.setAccountRegistration(1, 0);
		settle();
		assertFalse(texts().contains("Registered"));
		// The refused dial leaves the tab host on top and the engine with no call.
		assertTrue(dial("4420712") instanceof HomeSIP);
		assertEquals("Please Register", toast());
		assertEquals(null, engine.getCurrentCall());
	}

	@Test
	public void outgoingCallScreenAndItsActions() throws Exception {
		signIn("1111", "alice", "alice123");
		assertTrue(dial("4420712") instanceof InCallActivity);
		assertTrue(texts().contains("4420712"));
		assertTrue(texts().contains("Calling"));
		// Placing the call stores the number as LastCall, counts one call and writes 1 as the
		// first byte of abc.txt. Ending it below sets the count back to 0 and leaves abc.txt
		// empty.
		assertEquals("4420712", pref("LastCall"));
		assertEquals("1", pref("totalCalls"));
		assertEquals(1, callFlag());
		pass(2); // the far end answers
		assertTrue(texts().contains("Connected"));
		assertEquals(View.VISIBLE, view("elapsedTime").getVisibility());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		click("speaker_nn");
		assertTrue(audio.isSpeakerphoneOn());
		click("speaker_nn");
		assertFalse(audio.isSpeakerphoneOn());
		click("mute_nn");
		assertTrue(audio.isMicrophoneMute());
		click("mute_nn");
		assertFalse(audio.isMicrophoneMute());

		click("dialpadButton2");
		// Clicks every touchable button labelled 1 or #; the engine must have received them as
		// "1#".
		for (View b : root().getTouchables())
			if (b instanceof Button && (((Button) b).getText().equals("1") || ((Button) b).getText().equals("#")))
				b.performClick();
		assertEquals("1#", engine.dtmfSent);
		// android.R.id.button2, the dialog's negative button, closes the dialpad before the
		// hang-up.
		root().findViewById(android.R.id.button2).performClick();

		pass(3);
		assertTrue(click("endButton") instanceof HomeSIP);
		assertEquals(6, engine.getCurrentCall().getCallState());
		// The single log entry ends in 3, the seconds passed after the answer.
		assertEquals(Collections.singletonList("2/3"), logged("4420712"));
		assertEquals("0", pref("totalCalls"));
		assertEquals("true", pref("call_disconnected"));
		assertEquals(-1, callFlag());
	}

	@Test
	public void incomingAnsweredThenHungUpVersusDeclined() {
		signIn("1111", "alice", "alice123");
		assertTrue(incoming("5559876") instanceof InCallActivity);
		assertTrue(texts().contains("Incoming call"));
		click("answerButton");
		assertTrue(texts().contains("Connected"));
		// Once the call is answered, the answer button is gone from the screen.
		assertEquals(null, view("answerButton"));
		pass(4);
		assertTrue(click("endButton") instanceof HomeSIP); // hang up

		incoming("5559876");
		assertTrue(click("endButton") instanceof HomeSIP); // decline
		// The answered call is logged with 4 seconds, matching pass(4), and the declined call with
		// 0; the two rows carry different types.
		assertEquals(List.of("1/4", "3/0"), logged("5559876"));
	}

	@Test
	public void exitAndNewCallRefusedDuringCall() {
		signIn("1111", "alice", "alice123");
		dial("5551234");
		pass(2);
		assertTrue(click("contacts_incall") instanceof HomeSIP); // the call stays up
		assertTrue(current() instanceof ContactsActivity);
		// The close menu and Back both show the same warning while a call is up, and each warning
		// is dismissed before the next check.
		menu(HomeSIP.CLOSE_MENU);
		assertTrue(texts().contains("Please disconnect the call first"));
		click("btn_alert_ok");
		back();
		assertTrue(texts().contains("Please disconnect the call first"));
		click("btn_alert_ok");
		tab(1);
		dial("5559999");
		assertEquals("Please disconnect the call first", toast());
		// The refused second dial leaves the app open and the first call's state unchanged.
		assertFalse(top().isFinishing());
		assertEquals(5, engine.getCurrentCall().getCallState());
	}

	@Test
	public void backLeavesTheCallUpAndTheNotificationLeadsBackToEndIt() {
		signIn("1111", "alice", "alice123");
		dial("4930123456");
		pass(2);
		// Back leaves the in-call screen but not the call, so a new dial is refused.
		assertTrue(back() instanceof HomeSIP);
		dial("5559999");
		assertEquals("Please disconnect the call first", toast());
		// The notification reopens the in-call screen for the running call.
		assertTrue(notification() instanceof InCallActivity);
		assertTrue(texts().contains("Connected"));
		assertEquals(View.VISIBLE, view("elapsedTime").getVisibility());
		click("endButton");
		// Ending the call removes its notification and frees the dialer for a new call.
		assertTrue(notifications().isEmpty());
		assertTrue(dial("5559999") instanceof InCallActivity);
	}

	@Test
	public void theSignalTimersEndWithTheCallAndTheScreen() throws Exception {
		// Threads are recorded before sign-in, so only Timer threads started during this test are
		// checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		signIn("1111", "alice", "alice123");
		dial("4930123456");
		pass(2);
		back(); // this screen goes, the call stays up
		notification();
		pass(2);
		click("endButton");
		// java.util.Timer names its threads "Timer-" and a number; each new one must stop within 2
		// seconds after the call ends.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && !before.contains(t)) {
				t.join(2000);
				assertFalse(t.isAlive());
			}
		// The shadow TelephonyManager is asked, by reflection, for listeners still registered for
		// signal strengths, and none may remain.
		Iterable<?> listening = ReflectionHelpers.callInstanceMethod(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)),
				"getListenersForFlags", ClassParameter.from(int.class, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS));
		assertFalse(listening.iterator().hasNext());
	}

	@Test
	public void smsButtonShowsTheSmsTabAndTheNotificationBringsBackTheSameScreen() {
		signIn("1111", "alice", "alice123");
		Activity inCall = dial("4930123456");
		// sms_incall shows the SMS chat inside the tabs while the call stays up.
		assertTrue(click("sms_incall") instanceof HomeSIP);
		assertTrue(current() instanceof SmsChat);
		assertEquals(1, engine.getCurrentCall().getCallState()); // the call stays up
		// The notification returns the same in-call activity rather than a new one.
		assertSame(inCall, notification());
		assertTrue(texts().contains("Calling"));
		assertTrue(click("endButton") instanceof HomeSIP);
	}

	@Test
	public void exitConfirmedUnregistersAndCloses() {
		Activity home = signIn("1111", "alice", "alice123");
		menu(HomeSIP.CLOSE_MENU);
		assertTrue(texts().contains("Do you want to exit?"));
		click("btn_alert_ok");
		assertTrue(home.isFinishing());
		// Confirming the exit finishes the home screen and leaves the stored status as Not
		// registered.
		assertEquals("Not registered", pref("reg_status"));
	}
}
