package com.peldazo.lel;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.ArrayList;

import org.junit.Test;

/** Terms of use: open without an account and show their heading in the scroll view. */
public class TermsOfUseTest extends AppTest {

	@Test
	public void termsShowWithoutAnAccount() {
		GTUActivity terms = launch(GTUActivity.class);
		ArrayList<View> found = new ArrayList<View>();
		terms.findViewById(R.id.scrollView1).findViewsWithText(found, "Conditions générales d'utilisation", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
	}
}
