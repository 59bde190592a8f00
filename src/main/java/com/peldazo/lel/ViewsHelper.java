package com.peldazo.lel;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;

/**
 * Small view helpers shared by the profile and challenge screens.
 */
public class ViewsHelper {
	private static final int DURATION = 200;

	/**
	 * Shows a section, unfolding it from its top edge. The view is visible at once, so callers
	 * can test its visibility right after.
	 */
	public static void expand(View v) {
		v.setVisibility(View.VISIBLE);
		Animation a = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		a.setDuration(DURATION);
		v.startAnimation(a);
	}

	/**
	 * Hides a section, folding it to its top edge. The view is gone at once, like in expand.
	 */
	public static void collapse(View v) {
		Animation a = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		a.setDuration(DURATION);
		v.startAnimation(a);
		v.setVisibility(View.GONE);
	}

	/**
	 * Draws the bar's progress in the app's pink.
	 */
	public static void set_progress_color(ProgressBar pb, Activity activity) {
		pb.setProgressTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.LELLightPink)));
	}
}
