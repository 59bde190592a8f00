/*
 * Drives the login screen against the test backend. Valid credentials, by email or by username,
 * store the token, username, id and premium flag and start the home page. A wrong password shows
 * the server's message and stores nothing. A missing password is refused on the screen before any
 * dialog appears. logIn fills both fields, taps the connexion button and waits for the loading
 * dialog to close, then leaves the screen in the login field.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Logging in through LoginActivity and LoginTask. */
public class LoginTest extends AppTest {

	private LoginActivity login;

	@Test
	public void goodCredentialsStoreTheSessionAndOpenTheHomePage() {
		int id = Backend.addUser("anna@example.org", "anna", "secret1", 170, 80, 70);
		logIn("anna@example.org", "secret1");
		assertEquals(HomePageActivity.class, started(login));
		assertEquals(Backend.token(id), APIHelper.getData(login, "auth_token"));
		assertEquals("anna", APIHelper.getData(login, "username"));
		assertEquals("" + id, APIHelper.getData(login, "userid"));
		// A free account leaves no premium value at all, rather than false.
		assertNull(APIHelper.getData(login, "premium"));
	}

	@Test
	public void aPremiumAccountIsStoredAsPremium() {
		Backend.addUser("anna@example.org", "anna", "secret1", 170, 80, 70);
		Backend.makePremium("anna");
		// The username works as the login identifier as well as the email.
		logIn("anna", "secret1");
		assertEquals(HomePageActivity.class, started(login));
		assertEquals("true", APIHelper.getData(login, "premium"));
	}

	@Test
	public void aWrongPasswordShowsTheServersError() {
		Backend.addUser("anna@example.org", "anna", "secret1", 170, 80, 70);
		logIn("anna@example.org", "wrong");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Email ou mot de passe incorrect.", shadowOf(alert).getMessage().toString());
		assertNull(started(login));
		assertNull(APIHelper.getData(login, "auth_token"));
	}

	@Test
	public void emptyFieldsAreRefusedBeforeAnyRequest() {
		login = launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.editText1)).setText("anna@example.org");
		Ui.click(login, login.getString(R.string.connexion));
		// No dialog at all was shown, not even the loading dialog of a request.
		assertNull(ShadowDialog.getLatestDialog());
		ImageView passwordTick = (ImageView) login.findViewById(R.id.imageView2);
		// The empty password field gets the red cross beside it, while bubble1 stays hidden.
		assertEquals(View.VISIBLE, passwordTick.getVisibility());
		assertEquals(R.drawable.redcross, shadowOf(passwordTick.getDrawable()).getCreatedFromResId());
		assertFalse(login.findViewById(R.id.bubble1).getVisibility() == View.VISIBLE);
		assertNull(started(login));
	}

	private void logIn(String email, String password) {
		login = launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.editText1)).setText(email);
		((EditText) login.findViewById(R.id.editText2)).setText(password);
		Ui.click(login, login.getString(R.string.connexion));
		// Once loading ends, the outcome is ready to assert: either the started screen or the
		// error alert.
		waitFor(() -> !APIHelper.loadingDialog.isShowing());
	}
}
