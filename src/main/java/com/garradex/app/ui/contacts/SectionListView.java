/*
 * A ListView subclass that adds only the two-argument constructor used when the view is inflated
 * from XML.
 */
package com.garradex.app.ui.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The contacts list, made from the layout. */
public class SectionListView extends ListView {

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
