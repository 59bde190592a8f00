/*
 * Exercises the profile screen reached through the home page's fan menu: editing and saving the
 * account fields, switching tabs, changing the password, setting the reminder time, signing out
 * and taking an avatar photo. Each test signs in, then calls open(), which stores the screen in
 * the profile field that the tests read afterwards. Popups left over are dismissed after every
 * test. picker() and text() reach the number pickers and text views by id.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The profile (ProfileActivity), opened from the fan menu. */
public class ProfileTest extends AppTest {

	/**
	 * Set by open(), so each test must call open() before reading it, and a second call replaces
	 * it.
	 */
	private ProfileActivity profile;

	@After
	public void closePopups() {
		ActivitiesHelper.dismiss();
	}

	@Test
	public void showsTheAccountAndSavesTheEditedFields() {
		signIn("anna");
		open();
		// Without the camera feature declared, the photo button stays hidden; the avatar test
		// turns the feature on before opening.
		assertEquals(View.GONE, profile.findViewById(R.id.take_picture).getVisibility());
		assertEquals(70, picker(profile.findViewById(R.id.numberPickerView1)).getValue());
		Ui.click(profile, profile.getString(R.string.mon_profil));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_tab).getVisibility());
		((EditText) profile.findViewById(R.id.editText1)).setText("Martin");
		((EditText) profile.findViewById(R.id.editText2)).setText("Anne");
		picker(profile.findViewById(R.id.numberPickerView1)).setValue(65);
		picker(profile.findViewById(R.id.numberPickerView2)).setValue(5);
		picker(profile.findViewById(R.id.numberPickerView3)).setValue(180);
		Ui.click(profile, profile.getString(R.string.sauver_modifications));
		waitFor(() -> !APIHelper.loadingDialog.isShowing());

		// These files are deleted before the home page starts, so what it then shows cannot be
		// read from them.
		for (String file : new String[] {"last_known_first_name", "last_known_last_name", "last_known_objective"})
			RuntimeEnvironment.getApplication().deleteFile(file);
		HomePageActivity home = launch(HomePageActivity.class);
		waitFor(() -> text(home, R.id.full_name).equals("Anne Martin"));
		// Only the whole kilograms appear here, 65 kg, although the decimals picker was set to 5.
		assertEquals("65 kg", text(home, R.id.target_weight_text));
		assertEquals("24,7", text(home, R.id.imc_value));

		// The saved goal comes back whole, its tenths in the decimals picker.
		open();
		assertEquals(65, picker(profile.findViewById(R.id.numberPickerView1)).getValue());
		assertEquals(5, picker(profile.findViewById(R.id.numberPickerView2)).getValue());
	}

	@Test
	public void theTabsExpandAndCollapse() {
		signIn("anna");
		open();
		View profileTab = profile.findViewById(R.id.profile_tab), parameters = profile.findViewById(R.id.parameters_tab);
		View password = profile.findViewById(R.id.changePasswordForm);
		Ui.click(profile, profile.getString(R.string.mon_profil));
		assertEquals(View.VISIBLE, profileTab.getVisibility());
		Ui.click(profile, profile.getString(R.string.mes_parametres));
		assertEquals(View.VISIBLE, parameters.getVisibility());
		assertEquals(View.GONE, profileTab.getVisibility());
		Ui.click(profile, "Changer de mot de passe");
		assertEquals(View.VISIBLE, password.getVisibility());
		assertEquals(View.GONE, parameters.getVisibility());
		// Tapping the parameters title while the password form is open closes both, rather than
		// reopening the parameters.
		Ui.click(profile, profile.getString(R.string.mes_parametres));
		assertEquals(View.GONE, password.getVisibility());
		assertEquals(View.GONE, parameters.getVisibility());
	}

	@Test
	public void theNewPasswordLogsIn() {
		signIn("anna");
		open();
		Ui.click(profile, profile.getString(R.string.mes_parametres));
		Ui.click(profile, "Changer de mot de passe");
		((EditText) profile.findViewById(R.id.password)).setText("nouveau9");
		((EditText) profile.findViewById(R.id.password_confirmation)).setText("nouveau9");
		Ui.click(profile, "Valider");
		waitFor(() -> !APIHelper.loadingDialog.isShowing());

		// A fresh login with the new password that reaches the home page shows the change took
		// effect.
		LoginActivity login = launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.editText1)).setText("anna");
		((EditText) login.findViewById(R.id.editText2)).setText("nouveau9");
		Ui.click(login, login.getString(R.string.connexion));
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(HomePageActivity.class, started(login));
	}

	@Test
	public void theReminderTimeDialogSetsTheTimeShown() {
		signIn("anna");
		open();
		Ui.click(profile, profile.getString(R.string.mes_parametres));
		Ui.click(profile, profile.getString(R.string.changer));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		picker(dialog.findViewById(R.id.numberPickerView1)).setValue(7);
		picker(dialog.findViewById(R.id.numberPickerView2)).setValue(5);
		dialog.findViewById(R.id.validate).performClick();
		assertFalse(dialog.isShowing());
		// Hours and minutes are zero-padded to two digits, so 7 and 5 show as 07:05.
		assertEquals("07:05", text(profile, R.id.time));
	}

	@Test
	public void logOutEndsTheSession() {
		signIn("anna");
		open();
		Ui.click(profile, profile.getString(R.string.label_deconnexion));
		assertEquals(MainActivity.class, started(profile));
		assertNull(APIHelper.getData(profile, "auth_token"));
		assertNull(APIHelper.getData(profile, "userid"));
	}

	@Test
	public void theAvatarPhotoIsCroppedShownAndUploaded() {
		signIn("anna");
		// Declaring a camera makes the take-picture button visible; the first test shows it hidden
		// otherwise.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		open();
		Bitmap photo = HomePageTest.takePhoto(profile, R.id.take_picture);
		ImageView avatar = (ImageView) profile.findViewById(R.id.avatar);
		// The very bitmap returned by the photo step is shown, and the placeholder picture is
		// hidden.
		assertSame(photo, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.picture).getVisibility());
		// After the upload the profile starts itself again; the second open() then checks that the
		// avatar loads back into view.
		waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
		assertEquals(ProfileActivity.class, started(profile));

		open();
		ImageView loaded = (ImageView) profile.findViewById(R.id.avatar);
		waitFor(() -> loaded.getDrawable() != null && loaded.getVisibility() == View.VISIBLE);
	}

	/** Opened as the user does: in the home page's fan menu, a tap on the account's name. */
	private void open() {
		HomePageActivity home = launch(HomePageActivity.class);
		ActivitiesHelper.dismiss();
		Ui.click(home, "Menu");
		ExpandableListView menu = (ExpandableListView) home.findViewById(R.id.fan_exp_list);
		// The fan list's first row is built straight from its adapter and must carry the account
		// name before it is clicked.
		View name = menu.getAdapter().getView(0, null, menu);
		assertEquals("anna", ((TextView) name).getText().toString());
		menu.performItemClick(name, 0, 0);
		// The profile is launched from the intent the menu click started, so it receives whatever
		// extras the menu sets.
		profile = launch(ProfileActivity.class, shadowOf(home).getNextStartedActivity());
		NumberPicker height = picker(profile.findViewById(R.id.numberPickerView3));
		// Either height the tests expect, 170 before the edit or 180 after it, means the profile
		// data has arrived.
		waitFor(() -> height.getValue() == 170 || height.getValue() == 180);
	}

	private static NumberPicker picker(View numberPickerView) {
		// The number pickers are custom views, and the NumberPicker itself is their child with the
		// number_displayer id.
		return (NumberPicker) numberPickerView.findViewById(R.id.number_displayer);
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
