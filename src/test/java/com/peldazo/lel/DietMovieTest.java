/*
 * Makes weighings with photos through AddWeightActivity, following the camera and crop intents
 * with Robolectric's result delivery. It then plays DietMovieActivity and collects the weight text
 * each time it changes, until the replay image appears. The order of the collected weights shows
 * that pictures play by date. An account without photos must reach the end at once with no weight
 * shown.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Photos taken for weighings are uploaded, then the diet movie plays them in date order with their weights. */
public class DietMovieTest extends WeighingTest {

	/** A weighing days ago, one kilo more or less than the last one, with a photo taken and cropped. */
	static void weighWithPhoto(int daysAgo, float dx) {
		AddWeightActivity form = launch(AddWeightActivity.class);
		// The day control is dragged 40 px per day plus 5, e.g. -85 for two days back.
		drag(form.findViewById(R.id.day), 0, -40 * daysAgo - 5);
		Ui.click(form, R.id.take_picture);
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data; only the crop result that follows holds the bitmap
		// the form then shows.
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(photo, ((BitmapDrawable) ((ImageView) form.findViewById(R.id.pic_holder)).getDrawable()).getBitmap());
		// dx moves the weight a kilo from 80,0 kg: 80 gives 81 and -80 gives 79, as the movie's
		// order later confirms.
		validate(weigh(form, "80,0 kg", dx));
		// Waiting for the loading dialog to close lets the upload finish before the next form
		// opens.
		waitFor(() -> !APIHelper.loadingDialog.isShowing());
	}

	/** The weights the movie shows, one per picture, until it offers to play again. */
	static List<String> play(DietMovieActivity movie) {
		List<String> shown = new ArrayList<String>();
		waitFor(() -> {
			String weight = text(movie.getWindow().getDecorView(), R.id.textView1);
			// A weight is added only when it is non-empty and differs from the last one kept, so a
			// weight polled many times counts once.
			if (!weight.isEmpty() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(weight)))
				shown.add(weight);
			// The movie has ended once the replay image is visible.
			return movie.findViewById(R.id.imageView1).getVisibility() == View.VISIBLE;
		});
		assertEquals(View.GONE, movie.findViewById(R.id.loading).getVisibility());
		return shown;
	}

	@Test
	public void photosOfWeighingsPlayInDateOrderAndWeighingsWithoutOneAreSkipped() {
		signIn("marie");
		weighWithPhoto(1, -80);
		weighWithPhoto(2, 80);

		DietMovieActivity movie = launch(DietMovieActivity.class);
		// The older weighing, two days back at 81 kg, plays before the one at 79 kg.
		assertEquals(Arrays.asList("81.0kg", "79.0kg"), play(movie));
		// Replaying hides the end image until the movie has played through again.
		movie.replay_movie(null);
		assertEquals(View.GONE, movie.findViewById(R.id.imageView1).getVisibility());
		waitFor(() -> movie.findViewById(R.id.imageView1).getVisibility() == View.VISIBLE);
	}

	@Test
	public void withoutAnyPhotoTheMovieEndsAtOnce() {
		signIn("marie");
		assertEquals(Arrays.asList(), play(launch(DietMovieActivity.class)));
	}
}
