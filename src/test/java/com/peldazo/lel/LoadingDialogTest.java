package com.peldazo.lel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The compiled resources carry R.java's ids: the loading dialog finds its views and texts through R. */
public class LoadingDialogTest extends AppTest {

	@Test
	public void loadingDialogShowsItsMessageAndADailyTip() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		APIHelper.loadingStart(activity);
		waitFor(() -> ((TextView) APIHelper.loadingDialog.findViewById(R.id.message2)).getText().length() > 0);
		assertEquals("Envoi en cours…", ((TextView) APIHelper.loadingDialog.findViewById(R.id.message)).getText().toString());
		APIHelper.loadingDone();
	}
}
