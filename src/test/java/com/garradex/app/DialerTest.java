/*
 * Robolectric tests of the dialer tab: key entry and the cursor, the rate label for a typed
 * prefix, placing and refusing calls, the network banner, swipes, the add-contact button and the
 * balance label. Every test signs in first with a brand PIN, username and password, because the
 * dialer only shows after that. The private helpers turn a string into dialer button clicks and
 * wrap a whole call, so the balance tests can read the label once the dialer shows again.
 */
package com.garradex.app;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.garradex.app.service.SipService;
import com.garradex.app.ui.CallLogsActivity;
import com.garradex.app.ui.HomeSIP;
import com.garradex.app.ui.Login;
import com.garradex.app.ui.incall.InCallActivity;
import com.garradex.host.ContactsProviderStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DialerTest extends AppTest {

	private EditText field() {
		return view("screen_tab_dialer_editText_number");
	}

	/**
	 * Returns a TextView's text as a plain String, so the rate and balance labels can be compared
	 * with string literals.
	 */
	private String shown(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void press(String keys) {
		// Maps each character to a button id: '*' to star, '#' to sharp, '<' to del, and a digit
		// to itself. So "1<" clicks button_1 and then button_del; any other character makes an id
		// from that character.
		for (char c : keys.toCharArray())
			click("screen_tab_dialer_button_" + (c == '*' ? "star" : c == '#' ? "sharp" : c == '<' ? "del" : "" + c));
	}

	/** Calls a number, hangs up, and comes back to the dialer through the recents tab. */
	private void callAndHangUp(String number) {
		press(number);
		click("screen_tab_dialer_button_audio");
		pass(2);
		click("endButton");
		// Leaving the dialer for tab 0 and coming back means the balance is read from the dialer
		// as it shows after the call.
		tab(0);
		tab(1);
	}

	@Test
	public void keysInsertAtCursorDeleteBeforeItAndStopAt25() {
		signIn("1111", "alice", "alice123");
		press("12345");
		// With "12345" and the cursor at 2, the star goes between 2 and 3, giving "12*345" with
		// the cursor at 3.
		field().setSelection(2);
		press("*");
		assertEquals("12*345", shown("screen_tab_dialer_editText_number"));
		// Each delete removes the character before the cursor: first the star, then the 2. That
		// leaves "1345" with the cursor at 1.
		press("<<");
		assertEquals("1345", field().getText().toString());
		assertEquals(1, field().getSelectionStart());
		// At position 0 there is nothing before the cursor, so delete leaves the text unchanged.
		field().setSelection(0);
		press("<");
		assertEquals("1345", field().getText().toString());
		field().setSelection(2);
		// A long press on delete clears everything before the cursor: with the cursor at 2, "1345"
		// becomes "45".
		longClick("screen_tab_dialer_button_del");
		assertEquals("45", field().getText().toString());
		field().setSelection(2);
		// With the cursor at the end, a long press empties the field for the length check.
		longClick("screen_tab_dialer_button_del");
		// Of the 27 keys only 25 characters are kept: the sharp and the first 24 digits.
		press("#12345678901234567890123456");
		assertEquals("#123456789012345678901234", field().getText().toString());
	}

	@Test
	public void rateShowsForTheLongestPrefixAndClearsWithoutOne() {
		signIn("1111", "alice", "alice123");
		press("999");
		// No rate matches 999, so the label stays empty.
		assertEquals("", shown("prefix_values"));
		longClick("screen_tab_dialer_button_del");
		press("4420");
		assertEquals("London 0.05/min", shown("prefix_values"));
		press("71");
		// 442071 has a longer rated prefix than 4420, and its rate replaces London's.
		assertEquals("London Central 0.03/min", shown("prefix_values"));
		press("<<<");
		// Three deletes leave 442, shorter than any rated prefix, and the label empties.
		assertEquals("", shown("prefix_values"));
		press("07");
		field().setSelection(0);
		// A 9 put in front makes 944207, which matches nothing although 4420 is inside it, so
		// prefixes count only from the first digit.
		press("9");
		assertEquals("", shown("prefix_values"));
	}

	@Test
	public void callPlacesTheNumberAndAnEmptyFieldRecallsTheLast() {
		signIn("1111", "alice", "alice123");
		click("screen_tab_dialer_button_audio");
		// With nothing typed and no earlier call, the call button leaves the field empty.
		assertEquals("", field().getText().toString());
		press("5551234");
		assertTrue(click("screen_tab_dialer_button_audio") instanceof InCallActivity);
		// The engine receives the typed number with a sip: scheme in front.
		assertEquals("sip:5551234", SipService.getCurrentCall().getRemoteContact());
		pass(2);
		click("endButton");
		assertEquals("", field().getText().toString());
		click("screen_tab_dialer_button_audio");
		// After the hang-up the field is empty, and pressing call puts the last called number back
		// into it.
		assertEquals("5551234", field().getText().toString());
	}

	@Test
	public void callRefusedWhileNotRegisteredOrWithACallUp() throws Exception {
		signIn("1111", "alice", "alice123");
		press("5551234");
		HomeSIP.service.setAccountRegistration(1, 0); // the registrar drops the account
		follow();
		click("screen_tab_dialer_button_audio");
		assertEquals("Please Register", toast());
		HomeSIP.service.setAccountRegistration(1, 1);
		// The call is answered and then left through the contacts button, so it is still up when
		// the dialer tries to place a second one.
		incoming("5550000");
		click("answerButton");
		click("contacts_incall");
		tab(1);
		click("screen_tab_dialer_button_audio");
		assertEquals("Please disconnect the call first", toast());
		// The refused dial leaves the answered call as the current one.
		assertTrue(SipService.getCurrentCall().getRemoteContact().endsWith("5550000"));
	}

	@Test
	public void withoutAMobileRadioTheDialerFollowsWifi() {
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// With no mobile network info at all, only the Wi-Fi state decides the banner.
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		signIn("1111", "alice", "alice123");
		assertFalse(texts().contains("No Internet"));
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		tab(0);
		// Leaving the dialer and coming back makes it read the network again, and now it shows No
		// Internet.
		tab(1);
		assertTrue(texts().contains("No Internet"));
	}

	@Test
	public void swipeLeftOpensTheAccountScreenRightTheRecentsTab() {
		signIn("1111", "alice", "alice123");
		// Swipe 3 is the left swipe, as the start command maps it.
		assertTrue(swipe(3) instanceof Login);
		back();
		assertTrue(swipe(4) instanceof HomeSIP);
		assertTrue(current() instanceof CallLogsActivity);
		back();
		// Back from the recents tab asks about exiting instead of returning to the dialer.
		assertTrue(texts().contains("Do you want to exit?"));
	}

	@Test
	public void addContactOpensTheSystemInsertScreenWithTheNumber() {
		signIn("1111", "alice", "alice123");
		click("screen_tab_dialer_button_video");
		// With an empty field the contact button launches nothing.
		assertNull(lastSystemIntent);
		press("5551234");
		click("screen_tab_dialer_button_video");
		assertEquals(ContactsContract.Intents.Insert.ACTION, lastSystemIntent.getAction());
		assertEquals("5551234", lastSystemIntent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void numberChosenInContactDetailsArrivesWithoutBracketsAndDashes() {
		ContactsProviderStub.addContact(app.getContentResolver(), "Dora", false, new String[] { "(555) 123-4567" },
				new int[] { 2 });
		signIn("1111", "alice", "alice123");
		tab(2);
		item("section_list_view", 1);
		item("list_contactdetails", 0);
		// The brackets and the dash are dropped but the space stays, so "(555) 123-4567" arrives
		// as "555 1234567".
		assertEquals("555 1234567", field().getText().toString());
	}

	@Test
	public void balanceAfterACallIsTheAccountsOwn() {
		signIn("1111", "bob", "bob456");
		// Before any call the label is empty; the finished call is what fills it with bob's
		// balance.
		assertEquals("", shown("balance"));
		callAndHangUp("5551234");
		assertEquals("Balance: 7.50", shown("balance"));
	}

	@Test
	public void wrongPasswordGetsNoBalance() {
		signIn("1111", "bob", "wrong");
		callAndHangUp("5551234");
		// The same call as for bob above, but with a wrong password the label stays empty after
		// it.
		assertEquals("", shown("balance"));
	}

	@Test
	public void balanceRefreshedAfterAnSms() {
		signIn("1111", "alice", "alice123");
		tab(3);
		click("addchat");
		type("et_entered_num", "5550000");
		click("btn_select_num");
		type("screen_chat_editText_compose", "hello");
		click("screen_chat_button_send");
		// button1 is Android's id for a dialog's positive button; it confirms the sent message
		// before the balance is checked.
		click("button1");
		back();
		tab(1);
		assertEquals("Balance: 24.90", shown("balance"));
	}
}
