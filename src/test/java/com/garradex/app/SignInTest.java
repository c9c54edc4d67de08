/*
 * Tests of first start and sign-in. Login shows until a brand PIN, username and password are
 * accepted; then the home tabs open on the dialer with the brand's header and footer. A successful
 * sign-in is also checked in storage: SIP profile 1 holds the username and password, and the
 * account table holds the registrar address and the brand PIN. Every refused sign-in leaves no
 * profile 1 behind.
 */
package com.garradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.garradex.app.Iconstants.DataParsing;
import com.garradex.app.api.SipProfile;
import com.garradex.app.db.AccountDBManager;
import com.garradex.app.db.DBProvider;
import com.garradex.app.ui.Dialerpage;
import com.garradex.app.ui.HomeSIP;
import com.garradex.app.ui.Login;
import com.garradex.app.ui.Splash;

import org.junit.Test;

public class SignInTest extends AppTest {

	@Test
	public void firstStartOpensLogin() {
		assertTrue(launch() instanceof Login);
	}

	@Test
	public void signInOpensHomeTabs() {
		assertTrue(signIn("1111", "alice", "alice123") instanceof HomeSIP);
		assertTrue(current() instanceof Dialerpage);
		assertEquals("Brand One Dialer", text("AppHeader"));
		assertEquals("Brand One - plain calls", text("footer"));
		// Profile 1 is the account that sign-in stores; the password sits in its data field.
		SipProfile account = SipProfile.getProfileFromDbId(app, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals("alice", account.username);
		assertEquals("alice123", account.data);
		AccountDBManager db = new AccountDBManager(app);
		db.open();
		assertEquals("127.0.0.1:5060", db.getRowAsString("registrarIp"));
		assertEquals("1111", db.getRowAsString("brandpin"));
		db.close();
	}

	@Test
	public void laterStartFetchesSettingsAndOpensHomeTabs() {
		signIn("1111", "alice", "alice123");
		// Finishing every screen and resetting the static Splash.status and DataParsing.header
		// makes the next launch start with nothing loaded. The header can then only come from
		// settings fetched during that launch.
		for (Activity a : screens)
			a.finish();
		// a new process: nothing loaded yet
		Splash.status = 0;
		DataParsing.header = "";
		assertTrue(launch() instanceof HomeSIP);
		assertTrue(current() instanceof Dialerpage);
		assertEquals(1, Splash.status);
		assertEquals("Brand One Dialer", DataParsing.header);
		assertEquals("Brand One Dialer", text("AppHeader"));
	}

	@Test
	public void emptyFieldIsRefused() {
		launch();
		type("brandpin", "1111");
		type("screen_identity_editText_impi", "alice");
		// The password is left empty, so submit stays on Login.
		assertTrue(click("screen_identity_btnsubmit") instanceof Login);
		assertEquals("Please enter Brand PIN, Username & Password", toast());
		assertNull(SipProfile.getProfileFromDbId(app, 1, DBProvider.ACCOUNT_FULL_PROJECTION));
	}

	@Test
	public void unknownPinIsRefused() {
		// A PIN unknown to the server keeps Login on screen.
		assertTrue(signIn("0000", "alice", "alice123") instanceof Login);
		assertEquals("Invalid Brand PIN", toast());
		assertNull(SipProfile.getProfileFromDbId(app, 1, DBProvider.ACCOUNT_FULL_PROJECTION));
	}

	@Test
	public void twoBrandsGiveTwoHeaders() {
		signIn("1111", "alice", "alice123");
		assertEquals("Brand One Dialer", text("AppHeader"));
		assertTrue(swipe(3) instanceof Login); // the account screen
		// Signing in again from the account screen with another brand's PIN replaces the header
		// and footer with that brand's.
		type("brandpin", "2222");
		type("screen_identity_editText_impi", "bob");
		type("screen_identity_editText_password", "bob456");
		assertTrue(click("screen_identity_btnsubmit") instanceof HomeSIP);
		assertEquals("Brand Two Phone", text("AppHeader"));
		assertEquals("Brand Two - calls for less", text("footer"));
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}
}
