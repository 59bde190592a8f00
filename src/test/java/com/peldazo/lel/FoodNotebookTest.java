/*
 * Exercises the food notebook list against the test server. It covers an empty day's popup, adding
 * from a day, a day of ten entries, moving to the previous and next days, deleting with a
 * confirmation, multi-line content and the date dialog's bounds. Entries are seeded through post,
 * which sends form-encoded bodies built by entry through APIHelper.sendToWebService. The list is
 * then launched with day's year, month and day extras. rows and answer keep step with asynchronous
 * loading. rows waits on the adapter count while scrolling, and answer waits for a showing alert
 * with an exact message.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The food notebook: a day's entries, adding and editing one, deleting, the days and the date dialog. */
public class FoodNotebookTest extends AppTest {

	/**
	 * Year, month and day travel as int extras, the month zero-based as in Calendar: test 1 shows
	 * that 2 appears as 03 on the date button.
	 */
	static Intent day(Class<?> screen, int year, int month, int day) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("year", year).putExtra("month", month)
				.putExtra("day", day);
	}

	/** The list once it holds n rows (and its footer), scrolled down as far as needed, then back to its top. */
	static ListView rows(Activity list, int n) {
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		waitFor(() -> {
			// Selecting the last data row (count minus the footer, minus one) scrolls to the end
			// so further rows can load. The loop repeats until the count equals n data rows plus
			// the one footer.
			rows.setSelection(rows.getCount() - 2);
			return rows.getCount() == n + 1;
		});
		rows.setSelection(0);
		// After going back to the top, at least min(n, 3) rows must be laid out as children,
		// because text() indexes children relative to the first visible row.
		waitFor(() -> rows.getChildCount() >= Math.min(n, 3) && rows.getFirstVisiblePosition() == 0);
		return rows;
	}

	static String text(ListView rows, int position, int id) {
		// position is an index among the visible child views, not an adapter position, which is
		// why rows() scrolls back to the top first.
		return ((TextView) rows.getChildAt(position).findViewById(id)).getText().toString();
	}

	/** Presses the screen's button that shows this label. */
	static void press(Activity screen, String label) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
		screen.getWindow().getDecorView().findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view may carry the label, so the click cannot land on a different control
		// with the same text.
		assertEquals(1, found.size());
		// checkedPerformClick fails when the view is not shown or not enabled, unlike a plain
		// performClick.
		assertTrue(shadowOf(found.get(0)).checkedPerformClick());
	}

	/** Waits for an alert dialog with this message, then presses one of its buttons. */
	static void answer(String message, int button) {
		// Matching the message skips a stale latest dialog, such as the loading dialog or an
		// earlier popup.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs what the button click posted before the caller's assertions
		// run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void noPopupLeft() {
		ActivitiesHelper.dismiss();
	}

	@Test
	public void anEmptyDaySaysSoAndItsAddButtonWritesForThatDay() {
		signIn("marie");
		FoodNotebookListActivity list = launch(FoodNotebookListActivity.class, day(FoodNotebookListActivity.class, 2024, 2, 5));
		// An empty day shows the pas_d_entree_alimentaire text in a popup; the negative button
		// closes it before the date button is read.
		answer(list.getString(R.string.pas_d_entree_alimentaire), DialogInterface.BUTTON_NEGATIVE);
		// The date button ends with the day, the one-based month and the year, so month extra 2
		// reads 03.
		assertTrue(((Button) list.findViewById(R.id.date)).getText().toString().endsWith(" 05 03 2024"));

		press(list, "Ajouter une entrée");
		Activity form = launch(AddFoodNotebookEntry.class, shadowOf(list).getNextStartedActivity());
		((EditText) form.findViewById(R.id.editText1)).setText("Thé et deux tartines");
		Ui.click(form, R.id.button1);
		answer("Entrée ajoutée au journal.", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(form.isFinishing());
		// The finished form starts the list again; launching that intent must show the one new
		// row.
		ListView rows = rows(launch(FoodNotebookListActivity.class, shadowOf(form).getNextStartedActivity()), 1);
		assertEquals("Thé et deux tartines", text(rows, 0, R.id.comment));

		// The header's shortcut writes for now.
		list.findViewById(R.id.mon_carnet).performClick();
		Intent shortcut = shadowOf(list).getNextStartedActivity();
		assertEquals(AddFoodNotebookEntry.class.getName(), shortcut.getComponent().getClassName());
		// The shortcut's intent has no extras at all, so the form gets no day to write for.
		assertNull(shortcut.getExtras());
	}

	/** Stores entries on the server through the app's own POST, as AddFoodNotebookEntry's form sends them. */
	static Activity post(String url, String... bodies) {
		Activity a = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
		for (String body : bodies)
			assertNull(APIHelper.sendToWebService(a, APIHelper.domain + url, body).opt("error"));
		return a;
	}

	private static String entry(String date, String content) {
		// date is appended as one digit after the fixed month prefix, so only days 1 to 9 fit.
		// Spaces become + as in form encoding, and %3A is the encoded colon of 12:00.
		return "food_journal[content]=" + content.replace(' ', '+') + "&food_journal[date]=2024-03-0" + date + "+12%3A00";
	}

	@SuppressWarnings("unchecked")
	static String item(ListView rows, int position, String key) {
		// Reads the adapter's backing map rather than a view, so rows off screen can still be
		// checked.
		return ((java.util.Map<String, String>) rows.getItemAtPosition(position)).get(key);
	}

	@Test
	public void aDayIsPagedAndThePreviousAndNextDaysFollow() {
		signIn("marie");
		// Ten entries go on the day under test and one on the day before, all in one post; the day
		// after is sent separately.
		String[] day = new String[11];
		for (int i = 0; i < 10; i++)
			day[i] = entry("5", "Repas " + (i + 1));
		day[10] = entry("4", "Veille");
		post("journal-alimentaire.json", day);
		post("journal-alimentaire.json", entry("6", "Lendemain"));

		FoodNotebookListActivity list = launch(FoodNotebookListActivity.class, day(FoodNotebookListActivity.class, 2024, 2, 5));
		ListView rows = rows(list, 10);
		assertEquals("Repas 1", text(rows, 0, R.id.comment));
		// Row 9 lies below the visible children, so it is read through the adapter instead of
		// text().
		assertEquals("Repas 10", item(rows, 9, "content"));

		press(list, "<");
		assertEquals("Veille", text(rows(launch(FoodNotebookListActivity.class, shadowOf(list).getNextStartedActivity()), 1), 0, R.id.comment));
		// Month index 1, day 29 is the last day of the second month in that leap year, so the
		// next-day button must give month index 2, day 1.
		list = launch(FoodNotebookListActivity.class, day(FoodNotebookListActivity.class, 2024, 1, 29));
		press(list, ">");
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(2, next.getIntExtra("month", 0));
		assertEquals(1, next.getIntExtra("day", 0));
		list = launch(FoodNotebookListActivity.class, day(FoodNotebookListActivity.class, 2024, 2, 5));
		press(list, ">");
		assertEquals("Lendemain", text(rows(launch(FoodNotebookListActivity.class, shadowOf(list).getNextStartedActivity()), 1), 0, R.id.comment));
	}

	@Test
	public void deletingAnEntryAsksFirst() {
		signIn("marie");
		Activity a = post("journal-alimentaire.json", entry("5", "Pomme"), entry("5", "Soupe"));
		ListView rows = rows(launch(FoodNotebookListActivity.class, day(FoodNotebookListActivity.class, 2024, 2, 5)), 2);
		String question = "Etes-vous certain de vouloir supprimer cette entrée du journal ?";
		rows.getChildAt(0).findViewById(R.id.cross).performClick();
		answer(question, DialogInterface.BUTTON_NEGATIVE);
		// Declining keeps both entries: two rows plus the footer make 3.
		assertEquals(3, rows.getCount());
		rows.getChildAt(0).findViewById(R.id.cross).performClick();
		answer(question, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Soupe", item(rows, 0, "content"));
		// After confirming, the row leaves the adapter at once (one row plus footer). The server
		// is then polled until the deleted content is gone, and a fresh launch must show only the
		// remaining entry.
		assertEquals(2, rows.getCount());
		waitFor(() -> !APIHelper.getFromWebService(a, APIHelper.domain + "journal-alimentaire.json?year=2024&month=3&day=5").contains("Pomme"));
		rows = rows(launch(FoodNotebookListActivity.class, day(FoodNotebookListActivity.class, 2024, 2, 5)), 1);
		assertEquals("Soupe", text(rows, 0, R.id.comment));
	}

	@Test
	public void aLongEntryWithLineBreaksIsShownAndSoAreTheNextOnes() {
		signIn("marie");
		// Each line is Pain followed by an encoded CR LF pair, seventeen times. The list shows
		// each break as a space, hence the comparison with Pain and a space repeated.
		post("journal-alimentaire.json", entry("5", "Pain%0D%0A".repeat(17)), entry("5", "Soupe"));
		ListView rows = rows(launch(FoodNotebookListActivity.class, day(FoodNotebookListActivity.class, 2024, 2, 5)), 2);
		assertEquals("Pain ".repeat(17), item(rows, 0, "content"));
		assertEquals("Soupe", item(rows, 1, "content"));
	}

	/** Picks a date in the list's date dialog and validates it; gives the day the list is reopened on. */
	static Intent pick(Activity list, int dateButton, int year, int month, int day) {
		Ui.click(list, dateButton);
		waitFor(() -> dateDialog() != null);
		Dialog dialog = dateDialog();
		DatePicker picker = (DatePicker) dialog.findViewById(R.id.datePicker1);
		// DatePicker.updateDate clamps to the picker's minimum and maximum dates. The assertion
		// below therefore compares the intent with the picker's resulting values, not the
		// requested ones.
		picker.updateDate(year, month, day);
		dialog.findViewById(R.id.button1).performClick();
		Intent chosen = shadowOf(list).getNextStartedActivity();
		assertEquals(picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth(),
				chosen.getIntExtra("year", 0) + "-" + chosen.getIntExtra("month", 0) + "-" + chosen.getIntExtra("day", 0));
		return chosen;
	}

	/** The open date dialog (the day's "no entry" popup may come after it). */
	static Dialog dateDialog() {
		// The date dialog is the shown dialog that contains datePicker1, whatever other dialogs
		// were shown after it.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.datePicker1) != null)
				return dialog;
		return null;
	}

	/** The date dialog keeps to the last hundred years and today. */
	static void dateDialogBounds(Class<? extends Activity> screen, int dateButton) {
		// The bounds are computed from today's date, so the expected clamped years move with the
		// clock.
		Calendar today = Calendar.getInstance();
		int y = today.get(Calendar.YEAR), m = today.get(Calendar.MONTH), d = today.get(Calendar.DATE);
		Activity list = launch(screen, day(screen, 2024, 2, 5));
		// A year inside the range is kept as picked.
		assertEquals(2023, pick(list, dateButton, 2023, 6, 14).getIntExtra("year", 0));
		// A year after today is clamped to the current year, and 150 years back is clamped to 100
		// years back.
		assertEquals(y, pick(list, dateButton, y + 1, m, d).getIntExtra("year", 0));
		assertEquals(y - 100, pick(list, dateButton, y - 150, m, d).getIntExtra("year", 0));
	}

	@Test
	public void theDateDialogKeepsToTheLastHundredYears() {
		signIn("marie");
		dateDialogBounds(FoodNotebookListActivity.class, R.id.date);
	}
}
