/*
 * Lists extra screens and runs the chosen one inside this tab through the local activity manager,
 * swapping its view in for the list. ENTRIES and SCREENS are parallel arrays: list position i
 * opens SCREENS[i], so the two must stay in the same order.
 */
package com.garradex.app.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The fifth tab: opens the screens no other tab reaches. It hosts the screen it opens, as HomeSIP
 * hosts the tabs; back in that screen, or its finish(), gives the list back.
 */
public class More extends ActivityGroup {

	private static final String[] ENTRIES = { "Favorites", "Add contact", "Voucher recharge", "PIN transfer" };
	private static final Class<?>[] SCREENS = { Favorites.class, Contact_add.class, Online.class, pintopinfundstransfer.class };

	private ListView list;
	/** The id of the hosted screen, null while the list shows. */
	private String hosted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ENTRIES));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The class name serves as the child's id, so finishFromChild can destroy the same
				// activity.
				hosted = SCREENS[position].getName();
				setContentView(getLocalActivityManager().startActivity(hosted, new Intent(More.this, SCREENS[position]))
						.getDecorView());
			}
		});
		setContentView(list);
	}

	@Override
	public void finishFromChild(Activity child) {
		setContentView(list);
		// Destroying the child releases it, so the next choice starts a fresh instance.
		getLocalActivityManager().destroyActivity(hosted, true);
		hosted = null;
	}

	@Override
	public void onBackPressed() {
		// While a screen is hosted, back closes it; when only the list shows, back passes to the
		// hosting tab activity.
		if (hosted != null)
			finishFromChild(getCurrentActivity());
		else
			getParent().onBackPressed();
	}
}
