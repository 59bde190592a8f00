/*
 * Checks the challenge screens against the backend replacement. The list's two progress bars must
 * be tinted with LELLightPink, and tapping the first bar's parent opens ChallengeActivity. For the
 * step challenge, the view tagged "chart" is drawn onto a Canvas subclass that records every
 * rectangle with its paint colour and every text with its x. Those records are then compared with
 * seven known daily step counts and the 8000-step goal.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Challenges: the list's progress bars in the app's pink, and the step challenge's bar chart against 8000 steps. */
public class ChallengesTest extends AppTest {

	@Test
	public void listShowsColouredProgressAndOpensTheStepChallenge() {
		signIn("marie");
		ChallengeListActivity list = launch(ChallengeListActivity.class);
		int pink = list.getResources().getColor(R.color.LELLightPink);
		for (int id : new int[] {R.id.challenge1_progress, R.id.challenge2_progress})
			assertEquals(pink, ((ProgressBar) list.findViewById(id)).getProgressTintList().getDefaultColor());

		((View) list.findViewById(R.id.challenge1_progress).getParent()).performClick();
		assertEquals(ChallengeActivity.class, started(list));
	}

	@Test
	public void stepChartDrawsEachDayAgainstTheGoal() {
		signIn("marie");
		ChallengeActivity challenge = launch(ChallengeActivity.class);
		int pink = challenge.getResources().getColor(R.color.LELLightPink);
		assertEquals(pink, ((ProgressBar) challenge.findViewById(R.id.challenge_progress4)).getProgressTintList().getDefaultColor());
		View chart = ((LinearLayout) challenge.findViewById(R.id.activity_content)).findViewWithTag("chart");
		assertTrue(chart.getWidth() > 0 && chart.getHeight() > 0);

		final List<float[]> bars = new ArrayList<float[]>();
		final List<Integer> colours = new ArrayList<Integer>();
		final List<String> labels = new ArrayList<String>();
		final List<Float> labelsX = new ArrayList<Float>();
		// Only drawRect and drawText are overridden, so every other drawing call goes to Canvas
		// and is not recorded.
		chart.draw(new Canvas() {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				bars.add(new float[] {left, top, right, bottom});
				colours.add(paint.getColor());
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				labels.add(text);
				labelsX.add(x);
			}
		});

		// Red under a third of the goal, yellow under two thirds, green above.
		int red = Color.rgb(180, 25, 25), yellow = Color.rgb(255, 198, 0), green = Color.rgb(98, 180, 25);
		// The first seven rectangles drawn are the day bars, in day order, with these colours.
		assertEquals(Arrays.asList(yellow, yellow, green, red, green, yellow, green), colours);
		double[] steps = {4002, 3214, 5329, 2523, 9249, 3450, 6980};
		// A bar's height is bottom minus top plus one, compared as a ratio to the first bar's;
		// e.g. the fifth day's 9249 / 4002 ≈ 2.31, within 0.01.
		float first = bars.get(0)[3] - bars.get(0)[1] + 1;
		for (int i = 0; i < 7; i++) {
			float[] bar = bars.get(i);
			assertEquals(steps[i] / steps[0], (bar[3] - bar[1] + 1) / first, 0.01);
			// Each day's label stands under its bar.
			int label = labels.indexOf(String.format("%02d/08", 20 + i));
			assertTrue(labelsX.get(label) > bar[0] && labelsX.get(label) < bar[2]);
		}
		// The goal appears among the texts in the default locale's number format.
		assertTrue(labels.contains(NumberFormat.getNumberInstance().format(8000)));
	}
}
