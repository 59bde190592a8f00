/*
 * Tests CurvesActivity, the weight chart. It checks which period and weight labels are drawn, how
 * the period texts and "Zones IMC" redraw it, what a tap on the last point reports, and how the
 * weighing list dialog deletes an entry on the server. Drawing is read back through Robolectric's
 * ShadowLegacyCanvas, so texts are checked in draw order and fills by their paint. The other tests
 * follow the chart's links to screens and the premium offer, which depends on the saved "premium"
 * file.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;

/** The curves: the chart of the weighings against the objective, its periods and BMI areas, the list, the links. */
public class CurvesTest extends WeighingTest {

	/**
	 * One week in milliseconds; the chart opens spanning 2 * WEEK on either side of the last
	 * weighing.
	 */
	static final long WEEK = 7 * 86400000L;

	/** The first date under the chart, where its period starts. */
	static String start(CurvesActivity curves) {
		// The first text drawn is taken as the start date of the shown period.
		return drawn(curves).getDrawnTextEvent(0).text;
	}

	static List<Integer> fills(CurvesActivity curves) {
		ShadowLegacyCanvas canvas = drawn(curves);
		List<Integer> fills = new ArrayList<Integer>();
		// Only paths painted with FILL are kept, leaving out the stroked curves, so an empty list
		// means no BMI area is drawn.
		for (int i = 0; i < canvas.getPathPaintHistoryCount(); i++)
			if (canvas.getDrawnPathPaint(i).getStyle() == Paint.Style.FILL)
				fills.add(canvas.getDrawnPathPaint(i).getColor());
		return fills;
	}

	static String date(long time) {
		// Two-digit day, month and year, the form the chart's date labels take.
		return new SimpleDateFormat("dd/MM/yy").format(new Date(time));
	}

