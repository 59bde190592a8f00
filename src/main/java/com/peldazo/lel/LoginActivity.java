package com.peldazo.lel;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * 
 * The login activity handles the login procedure for the users.
 * The activity display the sign in and password, two main buttons
 * (login and subscribe) and two links (password forgotten and 
 * no account ?)
 */
public class LoginActivity extends Activity
{
	// The web form used for login procedure
	private WebForm form;
	
	/**
	 * On activity created
	 * Checks if the user is already logged in, registers to
	 * the forms inputs ticks to know when fields are ready or not.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// This runs before super.onCreate and before any layout is set. The remaining setup still
    	// runs afterwards whatever the redirect does.
    	ActivitiesHelper.redirect(this, HomePageActivity.class, "auth_token", true,null);
        super.onCreate(savedInstanceState);
        // The login screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login);
        
        // Sets the title of the activity
        TextView title = (TextView)findViewById(R.id.activity_title);
        if (title != null) title.setText(getResources().getString(R.string.votre_compte) + " " + getResources().getString(R.string.peldazo));
        
        // Initialize the WebForm with the fields required
        form = new WebForm(APIHelper.domain + "sessions.json",this);
        // Email and password must pass validation before login() posts anything. remember_me is
        // always sent as "true".
        form.new FormField(form,"email",findViewById(R.id.editText1),EditText.class).require();
        form.new FormField(form,"password",findViewById(R.id.editText2),EditText.class).require();
        form.new FormField(form,"remember_me","true");
        // Permits to the form to know which field sent a tick
        form.getField("email").registerTick((ImageView)findViewById(R.id.bubble1));
        form.getField("password").registerTick((ImageView)findViewById(R.id.imageView2));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No menu is inflated, so the options menu is empty.
        return true;
    }
    
    /**
     * Starts the login procedure
     * 
     * @param	view		the current view
     */
    public void login(View view)
    {
    	// No request is made unless every required field is valid.
    	if (!form.isValid())
			form.buzzBadFields();
    	else
    		new LoginTask(this).execute(form); /*
    											* We post to the API to login the user
    											* and wait for the response.
    											*/
    }
    
    /**
     * Starts the subscribe activity.
     * 
     * @param	v		the current view
     */
    public void subscribe(View v)
    {
    	ActivitiesHelper.redirect(this, SubscribeActivity.class, null, false, null);
    }
    
    /**
     * Starts the password recovery activity.
     * 
     * @param	v		the current view
     */
    public void forgotten_pwd(View v)
    {
    	ActivitiesHelper.redirect(this, PasswordRecoveryActivity.class, null, false, null);
    }
    
    @Override
	public void onStart()
	{
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() 
	{
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
}
