package com.garradex.app.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The fifth tab: opens the screens no other tab reaches. */
public class More extends ListActivity {

	private static final String[] ENTRIES = { "Favorites", "Add contact", "Voucher recharge", "PIN transfer" };
	private static final Class<?>[] SCREENS = { Favorites.class, Contact_add.class, Online.class, pintopinfundstransfer.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ENTRIES));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
	}

	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
}
