/*
 * Static helpers for activities: navigation that can depend on a stored value looked up through
 * APIHelper.getData, a single shared alert dialog, and a check for whether any activity can handle
 * an intent action. redirect_if_cookie_missing calls redirect with no value required, and popup
 * and dismiss share one static dialog field, so only the last dialog built is tracked.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

public class ActivitiesHelper {
	/**
	 * Holds the last dialog built by popup, so dismiss can close it and popup can skip building a
	 * new one while it still shows.
	 */
	private static AlertDialog dialog = null;

	/*
	 * This function will redirect if a cookie is missing.
	 */
	public static boolean redirect_if_cookie_missing(Activity current, Class<?> next, String cookie_name) {
		// Returns true after redirecting with close set, so callers can stop their own setup, as
		// onCreate does.
		if (APIHelper.getData(current, cookie_name) == null) {
			redirect(current, next, null, true, null);
			return true;
		}
		else
			return false;
	}
	
	public static void redirect(Activity current, Class<?> next, String cookie_req, boolean close, Bundle extras)  {
		String cookie_val = null;
		if (cookie_req != null && cookie_req.length() > 0)
			cookie_val = APIHelper.getData(current, cookie_req);
		// Navigation goes ahead when no stored value is required, or when the required one is
		// found; otherwise the call does nothing.
		if (cookie_req == null || cookie_req.length() == 0 || cookie_val != null) {
			Intent intent = new Intent(current.findViewById(android.R.id.content).getContext(), next);
			if (extras != null)
				intent.putExtras(extras);
			if (close)
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			current.startActivityForResult(intent, 0);
			if (close)
				current.finish();
			// Called after the start so the slide animation applies to this transition.
			current.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
		}
	}
	
	public static void popup(Activity activity, String title, String msg) {
		// While a dialog is showing, another call is ignored, so its title and message are dropped
		// rather than stacking dialogs.
		if (dialog == null || dialog.isShowing() == false)
			dialog = new AlertDialog.Builder(activity)
													 .setTitle(title)
													 .setMessage(msg)
													 .setNegativeButton(activity.getString(R.string.fermer), new DialogInterface.OnClickListener() {
														 public void onClick(DialogInterface dialog, int which) {
														 // no action
														 }
													 }).show();
	}
	
	public static void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}
	
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity matches the action with the default category.
		return list.size() > 0;
	}
}
