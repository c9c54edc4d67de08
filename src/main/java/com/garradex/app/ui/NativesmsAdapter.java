/*
 * SimpleAdapter subclass that only forwards its constructor, so binding works just as in
 * SimpleAdapter.
 */
package com.garradex.app.ui;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class NativesmsAdapter extends SimpleAdapter {

	public NativesmsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
