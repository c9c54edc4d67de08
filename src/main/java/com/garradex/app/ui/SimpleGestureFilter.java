/*
 * Wraps a GestureDetector whose callbacks are this class, so it works only once the activity
 * forwards its touch events through onTouchEvent.
 */
package com.garradex.app.ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches an activity passes in into swipes (the longer axis decides the direction)
 * and double taps for its listener.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public static final int SWIPE_UP = 1, SWIPE_DOWN = 2, SWIPE_LEFT = 3, SWIPE_RIGHT = 4;
	/** A fling counts as a swipe from this many pixels along its axis, at this many pixels per second. */
	static final int MIN_DISTANCE = 100, MIN_VELOCITY = 100;

	public interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();
	}

	private final GestureDetector detector;
	private final SimpleGestureListener listener;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		this.detector = new GestureDetector(context, this);
		this.listener = listener;
	}

	public void onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
		// A tie, where |dx| equals |dy|, counts as vertical.
		boolean horizontal = Math.abs(dx) > Math.abs(dy);
		float distance = horizontal ? dx : dy, velocity = horizontal ? velocityX : velocityY;
		// Distance and speed are checked on the dominant axis only. Example: dx 150, dy 40 and
		// velocityX 300 is horizontal and passes, giving SWIPE_RIGHT. dx -80 fails the 100-pixel
		// minimum and returns false, leaving the fling unconsumed.
		if (Math.abs(distance) < MIN_DISTANCE || Math.abs(velocity) < MIN_VELOCITY)
			return false;
		// Screen y grows downward, so a positive dy is a downward swipe.
		if (horizontal)
			listener.onSwipe(dx > 0 ? SWIPE_RIGHT : SWIPE_LEFT);
		else
			listener.onSwipe(dy > 0 ? SWIPE_DOWN : SWIPE_UP);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}
}
