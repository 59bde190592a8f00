/*
 * First step of sign-up. It collects an email, username and password, asks the web service whether
 * the email and username are free, and passes all three on to SubscribeNextActivity when they are.
 * onCreate builds a WebForm over the fields. next_page sends the availability query, and
 * onTaskComplete either shows a single error popup or moves on.
 */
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SubscribeActivity extends Activity implements APIHelper.AsyncGetListener {
    
	private WebForm form;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	ActivitiesHelper.redirect(this, HomePageActivity.class, "auth_token", true, null);
        super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_subscribe);

        TextView title = (TextView)findViewById(R.id.activity_title);
        if (title != null) {
        	title.setText(this.getResources().getString(R.string.inscription_a) + 
        			" " + this.getResources().getString(R.string.peldazo_inscription));
        }

        // Built with an empty URL, because this screen sends its own request in next_page. The
        // fields are marked required, email and password with an input type, and a tick image is
        // tied to the email field.
        form = new WebForm("", this);
        form.new FormField(form, "email", findViewById(R.id.editText1), EditText.class).require(WebForm.InputType.EMAIL);
        form.new FormField(form, "username", findViewById(R.id.editText4), EditText.class).require();
        form.new FormField(form, "password", findViewById(R.id.editText2), EditText.class).require(WebForm.InputType.PASSWORD);
        form.getField("email").registerTick((ImageView)findViewById(R.id.bubble1));
        form.registerSubmit(findViewById(R.id.button1));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void next_page(View view){
    	EditText email = (EditText)findViewById(R.id.editText1); 
    	EditText username = (EditText)findViewById(R.id.editText4);
    	try {
    		String url = APIHelper.domain + "utilisateurs/existant.json?" +
    					"email=" + URLEncoder.encode(email.getText().toString(), "UTF-8") + 
    					"&username=" + URLEncoder.encode(username.getText().toString(), "UTF-8");
    		APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
        	objAsyncTask.setShowDialog(true);
    		objAsyncTask.execute(new String[]{ url });
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
	public void onTaskComplete(String result) {
		JSONObject remote;
		try {
			if (result.contentEquals("")) {
				remote = new JSONObject();
				ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.erreur));
			} else {
				remote = new JSONObject(result);
				if (remote.has("error")) {
					APIHelper.alertJSONErrors(remote, this);
				} else {
					if (remote.has("email") && !remote.getBoolean("email")) {
						ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.email_indisponible));
					} else if (remote.has("username") && !remote.getBoolean("username")) {
						ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.username_indisponible));
					} else {
						// register entered information in the bundle
						EditText email_buffer = (EditText)findViewById(R.id.editText1); 
				    	EditText username_buffer = (EditText)findViewById(R.id.editText4);
				    	EditText password_buffer = (EditText)findViewById(R.id.editText2);
				    	Bundle b = new Bundle();
				    	
				    	b.putString("email", email_buffer.getText().toString());
				    	b.putString("username", username_buffer.getText().toString());
				    	b.putString("password", password_buffer.getText().toString());
						ActivitiesHelper.redirect(this, SubscribeNextActivity.class, null, false, b);
					}
				}
			}
		} catch(Exception e) {
			ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
		}
	}

    public void login(View view) {
		ActivitiesHelper.redirect(this, LoginActivity.class, null, false, null);
    }

    public void gtu(View view) {
		ActivitiesHelper.redirect(this, GTUActivity.class, null, false, null);
    }

    @Override 
    public void onStart() {
    	super.onStart();
    	EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
    	super.onStop();
    	EasyTracker.getInstance().activityStop(this);
    }
}
