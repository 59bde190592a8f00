package com.peldazo.lel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a screen's content over the fan menu. Opening the menu moves the content aside by the
 * menu size, so the menu shows on its left; closing puts the content back and hides the menu.
 */
public class FanView extends FrameLayout {
	private View menu;
	private View app;
	/**
	 * Width of the menu in pixels, which is also how far the content moves when it opens.
	 */
	private int menuSize;
	private boolean open;

	public FanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FanView);
		menuSize = a.getDimensionPixelSize(R.styleable.FanView_menuSize, getResources().getDimensionPixelSize(R.dimen.fly_in_app_width));
		a.recycle();
		open = false;
	}

	/**
	 * Inflates the menu first and the content after it, so the content is drawn over the menu.
	 * Both stay in this view, so the activity finds their views with findViewById.
	 */
	public void setViews(int appLayout, int fanLayout) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(fanLayout, this, true);
		menu = getChildAt(getChildCount() - 1);
		menu.getLayoutParams().width = menuSize;
		menu.setVisibility(View.GONE);
		inflater.inflate(appLayout, this, true);
		app = getChildAt(getChildCount() - 1);
	}

	/**
	 * Opens the menu when it is closed and closes it when it is open.
	 */
	public void showMenu() {
		if (open) {
			app.setTranslationX(0);
			menu.setVisibility(View.GONE);
		} else {
			menu.setVisibility(View.VISIBLE);
			app.setTranslationX(menuSize);
		}
		open = !open;
	}

	public boolean isOpen() {
		return open;
	}
}
