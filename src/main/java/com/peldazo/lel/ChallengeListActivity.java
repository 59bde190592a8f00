/*
 * Shows the user's challenge list inside the fan layout and redirects away whenever the
 * "auth_token" cookie is missing, checking in onCreate, onStart and onResume. Analytics tracking
 * starts in onStart and stops in onStop, and a tap on a challenge opens ChallengeActivity.
 */
package com.peldazo.lel;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class ChallengeListActivity extends FlyableActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/***  FANWORK  ***/
		fan.setViews(R.layout.activity_challenge_list, R.layout.fan);
		super.addFan();
		/*** / FANWORK ***/
		
		if( ActivitiesHelper.redirect_if_cookie_missing( this, LoginActivity.class, "auth_token" ) )
			return;
		
		// Looked up after the fan layout is in place; the null check skips the title when the
		// layout has no such view.
		TextView t = (TextView)this.findViewById(R.id.activity_title);
		if(t != null)
			t.setText("Mes challenges");
	}

	@Override
	public void onPause()
	{
	    super.onPause();
	}
	  
	@Override
	public void onStart()
	{
	    super.onStart();
		EasyTracker.getInstance().activityStart(this);
		if( ActivitiesHelper.redirect_if_cookie_missing( this, LoginActivity.class, "auth_token" ) )
		{
			return;
		}
	}
	
    @Override
    public void onResume()
    {
        super.onResume();
        if( ActivitiesHelper.redirect_if_cookie_missing( this, MainActivity.class, "auth_token" ) )
			return;
    	// Both challenge progress bars are recoloured through ViewsHelper on every resume.
    	ProgressBar pb = (ProgressBar) this.findViewById(R.id.challenge1_progress);
    	ViewsHelper.set_progress_color( pb, this );
    	pb = (ProgressBar) this.findViewById(R.id.challenge2_progress);
    	ViewsHelper.set_progress_color( pb, this );
    }
 
    @Override
    public void onStop()
    {
        super.onStop();
		EasyTracker.getInstance().activityStop(this);
    }

    public void goto_challenge(View v) {
    	ActivitiesHelper.redirect(this, ChallengeActivity.class, null, false, null );
    }
    
}
