/*
 * Drives the launcher screen: swipes and the slideshow timer, the dot radio buttons that follow
 * the slide, the button shown only on the last slide, the buttons to the login and sign-up
 * screens, and the direct jump to the home page for a signed-in user. assertSlide checks both the
 * dots and the image shown.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.junit.Test;

/** The welcome slideshow of MainActivity, the launcher screen. */
public class WelcomeTest extends AppTest {

	private MainActivity main;

	@Test
	public void swipesAndTheTimerMoveTheSlidesAndTheDotsFollow() {
		main = launch(MainActivity.class);
		View gallery = main.findViewById(R.id.gallery);
		assertSlide(1);
		// A negative dx swipes leftwards and moves to the next slide; a positive one moves back.
		Ui.swipe(gallery, -200);
		assertSlide(2);
		Ui.swipe(gallery, 200);
		assertSlide(1);
		// Swiping back on the first slide stays there; the slideshow does not wrap.
		Ui.swipe(gallery, 200);
		assertSlide(1);
		// The timer moves on every 4 s.
		waitFor(() -> ((RadioButton) main.findViewById(R.id.radioButton2)).isChecked());
		assertSlide(2);
		// button3 stays hidden on every slide but the third.
		assertEquals(View.GONE, main.findViewById(R.id.button3).getVisibility());
		Ui.swipe(gallery, -200);
		assertSlide(3);
		assertEquals(View.VISIBLE, main.findViewById(R.id.button3).getVisibility());
		Ui.swipe(gallery, -200);
		// A further forward swipe on the last slide keeps it on slide 3.
		assertSlide(3);
		Ui.swipe(gallery, 200);
		assertSlide(2);
		assertEquals(View.GONE, main.findViewById(R.id.button3).getVisibility());
	}

	@Test
	public void buttonsOpenLoginAndSignUp() {
		main = launch(MainActivity.class);
		main.findViewById(R.id.subscription_btn).performClick();
		assertEquals(SubscribeActivity.class, started(main));
		// A fresh launch, since the first tap has already moved away from this screen.
		main = launch(MainActivity.class);
		Ui.click(main, main.getString(R.string.connexion));
		assertEquals(LoginActivity.class, started(main));
	}

	@Test
	public void aSignedInUserGoesStraightToTheHomePage() {
		signIn("anna");
		main = launch(MainActivity.class);
		assertEquals(HomePageActivity.class, started(main));
		// The launcher finishes itself, so back from the home page does not return to the
		// slideshow.
		assertTrue(main.isFinishing());
	}

	private void assertSlide(int n) {
		// dots and slides are index-aligned: entry n - 1 belongs to slide n, e.g. slide 2 is
		// radioButton2 and redesign_img2.
		int[] dots = {R.id.radioButton1, R.id.radioButton2, R.id.radioButton3};
		int[] slides = {R.drawable.redesign_img1, R.drawable.redesign_img2, R.drawable.redesign_img3};
		for (int i = 0; i < 3; i++)
			assertEquals(i == n - 1, ((RadioButton) main.findViewById(dots[i])).isChecked());
		// The switcher shows the slide in one of its two image views.
		ImageSwitcher switcher = (ImageSwitcher) main.findViewById(R.id.switcher);
		boolean shown = false;
		for (int i = 0; i < switcher.getChildCount(); i++) {
			Drawable image = ((ImageView) switcher.getChildAt(i)).getDrawable();
			// Either image view may hold the slide, so the test passes if any one was created from
			// the expected drawable.
			shown |= image != null && shadowOf(image).getCreatedFromResId() == slides[n - 1];
		}
		assertTrue(shown);
	}
}
