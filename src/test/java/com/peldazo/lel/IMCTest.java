/*
 * Tests the BMI screen: values from the server and from the cache, the weight and height
 * graduations, the band thresholds and colours, and the offer button shown only to free accounts.
 * bmi folds the screen state into one string: the value, the hex colour of its holder and the
 * smiley's resource name. Each assertion therefore checks all three at once. It extends
 * WeighingTest and uses its text and drag helpers.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** The BMI tool: weight and height from the server or the cache, changed on the graduations, the BMI and its band. */
public class IMCTest extends WeighingTest {

	/** The BMI shown, its band's colour and its smiley. */
	static String bmi(IMCActivity imc) {
		View holder = imc.findViewById(R.id.imc_holder), smiley = imc.findViewById(R.id.imc_smiley);
		// Masking with 0xFFFFFF drops the alpha byte, leaving six hex digits such as FFA800.
		return text(holder, R.id.imc_value) + String.format(" #%06X ", ((ColorDrawable) holder.getBackground()).getColor() & 0xFFFFFF)
				+ imc.getResources().getResourceEntryName(shadowOf(smiley.getBackground()).getCreatedFromResId());
	}

	@Test
	public void theBmiFollowsTheServerThenTheGraduations() {
		signIn("marie");
		IMCActivity imc = launch(IMCActivity.class);
		waitFor(() -> text(imc.getWindow().getDecorView(), R.id.imc_value).length() > 0);
		assertEquals("170 cm", text(imc.getWindow().getDecorView(), R.id.current_height_text));
		// 80 kg at 170 cm gives 80 / 2.89 = 27.7, in the orange neutral band; 80.0 is then cached
		// as last_known_weight.
		assertEquals("27,7 #FFA800 redesign_smiley_neutral", bmi(imc));
		assertEquals("80.0", APIHelper.getData(imc, "last_known_weight"));

		// 240 px to the left on the weight graduation: nine kilos less.
		Ui.click(imc, R.id.current_weight_text);
		drag(imc.findViewById(R.id.graduation_current_weight), -240, 0);
		assertEquals("71.0 kg", text(imc.getWindow().getDecorView(), R.id.current_weight_text));
		// At 71 kg, 71 / 2.89 = 24.6, which falls in the green band.
		assertEquals("24,6 #00BD67 redesign_smiley_happy", bmi(imc));
		Ui.click(imc, R.id.current_height_text);
		// Dragging -320 px takes the height from 170 to 154 cm: 71 / 1.54² = 29.9, back in the
		// neutral band.
		drag(imc.findViewById(R.id.graduation_current_height), -320, 0);
		assertEquals("154 cm", text(imc.getWindow().getDecorView(), R.id.current_height_text));
		assertEquals("29,9 #FFA800 redesign_smiley_neutral", bmi(imc));
	}

	@Test
	public void anAccountWithoutAWeighingGetsTheBmiOf60Kilos() {
		// With a weight of 0 the screen uses 60 kg: 60 / 2.89 = 20.8.
		int user = Backend.addUser("lea@example.org", "lea", "secret1", 170, 0, 70);
		save("auth_token", Backend.token(user));
		save("userid", "" + user);
		IMCActivity imc = launch(IMCActivity.class);
		waitFor(() -> text(imc.getWindow().getDecorView(), R.id.imc_value).length() > 0);
		assertEquals("60.0 kg", text(imc.getWindow().getDecorView(), R.id.current_weight_text));
		assertEquals("20,8 #00BD67 redesign_smiley_happy", bmi(imc));
	}

	@Test
	public void theBandsTurnAt19And25And30() {
		signIn("marie");
		IMCActivity imc = launch(IMCActivity.class);
		// The band follows the value rounded to one decimal. 18.94 shows 18,9 and stays neutral,
		// 18.96 shows 19,0 and is happy, and 24.96 shows 25,0 and is neutral again.
		imc.update_BMI(18.94, 1);
		assertEquals("18,9 #FFA800 redesign_smiley_neutral", bmi(imc));
		imc.update_BMI(18.96, 1);
		assertEquals("19,0 #00BD67 redesign_smiley_happy", bmi(imc));
		imc.update_BMI(24.96, 1);
		assertEquals("25,0 #FFA800 redesign_smiley_neutral", bmi(imc));
		// 30 and above is red with the bad smiley.
		imc.update_BMI(30, 1);
		assertEquals("30,0 #B41919 redesign_smiley_bad", bmi(imc));
	}

	@Test
	public void withoutTheServerTheCachedValuesGiveTheBmi() {
		signIn("marie");
		save("last_known_weight", "65.0");
		save("last_known_height", "160");
		// An unreachable port makes the server calls fail, so the cached 65 kg and 160 cm give 65
		// / 2.56 = 25.4.
		APIHelper.domain = "https://localhost:1/";
		IMCActivity imc = launch(IMCActivity.class);
		assertEquals("65,0 kg", text(imc.getWindow().getDecorView(), R.id.current_weight_text));
		assertEquals("25,4 #FFA800 redesign_smiley_neutral", bmi(imc));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Entrée introuvable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theCallToActionShowsOnlyForAFreeAccount() {
		signIn("marie");
		IMCActivity imc = launch(IMCActivity.class);
		Button offer = (Button) imc.findViewById(R.id.discover_chocolate_method);
		assertTrue(offer.isShown() && offer.getText().length() > 0);
		offer.performClick();
		assertEquals(DiscoverChocolateMethodActivity.class, started(imc));

		Backend.makePremium("marie");
		// Both the server account and the stored premium flag are set before the relaunch.
		save("premium", "true");
		assertEquals(View.GONE, launch(IMCActivity.class).findViewById(R.id.discover_chocolate_method).getVisibility());
	}
}
