// Stand-in for android-wheel (kankan.wheel.widget.WheelView), written from the app's callers.
// A vertical strip of the adapter's items around the current one, the current item in the middle
// and the others faded (items past the ends of a non-cyclic wheel are kept as invisible space). A
// vertical drag moves the current item one item per item height dragged, a fling moves it on by a
// quarter of a second's travel, and every change of the current item reaches the changing listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final GestureDetector flingDetector;
	private WheelViewAdapter viewAdapter;
	private int currentItem;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private boolean cyclic;
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				setCurrentItem(currentItem + Math.round(-velocityY / 4 / itemHeight()));
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		rebuild();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		rebuild();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuild();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Wraps round on a cyclic wheel, stops at the ends otherwise. */
	public void setCurrentItem(int index) {
		int count = viewAdapter != null ? viewAdapter.getItemsCount() : 0;
		if (count == 0) {
			return;
		}
		index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			rebuild();
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		flingDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			int steps = (int) ((lastY - event.getY()) / itemHeight());
			if (steps != 0) {
				lastY -= steps * itemHeight();
				setCurrentItem(currentItem + steps);
			}
		}
		return true;
	}

	private float itemHeight() {
		if (getChildCount() > 0 && getChildAt(0).getHeight() > 0) {
			return getChildAt(0).getHeight();
		}
		return 40 * getResources().getDisplayMetrics().density;
	}

	private void rebuild() {
		removeAllViews();
		int count = viewAdapter != null ? viewAdapter.getItemsCount() : 0;
		if (count == 0) {
			return;
		}
		for (int i = currentItem - visibleItems / 2; i <= currentItem + visibleItems / 2; i++) {
			int index = cyclic ? (i % count + count) % count : i;
			boolean inRange = index >= 0 && index < count;
			View item = viewAdapter.getItem(inRange ? index : currentItem, null, this);
			item.setVisibility(inRange ? VISIBLE : INVISIBLE);
			item.setAlpha(i == currentItem ? 1f : 0.4f);
			addView(item);
		}
	}
}
