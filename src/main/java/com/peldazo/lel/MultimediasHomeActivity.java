/*
 * Menu screen that opens one of three list activities after checking the auth_token cookie. sport,
 * advice and sophro each put a type extra naming the choice into a Bundle and open the matching
 * list activity. onStart and onStop pair the tracker's start and stop calls through the tracked
 * flag.
 */
package com.peldazo.lel;

import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

public class MultimediasHomeActivity extends FlyableActivity
{

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		fan.setViews(R.layout.activity_multimedias_home, R.layout.fan);
		
		super.addFan();
		
		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token"))
			return;
	}
	
	public void sport(View v)
	{
		Bundle b = new Bundle();
		b.putString("type", "sport");
		ActivitiesHelper.redirect(this, MultimediasSportsListActivity.class, null, false, b);
	}
	
	public void advice(View v)
	{
		Bundle b = new Bundle();
		b.putString("type", "advice");
		ActivitiesHelper.redirect(this, MultimediasAdviceListActivity.class, null, false, b);
	}
	
	public void sophro(View v)
	{
		Bundle b = new Bundle();
		b.putString("type", "sophro");
		ActivitiesHelper.redirect(this, MultimediasSophroListActivity.class, null, false, b);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token");
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Tracking starts only when no redirect to MainActivity happens, so onStop never stops a
		// tracker that was not started.
		if (!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
			EasyTracker.getInstance().activityStart(this);
			tracked = true;
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		// Reset after each stop, so the next onStart decides again whether tracking begins.
		tracked = false;
	}
}
