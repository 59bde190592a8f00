/*
 * Keeps one activity tracked at a time: each getInstance call stops tracking the previous
 * activity, then starts tracking the new one and sets it as the context.
 */
package com.peldazo.lel;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

public class Analytics {

	private static Analytics instance = null;
	private static Activity current = null;

	protected Analytics() {
	}

	/**
	 * Singleton design pattern
	 */
	public static Analytics getInstance(Activity ctx) {
		if (instance == null) {
			instance = new Analytics();
		}
		
		if (current!=null) EasyTracker.getInstance().activityStop(current);
		current = ctx;
		EasyTracker.getInstance().activityStart(ctx);
		EasyTracker.getInstance().setContext(ctx);
		
		return instance;

	}
	
}
