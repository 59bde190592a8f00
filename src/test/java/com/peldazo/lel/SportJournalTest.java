/*
 * Tests the sport journal list and its add and edit form, using the food notebook tests' helpers
 * for dialogs, rows and posting entries. entry() builds a form-encoded journal entry for posting,
 * wheel() reaches the duration wheels, and chooseSport() drives the sport autocomplete through its
 * server suggestions. Leftover popups are dismissed before each test. The tests add and edit an
 * entry, reject an unknown sport, page and delete within a day and move to the days around it,
 * show long multi-line feelings, and bound the date dialog.
 */
package com.peldazo.lel;

import static com.peldazo.lel.FoodNotebookTest.answer;
import static com.peldazo.lel.FoodNotebookTest.day;
import static com.peldazo.lel.FoodNotebookTest.item;
import static com.peldazo.lel.FoodNotebookTest.post;
import static com.peldazo.lel.FoodNotebookTest.press;
import static com.peldazo.lel.FoodNotebookTest.rows;
import static com.peldazo.lel.FoodNotebookTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/** The sport journal: a day's entries, adding and editing one with the sport suggestions and the duration wheels. */
public class SportJournalTest extends AppTest {

	@Before
	public void noPopupLeft() {
		ActivitiesHelper.dismiss();
	}

	private static String entry(String day, int sport, int minutes) {
		// The day is appended after a fixed year and a month ending in 0, so only single-digit
		// days form a valid date. The time is 10:00, with its colon percent-encoded.
		return "sport_journal[sport_id]=" + sport + "&sport_journal[date]=2024-03-0" + day + "+10%3A00&sport_journal[duration]=" + minutes;
	}

	private static WheelView wheel(Activity form, int id) {
		return (WheelView) form.findViewById(id);
	}

