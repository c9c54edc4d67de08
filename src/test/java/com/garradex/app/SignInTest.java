package com.garradex.app;

import static org.junit.Assert.assertTrue;

import com.garradex.app.ui.HomeSIP;
import com.garradex.app.ui.Login;

import org.junit.Test;

public class SignInTest extends AppTest {

	@Test
	public void firstStartOpensLogin() {
		assertTrue(launch() instanceof Login);
	}

	@Test
	public void signInOpensHomeTabs() {
		assertTrue(signIn("1111", "alice", "alice123") instanceof HomeSIP);
	}
}