	@Test
	public void theChartShowsItsPeriodsAndBmiAreasAndATappedWeighing() {
		int user = signIn("marie");
		Backend.addWeight(user, day(40), 84);
		CurvesActivity curves = curves();
		long now = System.currentTimeMillis();
		// Opened on the last weighing, two weeks either side.
		assertEquals(date(now - 2 * WEEK), start(curves));
		// Weights from the objective's 70 kg less 5 to the last weighing's 80 kg plus 5, labelled every 5 kg.
		List<String> labels = new ArrayList<String>();
		ShadowLegacyCanvas canvas = drawn(curves);
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			labels.add(canvas.getDrawnTextEvent(i).text);
		// The scale runs from 70 - 5 = 65 to 80 + 5 = 85, so these five labels at 5 kg steps must
		// all be drawn.
		assertTrue(labels.containsAll(Arrays.asList("65.0kg", "70.0kg", "75.0kg", "80.0kg", "85.0kg")));
		// "1 an" moves the start 52 weeks back; "2 sem." then brings it back to two weeks.
		tapText(curves, "1 an");
		assertEquals(date(now - 52 * WEEK), start(curves));
		tapText(curves, "2 sem.");
		assertEquals(date(now - 2 * WEEK), start(curves));

		int normal = curves.getResources().getColor(R.color.LELIMCNormal);
		assertTrue(fills(curves).isEmpty());
		tapText(curves, "Zones IMC");
		// The first four fills after the redraw are the BMI bands, from obese down to thin.
		assertEquals(Arrays.asList(curves.getResources().getColor(R.color.LELIMCObese),
				curves.getResources().getColor(R.color.LELIMCFat), normal,
				curves.getResources().getColor(R.color.LELIMCThin)), fills(curves).subList(0, 4));
		// A second tap on "Zones IMC" hides the areas again.
		tapText(curves, "Zones IMC");
		assertTrue(fills(curves).isEmpty());

		// The weight curve ends on today's weighing: a tap there gives its date and weight.
		List<ShadowPath.Point> points = weightCurve(curves);
		ShadowPath.Point last = points.get(points.size() - 1);
		View chart = ((ViewGroup) curves.findViewById(R.id.activity_content)).findViewWithTag("chart");
		long t = SystemClock.uptimeMillis();
		// A down event and an up event 50 ms later, both at the last point's coordinates, make a
		// tap on the chart.
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, last.getX(), last.getY(), 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, last.getX(), last.getY(), 0));
		// The tap is reported through the log: the "GUBED: y" entry holds the weight 80.0 and the
		// "GUBED: x" entry a time falling on today.
		waitFor(() -> !ShadowLog.getLogsForTag("GUBED: y").isEmpty());
		assertEquals("80.0", ShadowLog.getLogsForTag("GUBED: y").get(0).msg);
		assertEquals(date(now), date((long) Double.parseDouble(ShadowLog.getLogsForTag("GUBED: x").get(0).msg)));
	}

	@Test
	public void withoutAWeighingThePeriodsChangeAndTheListClosesWithTheScreen() {
		// The account is created with 0 as its weight, and only the token and user id are saved,
		// without the username file that signIn adds.
		int user = Backend.addUser("lea@example.org", "lea", "secret1", 170, 0, 70);
		save("auth_token", Backend.token(user));
		save("userid", "" + user);
		ActivityController<CurvesActivity> screen = Robolectric.buildActivity(CurvesActivity.class).setup();
		CurvesActivity curves = screen.get();
		// Loading is done once the chart area holds a single child.
		waitFor(() -> ((ViewGroup) curves.findViewById(R.id.activity_content)).getChildCount() == 1);
		tapText(curves, "1 an");
		// Even with no weighing, "1 an" moves the start 52 weeks back from now.
		assertEquals(date(System.currentTimeMillis() - 52 * WEEK), start(curves));

		tapText(curves, "Mes pesées");
		Dialog list = ShadowDialog.getLatestDialog();
		// Tearing the screen down must also close the weighing list dialog it opened.
		screen.pause().stop().destroy();
		assertFalse(list.isShowing());
	}

	@Test
	public void aWeighingDeletedFromTheListLeavesTheServerAndTheChart() {
		int user = signIn("marie");
		Backend.addWeight(user, day(2), 81);
		CurvesActivity curves = curves();
		tapText(curves, "Mes pesées");
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		waitFor(() -> list.getChildCount() == 3);
		// Row 0 has no delete cross; row 1 is today's 80 kg, 1 kg below the 81 kg of two days
		// before.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.cross).getVisibility());
		assertEquals("-1 kg", text(list.getChildAt(1), R.id.diff_kg) + " " + text(list.getChildAt(1), R.id.unit1));
		list.getChildAt(1).findViewById(R.id.cross).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> list.getCount() == 2);
		// Only the 81 kg point remains on the curve.
		assertEquals(1, weightCurve(curves).size());
		waitFor(() -> weighings(curves()).equals(Arrays.asList(shown(2) + " 81.0")));
	}

	@Test
	public void aFreeAccountIsOfferedThePremiumOthersAreNot() {
		signIn("marie");
		CurvesActivity curves = curves();
		tapText(curves, "Découvrir la méthode chocolat");
		assertEquals(DiscoverChocolateMethodActivity.class, started(curves));

		// Both the server and the saved "premium" file are set, then a new screen is opened so it
		// reads them.
		Backend.makePremium("marie");
		save("premium", "true");
		curves = curves();
		assertNull(find(curves, "Découvrir la méthode chocolat"));
		// On a premium account, calling goto_premium directly starts no screen.
		curves.goto_premium(null);
		assertNull(started(curves));
	}

	@Test
	public void theCurvesLeadToAWeighingAndToTheDietMovie() {
		signIn("marie");
		CurvesActivity curves = curves();
		tapText(curves, "Ajouter une pesée");
		assertEquals(AddWeightActivity.class, started(curves));
		tapText(curves, "Voir le film de mon régime");
		assertEquals(DietMovieActivity.class, started(curves));

		// Opened with force_popup (the fan's shortcut), the curves go on to a new weighing once loaded.
		curves = launch(CurvesActivity.class, new android.content.Intent(curves, CurvesActivity.class).putExtra("force_popup", true));
		CurvesActivity opened = curves;
		// The shortcut is followed only after loading, so the test waits until an activity start
		// is queued.
		waitFor(() -> shadowOf(opened).peekNextStartedActivity() != null);
		assertEquals(AddWeightActivity.class, started(curves));
	}
}
