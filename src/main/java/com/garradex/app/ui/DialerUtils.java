/*
 * Binds keypad views by id to a label or an image, a key-code tag, and click listeners.
 */
package com.garradex.app.ui;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Sets up the dialer's keypad buttons. Each button's tag is its key code, which the click
 * handlers parse back with Integer.parseInt(v.getTag().toString()).
 */
public class DialerUtils {

	public static void setDialerTextButton(Activity activity, int id, String digit, String letters, int keyCode,
			OnClickListener listener) {
		TextView button = (TextView) activity.findViewById(id);
		// The digit and letters go on two lines, for example 2 above ABC.
		button.setText(digit + "\n" + letters);
		// The int is boxed to an Integer, and its toString is what the click handlers parse back.
		button.setTag(keyCode);
		button.setOnClickListener(listener);
	}

	public static void setDialerImageButton(Activity activity, int id, int drawable, int keyCode, OnClickListener listener) {
		// The cast requires the view with this id to be an ImageButton, as the TextView cast above
		// requires a TextView; otherwise ClassCastException is thrown.
		ImageButton button = (ImageButton) activity.findViewById(id);
		button.setImageResource(drawable);
		button.setTag(keyCode);
		button.setOnClickListener(listener);
	}

	public static void setLongDialerImageButton(Activity activity, int id, int drawable, int keyCode, OnClickListener listener,
			OnLongClickListener longListener) {
		setDialerImageButton(activity, id, drawable, keyCode, listener);
		// Both listeners stay set: a tap reaches listener and a long press reaches longListener.
		activity.findViewById(id).setOnLongClickListener(longListener);
	}
}
