package com.peldazo.lel;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a fling into onSwipeLeft, onSwipeRight, onSwipeTop or onSwipeBottom,
 * after its main direction. Subclasses override the directions they act on.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;
	private GestureDetector gestureDetector = null;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector needs a context, so it is built on the first touch.
		if (gestureDetector == null)
			gestureDetector = new GestureDetector(v.getContext(), new GestureListener());
		return gestureDetector.onTouchEvent(event);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// The gesture is followed only when its first event is taken.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null)
				return false;
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (Math.abs(diffX) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
					if (diffX > 0)
						onSwipeRight();
					else
						onSwipeLeft();
					return true;
				}
			} else if (Math.abs(diffY) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
				if (diffY > 0)
					onSwipeBottom();
				else
					onSwipeTop();
				return true;
			}
			return false;
		}
	}

	public void onSwipeRight() {}

	public void onSwipeLeft() {}

	public void onSwipeTop() {}

	public void onSwipeBottom() {}
}
