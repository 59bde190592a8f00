package com.peldazo.lel;

import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * 
 * Homepage for online tools (IMC, calo-o-mètre etc.)
 * 
 */
public class ToolsHomeActivity extends FlyableActivity {

    /** Set while the tracker counts this activity as started. */
    private boolean tracked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts are handed to fan before addFan() is called.
        fan.setViews(R.layout.activity_tools_home, R.layout.fan);
        super.addFan();
    }

    /**
     * Takes a View so it fits the onClick handler signature.
     */
    public void imc(View v) {
        ActivitiesHelper.redirect(this, IMCActivity.class, null, false, null);
    }

    public void calometer(View v) {
        ActivitiesHelper.redirect(this, CalOMeterActivity.class, null, false, null);
    }

    // ---------------------------------------------------------------------------------------------
    
    @Override
    public void onStart() {
        super.onStart();
        // Tracking starts only when the call returns false, so a redirected activity is never
        // reported as started.
        if(!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
            EasyTracker.getInstance().activityStart(this); // Google Analytics tracking
            tracked = true;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Repeats the auth_token check on every resume; the result is not used.
        if(ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {}
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reports a stop only for a start that was reported.
        if(tracked)
            EasyTracker.getInstance().activityStop(this); // Google Analytics tracking
        tracked = false;
    }
}
