/*
 * Second step of sign-up. It gathers weight, target weight, height and newsletter choices, adds
 * the account fields carried over from SubscribeActivity, and hands the form to SubscribeTask.
 * Measures are picked on GraduationView scales that write into bound text views, and the form
 * reads those views. subscribe stores a few values locally before running the task.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.peldazo.lel.graduation_view.GraduationView;

public class SubscribeNextActivity extends Activity {
    
	private WebForm form;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_subscribe2); 
        
        // Field names use user[...] brackets, except weight, which stands alone.
        form = new WebForm(APIHelper.domain + "utilisateur.json", this);
        
        Bundle b = getIntent().getExtras();
    	// Account fields exist only when extras are present. The password fills both the password
    	// and confirmation fields, and terms is 1.
    	if (b != null) {
    		form.new FormField(form, "user[email]", b.getString("email")).require(WebForm.InputType.EMAIL);
    		form.new FormField(form, "user[username]", b.getString("username")).require();
    		form.new FormField(form, "user[password]", b.getString("password")).require(WebForm.InputType.PASSWORD);
    		form.new FormField(form, "user[password_confirmation]", b.getString("password")).require(WebForm.InputType.PASSWORD);
    		form.new FormField(form, "user[terms]", "1");
    	}
    	form.new FormField(form, "user[gender]", "0");
    	// Weight and height must be integers, while the target weight may be a decimal.
    	form.new FormField(form, "weight", findViewById(R.id.current_weight_text), TextView.class).require(WebForm.InputType.INTEGER);
    	form.new FormField(form, "user[objective]", findViewById(R.id.target_weight_text), TextView.class).require(WebForm.InputType.FLOAT);
    	form.new FormField(form, "user[height]", findViewById(R.id.current_height_text), TextView.class).require(WebForm.InputType.INTEGER);
    	form.new FormField(form, "user[newsletter]", findViewById(R.id.checkBox1), CheckBox.class);
    	form.new FormField(form, "user[partner_newsletter]", findViewById(R.id.checkBox2), CheckBox.class);
        form.registerSubmit((Button)findViewById(R.id.button1));

        TextView title = (TextView)findViewById(R.id.activity_title);
        if (title != null) {
        	title.setText(this.getResources().getString(R.string.inscription_a) + 
        			" " + this.getResources().getString(R.string.peldazo_inscription));
        }
    }

    /**
     * Each edit_ method binds its scale to a text view and unit on every tap, then toggles it: it
     * opens when hidden and closes when visible.
     */
    public void edit_target_weight(View v) {
    	GraduationView grd = (GraduationView)findViewById(R.id.graduation_target_weight);
    	grd.setBoundView((TextView)findViewById(R.id.target_weight_text));
    	grd.setUnit("kg");
    	if (grd.getVisibility() == View.VISIBLE) {
    		grd.close();
    	} else {
    		grd.open();
    	}
    }
    public void edit_current_weight(View v) {
    	GraduationView grd = (GraduationView)findViewById(R.id.graduation_current_weight);
    	grd.setBoundView((TextView)findViewById(R.id.current_weight_text));
    	grd.setUnit("kg");
    	if (grd.getVisibility() == View.VISIBLE) {
    		grd.close();
    	} else {
    		grd.open();
    	}
    }
    public void edit_current_height(View v) {
    	GraduationView grd = (GraduationView)findViewById(R.id.graduation_current_height);
    	grd.setBoundView((TextView)findViewById(R.id.current_height_text));
    	grd.setUnit("cm");
    	if (grd.getVisibility() == View.VISIBLE) {
    		grd.close();
    	} else {
    		grd.open();
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The int casts truncate target weight and height, so 64.7 is saved as 64, while weight keeps
     * one decimal.
     */
    public void subscribe(View v) {
    	String username = form.getField("user[username]").getValue();
		APIHelper.saveData(this, "username", username);
		
    	GraduationView heightGraduation = (GraduationView)findViewById(R.id.graduation_current_height);
    	GraduationView weightGraduation = (GraduationView)findViewById(R.id.graduation_current_weight);
    	GraduationView objectiveGraduation = (GraduationView)findViewById(R.id.graduation_target_weight);

    	APIHelper.saveData(this, "last_known_objective", String.format("%d", (int)objectiveGraduation.getValue()));
    	APIHelper.saveData(this, "last_known_height", String.format("%d", (int)heightGraduation.getValue()));
    	// String.format uses the default locale, which may write a decimal comma, so 72,5 is
    	// stored as 72.5.
    	APIHelper.saveData(this, "last_known_weight", String.format("%.1f", weightGraduation.getValue()).replace(",", "."));
		// Runs after the local saves, so those values are stored whatever the request's outcome.
		new SubscribeTask(this).execute(form);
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
