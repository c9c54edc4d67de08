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

	@Test
	public void eachEntryOpensItsScreenAndCancelCloses() {
		assertTrue(current() instanceof More);
		assertEquals(Arrays.asList("Favorites", "Add contact", "Voucher recharge", "PIN transfer"), texts().subList(0, 4));
		assertTrue(item("list", 1) instanceof Contact_add);
		click("screen_identity_btncancel");
		assertTrue(current() instanceof More);
		assertTrue(item("list", 2) instanceof Online);
		click("vouchercancel");
		assertTrue(current() instanceof More);
		assertTrue(item("list", 3) instanceof pintopinfundstransfer);
		click("screen_identity_btnpincancel");
		assertTrue(current() instanceof More);
		assertTrue(item("list", 0) instanceof Favorites);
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
		assertEquals(Arrays.asList("Garradex", "Invalid Request"), submit("vouchersubmit"));
	}

	@Test
	public void voucherEmptyOrSpacedGetsAlert() {
		item("list", 2);
		assertEquals("ALERT", submit("vouchersubmit").get(0));
		cancelDialog();
		type("screen_identity_editText_rechargecode", "12 34");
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
		assertEquals("ALERT", submit("screen_identity_btnpintransfer").get(0));
		cancelDialog();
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
