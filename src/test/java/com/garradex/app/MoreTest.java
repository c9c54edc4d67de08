/*
 * Tests of the More tab: each list entry opens its screen inside the tab, and the voucher and
 * PIN-transfer forms answer with a dialog. openMore runs before every test, signing in and
 * selecting tab 4, so each test starts on the More list. submit clicks a form button, checks that
 * a dialog is showing and returns the texts on screen, which then include the dialog's.
 * cancelDialog closes that dialog so the same form can be submitted again.
 */
package com.garradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garradex.app.ui.Contact_add;
import com.garradex.app.ui.Favorites;
import com.garradex.app.ui.HomeSIP;
import com.garradex.app.ui.More;
import com.garradex.app.ui.Online;
import com.garradex.app.ui.pintopinfundstransfer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

public class MoreTest extends AppTest {

	@Before
	public void openMore() {
		signIn("1111", "alice", "alice123");
		tab(4);
	}

	/** Each screen shows inside the More tab; its Cancel, or Back in Favorites, gives the list back. */
	@Test
	public void eachEntryOpensItsScreenInTheTabAndCancelOrBackGivesTheListBack() {
		List<String> entries = Arrays.asList("Favorites", "Add contact", "Voucher recharge", "PIN transfer");
		assertTrue(current() instanceof More);
		assertEquals(entries, texts().subList(0, 4));
		// cancels and screens run parallel to entries: index i gives the screen that entry i opens
		// and how to leave it, with null meaning Back.
		String[] cancels = { null, "screen_identity_btncancel", "vouchercancel", "screen_identity_btnpincancel" };
		Class<?>[] screens = { Favorites.class, Contact_add.class, Online.class, pintopinfundstransfer.class };
		for (int i = 0; i < 4; i++) {
			// Picking an entry returns the tab host, with the entry's screen current inside it.
			assertTrue(item("list", i) instanceof HomeSIP);
			assertTrue(screens[i].isInstance(current()));
			if (cancels[i] == null)
				back();
			else
				click(cancels[i]);
			assertTrue(current() instanceof More);
			// The first four texts read the same after every return, so the list is rebuilt intact
			// each time.
			assertEquals(entries, texts().subList(0, 4));
		}
	}

	@Test
	public void backOnMoreGoesToTheHomeTabs() {
		back();
		assertTrue(top() instanceof HomeSIP);
		assertTrue(texts().contains("Do you want to exit?"));
	}

	@Test
	public void voucherEndsInInvalidRequest() {
		item("list", 2);
		type("screen_identity_editText_rechargecode", "1234");
		// A code without spaces is sent, and the reply is a dialog titled Garradex that reads
		// Invalid Request.
		assertEquals(Arrays.asList("Garradex", "Invalid Request"), submit("vouchersubmit"));
	}

	@Test
	public void voucherEmptyOrSpacedGetsAlert() {
		item("list", 2);
		assertEquals("ALERT", submit("vouchersubmit").get(0));
		cancelDialog();
		type("screen_identity_editText_rechargecode", "12 34");
		// A code with an inner space is refused locally just like an empty one.
		assertEquals("ALERT", submit("vouchersubmit").get(0));
	}

	@Test
	public void transferEndsInInvalidRequest() {
		item("list", 3);
		type("screen_identity_editText_account", "5551234");
		type("screen_identity_editText_amount", "5");
		assertEquals(Arrays.asList("Garradex", "Invalid Request"), submit("screen_identity_btnpintransfer"));
	}

	@Test
	public void transferEmptyOrSpacedGetsAlert() {
		item("list", 3);
		type("screen_identity_editText_account", "5551234");
		// With the account filled but the amount empty, the form still alerts.
		assertEquals("ALERT", submit("screen_identity_btnpintransfer").get(0));
		cancelDialog();
		// The second attempt has an amount but an account with a space, and it alerts too.
		type("screen_identity_editText_account", "55 1234");
		type("screen_identity_editText_amount", "5");
		assertEquals("ALERT", submit("screen_identity_btnpintransfer").get(0));
	}

	/** Submits the form; the texts of the dialog it shows. */
	private List<String> submit(String button) {
		click(button);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return texts();
	}

	private void cancelDialog() {
		ShadowDialog.getLatestDialog().cancel();
	}
}
