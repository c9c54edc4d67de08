/*
 * Tests of the SMS tab: starting a chat with a typed or picked number, sending, the result dialog,
 * the conversation list and deleting from it. seed runs before every test and adds Anna with two
 * numbers and Bob with one, so pickers and lists show known names. chatWith opens a chat through
 * the add-chat screen, and send types a message and sends it. ok presses the latest alert's
 * positive button and follows where it leads, and smsTab leaves the tab and returns so its list is
 * read afresh.
 */
package com.garradex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.garradex.app.db.SmsDBManager;
import com.garradex.app.ui.Dialerpage;
import com.garradex.app.ui.Select_contact_message;
import com.garradex.app.ui.Sms_history_Activity;
import com.garradex.host.ContactsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class SmsTest extends AppTest {

	@Before
	public void seed() {
		ContactsProviderStub.addContact(app.getContentResolver(), "Anna", false, new String[] { "5551234", "5552222" },
				new int[] { 2, 3 });
		ContactsProviderStub.addContact(app.getContentResolver(), "Bob", false, new String[] { "5553333" }, new int[] { 2 });
	}

	private void chatWith(String number) {
		tab(3);
		click("addchat");
		type("et_entered_num", number);
		click("btn_select_num");
	}

	private void send(String text) {
		type("screen_chat_editText_compose", text);
		click("screen_chat_button_send");
	}

	private void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow();
	}

	/** The SMS tab again, as it shows when the user comes back to it. */
	private ListView smsTab() {
		tab(2);
		tab(3);
		return view("list");
	}

	@Test
	public void sendToTypedNumberStoresListsAndRefreshesBalance() {
		signIn("1111", "alice", "alice123");
		tab(3);
		assertTrue(click("addchat") instanceof Select_contact_message);
		assertTrue(click("btn_select_num") instanceof Select_contact_message);
		// Without a number, the select button stays on the picker and shows a toast.
		assertEquals("Enter number", toast());
		type("et_entered_num", "5551234");
		assertTrue(click("btn_select_num") instanceof Sms_history_Activity);
		send("hi there");
		assertTrue(texts().contains("Your Message Sent Successfully"));
		ok();
		send("second");
		ok();
		// The chat shows the number, then both messages in the order sent, then the compose field
		// and Send.
		assertEquals(Arrays.asList("5551234", "hi there", "second", "[Message]", "Send"), texts());
		// Two sends leave the balance at 24.80; Dialerpage.bal is static, so it can be read while
		// the chat is on top.
		assertEquals("Balance: 24.80", Dialerpage.bal.getText().toString());
		back();
		// The tab has 2 rows, one per message, and names Anna because the seeded contact owns
		// 5551234.
		assertEquals(2, smsTab().getCount());
		assertTrue(texts().containsAll(Arrays.asList("Anna", "hi there", "second", "5551234")));
	}

	@Test
	public void sendLeavesTheChatFreeAndTheChatOutlivesARotation() {
		signIn("1111", "alice", "alice123");
		chatWith("5551234");
		type("screen_chat_editText_compose", "hi");
		// performClick is called directly on the view, and no result dialog exists yet; settle
		// lets the send finish so ok has a dialog to press.
		view("screen_chat_button_send").performClick(); // the screen is free while the server answers
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		settle();
		ok();
		// After the rotation the chat still lists the message that was sent.
		assertTrue(rotate() instanceof Sms_history_Activity);
		assertEquals(Arrays.asList("5551234", "hi", "[Message]", "Send"), texts());
	}

	@Test
	public void pickContactOrOneOfItsNumbers() {
		signIn("1111", "alice", "alice123");
		tab(3);
		click("addchat");
		// The picker shows its title, OK, the number field, then the seeded contacts by name.
		assertEquals(Arrays.asList("Select Contact", "OK", "[Enter number]", "Anna", "Bob"), texts());
		item("list", 0);
		// Anna has two numbers, so picking her asks which one, and item 1 is 5552222. Bob has one
		// and opens the chat directly.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(follow() instanceof Sms_history_Activity);
		assertTrue(texts().contains("5552222"));
		back();
		click("addchat");
		assertTrue(item("list", 1) instanceof Sms_history_Activity);
		assertTrue(texts().contains("5553333"));
	}

	@Test
	public void smsTabGroupsTheAccountsMessagesAndDeletesOneOrAll() {
		SmsDBManager db = new SmsDBManager(app);
		// Three messages for alice over two numbers and one for bob; only alice's may show after
		// she signs in.
		db.addRow("5551234", "a1", "01/02/14 10:00:00 AM", "alice");
		db.addRow("5559999", "b1", "01/02/14 10:01:00 AM", "alice");
		db.addRow("5551234", "a2", "01/02/14 10:02:00 AM", "alice");
		db.addRow("5558888", "not hers", "01/02/14 10:03:00 AM", "bob");
		signIn("1111", "alice", "alice123");
		ListView list = smsTab();
		assertEquals(3, list.getCount());
		assertFalse(texts().contains("not hers"));
		int anna = texts().indexOf("a1");
		// Each row spans 4 texts, so a2 sits right after a1, and the contact name sits 2 texts
		// before its message.
		assertEquals("a2", texts().get(anna + 4)); // the conversation's rows sit together
		assertEquals("Anna", texts().get(anna - 2));
		// If b1 comes before a1, 5559999 is row 0; otherwise it follows Anna's two rows as row 2.
		int other = texts().indexOf("b1") < anna ? 0 : 2; // conversations come in hash order
		assertTrue(item("list", other) instanceof Sms_history_Activity);
		assertEquals(Arrays.asList("5559999", "b1", "[Message]", "Send"), texts());
		back();
		// A long press on one of Anna's rows and menu item 0 remove her whole conversation,
		// leaving only b1. Menu item 1 on the last row then removes everything.
		longItem("list", other == 0 ? 1 : 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		assertEquals(1, list.getCount());
		assertTrue(texts().contains("b1"));
		longItem("list", 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle();
		assertEquals(0, list.getCount());
	}

	@Test
	public void refusedSendsStoreNothing() {
		// dave's sends are refused, and an empty message does not even show a dialog.
		signIn("1111", "dave", "dave000");
		chatWith("5551234");
		send("");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		send("hi");
		assertTrue(texts().contains("Failed To send Message"));
		ok();
		// The failed message is not added to the chat.
		assertEquals(Arrays.asList("5551234", "[Message]", "Send"), texts());
		back();
		// After the unregister broadcast, the next send is refused with a toast before it reaches
		// the server.
		app.sendBroadcast(new Intent("com.garradex.app.service.ACTION_OUTGOING_UNREGISTER"));
		chatWith("5552222");
		send("hi");
		assertEquals("Please Register", toast());
		back();
		// Nothing was stored by any refused send, so the tab is empty.
		assertEquals(0, smsTab().getCount());
	}
}
