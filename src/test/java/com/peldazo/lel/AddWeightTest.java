/*
 * Drives AddWeightActivity through the shared WeighingTest helpers against a test Backend. One
 * test posts a new weighing, and one makes the server unreachable. Another edits a weighing opened
 * from the curves list, and the last posts the weight shown without changing it. The curves checks
 * expect the signed-in user to already have an 80.0 weighing on the day shown(0).
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** A weighing chosen on the day wheel and the graduation, posted, then shown on the curves; a weighing edited. */
public class AddWeightTest extends WeighingTest {

	@Test
	public void aWeighingChosenOnTheWheelsIsPostedAndShownOnTheCurves() {
		signIn("marie");
		AddWeightActivity form = launch(AddWeightActivity.class);
		// Dragging the day wheel 45 px up moves the date one step, to the day shown(1).
		drag(form.findViewById(R.id.day), 0, -45);
		assertEquals(shown(1), text(form.getWindow().getDecorView(), R.id.date));
		// 80 px to the left on the graduation: one kilo less.
		weigh(form, "80,0 kg", -80);
		assertEquals("79.0 kg", text(form.getWindow().getDecorView(), R.id.current_weight));
		validate(form);

		assertEquals("79.0", APIHelper.getData(form, "last_known_weight"));
		// Each new weighing appears before the 80.0 one the user starts with.
		assertEquals(Arrays.asList(shown(1) + " 79.0", shown(0) + " 80.0"), weighings(curves()));
	}

	@Test
	public void aWeighingTheServerDidNotGetIsNotShownAsTaken() {
		signIn("marie");
		AddWeightActivity form = weigh(launch(AddWeightActivity.class), "80,0 kg", -80);
		// Port 1 on localhost gets no answer, so posting fails with the unreachable-server error.
		APIHelper.domain = "https://localhost:1/";
		ShadowToast.reset();
		form.validate(null);
		// The wait ends on a toast or on a dialog that is no longer the progress dialog. The
		// asserts then require the error dialog and no success toast.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(form.getString(R.string.serveur_injoignable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aWeighingOpenedFromTheCurvesIsEditedOnItsDay() {
		int user = signIn("marie");
		Backend.addWeight(user, day(3), 82.5);
		CurvesActivity curves = curves();
		curves.display_weight_entries(null);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
		Intent edit = shadowOf(curves).getNextStartedActivity();

		AddWeightActivity form = launch(AddWeightActivity.class, edit);
		// An edited weighing keeps its day, so the date picker is hidden.
		assertEquals(View.GONE, form.findViewById(R.id.date_reader).getVisibility());
		// 80 px to the right adds one kilo: 82.5 becomes 83.5 on day(3).
		weigh(form, "82,5 kg", 80);
		validate(form);

		assertEquals(Arrays.asList(shown(3) + " 83.5", shown(0) + " 80.0"), weighings(curves()));
	}

	@Test
	public void theWeightShownIsPostedWhenLeftAsItIs() {
		signIn("marie");
		CurvesActivity curves = curves();
		curves.findViewById(R.id.mes_courbes).performClick();
		Intent shortcut = shadowOf(curves).getNextStartedActivity();
		// The shortcut from the curves opens the form with force_popup set.
		assertTrue(shortcut.getBooleanExtra("force_popup", false));
		AddWeightActivity form = launch(AddWeightActivity.class, shortcut);
		drag(form.findViewById(R.id.day), 0, -45);
		// The graduation starts on the last known weight, 80,0 kg, and posting it unchanged stores
		// 80.0 on the chosen day.
		waitFor(() -> text(form.getWindow().getDecorView(), R.id.current_weight).equals("80,0 kg"));
		validate(form);
		assertEquals(Arrays.asList(shown(1) + " 80.0", shown(0) + " 80.0"), weighings(curves()));
	}
}
