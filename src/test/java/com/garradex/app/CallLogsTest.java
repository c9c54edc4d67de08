/*
 * Checks the recents tab. After Refresh it is expected to show the signed-in user's records from
 * the operator server; tapping a row starts a call, and long-pressing a row opens
 * CallLogs_historyActivity. Several tests sign in a second user from the account screen, then
 * check that a list already shown has not changed underneath its ListView.
 */
package com.garradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.ListView;

import com.garradex.app.service.SipService;
import com.garradex.app.ui.CallLogs_historyActivity;
import com.garradex.app.ui.HomeSIP;
import com.garradex.app.ui.incall.InCallActivity;
import com.garradex.host.ContactsProviderStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CallLogsTest extends AppTest {

	/** The recents tab after Refresh. */
	private List<String> refreshed() {
		// Tab 0 is the recents tab; its list is loaded by the Refresh button.
		tab(0);
		click("refresh");
		return texts();
	}

	private int rows(String list) {
		ListView l = view(list);
		// A list that was never given an adapter counts as zero rows.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	@Test
	public void refreshListsTheAccountsRecordsAndATapCallsTheNumber() {
		signIn("1111", "alice", "alice123");
		List<String> shown = refreshed();
		// Each record is expected as four texts: number, time, duration as hours : minutes :
		// seconds, and cost, so 01 : 02 : 05 is one hour, two minutes and five seconds.
		assertEquals(Arrays.asList("442071234567", "2024-01-05 10:00:00", "01 : 02 : 05", "1.85", "5551234",
				"2024-01-06 11:30:00", "00 : 01 : 05", "0.02", "15550100", "2024-01-07 09:15:00", "00 : 00 : 00", "0.00"),
				shown.subList(shown.indexOf("Refresh") + 1, shown.size()));
		// Row 1 is the second record, so the call goes to its number with a sip: prefix.
		assertTrue(item("list", 1) instanceof InCallActivity);
		assertEquals("sip:5551234", SipService.getCurrentCall().getRemoteContact());
	}

	@Test
	public void aUserWithNoRecordsGetsAnEmptyList() {
		signIn("1111", "carol", "carol789");
		refreshed();
		assertEquals(0, rows("list"));
	}

	@Test
	public void aRefusedAnswerKeepsTheLastList() {
		signIn("1111", "bob", "bob456");
		assertTrue(refreshed().contains("5559876"));
		// the account screen (dialer swipe left) now holds a user the records service does not know
		tab(1);
		swipe(3);
		type("brandpin", "1111");
		type("screen_identity_editText_impi", "zed");
		type("screen_identity_editText_password", "zed1");
		click("screen_identity_btnsubmit");
		List<String> shown = refreshed();
		// The unknown user's refresh is refused, and the list still holds the earlier single
		// record.
		assertTrue(shown.contains("5559876") && shown.contains("00 : 02 : 05"));
		assertEquals(1, rows("list"));
	}

	@Test
	public void aRefreshLeavesTheListAlreadyShownAsItIs() {
		signIn("1111", "alice", "alice123");
		refreshed();
		// ListView.getCount() reports the count cached at its last data change, so comparing it
		// later with the adapter's live count shows whether the data moved underneath this list.
		ListView shown = ((ListActivity) current()).getListView();
		tab(1);
		swipe(3);
		type("brandpin", "1111");
		type("screen_identity_editText_impi", "carol");
		type("screen_identity_editText_password", "carol789");
		click("screen_identity_btnsubmit");
		refreshed();
		assertEquals(0, rows("list"));
		assertEquals(shown.getCount(), shown.getAdapter().getCount()); // the first home's list keeps its rows
	}

	@Test
	public void aCallFromTheDialerLeavesTheRecentsListAsItIs() {
		signIn("1111", "alice", "alice123");
		refreshed();
		ListView shown = ((ListActivity) current()).getListView();
		tab(1);
		type("screen_tab_dialer_editText_number", "5551234");
		click("screen_tab_dialer_button_audio");
		click("endButton");
		// The same check, after a call placed and ended from the dialer tab.
		assertEquals(shown.getCount(), shown.getAdapter().getCount());
	}

	@Test
	public void historyKeepsItsRowsWhenTheScreenIsRecreated() {
		signIn("1111", "alice", "alice123");
		type("screen_tab_dialer_editText_number", "5551234");
		click("screen_tab_dialer_button_audio");
		click("endButton");
		refreshed();
		Activity history = longItem("list", 1);
		// A second history screen, built from the same intent and then recreated, must still show
		// the one row.
		ActivityController<? extends Activity> turned = Robolectric.buildActivity(history.getClass(), history.getIntent()).setup().recreate();
		assertEquals(1, ((ListView) turned.get().findViewById(R.id.list_callloghistory)).getAdapter().getCount());
	}

	@Test
	public void historyListsEveryCallOfThatNumberOnlyAndCalls() throws Exception {
		// The seeded contact owns this number, so the history screen is expected to show the
		// contact's name.
		ContactsProviderStub.addContact(app.getContentResolver(), "Anna", false, new String[] { "5551234" }, new int[] { 2 });
		signIn("1111", "alice", "alice123");
		for (String number : new String[] { "5551234", "5553333" }) {
			type("screen_tab_dialer_editText_number", number);
			click("screen_tab_dialer_button_audio");
			pass(2);
			click("endButton");
		}
		incoming("5551234");
		click("answerButton");
		click("endButton");
		incoming("5551234");
		click("endButton"); // declined: missed
		refreshed();
		assertTrue(longItem("list", 1) instanceof CallLogs_historyActivity);
		assertTrue(texts().contains("Anna"));
		ListView list = view("list_callloghistory");
		List<String> icons = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			// Only calls to the long-pressed number appear; the other dialled number does not.
			assertEquals("5551234", row.get("numberView"));
			icons.add((String) row.get("typeView"));
		}
		// Both sides are sorted, so the check ignores row order and needs exactly one incoming,
		// one outgoing and one missed icon.
		icons.sort(null);
		List<String> types = new ArrayList<>();
		for (int icon : new int[] { android.R.drawable.sym_call_incoming, android.R.drawable.sym_call_outgoing,
				android.R.drawable.sym_call_missed })
			types.add(Integer.toString(icon));
		types.sort(null);
		assertEquals(types, icons);

		HomeSIP.service.setAccountRegistration(1, 0); // the registrar drops the account
		// follow() lets the registration change reach the history screen before its call button is
		// tapped.
		follow();
		click("btn_calllg_history_call");
		assertEquals("Please Register", toast());
		HomeSIP.service.setAccountRegistration(1, 1);
		follow();
		// With the account dropped, the button only shows a toast; once the account is registered
		// again, the same button opens InCallActivity.
		assertTrue(click("btn_calllg_history_call") instanceof InCallActivity);
		assertEquals("sip:5551234", SipService.getCurrentCall().getRemoteContact());
	}
}