	/** Types the sport's first letter (the server suggests), then three letters, and picks the one suggestion. */
	private static void chooseSport(Activity form, String first3, String sport) {
		AutoCompleteTextView field = (AutoCompleteTextView) form.findViewById(R.id.editText1);
		// The field's first adapter is kept so that the wait after the first letter can tell when
		// a new adapter replaces it.
		waitFor(() -> field.getAdapter() != null);
		ListAdapter all = field.getAdapter();
		field.setText(first3.substring(0, 1));
		waitFor(() -> field.getAdapter() != all);
		field.setText(first3);
		// Three letters narrow the suggestions to exactly one, which must be the expected sport.
		waitFor(() -> field.getAdapter().getCount() == 1);
		assertEquals(sport, field.getAdapter().getItem(0));
		field.showDropDown();
		assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0));
		assertEquals(sport, field.getText().toString());
	}

	@Test
	public void anEntryIsAddedWithItsBurnedCaloriesThenEdited() {
		signIn("paul");
		SportListActivity list = launch(SportListActivity.class);
		// The empty day first shows its no-entry alert, which is answered with the negative
		// button.
		answer(list.getString(R.string.pas_d_entree_sport), DialogInterface.BUTTON_NEGATIVE);
		press(list, "Ajouter une activité");
		Activity form = launch(AddSportEntry.class, shadowOf(list).getNextStartedActivity());
		chooseSport(form, "Nat", "Natation");
		// The wheels hold the tens and units of the minutes, so 4 and 5 make 45.
		wheel(form, R.id.minute_tens).setCurrentItem(4);
		wheel(form, R.id.minute_units).setCurrentItem(5);
		((EditText) form.findViewById(R.id.editText3)).setText("Bonne séance");
		Ui.click(form, R.id.button1);
		// The reply reports the burned calories, 360 for 45 minutes of swimming, and the form is
		// finishing once the reply is dismissed.
		answer("Entrée ajoutée au journal. 360 calories.", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(form.isFinishing());

		list = launch(SportListActivity.class, shadowOf(form).getNextStartedActivity());
		ListView rows = rows(list, 1);
		assertEquals("Natation", text(rows, 0, R.id.sport));
		assertEquals("45", text(rows, 0, R.id.duration));

		rows.getChildAt(0).performClick();
		Activity edit = launch(AddSportEntry.class, shadowOf(list).getNextStartedActivity());
		waitFor(() -> ((EditText) edit.findViewById(R.id.editText3)).getText().length() > 0);
		assertEquals("Natation", ((EditText) edit.findViewById(R.id.editText1)).getText().toString());
		assertEquals("Bonne séance", ((EditText) edit.findViewById(R.id.editText3)).getText().toString());
		assertEquals(4, wheel(edit, R.id.minute_tens).getCurrentItem());
		assertEquals(5, wheel(edit, R.id.minute_units).getCurrentItem());
		assertEquals("Mettre à jour", ((TextView) edit.findViewById(R.id.send_btn)).getText().toString());
		// Moving the tens to 5 gives 55 minutes, which the reply counts as 440 calories.
		wheel(edit, R.id.minute_tens).setCurrentItem(5);
		Ui.click(edit, R.id.button1);
		answer("Entrée du journal enregistrée, vous avez brûlé 440 calories.", DialogInterface.BUTTON_NEGATIVE);
		rows = rows(launch(SportListActivity.class, shadowOf(edit).getNextStartedActivity()), 1);
		assertEquals("55", text(rows, 0, R.id.duration));
	}

	@Test
	public void aSportOutOfTheTableSendsNothing() {
		signIn("paul");
		SportListActivity list = launch(SportListActivity.class, day(SportListActivity.class, 2024, 2, 5));
		answer(list.getString(R.string.pas_d_entree_sport), DialogInterface.BUTTON_NEGATIVE);
		press(list, "Ajouter une activité");
		Activity form = launch(AddSportEntry.class, shadowOf(list).getNextStartedActivity());
		AutoCompleteTextView field = (AutoCompleteTextView) form.findViewById(R.id.editText1);
		waitFor(() -> field.getAdapter() != null);
		field.setText("Pétanque");
		wheel(form, R.id.minute_tens).setCurrentItem(3);
		Ui.click(form, R.id.button1);
		// Ten empty waits give any pending request time to finish, so the absence of a dialog
		// afterwards means nothing was sent.
		for (int i = 0; i < 10; i++)
			waitFor(() -> true);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown == null || shown instanceof ProgressDialog || !shown.isShowing());
		assertFalse(form.isFinishing());
		list = launch(SportListActivity.class, day(SportListActivity.class, 2024, 2, 5));
		answer(list.getString(R.string.pas_d_entree_sport), DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void aDayIsPagedDeletedFromAndThePreviousAndNextDaysFollow() {
		signIn("paul");
		String[] day = new String[10];
		// Ten entries on the same day with durations 10 to 19, all sport 3, which is shown below
		// as swimming.
		for (int i = 0; i < 10; i++)
			day[i] = entry("5", 3, 10 + i);
		post("journal-sportif.json", day);
		// One entry on each neighbouring day, for the previous and next buttons.
		Activity a = post("journal-sportif.json", entry("4", 7, 30), entry("6", 12, 20));

		SportListActivity list = launch(SportListActivity.class, day(SportListActivity.class, 2024, 2, 5));
		assertEquals("05-03-2024", ((TextView) list.findViewById(R.id.date)).getText().toString());
		ListView rows = rows(list, 10);
		assertEquals("Natation", text(rows, 0, R.id.sport));
		assertEquals("10", text(rows, 0, R.id.duration));
		assertEquals("19", item(rows, 9, "duration"));

		String question = "Etes-vous certain de vouloir supprimer cette entrée du journal ?";
		rows.getChildAt(0).findViewById(R.id.cross).performClick();
		// Cancelling keeps the row: the count stays at 11, the ten entries plus one more view that
		// the ListView counts.
		answer(question, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(11, rows.getCount());
		rows.getChildAt(0).findViewById(R.id.cross).performClick();
		answer(question, DialogInterface.BUTTON_POSITIVE);
		// Confirming removes the first row, so the 11-minute entry moves to the top.
		assertEquals(10, rows.getCount());
		assertEquals("11", item(rows, 0, "duration"));
		// The server listing for the day is polled until the 10-minute entry is gone, then a fresh
		// screen shows the nine entries left.
		waitFor(() -> !APIHelper.getFromWebService(a, APIHelper.domain + "journal-sportif.json?year=2024&month=3&day=5").contains("\"duration\": 10,"));
		assertEquals("11", item(rows(launch(SportListActivity.class, day(SportListActivity.class, 2024, 2, 5)), 9), 0, "duration"));

		// The arrow buttons start the list for the day before and the day after, and each of those
		// days holds its one entry.
		press(list, "<");
		assertEquals("Yoga", text(rows(launch(SportListActivity.class, shadowOf(list).getNextStartedActivity()), 1), 0, R.id.sport));
		list = launch(SportListActivity.class, day(SportListActivity.class, 2024, 2, 5));
		press(list, ">");
		assertEquals("Zumba", text(rows(launch(SportListActivity.class, shadowOf(list).getNextStartedActivity()), 1), 0, R.id.sport));
	}

	@Test
	public void longFeelingsWithLineBreaksAreShownAndTheDayPagesAgainOnReturn() {
		signIn("paul");
		String[] day = new String[10];
		for (int i = 0; i < 10; i++)
			day[i] = entry("5", 3, 10 + i) + "&sport_journal[feelings]=" + "Bien%0D%0A".repeat(17);
		post("journal-sportif.json", day);
		ActivityController<SportListActivity> list = Robolectric.buildActivity(SportListActivity.class,
				day(SportListActivity.class, 2024, 2, 5)).setup();
		ListView rows = rows(list.get(), 10);
		assertEquals("Bien ".repeat(17), item(rows, 0, "content"));
		// Scrolled to the day's end, then back on the screen
		rows.setSelection(9);
		waitFor(() -> rows.getRootView().findViewWithTag("FOOTER").getVisibility() == View.GONE);
		list.pause().resume();
		assertEquals("19", item(rows(list.get(), 10), 9, "duration"));
	}

	@Test
	public void theDateDialogKeepsToTheLastHundredYears() {
		signIn("paul");
		// The shared check from the food notebook tests is run against this screen's date view.
		FoodNotebookTest.dateDialogBounds(SportListActivity.class, R.id.date);
	}
}
