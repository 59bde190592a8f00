/*
 * Drives one food notebook entry from creation to edit. The add form is opened for a fixed
 * timestamp, and its save button starts disabled. Saving confirms through an alert and hands over
 * to that day's list, whose only row holds the text. Tapping the row reopens the form with the
 * entry's id, and a second save replaces the text. save carries the type, click, confirm and close
 * steps and launches the list from the form's started intent. firstRow waits for exactly one data
 * row and returns that row's backing map.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.GregorianCalendar;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Food notebook entry: written for a day, refused while empty, shown in that day's list, then updated. */
public class FoodNotebookEntryTest extends AppTest {

	/** The message of the last dialog, unless it is the loading dialog. */
	private static String popup() {
		// getLatestAlertDialog can also return the loading dialog, a ProgressDialog and so an
		// AlertDialog. Treating it as no popup lets waitFor in save keep waiting for the real
		// confirmation.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || d instanceof ProgressDialog ? null : shadowOf(d).getMessage().toString();
	}

	/** Types the text, saves, checks the confirmation and closes it: the list of the entry's day opens. */
	private static FoodNotebookListActivity save(AddFoodNotebookEntry form, String text, String confirmation) {
		((EditText) form.findViewById(R.id.editText1)).setText(text);
		form.findViewById(R.id.button1).performClick();
		waitFor(() -> popup() != null);
		assertEquals(confirmation, popup());
		// The negative button closes the confirmation. reset then clears the recorded dialog, so
		// the next save's popup() starts from null instead of matching this old message.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowAlertDialog.reset();
		waitFor(() -> form.isFinishing());
		Intent next = shadowOf(form).getNextStartedActivity();
		// The form passes the entry's day of month on to the list; 5 comes from the timestamp
		// built in the test.
		assertEquals(5, next.getIntExtra("day", 0));
		return launch(FoodNotebookListActivity.class, next);
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, String> firstRow(Activity list) {
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		// getCount includes footer views, so one data row is the count minus the footers.
		waitFor(() -> rows.getCount() - rows.getFooterViewsCount() == 1);
		return (HashMap<String, String>) rows.getItemAtPosition(0);
	}

	@Test
	public void anEntryIsAddedForItsDayThenEditedFromTheList() {
		signIn("marie");
		// Calendar months are zero-based, so month 2 is the third month; day 5 is what save
		// expects in the list intent.
		long day = new GregorianCalendar(2024, 2, 5, 12, 30).getTimeInMillis();
		AddFoodNotebookEntry add = launch(AddFoodNotebookEntry.class,
				new Intent(RuntimeEnvironment.getApplication(), AddFoodNotebookEntry.class).putExtra("date", day));
		View button = add.findViewById(R.id.button1);
		// With the text field still empty the save button is disabled, which is how an empty entry
		// is refused.
		assertFalse(button.isEnabled());

		FoodNotebookListActivity list = save(add, "Soupe de légumes", "Entrée ajoutée au journal.");
		HashMap<String, String> row = firstRow(list);
		assertEquals("Soupe de légumes", row.get("content"));

		ListView rows = (ListView) list.findViewById(R.id.listView1);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		// The row map holds the id as a string, while the edit intent carries it as an int extra.
		assertEquals(Integer.parseInt(row.get("id")), open.getIntExtra("id", 0));
		AddFoodNotebookEntry edit = launch(AddFoodNotebookEntry.class, open);
		EditText text = (EditText) edit.findViewById(R.id.editText1);
		// The edit form fills in the stored text asynchronously, so the test waits for it before
		// typing over it.
		waitFor(() -> text.getText().toString().equals("Soupe de légumes"));

		list = save(edit, "Salade composée", "Entrée du journal enregistrée.");
		assertEquals("Salade composée", firstRow(list).get("content"));
	}
}
