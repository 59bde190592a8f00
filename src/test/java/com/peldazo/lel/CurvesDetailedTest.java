/*
 * Opens CurvesDetailedActivity on an account with two weighings added to the one made at sign-in,
 * and waits for the list. It then drives the edit dialog and the delete confirmation, checking
 * that the rows, the drawn weight curve and the server's weighings follow. The second test starts
 * the picture flow from a row, recreates the activity and delivers the crop result to the new
 * instance, which must not finish. row, text, weightCurve, weighings, shown and day come from
 * WeighingTest.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** The detailed curves, opened by their intent: the list and chart; a weighing edited in its dialog, one deleted. */
public class CurvesDetailedTest extends WeighingTest {

	/**
	 * Each picker id names a container whose own number_displayer is the NumberPicker, so the
	 * lookup goes through the container first.
	 */
	static NumberPicker picker(Dialog dialog, int id) {
		return (NumberPicker) dialog.findViewById(id).findViewById(R.id.number_displayer);
	}

	@Test
	public void aWeighingIsEditedInItsDialogThenAnotherDeleted() {
		int user = signIn("marie");
		Backend.addWeight(user, day(9), 84);
		Backend.addWeight(user, day(5), 82);
		CurvesDetailedActivity detailed = launch(CurvesDetailedActivity.class);
		ListView list = (ListView) detailed.findViewById(R.id.listView1);
		// Four rows for three weighings; the curve has one point per weighing.
		waitFor(() -> list.getCount() == 4);
		assertEquals(3, weightCurve(detailed).size());
		// Against the first weighing: (80 - 84) / 80 = -5 %, a loss, in green.
		TextView percent = (TextView) row(list, 2).findViewById(R.id.diff_percent);
		assertEquals("-5", percent.getText().toString());
		assertEquals(detailed.getResources().getColor(R.color.LELValidGreen), percent.getCurrentTextColor());

		float before = weightCurve(detailed).get(2).getY();
		list.performItemClick(null, 2, 2);
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals(80, picker(edit, R.id.numberPickerView1).getValue());
		assertEquals(View.GONE, edit.findViewById(R.id.datePicker1).getVisibility());
		// The two pickers hold the whole and decimal parts: 78 and 5 give 78.5, which row 2 shows
		// once the server has answered.
		picker(edit, R.id.numberPickerView1).setValue(78);
		picker(edit, R.id.numberPickerView2).setValue(5);
		Button modify = (Button) edit.findViewById(R.id.button1);
		assertEquals("Modifier", modify.getText().toString());
		modify.performClick();
		waitFor(() -> text(row(list, 2), R.id.weight).equals("78.5"));
		// Screen y grows downward, so the lighter 78.5 kg point is drawn lower than the 80 kg one.
		assertTrue(weightCurve(detailed).get(2).getY() > before);

		// Row 1 is the 82 kg weighing of five days ago; after its deletion only the 84 and the
		// edited 78.5 remain.
		row(list, 1).findViewById(R.id.cross).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getCount() == 3);
		assertEquals(2, weightCurve(detailed).size());
		// The stored weighings are read through the curves screen and retried until both the edit
		// and the deletion appear.
		waitFor(() -> weighings(curves()).equals(Arrays.asList(shown(9) + " 84.0", shown(0) + " 78.5")));
	}

	@Test
	public void aPictureCroppedWhileTheScreenWasRecreatedLeavesItOpen() {
		int user = signIn("marie");
		Backend.addWeight(user, day(5), 82);
		ActivityController<CurvesDetailedActivity> screen = Robolectric.buildActivity(CurvesDetailedActivity.class).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.listView1);
		waitFor(() -> list.getCount() == 3);
		list.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.take_picture).performClick();
		// recreate() destroys and rebuilds the activity, so the crop result reaches an instance
		// other than the one that opened the dialog.
		screen.recreate();
		Intent crop = new Intent().putExtra("data", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
		// The result is delivered directly, with the activity's PIC_CROP request code and a
		// 256×256 bitmap under "data".
		screen.get().onActivityResult(CurvesDetailedActivity.PIC_CROP, Activity.RESULT_OK, crop);
		assertFalse(screen.get().isFinishing());
	}
}
