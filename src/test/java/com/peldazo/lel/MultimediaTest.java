package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Videos and sophrology: the home's three lists page, and a tapped row plays in the player. */
public class MultimediaTest extends AppTest {

	/** Opens a list from the multimedia home, waits for its ten rows (two pages) and taps the first one. */
	private static Intent play(String button, Class<?> list, String firstName) {
		Activity home = launch(MultimediasHomeActivity.class);
		Ui.click(home, button);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(list.getName(), next.getComponent().getClassName());
		Activity screen = launch(list.asSubclass(Activity.class), next);
		ListView rows = MenusAndShoplistsTest.listed(screen, 10);
		assertEquals(firstName, MenusAndShoplistsTest.tapRow(rows, 0, R.id.report_name));
		Intent[] player = new Intent[1];
		waitFor(() -> (player[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(MP3PlayerActivity.class.getName(), player[0].getComponent().getClassName());
		return player[0];
	}

	/** The host plays the stream once the player's surface exists. */
	private static void plays(Intent intent) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse(intent.getStringExtra("url"))), new ShadowMediaPlayer.MediaInfo(60000, 100));
		MP3PlayerActivity player = launch(MP3PlayerActivity.class, intent);
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface_view);
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(surface.getHolder());
		waitFor(player::isPlaying);
		assertEquals(60000, player.getDuration());
		// Leaving and coming back destroys the surface and creates it again: the stream plays on.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceDestroyed(surface.getHolder());
			c.surfaceCreated(surface.getHolder());
		}
		assertTrue(player.isPlaying());
	}

	@Test
	public void videosAndSophrologyPlayInThePlayer() {
		MenusAndShoplistsTest.premium("lea");
		Intent video = play("Vidéos sport", MultimediasSportsListActivity.class, "Échauffement");
		assertEquals("https://localhost/medias/echauffement.mp4", video.getStringExtra("url"));
		plays(video);
		assertEquals("https://localhost/medias/etiquette.mp4",
				play("Vidéos conseils", MultimediasAdviceListActivity.class, "Lire une étiquette").getStringExtra("url"));
		Intent audio = play("Sophrologie", MultimediasSophroListActivity.class, "Respiration");
		assertEquals("https://localhost/medias/respiration.mp3", audio.getStringExtra("url"));
		plays(audio);
	}
}
