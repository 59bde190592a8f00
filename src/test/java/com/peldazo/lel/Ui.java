package com.peldazo.lel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What a user does on a screen: tap a text, swipe, drag. */
final class Ui {

	private Ui() {}

	/**
	 * Taps the shown text: the tap goes to the first clickable view that holds it (a button, a row...),
	 * once the scroll views that hold it have brought it whole on the screen.
	 */
	static void click(Activity activity, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null)
			throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
		while (!view.isClickable())
			view = (View) view.getParent();
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		Rect shown = new Rect();
		assertTrue("\"" + text + "\" can't be reached", view.getGlobalVisibleRect(shown)
				&& shown.width() == view.getWidth() && shown.height() == view.getHeight());
		view.performClick();
	}

	/** Taps the view with this id, which must take the tap. */
	static void click(Activity activity, int id) {
		assertTrue(shadowOf((View) activity.findViewById(id)).checkedPerformClick());
	}

	private static View find(View view, String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A drag across the view, dx pixels to the right (negative: to the left), quick enough to fling. */
	static void swipe(View view, float dx) {
		long t = SystemClock.uptimeMillis();
		float x = 160 - dx / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, 20, 0));
	}

	/** A finger put down at x = from and moved to x = to, slowly. */
	static void drag(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, 10, 0));
	}
}
