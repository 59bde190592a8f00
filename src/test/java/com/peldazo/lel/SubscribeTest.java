/*
 * Checks the two-step sign-up flow through its screens against the backend replacement: the first
 * step's field validation and server-side duplicate checks, the hand-off of the first step's
 * intent to the second step, account creation and the stored session, then the profile reading the
 * account back. The tests share the field first; each test must launch the first step into it
 * before fill or nextPage, which both read their views from it. closePopups runs after every test.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** Signing up in two steps (SubscribeActivity, SubscribeNextActivity, SubscribeTask), and the terms of use. */
public class SubscribeTest extends AppTest {

	/**
	 * The first sign-up screen under test; set by each test that calls fill or nextPage.
	 */
	private SubscribeActivity first;

	@After
	public void closePopups() {
		ActivitiesHelper.dismiss();
	}

	@Test
	public void theFirstStepChecksTheFieldsThenTheAvailability() {
		// Seeds an existing account so that both the email and the username "anna" are already
		// taken on the server.
		Backend.addUser("anna@example.org", "anna", "secret1", 170, 80, 70);
		first = launch(SubscribeActivity.class);
		View next = first.findViewById(R.id.button1);
		// An address with no @ must keep the "Suite" button disabled, whatever the other fields
		// hold.
		fill("pas-un-email", "bob", "secret2");
		assertFalse(next.isEnabled());
		fill("anna@example.org", "bob", "secret2");
		assertTrue(next.isEnabled());
		assertEquals("Cette adresse email est déjà utilisée.", nextPage());
		// Closes the email popup before the next attempt, so the next answer is read from a fresh
		// popup.
		ActivitiesHelper.dismiss();
		fill("bob@example.org", "anna", "secret2");
		assertEquals("Ce pseudo est déjà utilisé.", nextPage());
		// Neither rejected attempt may have moved on to another screen.
		assertEquals(null, started(first));

		// On a Turkish device, "i" upper-cases to a dotted capital; the address is still valid.
		Locale shown = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			// Starting from an invalid address means the button's enabled state must follow the
			// new text under the Turkish locale.
			fill("pas-un-email", "lili", "secret2");
			fill("lili@example.org", "lili", "secret2");
			assertTrue(next.isEnabled());
		} finally {
			// Restores the default locale even if an assertion fails, so other tests do not run in
			// Turkish.
			Locale.setDefault(shown);
		}
	}

	@Test
	public void theSecondStepCreatesTheAccountAndOpensTheHomePage() {
		first = launch(SubscribeActivity.class);
		fill("bob@example.org", "bob", "secret2");
		Ui.click(first, first.getString(R.string.label_suite));
		// The second screen is only started once the server has answered, so the test polls for
		// it.
		waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
		Intent intent = shadowOf(first).getNextStartedActivity();
		assertEquals(SubscribeNextActivity.class.getName(), intent.getComponent().getClassName());

		// Launches the second step with the very intent the first step built, so whatever the
		// first step put in it carries over.
		SubscribeNextActivity second = launch(SubscribeNextActivity.class, intent);
		Ui.click(second, second.getString(R.string.label_poids_cible));
		View graduation = second.findViewById(R.id.graduation_target_weight);
		assertEquals(View.VISIBLE, graduation.getVisibility());
		Ui.drag(graduation, 100, 300);
		assertEquals("66 kg", ((TextView) second.findViewById(R.id.target_weight_text)).getText().toString());
		Ui.click(second, second.getString(R.string.label_poids_cible));
		// A second tap on the same label hides the graduation again.
		assertEquals(View.GONE, graduation.getVisibility());
		Ui.click(second, second.getString(R.string.inscrire));
		waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
		assertEquals(HomePageActivity.class, started(second));
		String id = APIHelper.getData(second, "userid");
		// The stored token must be the one the backend issued for the new user's id.
		assertEquals(Backend.token(Integer.parseInt(id)), APIHelper.getData(second, "auth_token"));
		assertEquals("bob", APIHelper.getData(second, "username"));

		// The profile reads the new account back from the server.
		ProfileActivity profile = launch(ProfileActivity.class);
		NumberPicker target = (NumberPicker) profile.findViewById(R.id.numberPickerView1).findViewById(R.id.number_displayer);
		NumberPicker height = (NumberPicker) profile.findViewById(R.id.numberPickerView3).findViewById(R.id.number_displayer);
		// The profile fills its pickers from the server, so the test waits for the target weight
		// chosen above.
		waitFor(() -> target.getValue() == 66);
		assertEquals(160, height.getValue());
	}

	@Test
	public void theTermsOfUseOpenFromTheFirstStep() {
		first = launch(SubscribeActivity.class);
		Ui.click(first, first.getString(R.string.cgu));
		assertEquals(GTUActivity.class, started(first));
	}

	private void fill(String email, String username, String password) {
		((EditText) first.findViewById(R.id.editText1)).setText(email);
		((EditText) first.findViewById(R.id.editText4)).setText(username);
		((EditText) first.findViewById(R.id.editText2)).setText(password);
	}

	/** Taps "Suite" and returns the message of the popup that answers. */
	private String nextPage() {
		Ui.click(first, first.getString(R.string.label_suite));
		// Waits past the progress popup shown during the check: a ProgressDialog is itself an
		// AlertDialog, so it would otherwise be taken for the answer.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(popup).getMessage().toString();
	}
}
