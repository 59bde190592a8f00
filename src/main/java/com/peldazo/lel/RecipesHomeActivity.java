package com.peldazo.lel;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Recipes home: a free search, or the recipes of one type. Both open RecipesSearchActivity.
 */
public class RecipesHomeActivity extends FlyableActivity {

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fan.setViews(R.layout.activity_recipes_home, R.layout.fan);
		super.addFan();

		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token"))
			return;
	}

	/**
	 * The typed text goes in the "search" extra, which makes the search screen search at once.
	 */
	public void search(View v) {
		Bundle b = new Bundle();
		b.putString("search", ((EditText) findViewById(R.id.searchbar)).getText().toString());
		ActivitiesHelper.redirect(this, RecipesSearchActivity.class, null, false, b);
	}

	/**
	 * Each type handler opens the search screen fixed to that type through the "type" extra.
	 */
	public void starter(View v) {
		show_type("starter");
	}

	public void main_course(View v) {
		show_type("main_course");
	}

	public void dessert(View v) {
		show_type("dessert");
	}

	public void other(View v) {
		show_type("other");
	}

	private void show_type(String type) {
		Bundle b = new Bundle();
		b.putString("type", type);
		ActivitiesHelper.redirect(this, RecipesSearchActivity.class, null, false, b);
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token");
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
			EasyTracker.getInstance().activityStart(this);
			tracked = true;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;
	}
}
