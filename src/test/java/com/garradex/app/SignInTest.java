package com.garradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garradex.app.ui.Login;

import org.junit.Test;

public class SignInTest extends AppTest {

	@Test
	public void firstStartOpensLogin() {
		assertTrue(launch() instanceof Login);
	}
}
