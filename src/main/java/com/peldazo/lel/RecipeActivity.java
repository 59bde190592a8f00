/*
 * Loads one recipe by the slug in the intent extras and fills the screen once the answer comes
 * back. onCreate starts a NetworkGetTask, and onTaskComplete fills the title, adds one inflated
 * row per ingredient and sets the preparation as HTML. Any screen it opens first sends a user
 * without the auth_token cookie back to MainActivity.
 */
package com.peldazo.lel;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one recipe, found by the "slug" extra: title, ingredients and preparation, under a
 * placeholder picture.
 */
public class RecipeActivity extends FlyableActivity implements APIHelper.AsyncGetListener {

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fan.setViews(R.layout.activity_recipe, R.layout.fan);
		super.addFan();

		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token"))
			return;

		// With no extras, no request is sent and the screen stays empty.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			// The slug is put into the path as it is, without encoding.
			String url = APIHelper.domain + "recettes-minceur/" + b.getString("slug") + ".html.json";
			APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
			objAsyncTask.execute(url);
		}
	}

	public void onPause() {
		super.onPause();
		ActivitiesHelper.dismiss();
	}

	/**
	 * An empty answer or an error means the server gives no recipe of that slug.
	 */
	@Override
	public void onTaskComplete(String result) {
		if (result.equals("")) {
			ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.recette_introuvable));
			return;
		}
		try {
			JSONObject recipe = new JSONObject(result);
			if (recipe.has("error")) {
				ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.recette_introuvable));
				return;
			}
			((TextView) findViewById(R.id.title)).setText(recipe.getString("title"));

			// One row per ingredient
			LinearLayout foods = (LinearLayout) findViewById(R.id.foods);
			LayoutInflater inflater = LayoutInflater.from(this);
			// A missing key throws JSONException, which is caught below; fields set before it stay
			// filled. For example, the title shows while the ingredients and preparation stay
			// empty.
			JSONArray ingredients = recipe.getJSONArray("ingredients");
			for (int i = 0; i < ingredients.length(); i++) {
				// Inflated with foods as parent so the row gets its layout parameters, but not
				// attached, since addView attaches it.
				View row = inflater.inflate(R.layout.ingredient_list_entry, foods, false);
				((TextView) row.findViewById(R.id.foodname)).setText(ingredients.getString(i));
				foods.addView(row);
			}

			// The preparation is HTML, like the instructions of the search results.
			((TextView) findViewById(R.id.preparation)).setText(Html.fromHtml(recipe.getString("preparation")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// tracked is set only when no redirect happens, so onStop stops just what onStart started.
		if (!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
			EasyTracker.getInstance().activityStart(this);
			tracked = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;
	}
}
