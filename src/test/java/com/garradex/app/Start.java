/*
 * Runs the app from the command line as one JUnit test. The kept data directory is copied in
 * before the host starts, Splash is launched with three seeded contacts, and each step from the
 * steps property is parsed and run. After each step the current screen's class, any new toast and
 * the texts on screen are printed. At the end the data directory is copied back out and the top
 * screen, if there is one, is drawn into a PNG; NATIVE graphics mode lets views draw real pixels
 * into the bitmap.
 */
package com.garradex.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garradex.host.ContactsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start command (README): launches Splash with the stand-ins, runs the steps given in
 * -Dsteps="step; step; ...", prints what each screen shows and writes target/screen.png. The app's
 * data is kept in target/start-state between starts, as a phone keeps it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	/**
	 * The path is relative to the working directory; copy skips it when it is absent, so the first
	 * start begins with no data.
	 */
	private static final File STATE = new File("target/start-state");

	/** The kept data goes back in place before the host starts the engine, which reads it. */
	@Override
	@Before
	public void startHost() throws Exception {
		copy(STATE, RuntimeEnvironment.getApplication().getDataDir());
		super.startHost();
	}

	@Test
	public void start() throws Exception {
		File data = app.getDataDir();
		ContactsProviderStub.addContact(app.getContentResolver(), "Anna", false, new String[] { "5551234", "5552222" },
				new int[] { 2, 3 });
		ContactsProviderStub.addContact(app.getContentResolver(), "Bob", false, new String[] { "5553333" }, new int[] { 2 });
		ContactsProviderStub.addContact(app.getContentResolver(), "Carl", true, new String[] { "5554444" }, new int[] { 1 });
		launch();
		show("start");
		// Steps split on ';' and blank ones are skipped; each step splits into at most three
		// words, so "type field hello world" types "hello world" into field.
		for (String step : System.getProperty("steps", "").split(";"))
			if (!step.trim().isEmpty()) {
				run(step.trim().split(" ", 3));
				show(step.trim());
			}
		// The data is saved before the screenshot, so it is kept even when no screen is left to
		// draw.
		copy(data, STATE);
		if (top() == null)
			return;
		View v = root();
		// createBitmap rejects a zero width or height, so a view that was never laid out still
		// gets a 1 by 1 bitmap.
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}

	private void run(String[] s) {
		switch (s[0]) {
			// A type step with no text types an empty string.
			case "type": type(s[1], s.length > 2 ? s[2] : ""); break;
			case "click": click(s[1]); break;
			case "longclick": longClick(s[1]); break;
			case "item": item(s[1], Integer.parseInt(s[2])); break;
			case "longitem": longItem(s[1], Integer.parseInt(s[2])); break;
			case "menu": menu(Integer.parseInt(s[1])); break;
			case "back": back(); break;
			case "tab": tab(Integer.parseInt(s[1])); break;
			// Any direction other than "left" counts as a right swipe, 4.
			case "swipe": swipe(s[1].equals("left") ? 3 : 4); break;
			case "incoming": incoming(s[1]); break;
			case "notification": if (notification() == null) System.out.println("   no notification shows"); break;
			case "wait": pass(Integer.parseInt(s[1])); break;
			case "dialog": // a button of the dialog on top: an alert's ok, cancel or neutral, or the app's own btn_alert_ok|cancel
				Dialog d = ShadowDialog.getLatestDialog();
				// For an AlertDialog, ok and cancel map to the positive and negative buttons and
				// any other word to neutral. Other dialogs are the app's own, and their buttons
				// are found by the btn_alert_ prefix.
				if (d == null || !d.isShowing())
					System.out.println("   no dialog shows");
				else if (d instanceof AlertDialog) {
					((AlertDialog) d).getButton(s[1].equals("ok") ? AlertDialog.BUTTON_POSITIVE
							: s[1].equals("cancel") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
					follow();
				} else
					click("btn_alert_" + s[1]);
				break;
			default: throw new IllegalArgumentException("unknown step: " + s[0]);
		}
	}

	/**
	 * The toast count seen at the last show, so only a toast raised during the current step is
	 * printed.
	 */
	private int toasts;

	private void show(String step) {
		if (top() == null) { // the app closed its last screen
			System.out.println("== " + step + " -> (closed)");
			return;
		}
		System.out.println("== " + step + " -> " + current().getClass().getSimpleName());
		if (ShadowToast.shownToastCount() > toasts)
			System.out.println("   toast: " + toast());
		// Updated even when no toast is printed, so an old toast is never reported twice.
		toasts = ShadowToast.shownToastCount();
		System.out.println("   " + String.join(" | ", texts()));
	}

	private static void copy(File from, File to) throws Exception {
		// A missing source does nothing, which covers the very first start.
		if (!from.exists())
			return;
		if (from.isDirectory()) {
			to.mkdirs();
			// Copies recursively; files already at the target are replaced, and files that exist
			// only at the target are left alone.
			for (String name : from.list())
				copy(new File(from, name), new File(to, name));
		} else
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
