package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** Push messages: the device registers on the home page's first start; a message shows a notification. */
public class PushTest extends AppTest {

	/** The app started from its launcher, which opens the home page of the signed-in account. */
	private static HomePageActivity startApp() {
		MainActivity main = launch(MainActivity.class);
		return launch(HomePageActivity.class, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void registrationIdIsObtainedOnceStoredAndSentAgainOnALaterStart() {
		int marie = signIn("marie");
		HomePageActivity home = startApp();
		waitFor(() -> Backend.regid(marie) != null);
		String regid = Backend.regid(marie);
		SharedPreferences prefs = home.getSharedPreferences("FlyableActivity", Context.MODE_PRIVATE);
		waitFor(() -> regid.equals(prefs.getString("registration_id", null)));
		assertEquals(1, prefs.getInt("appVersion", 0));

		// Later the app starts again on this device, signed in as another account: the stored id goes to it.
		int paul = signIn("paul");
		startApp();
		waitFor(() -> regid.equals(Backend.regid(paul)));
		assertEquals(regid, prefs.getString("registration_id", null));
	}

	@Test
	public void eachMessageShowsItsOwnNotificationThatOpensTheHomePage() {
		for (String[] sent : new String[][] {{"Pesée", "C'est l'heure de vous peser"}, {"Défi", "Plus que 2000 pas"}}) {
			Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", sent[0]).putExtra("message", sent[1]);
			Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
			NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = shadowOf(manager).getNotification(0);
			assertEquals(sent[0], shadowOf(notification).getContentTitle().toString());
			assertEquals(sent[1], shadowOf(notification).getContentText().toString());
			Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(HomePageActivity.class.getName(), opens.getComponent().getClassName());
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, opens.getFlags());
		}
	}
}
