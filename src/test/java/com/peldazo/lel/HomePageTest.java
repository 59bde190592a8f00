/*
 * Checks the home screen against the test server and local storage. It covers the figures and
 * smiley per weight, the target weight graduation and its save to the profile, the welcome and
 * rating prompts, the food table cache's refresh period and the avatar photo. Accounts come from
 * Backend.addUser or signIn. Stored values are written with save and read back with
 * APIHelper.getData. popup and text work on the current screen, held in the home field that each
 * launch reassigns.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** The home page (HomePageActivity): the account's figures, the target weight, the prompts, the food table. */
public class HomePageTest extends AppTest {

	/**
	 * Reassigned on every launch; text() and connect() read the latest screen through it.
	 */
	private HomePageActivity home;

	@Test
	public void showsTheWeightsAndTheBmiFromTheServer() {
		// Each case pairs a weight in kilos with the expected smiley; every account has height 170
		// and target 70.
		int[][] cases = {{80, R.drawable.redesign_smiley_neutral}, {50, R.drawable.redesign_smiley_neutral},
				{65, R.drawable.redesign_smiley_happy}, {95, R.drawable.redesign_smiley_bad}};
		// BMIs with comma decimals: 80 / 1.70² = 27.68 gives 27,7, 50 gives 17,3, 65 gives 22,5
		// and 95 gives 32,9. Both 17,3 and 27,7 get the neutral smiley.
		String[] bmis = {"27,7", "17,3", "22,5", "32,9"};
		for (int i = 0; i < cases.length; i++) {
			// The cached weight file is deleted so one case's weight cannot show in the next.
			RuntimeEnvironment.getApplication().deleteFile("last_known_weight");
			int id = Backend.addUser("user" + i + "@example.org", "user" + i, "secret1", 170, cases[i][0], 70);
			save("auth_token", Backend.token(id));
			save("userid", "" + id);
			home = launch(HomePageActivity.class);
			waitFor(() -> text(R.id.imc_value).length() > 0);
			assertEquals(bmis[i], text(R.id.imc_value));
			assertEquals(String.format("%.1f kg", (float) cases[i][0]), text(R.id.current_weight));
			assertEquals("70 kg", text(R.id.target_weight_text));
			assertEquals(cases[i][1], shadowOf(home.findViewById(R.id.imc_smiley).getBackground()).getCreatedFromResId());
			ActivitiesHelper.dismiss();
		}
	}

	@Test
	public void theTargetWeightGraduationOpensAndSaves() {
		signIn("anna");
		home = launch(HomePageActivity.class);
		waitFor(() -> text(R.id.imc_value).length() > 0);
		Ui.click(home, home.getString(R.string.label_poids_cible));
		View graduation = home.findViewById(R.id.graduation_current_weight);
		assertEquals(View.VISIBLE, graduation.getVisibility());
		Ui.drag(graduation, 100, 300);
		assertEquals("76 kg", text(R.id.target_weight_text));
		// Tapping the label a second time hides the graduation. Waiting for the loading dialog to
		// close lets the save request finish before the profile reads 76 back.
		Ui.click(home, home.getString(R.string.label_poids_cible));
		assertEquals(View.GONE, graduation.getVisibility());
		waitFor(() -> !APIHelper.loadingDialog.isShowing());

		ProfileActivity profile = launch(ProfileActivity.class);
		NumberPicker target = (NumberPicker) profile.findViewById(R.id.numberPickerView1).findViewById(R.id.number_displayer);
		waitFor(() -> target.getValue() == 76);
	}

	@Test
	public void welcomeOnTheFirstStartAndTheRatingPromptOnEveryThirdConnection() {
		signIn("anna");
		String welcome = "Bonjour anna, bienvenue dans votre espace minceur";
		assertEquals(welcome, connect());
		AlertDialog first = popup();
		ActivitiesHelper.dismiss();
		launch(HomePageActivity.class);
		// Relaunching without deleting the welcome file shows no new popup: the latest one is
		// still the first.
		assertSame(first, popup());
		assertEquals(welcome, connect());
		ActivitiesHelper.dismiss();
		// The third connection adds the rating prompt to the welcome message.
		assertEquals(welcome + ". " + home.getString(R.string.notez_nous), connect());
		AlertDialog rating = popup();
		// The negative button closes the rating dialog; connections four to six then show the
		// plain welcome again.
		rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !rating.isShowing());
		for (int i = 4; i <= 6; i++) {
			assertEquals(welcome, connect());
			ActivitiesHelper.dismiss();
		}
	}

	@Test
	public void theFoodTableIsCachedForTheCalorieCounterEveryThreeDays() throws Exception {
		signIn("anna");
		home = launch(HomePageActivity.class);
		waitFor(() -> APIHelper.getData(home, "foodlist") != null);
		// The table the server sends maps Abricot to 48.
		assertEquals(48, new JSONObject(APIHelper.getData(home, "foodlist")).getInt("Abricot"));
		// Accented names across the reads' 1024-byte steps come back whole.
		String accents = "{\"P" + "é".repeat(600) + "\":1}";
		// Each é is two bytes in UTF-8 and the prefix is three, so the é starting at byte 1023
		// straddles the 1024-byte boundary.
		APIHelper.saveData(home, "foodlist", accents);
		assertEquals(accents, APIHelper.getData(home, "foodlist"));
		save("foodlist", "{}");
		// Two days old is under the three-day period, so the relaunch keeps the {} placeholder.
		save("last_foodslist_update", "" + (System.currentTimeMillis() - 2 * 86400000L));
		home = launch(HomePageActivity.class);
		waitFor(() -> text(R.id.imc_value).length() > 0);
		assertEquals("{}", APIHelper.getData(home, "foodlist"));
		// Four days old is past the period, so a relaunch fetches the table again and replaces {}.
		save("last_foodslist_update", "" + (System.currentTimeMillis() - 4 * 86400000L));
		home = launch(HomePageActivity.class);
		waitFor(() -> !APIHelper.getData(home, "foodlist").equals("{}"));
	}

	@Test
	public void theAvatarPhotoIsCroppedShownAndUploaded() {
		signIn("anna");
		home = launch(HomePageActivity.class);
		Bitmap photo = takePhoto(home, R.id.avatar);
		// The bitmap from the crop result is shown as it is, the same object. The screen then
		// starts HomePageActivity, and a new launch shows an avatar again.
		assertSame(photo, ((BitmapDrawable) ((ImageView) home.findViewById(R.id.avatar)).getDrawable()).getBitmap());
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(HomePageActivity.class, started(home));

		home = launch(HomePageActivity.class);
		waitFor(() -> ((ImageView) home.findViewById(R.id.avatar)).getDrawable() != null);
	}

	/** Taps the view, then the host's camera and crop screens answer with a 256 px square photo. */
	static Bitmap takePhoto(Activity screen, int picture) {
		screen.findViewById(picture).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera result carries no data; the screen goes on to start the crop intent.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		// The crop result carries the bitmap in the data extra, the object the caller compares
		// with the avatar.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		return photo;
	}

	private String connect() {
		// Deleting the welcome file makes each launch count as a new start, so a welcome popup is
		// shown and its message returned.
		RuntimeEnvironment.getApplication().deleteFile("welcome");
		home = launch(HomePageActivity.class);
		return shadowOf(popup()).getMessage().toString();
	}

	/** The latest popup shown, leaving aside the loading dialogs. */
	private static AlertDialog popup() {
		AlertDialog latest = null;
		// getShownDialogs keeps dialogs in the order shown, so the last match is the latest popup.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog))
				latest = (AlertDialog) dialog;
		return latest;
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}
}
