package com.peldazo.lel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What the weight tests share: a user's drag, and the weighings the curves list. */
abstract class WeighingTest extends AppTest {

	static String day(int daysAgo) {
		return LocalDate.now().minusDays(daysAgo).toString();
	}

	/** A finger put down on the view and moved by dx, dy pixels, then lifted. */
	static void drag(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
	}

	static void tap(Activity screen, int id) {
		shadowOf((View) screen.findViewById(id)).checkedPerformClick();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The curves screen once its chart is drawn. */
	static CurvesActivity curves() {
		CurvesActivity curves = launch(CurvesActivity.class);
		waitFor(() -> ((android.view.ViewGroup) curves.findViewById(R.id.activity_content)).getChildCount() == 1);
		return curves;
	}

	/** The rows of the weighings dialog, opened as the user does: "date weight" each. */
	static List<String> weighings(CurvesActivity curves) {
		curves.display_weight_entries(null);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		ListAdapter rows = list.getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getCount() - 1; i++) {
			View row = rows.getView(i, null, list);
			shown.add(text(row, R.id.date) + " " + text(row, R.id.weight));
		}
		ShadowDialog.getLatestDialog().dismiss();
		return shown;
	}
}
