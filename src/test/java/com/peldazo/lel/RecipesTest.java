/*
 * Drives the recipe search, started from the recipes home or from extras given directly, and reads
 * the results through the list's adapter. fromHome() signs in, optionally fills the search bar,
 * clicks the first view showing the button's label and launches the search screen that the click
 * started. titles() and toTheEnd() read and scroll the paged list, and popup() picks out a message
 * dialog while ignoring the loading one. The tests cover a free search that opens a recipe, a type
 * filter, paging followed by a new search, and an empty result.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recipes: from the home, a free search or a type; the list pages as it scrolls; a recipe opens. */
public class RecipesTest extends AppTest {

	/** Types the text on the recipes home (or not), taps the button and opens the search screen it starts. */
	private static RecipesSearchActivity fromHome(String text, String button) {
		signIn("marie");
		RecipesHomeActivity home = launch(RecipesHomeActivity.class);
		if (text != null)
			((EditText) home.findViewById(R.id.searchbar)).setText(text);
		ArrayList<View> found = new ArrayList<View>();
		// Buttons are found by their visible text, so the first match wins if the label appears
		// more than once.
		home.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(RecipesSearchActivity.class.getName(), next.getComponent().getClassName());
		return launch(RecipesSearchActivity.class, next);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView1);
	}

	/** The titles listed, the loading footer left out. */
	@SuppressWarnings("unchecked")
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// getCount includes footer views, so the loop stops before them; each item is a map whose
		// title key holds the recipe name.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			titles.add(((HashMap<String, String>) list.getItemAtPosition(i)).get("title"));
		return titles;
	}

	/** Scrolls the list down to its last row, as a finger does. */
	private static void toTheEnd(ListView list) {
		// The list is scrolled one full height for each row it holds, which reaches the last row
		// when no row is taller than the list.
		for (int i = 0; i < list.getCount(); i++)
			list.scrollListBy(list.getHeight());
	}

	/** The message of the last dialog shown, unless it is the loading dialog. */
	private static String popup() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly to keep
		// the loading dialog from counting as a message.
		return d == null || d instanceof ProgressDialog ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void freeSearchOpensTheRecipeWithItsIngredientsAndPreparation() {
		RecipesSearchActivity search = fromHome("potiron", "Rechercher");
		ListView list = list(search);
		waitFor(() -> titles(list).size() == 1);
		assertEquals("Soupe de potiron", ((TextView) list.getChildAt(0).findViewById(R.id.recipe_title)).getText().toString());
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString().contains("Éplucher le potiron"));
		// Its picture, from the media host.
		ImageView picture = (ImageView) list.getChildAt(0).findViewById(R.id.picture);
		waitFor(() -> picture.getDrawable() != null);

		// The row click must start the recipe screen with the recipe's slug as an extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals("soupe-de-potiron", next.getStringExtra("slug"));
		RecipeActivity recipe = launch(RecipeActivity.class, next);
		TextView title = (TextView) recipe.findViewById(R.id.title);
		waitFor(() -> title.getText().length() > 0);
		assertEquals("Soupe de potiron", title.getText().toString());
		LinearLayout foods = (LinearLayout) recipe.findViewById(R.id.foods);
		// Four ingredient rows, each giving its quantity and food as one line.
		assertEquals(4, foods.getChildCount());
		assertEquals("500 g de potiron", ((TextView) foods.getChildAt(0).findViewById(R.id.foodname)).getText().toString());
		assertTrue(((TextView) recipe.findViewById(R.id.preparation)).getText().toString().contains("cuire 20 minutes puis mixer"));
	}

	@Test
	public void typeListsThatTypeOnly() {
		RecipesSearchActivity search = fromHome(null, "Plats");
		ListView list = list(search);
		waitFor(() -> titles(list).size() == 4);
		assertEquals("[Poulet au citron, Saumon en papillote, Curry de lentilles corail, Ratatouille légère]", titles(list).toString());
		assertEquals("Plats", ((TextView) search.findViewById(R.id.activity_title)).getText().toString());
		assertEquals(View.GONE, search.findViewById(R.id.checkBox1).getVisibility());

		// Not premium: the call to action leads to the discovery page.
		search.findViewById(R.id.premium_btn).performClick();
		assertEquals(DiscoverChocolateMethodActivity.class, started(search));
	}

	@Test
	public void aTypeCheckedInTheExtrasFiltersTheFirstSearch() {
		signIn("marie");
		// An empty search with dessert_checked set to true filters the first load without going
		// through the home.
		Intent intent = new Intent().putExtra("search", "").putExtra("dessert_checked", true);
		RecipesSearchActivity search = launch(RecipesSearchActivity.class, intent);
		ListView list = list(search);
		waitFor(() -> titles(list).size() > 0);
		assertEquals("[Pommes au four à la cannelle, Mousse au chocolat légère]", titles(list).toString());
	}

	@Test
	public void resultsPageAsTheListScrollsAndANewSearchStartsOver() {
		RecipesSearchActivity search = fromHome("", "Rechercher");
		ListView list = list(search);
		// The first page holds eight results. Scrolling to the end fetches the remaining two, and
		// a second scroll finds no more, so the footer hides without an error popup.
		waitFor(() -> titles(list).size() == 8);
		toTheEnd(list);
		waitFor(() -> titles(list).size() == 10);
		assertEquals("Smoothie fraise banane", titles(list).get(9));
		toTheEnd(list);
		waitFor(() -> list.findViewWithTag("FOOTER").getVisibility() == View.GONE);
		assertEquals(10, titles(list).size());
		assertNull(popup());

		((EditText) search.findViewById(R.id.searchbar)).setText("salade");
		// A new search replaces the list instead of appending to the ten rows already shown.
		search.findViewById(R.id.button1).performClick();
		waitFor(() -> titles(list).size() == 1);
		assertEquals("Salade de concombre au yaourt", titles(list).get(0));
	}

	@Test
	public void searchWithNoResultShowsItsMessage() {
		RecipesSearchActivity search = fromHome("zzz", "Rechercher");
		waitFor(() -> popup() != null);
		assertEquals("Aucune recette ne correspond à votre recherche.", popup());
		assertEquals(0, titles(list(search)).size());
	}
}
