/*
 * A hub screen for weekly advice. It sets its title after a login-cookie check, and its goto_
 * handlers send users without "premium" data to DiscoverChocolateMethodActivity and premium users
 * to the chosen section's list. goto_weekly_fiche opens articles for everyone. Analytics tracking
 * starts in onStart and stops in onStop with no condition.
 */
package com.peldazo.lel;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class RecommandationsActivity extends FlyableActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fan.setViews(R.layout.activity_recommandations, R.layout.fan);
    	super.addFan();

		// LoginActivity is the redirect target here, while onResume passes MainActivity.
		if (ActivitiesHelper.redirect_if_cookie_missing(this, LoginActivity.class, "auth_token") == false) {
	        TextView title = (TextView)findViewById(R.id.activity_title);
	        if (title != null) {
	        	title.setText("Les conseils de la semaine");
	        }

		}
	}
	
    public void onPause() {
    	super.onPause();
    }

	/* (non-Javadoc)
	 * Log into Google Analytics
	 */
	@Override
	public void onStart() {
		super.onStart();
    	
		// Google Analytics
		EasyTracker.getInstance().activityStart(this);
		// Tracking starts before this check, so the unconditional activityStop in onStop always
		// follows a matching start.
		if (ActivitiesHelper.redirect_if_cookie_missing(this, LoginActivity.class, "auth_token") == false) {
			
		}
	}

    public void goto_reports(View v) {
    	// Premium gate: without "premium" data the user goes to the offer screen, otherwise to the
    	// reports list.
    	if (APIHelper.getData(this,"premium") == null) {
    		ActivitiesHelper.redirect(this, DiscoverChocolateMethodActivity.class,"auth_token", false, null);
    	} else {
    		ActivitiesHelper.redirect(this, ReportListActivity.class, null, false, null);
    	}
    }
    
    public void goto_menus(View v) {
    	if (APIHelper.getData(this,"premium") == null) {
    		ActivitiesHelper.redirect(this, DiscoverChocolateMethodActivity.class,"auth_token", false, null);
    	} else {
    		ActivitiesHelper.redirect(this, MenuListActivity.class, null, false, null);
    	}
    }

    public void goto_courses(View v) {
    	if (APIHelper.getData(this,"premium") == null) {
    		ActivitiesHelper.redirect(this, DiscoverChocolateMethodActivity.class,"auth_token", false, null);
    	} else {
    		ActivitiesHelper.redirect(this, ShoplistListActivity.class, null, false, null);
    	}
    }

    public void goto_weekly_fiche(View v) {
    	// The only section with no premium check.
    	ActivitiesHelper.redirect(this, ArticlesHomeActivity.class, null, false, null);
    }

    public void goto_weekly_video(View v) {
    	if (APIHelper.getData(this,"premium") == null) {
    		ActivitiesHelper.redirect(this, DiscoverChocolateMethodActivity.class,"auth_token", false, null);
    	} else {
    		ActivitiesHelper.redirect(this, MultimediasHomeActivity.class, null, false, null);
    	}
    }

    
    /* (non-Javadoc)
     * Check cookies et al
     */
    public void onResume() {
    	super.onResume();
    	
    	if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token") == false) {

    	}
    }
	
	/* (non-Javadoc)
	 * Log out of Google Analytics
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Stops the tracking that onStart always started.
		EasyTracker.getInstance().activityStop(this);
	}
}
