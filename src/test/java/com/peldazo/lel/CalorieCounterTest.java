/*
 * Exercises CalOMeterActivity, the calorie counter, through helpers that each act on one list
 * line. addLine taps the add button and returns the new line's position. line scrolls that
 * position to the top so its views exist. type, pick, amount and delete then work the food field,
 * its drop-down, the amount picker and the bin. Each helper waits for the list or adapter to
 * change, because the screen answers on the looper and in background work. The tests seed the
 * "foodlist" and "last_foodslist_update" files to choose between a fresh cache and the server.
 */
package com.peldazo.lel;

import static com.peldazo.lel.FoodNotebookTest.answer;
import static com.peldazo.lel.FoodNotebookTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowListPopupWindow;

/** The calorie counter: lines of foods with their amounts and calories, and the total. */
public class CalorieCounterTest extends AppTest {

	/**
	 * Closing any popup here as well keeps a leftover one from hiding the dialogs this class
	 * answers.
	 */
	@Before
	public void noPopupLeft() {
		ActivitiesHelper.dismiss();
	}

	/** Touches the add button: a new empty line at the end of the list; gives its position. */
	private static int addLine(Activity counter) {
		ListView lines = (ListView) counter.findViewById(R.id.food_array);
		int count = lines.getCount();
		long now = SystemClock.uptimeMillis();
		// A raw ACTION_DOWN touch drives the add button rather than performClick; the wait below
		// needs one more row to appear.
		counter.findViewById(R.id.add_entry).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		waitFor(() -> lines.getCount() == count + 1);
		// The count taken before the tap is the new line's index, e.g. 0 when the list was empty.
		return count;
	}

	/** The line at this position, scrolled into view. */
	private static View line(Activity counter, int position) {
		ListView lines = (ListView) counter.findViewById(R.id.food_array);
		lines.setSelection(position);
		// After setSelection the chosen position becomes the first visible one, so child 0 is that
		// line; the wait covers the layout pass that follows on the looper.
		waitFor(() -> lines.getFirstVisiblePosition() == position && lines.getChildCount() > 0);
		return lines.getChildAt(0);
	}

	/** Types three letters in the line's food field and waits for its suggestions. */
	private static AutoCompleteTextView type(Activity counter, int position, String letters, int suggestions) {
		AutoCompleteTextView name = (AutoCompleteTextView) line(counter, position).findViewById(R.id.food_name);
		name.setText(letters);
		// Suggestions are filtered asynchronously; the expected count, 0 included, marks when
		// filtering has finished.
		waitFor(() -> name.getAdapter().getCount() == suggestions);
		return name;
	}

	/** Taps a suggestion in the field's drop-down. */
	static void pick(AutoCompleteTextView field, int position) {
		field.showDropDown();
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		// The popup's list is laid out later, so the row must exist as a child before
		// performItemClick can tap it.
		waitFor(() -> popup.getListView().getChildCount() > position);
		assertTrue(popup.performItemClick(position));
	}

	/** Taps the line's bin. */
	private static void delete(Activity counter, int position) {
		ListView lines = (ListView) counter.findViewById(R.id.food_array);
		int count = lines.getCount();
		// Every touchable ImageView in the line is clicked, and the bin is taken to be the only
		// one.
		for (View v : line(counter, position).getTouchables())
			if (v instanceof ImageView)
				assertTrue(v.performClick());
		waitFor(() -> lines.getCount() == count - 1);
	}

