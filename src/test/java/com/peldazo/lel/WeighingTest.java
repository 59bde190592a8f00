package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

import com.peldazo.lel.graduation_view.GraduationView;

/** What the weight tests share: a user's taps and drags, the chart as drawn, the weighings the curves list. */
abstract class WeighingTest extends AppTest {

	static String day(int daysAgo) {
		return LocalDate.now().minusDays(daysAgo).toString();
	}

	/** A day as the lists show it. */
	static String shown(int daysAgo) {
		return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
	}

	/** A finger put down on the view and moved by dx, dy pixels, then lifted. */
	static void drag(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
	}

	/** The shown view with this text, or null. */
	static View find(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (view.isShown() && ((TextView) view).getText().toString().equals(text))
				return view;
		return null;
	}

	static void tapText(Activity screen, String text) {
		View view = find(screen, text);
		if (view == null)
			throw new AssertionError("no \"" + text + "\" on " + screen.getClass().getSimpleName());
		shadowOf(view).checkedPerformClick();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The chart of the screen as it is drawn. */
	static ShadowLegacyCanvas drawn(Activity screen) {
		View chart = ((ViewGroup) screen.findViewById(R.id.activity_content)).findViewWithTag("chart");
		waitFor(() -> chart.getWidth() > 0);
		Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		return Shadow.extract(canvas);
	}

	/** The points of the weight curve on the chart (drawn in blue, the renderer's own colour). */
	static List<ShadowPath.Point> weightCurve(Activity screen) {
		ShadowLegacyCanvas canvas = drawn(screen);
		for (int i = 0; i < canvas.getPathPaintHistoryCount(); i++)
			if (canvas.getDrawnPathPaint(i).getColor() == Color.BLUE)
				return ((ShadowLegacyPath) Shadow.extract(canvas.getDrawnPath(i))).getPoints();
		return new ArrayList<ShadowPath.Point>();
	}

	/** The form once the server's last weight is shown, then the graduation dragged dx pixels (80 px: one kilo). */
	static AddWeightActivity weigh(AddWeightActivity form, String shownFirst, float dx) {
		waitFor(() -> text(form.getWindow().getDecorView(), R.id.current_weight).equals(shownFirst));
		Ui.click(form, R.id.current_weight);
		GraduationView graduation = (GraduationView) form.findViewById(R.id.graduation_current_weight);
		assertEquals(View.VISIBLE, graduation.getVisibility());
		drag(graduation, dx, 0);
		return form;
	}

	static void validate(AddWeightActivity form) {
		ShadowToast.reset();
		form.validate(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("L'entrée a correctement été prise en compte", ShadowToast.getTextOfLatestToast());
	}

	/** Row i of the list, as its adapter makes it. */
	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** The curves screen once its chart is drawn. */
	static CurvesActivity curves() {
		CurvesActivity curves = launch(CurvesActivity.class);
		waitFor(() -> ((ViewGroup) curves.findViewById(R.id.activity_content)).getChildCount() == 1);
		return curves;
	}

	/** The rows of the weighings dialog, opened as the user does: "date weight" each. */
	static List<String> weighings(CurvesActivity curves) {
		curves.display_weight_entries(null);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getCount() - 1; i++)
			shown.add(text(row(list, i), R.id.date) + " " + text(row(list, i), R.id.weight));
		ShadowDialog.getLatestDialog().dismiss();
		return shown;
	}
}
