/*
 * Drives the password recovery screen end to end. recover() types an address into the form, taps
 * the reset button and waits for the loading dialog to close, and each test then reads the latest
 * alert. A registered address yields a confirmation ending with that address, whose negative
 * button leads to the login screen. An unknown address yields the error text and starts no screen.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** Password recovery (PasswordRecoveryActivity, RecoverPasswordTask). */
public class PasswordRecoveryTest extends AppTest {

	@Test
	public void aKnownEmailGetsTheConfirmationThenTheLoginScreen() {
		Backend.addUser("anna@example.org", "anna", "secret1", 170, 80, 70);
		PasswordRecoveryActivity recovery = recover("anna@example.org");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(recovery.getString(R.string.email_envoye) + " anna@example.org", shadowOf(alert).getMessage().toString());
		// The negative button is the one that leads on, and the wait lets the dialog close before
		// the started screen is read.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !alert.isShowing());
		assertEquals(LoginActivity.class, started(recovery));
	}

	@Test
	public void anUnknownEmailShowsTheError() {
		PasswordRecoveryActivity recovery = recover("personne@example.org");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Aucun compte n'est inscrit avec cette adresse email.", shadowOf(alert).getMessage().toString());
		assertNull(started(recovery));
	}

	private PasswordRecoveryActivity recover(String email) {
		PasswordRecoveryActivity recovery = launch(PasswordRecoveryActivity.class);
		((EditText) recovery.findViewById(R.id.editText1)).setText(email);
		Ui.click(recovery, recovery.getString(R.string.reset_mdp));
		waitFor(() -> !APIHelper.loadingDialog.isShowing());
		return recovery;
	}
}