	/** Types an amount in the line's picker and leaves it, as the keyboard's Done does. */
	private static void amount(Activity counter, int position, int grams) {
		NumberPicker picker = (NumberPicker) line(counter, position).findViewById(R.id.number_displayer);
		// The picker's first child is its text field; typing there and sending Done commits the
		// value the way the keyboard does, rather than setValue.
		EditText input = (EditText) ((ViewGroup) picker).getChildAt(0);
		input.requestFocus();
		input.setText("" + grams);
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private static String calories(Activity counter, int position) {
		return ((TextView) line(counter, position).findViewById(R.id.calories)).getText().toString();
	}

	private static String total(Activity counter) {
		return ((TextView) counter.findViewById(R.id.total)).getText().toString();
	}

	@Test
	public void aFoodFromTheFreshCacheGivesItsCaloriesAndTheTotalFollows() {
		signIn("lea");
		save("foodlist", "{\"Compote de pommes\": 71, \"Kiwi\": 61, \"Pomme de terre\": 85, \"Pomme\": 52}");
		// A timestamp of now marks the saved food list as fresh, so suggestions come from it.
		save("last_foodslist_update", "" + System.currentTimeMillis());
		Activity counter = launch(CalOMeterActivity.class);
		// The nearest match first, then the shorter name.
		AutoCompleteTextView name = type(counter, addLine(counter), "pom", 3);
		assertEquals("Pomme", name.getAdapter().getItem(0));
		assertEquals("Pomme de terre", name.getAdapter().getItem(1));
		assertEquals("Compote de pommes", name.getAdapter().getItem(2));
		pick(name, 0);
		// A new line starts at half the per-100 g figure: Pomme's 52 shows 26 and, at 100 g, 52.
		assertEquals("26", calories(counter, 0));
		assertEquals("26", total(counter));
		amount(counter, 0, 100);
		assertEquals("52", calories(counter, 0));
		assertEquals("52", total(counter));

		pick(type(counter, addLine(counter), "kiw", 1), 0);
		// Kiwi's 61 halves to 30.5, shown as 30; the total is 52 + 30 = 82.
		assertEquals("30", calories(counter, 1));
		assertEquals("82", total(counter));
		delete(counter, 0);
		assertEquals("30", total(counter));

		// An unknown name has no calories: its amount is refused.
		int unknown = addLine(counter);
		type(counter, unknown, "xyz", 0);
		// No food matches "xyz", and the dialog saying so is answered with its negative button
		// before the amount is tried.
		answer("Aucun aliment ne correspond à votre recherche", DialogInterface.BUTTON_NEGATIVE);
		amount(counter, unknown, 100);
		answer(counter.getString(R.string.selectionner_aliment_valide), DialogInterface.BUTTON_NEGATIVE);
		// The refused amount leaves the picker at 0 and the total at 30.
		assertEquals(0, ((NumberPicker) line(counter, unknown).findViewById(R.id.number_displayer)).getValue());
		assertEquals("30", total(counter));

		press(counter, "Tout effacer");
		assertEquals("0", total(counter));
		assertEquals(0, ((ListView) counter.findViewById(R.id.food_array)).getCount());

		// The call to action of a non-premium account
		press(counter, "Découvrir la méthode chocolat");
		assertEquals(DiscoverChocolateMethodActivity.class, started(counter));
	}

	@Test
	public void typingInOneLineLeavesTheOtherLinesAsNamed() {
		signIn("lea");
		save("foodlist", "{\"Kiwi\": 61, \"Pain complet\": 250, \"Pomme\": 52}");
		save("last_foodslist_update", "" + System.currentTimeMillis());
		Activity counter = launch(CalOMeterActivity.class);
		pick(type(counter, addLine(counter), "pom", 1), 0);
		pick(type(counter, addLine(counter), "kiw", 1), 0);
		pick(type(counter, addLine(counter), "pai", 1), 0);
		String[] names = {"Pomme", "Kiwi", "Pain complet"};
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((TextView) line(counter, i).findViewById(R.id.food_name)).getText().toString());
		// 26, 30 and 125 are the halves of Pomme 52, Kiwi 61 and Pain complet 250, rounded down,
		// so each line kept its own food while the others were typed.
		assertEquals("" + (26 + 30 + 125), total(counter));
	}

	@Test
	public void aStaleCacheLeavesTheSuggestionsToTheServer() {
		signIn("lea");
		save("foodlist", "{\"Kiwi\": 61}");
		// Four days back makes the cache stale, so "pom" gets two suggestions from the server even
		// though Kiwi is the only cached food.
		save("last_foodslist_update", "" + (System.currentTimeMillis() - 4 * 24 * 3600 * 1000L));
		Activity counter = launch(CalOMeterActivity.class);
		AutoCompleteTextView name = type(counter, addLine(counter), "pom", 2);
		assertEquals("Pomme", name.getAdapter().getItem(0));
		assertEquals("Pomme de terre", name.getAdapter().getItem(1));
		pick(name, 1);
		// The second suggestion, Pomme de terre, shows 42 at the default amount, a value taken
		// from the server's entry.
		assertEquals("42", calories(counter, 0));
	}

	@Test
	public void savedLinesLeaveAStaleCacheStaleAndTheSuggestionsToTheServer() {
		signIn("lea");
		// One saved line of Kiwi, 100 g and 61 kcal is restored at launch, and its 61 becomes the
		// total.
		save("calometer", "[[\"Kiwi\", 100, 61]]");
		save("foodlist", "{\"Kiwi\": 61}");
		String stale = "" + (System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
		save("last_foodslist_update", stale);
		Activity counter = launch(CalOMeterActivity.class);
		assertEquals("61", total(counter));
		// Restoring lines leaves the update time untouched, so the cache stays stale and the next
		// search still goes to the server.
		assertEquals(stale, APIHelper.getData(counter, "last_foodslist_update"));
		assertEquals("Pomme", type(counter, addLine(counter), "pom", 2).getAdapter().getItem(0));
	}
}
