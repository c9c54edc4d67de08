/*
 * Drives the contacts tab, the contact details and the favourites screen against contacts seeded
 * into ContactsProviderStub. The sectioned list puts a letter header before each group, so row
 * positions count the headers: A is 0 and its contact 1, B is 2 and its contact 3. The starred
 * contact that has no numbers appears in no expected list.
 */
package com.garradex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.garradex.app.ui.ContactDetails;
import com.garradex.app.ui.Contact_add;
import com.garradex.app.ui.Dialerpage;
import com.garradex.app.ui.Favorites;
import com.garradex.host.ContactsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class ContactsTest extends AppTest {

	/**
	 * Raw contact id returned by addContact, used to attach a photo row.
	 */
	private long anna;

	@Before
	public void seed() {
		// The int arrays give each number's type; the details screen is expected to show 1, 2 and
		// 3 as Home, Mobile and Work.
		ContactsProviderStub.addContact(app.getContentResolver(), "Bob", false, new String[] { "5553333" }, new int[] { 2 });
		anna = ContactsProviderStub.addContact(app.getContentResolver(), "Anna", false, new String[] { "5551234", "5552222" },
				new int[] { 2, 3 });
		ContactsProviderStub.addContact(app.getContentResolver(), "Carl", true, new String[] { "5554444" }, new int[] { 1 });
		ContactsProviderStub.addContact(app.getContentResolver(), "Zed", true, new String[0], new int[0]);
	}

	private Activity contacts() {
		signIn("1111", "alice", "alice123");
		return tab(2);
	}

	@Test
	public void contactsTabShowsSectionsSearchAndAdd() {
		contacts();
		// The list rows come first, then the side index's letters; the empty search field reads as
		// its hint.
		assertEquals(Arrays.asList("[Search]", "Add", "A", "Anna", "B", "Bob", "C", "Carl", "A", "B", "C"), texts());
		type("contactsearch", "an");
		settle();
		assertEquals(Arrays.asList("an", "Add", "A", "Anna"), texts());
		click("btn_add_contact");
		// The add button starts a system insert screen, which follow() records instead of
		// building.
		assertEquals("android.intent.action.INSERT", lastSystemIntent.getAction());
		assertEquals("vnd.android.cursor.dir/contact", lastSystemIntent.getType());
	}

	@Test
	public void sideIndexJumpsToEachHeader() {
		for (int i = 0; i < 12; i++) // enough rows to scroll
			ContactsProviderStub.addContact(app.getContentResolver(), "Cb" + i, false, new String[] { "1" + i }, new int[] { 2 });
		contacts();
		// the platform's part: the home window gains focus, the tab learns the index's height
		top().getWindow().getDecorView().dispatchWindowFocusChanged(true);
		ListView list = view("section_list_view");
		View index = view("list_index");
		int[] headers = { 0, 2, 4 };
		for (int i = 2; i >= 0; i--) {
			long t = SystemClock.uptimeMillis();
			// Touches the middle of each third of the index, at 1/6, 3/6 and 5/6 of its height,
			// going from C back to A so that each jump must scroll upward.
			index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, index.getHeight() * (2 * i + 1) / 6f, 0));
			settle();
			assertEquals(headers[i], list.getFirstVisiblePosition());
			// The first visible row must be the header itself, whose item is the letter.
			assertEquals("ABC".substring(i, i + 1), list.getItemAtPosition(headers[i]));
		}
	}

	@Test
	public void detailsShowNumbersAndPhotoAndDialTheTappedOne() {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, anna);
		v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		v.put(Photo.PHOTO, new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		// A photo data row on the seeded raw contact; the details screen is expected to show it as
		// a BitmapDrawable.
		app.getContentResolver().insert(Data.CONTENT_URI, v);
		contacts();
		assertTrue(item("section_list_view", 1) instanceof ContactDetails);
		assertEquals(Arrays.asList("Registered", "Anna", "Mobile", "5551234", "Work", "5552222"), texts());
		assertTrue(((ImageView) view("contact_photo")).getDrawable() instanceof BitmapDrawable);
		// Row 1 is the second number, which must end up in the dialer tab.
		item("list_contactdetails", 1);
		assertTrue(current() instanceof Dialerpage);
		assertTrue(texts().contains("5552222"));
	}

	@Test
	public void detailsOutliveARotation() {
		contacts();
		item("section_list_view", 3);
		// rotate() rebuilds the details screen from its saved state, and the same rows must come
		// back.
		assertTrue(rotate() instanceof ContactDetails);
		assertEquals(Arrays.asList("Registered", "Bob", "Mobile", "5553333"), texts());
	}

	@Test
	public void starTogglesBothWays() {
		contacts();
		// The first round stars an unstarred contact and the second unstars it; each round is
		// checked by reopening the details.
		for (boolean on : new boolean[] { true, false }) {
			item("section_list_view", 3); // Bob
			click("cb_favourite");
			back();
			item("section_list_view", 3);
			// The star is checked through the resource its background was created from.
			int star = shadowOf(view("cb_favourite").getBackground()).getCreatedFromResId();
			assertEquals(on ? android.R.drawable.star_big_on : android.R.drawable.star_big_off, star);
			back();
		}
	}

	@Test
	public void favouritesListStarredContactsSearchAndOpen() {
		contacts();
		item("section_list_view", 3); // star Bob on his details
		click("cb_favourite");
		back();
		tab(4);
		item("list", 0);
		assertTrue(current() instanceof Favorites);
		// The newly starred contact joins the one that was seeded as starred.
		assertEquals(Arrays.asList("[Search]", "Bob", "Carl"), texts());
		type("et_contact_search", "x");
		settle();
		// A query with no match leaves only the search text.
		assertEquals(Arrays.asList("x"), texts());
		type("et_contact_search", "ca");
		settle();
		assertTrue(item("list_contact", 0) instanceof ContactDetails);
		assertEquals(Arrays.asList("Registered", "Carl", "Home", "5554444"), texts());
		item("list_contactdetails", 0); // the number goes to the dialer tab
		assertTrue(current() instanceof Dialerpage);
		assertTrue(texts().contains("5554444"));
	}

	@Test
	public void favouritesLongPressStarsTheRowsContact() {
		contacts();
		tab(4);
		item("list", 0);
		item("list_contact", 0); // Carl, unstarred on his details: the list keeps him
		click("cb_favourite");
		back();
		longItem("list_contact", 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Add to Favorites
		tab(2);
		tab(4);
		// Switching tabs away and back reloads the favourites, which now hold only the contact
		// starred again from the dialog.
		assertEquals(Arrays.asList("[Search]", "Carl"), texts());
	}

	@Test
	public void addContactNeedsNameAndNumber() {
		contacts();
		tab(4);
		item("list", 1);
		assertTrue(current() instanceof Contact_add);
		type("screen_identity_editText_impi", "Dora");
		// A name alone keeps the add screen open and shows a toast; the number goes into the field
		// whose id is named for a password.
		click("screen_identity_btnsubmit");
		assertTrue(current() instanceof Contact_add);
		assertEquals("Please enter Name & Number", toast());
		type("screen_identity_editText_password", "5550001");
		click("screen_identity_btnsubmit");
		assertEquals("Contact added Successfully", toast());
		tab(2);
		assertTrue(texts().contains("Dora"));
		// With a D header added after C's contact, the new contact lands at position 7.
		item("section_list_view", 7);
		assertEquals(Arrays.asList("Registered", "Dora", "Mobile", "5550001"), texts());
	}
}
