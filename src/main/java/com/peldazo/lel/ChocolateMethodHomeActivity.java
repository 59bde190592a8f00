/*
 * Home screen of the chocolate method, where each public View handler opens one section. Reports,
 * shoplist, menus and multimedia open DiscoverChocolateMethodActivity instead while no "premium"
 * value is stored. Each lifecycle entry redirects to MainActivity when the "auth_token" cookie is
 * missing. On resume the eight image buttons are resized to squares once layout has measured them,
 * and the tracked flag pairs each analytics start with at most one stop.
 */
package com.peldazo.lel;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;

public class ChocolateMethodHomeActivity extends FlyableActivity {

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/***  FANWORK  ***/
		fan.setViews(R.layout.activity_chocolate_home, R.layout.fan);
		super.addFan();
		/*** / FANWORK ***/
		
		if( ActivitiesHelper.redirect_if_cookie_missing( this, MainActivity.class, "auth_token" ) )
			return;
	}

	public void curves(View v) {
		ActivitiesHelper.redirect( this, CurvesActivity.class, null, false, null );
	}

	public void foodjournal(View v) {
		ActivitiesHelper.redirect( this, FoodNotebookListActivity.class, null, false, null );
	}

	public void sport(View v) {
		ActivitiesHelper.redirect( this, SportListActivity.class, null, false, null );
	}

	public void reports(View v) {
		// A null "premium" value sends the user to the offer page instead of reports; the same
		// test guards the three handlers below.
		if(APIHelper.getData(this, "premium") == null)
			ActivitiesHelper.redirect( this, DiscoverChocolateMethodActivity.class, null, false, null );
		else
			ActivitiesHelper.redirect( this, ReportListActivity.class, null, false, null );
	}

	public void shoplist(View v) {
		if(APIHelper.getData(this, "premium") == null)
			ActivitiesHelper.redirect( this, DiscoverChocolateMethodActivity.class, null, false, null );
		else
			ActivitiesHelper.redirect( this, ShoplistListActivity.class, null, false, null );
	}

	public void menus(View v) {
		if(APIHelper.getData(this, "premium") == null)
			ActivitiesHelper.redirect( this, DiscoverChocolateMethodActivity.class, null, false, null );
		else
			ActivitiesHelper.redirect( this, MenuListActivity.class, null, false, null );
	}	

	public void multimedia(View v) {
		if(APIHelper.getData(this, "premium") == null)
			ActivitiesHelper.redirect( this, DiscoverChocolateMethodActivity.class, null, false, null );
		else
			ActivitiesHelper.redirect( this, MultimediasHomeActivity.class, null, false, null );
	}

	@Override
	public void onStart()
	{
	    super.onStart();
		// The redirect returns before activityStart, so tracked stays false and onStop skips
		// activityStop for a start that never happened.
		if( ActivitiesHelper.redirect_if_cookie_missing( this, MainActivity.class, "auth_token" ) )
			return;
		EasyTracker.getInstance().activityStart(this);
		tracked = true;
	}

	@Override
	public void onResume()
	{
	    super.onResume();
		if( ActivitiesHelper.redirect_if_cookie_missing( this, MainActivity.class, "auth_token" ) )
			return;
		// The listener runs after layout, when widths are known; calling getWidth directly here in
		// onResume could still give 0.
		final HandwritingButton view = (HandwritingButton) findViewById(R.id.imageButton1);
		view.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
				    // The first button's width becomes both width and height of all eight, e.g. a
				    // 240 px wide first button makes each 240 × 240; the new LinearLayout params
				    // drop any weight or margins set in the layout file.
				    int w = view.getWidth();
				    HandwritingButton button = (HandwritingButton) findViewById(R.id.imageButton1);
				    button.setLayoutParams(new LinearLayout.LayoutParams(w, w));
				    button = (HandwritingButton) findViewById(R.id.imageButton2);
				    button.setLayoutParams(new LinearLayout.LayoutParams(w, w));
				    button = (HandwritingButton) findViewById(R.id.imageButton3);
				    button.setLayoutParams(new LinearLayout.LayoutParams(w, w));
				    button = (HandwritingButton) findViewById(R.id.imageButton4);
				    button.setLayoutParams(new LinearLayout.LayoutParams(w, w));
				    button = (HandwritingButton) findViewById(R.id.imageButton5);
				    button.setLayoutParams(new LinearLayout.LayoutParams(w, w));
				    button = (HandwritingButton) findViewById(R.id.imageButton6);
				    button.setLayoutParams(new LinearLayout.LayoutParams(w, w));
				    button = (HandwritingButton) findViewById(R.id.imageButton7);
				    button.setLayoutParams(new LinearLayout.LayoutParams(w, w));
				    button = (HandwritingButton) findViewById(R.id.imageButton8);
				    button.setLayoutParams(new LinearLayout.LayoutParams(w, w));
				    // The listener removes itself so the resize runs once per resume;
				    // removeOnGlobalLayoutListener only exists from Jelly Bean, so older versions
				    // use the deprecated name.
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				    	view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	                } else {
				    	view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                }
				}
			});
	}
 
    @Override
    public void onStop()
    {
        super.onStop();
		// Reset after stopping so a later onStop without a matching start does nothing.
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;
    }
}
