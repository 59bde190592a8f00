package com.peldazo.lel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.peldazo.lel.graduation_view.GraduationView;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays an interactive widget to compute the BMI of the user from
 * it's height and weight.
 * 
 * Has setter on the two inputs (weight and height) that update the bmi value
 * as soon as its values are changed, the smiley and background color
 * displayed are then chosen depending on the computed bmi.
 */
public class IMCActivity extends FlyableActivity implements APIHelper.AsyncGetListener
{

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;
		
	// Keeps a reference to the Async Task
	private APIHelper.NetworkGetTask objAsyncTask = null;

	
	/**
	 * On activity created
	 * If user not logged in redirect, otherwise if user is paying customer
	 * hides the button for paying customer or show it otherwise,
	 * ask for user details from the API
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // The layouts are given to the fan before addFan() is called, and both run before the
        // login check, so the screen is built even when that check redirects.
        super.onCreate(savedInstanceState);
        this.fan.setViews(R.layout.activity_imc,R.layout.fan);
        
        super.addFan();
		
		// The rest of the setup is skipped when this returns true, so none of the views below are
		// filled or wired in that case.
		if (!ActivitiesHelper.redirect_if_cookie_missing(this,MainActivity.class,"auth_token"))
		{		
			/*
			 * We show one of these sentences to motivate the user(s)
			 * to got further on the conversion funnel.
			 * The sentence is chosen randomly.
			 */
			String[] sentences = {"Commencez à maigrir\ndès maintenant","Perdez du poids et\nfaites vous plaisir","Recevez des conseils\nde notre diététicienne","Débutez un coaching minceur\n100% personnalisé"};
					
			/*
			 * Hides the button for paying customers because they
			 * aren't concerned with this call to action link.
			 */
			Button call_to_action = (Button)findViewById(R.id.discover_chocolate_method);
			// A null "premium" entry means a non-paying user: LoginTask stores "true" only for
			// premium accounts and deletes the entry otherwise.
			if (APIHelper.getData(this, "premium") == null)
			{
				// Math.random() is below 1, so with 4 sentences the index is always 0 to 3.
				int rnd = (int)(Math.floor(Math.random()*sentences.length));
				call_to_action.setText(sentences[rnd]);
			}
			else call_to_action.setVisibility(View.GONE);
			
		       //---- set the title of the current activity
			TextView title = (TextView)findViewById(R.id.activity_title);
			if (title != null) title.setText(getResources().getString(R.string.IMC));
			
			//---- Async get the data from the API
			
			GraduationView grd;
			String last_known_weight = APIHelper.getData(this, "last_known_weight"),
					last_known_height = APIHelper.getData(this, "last_known_height"); 
			
			// The stored weight is a decimal string such as "72.5", shown as "72,5 kg".
			if (last_known_weight != null)
				((TextView)findViewById(R.id.current_weight_text)).setText(String.format("%.1f kg",Float.parseFloat(last_known_weight)).replace(".", ","));
			if (last_known_height != null)
				((TextView)findViewById(R.id.current_height_text)).setText(String.format("%d cm",Integer.parseInt(last_known_height)).replace(".", ","));
					
			// The user id comes from the "userid" entry that LoginTask saves after a successful
			// login.
			final String main_url = APIHelper.domain + "utilisateur/"+APIHelper.getData(this, "userid")+"/editer.json?";
			objAsyncTask = new APIHelper.NetworkGetTask(this);
			// With both cached values present, the BMI is shown at once and the refresh runs
			// without a dialog. Without them, a dialog covers the wait.
			if (last_known_weight != null && last_known_height != null)
			{
				objAsyncTask.setShowDialog(false);
				// The cast happens before the division so it is not integer division: "170" gives
				// 1.7, where 170 / 100 would give 1.
				update_BMI(Double.parseDouble(last_known_weight),(double)Integer.parseInt(last_known_height) / 100);
			}
			else objAsyncTask.setShowDialog(true);
			objAsyncTask.execute(main_url);
			
			grd = (GraduationView)findViewById(R.id.graduation_current_weight);
			// Each listener reads both graduations, so a change to either one recomputes the BMI
			// from the current value of both.
			grd.setOnChangeListener(new GraduationView.OnChangeListener() {
				public void onChange()
				{
					GraduationView weight_grd = (GraduationView)findViewById(R.id.graduation_current_weight);
					GraduationView height_grd = (GraduationView)findViewById(R.id.graduation_current_height);
					double weight = weight_grd.getValue();
					double meter = height_grd.getValue() / 100.0F;
					// updates the BMI with the new weight and current height
					update_BMI(weight,meter);
				}
			});
			grd = (GraduationView)findViewById(R.id.graduation_current_height);
			grd.setOnChangeListener(new GraduationView.OnChangeListener() {
				public void onChange()
				{
					GraduationView weight_grd = (GraduationView)findViewById(R.id.graduation_current_weight);
					GraduationView height_grd = (GraduationView)findViewById(R.id.graduation_current_height);
					double weight = weight_grd.getValue();
					double meter = height_grd.getValue() / 100.0F;
					// Updates the BMI with the new height and current weight
					update_BMI(weight,meter);
				}
			});
		}
	}
	
	
	/**
	 * Update the bmi displayed, and chooses the correct smiley for the current bmi.
	 * 
	 * @param	weight			the weight of the user, its value, expected in kg
	 * @param	meter			the height of the user, its value, expected in meters (height / 100)
	 */
	public void update_BMI(double weight,double meter)
	{
		// BMI is weight / meter², rounded to one decimal: 70 kg at 1.75 m gives 22.857, then
		// 228.57 after ×10, which rounds to 229 and gives 22.9. A height of 0 gives Infinity and
		// so the red band; 0 kg at 0 m gives NaN, which rounds to 0.
		LinearLayout imc_holder = (LinearLayout)findViewById(R.id.imc_holder);
		TextView imc_value = (TextView)findViewById(R.id.imc_value);
		ImageView imc_smiley = (ImageView)findViewById(R.id.imc_smiley);
		
		// compute the bmi from the given params, round it to keep only one decimal point
		double bmi = (double)Math.round( weight / (meter * meter) * 10) / 10;
		// Display the bmi but change the . to , (it looks much better in FR like this)
		imc_value.setText((bmi+"").replace(".", ","));
		
		// Choose a smiley and a background color by comparing the calculated bmi 
		if (bmi < 19)
		{
			// The bands compare the rounded value: under 19 is orange and neutral, 19 to under 25
			// is green and happy, 25 to under 30 is orange and neutral, and 30 or more is red and
			// bad. For example, 24.96 rounds to 25.0 and falls in the orange band.
			imc_holder.setBackgroundColor(Color.parseColor("#FFA800")); 
			imc_smiley.setBackgroundResource(R.drawable.redesign_smiley_neutral);
		}
		else if (bmi < 25)
		{
			imc_holder.setBackgroundColor(Color.parseColor("#00BD67")); 
			imc_smiley.setBackgroundResource(R.drawable.redesign_smiley_happy);
		}
		else if (bmi < 30)
		{
			imc_holder.setBackgroundColor(Color.parseColor("#FFA800")); 
			imc_smiley.setBackgroundResource(R.drawable.redesign_smiley_neutral);
		}
		else
		{
			imc_holder.setBackgroundColor(Color.parseColor("#B41919")); 
			imc_smiley.setBackgroundResource(R.drawable.redesign_smiley_bad);
		}
	}
	
	
	/**
	 * Fires the DiscoverChocolateMethod activity
	 * 
	 * @param	view		the current view
	 */
	public void discover_chocolate_method(View view)
	{
		ActivitiesHelper.redirect(this, DiscoverChocolateMethodActivity.class, null, false, null);
	}
	
	
	/**
	 * Switches between "open-mode" and "closed-mode" the graduationview who is
	 * associated with the "change weight" link.
	 * 
	 * @param	v		the current view
	 */
	public void change_weight(View v)
	{
		GraduationView grd = (GraduationView)findViewById(R.id.graduation_current_weight);
		
		TextView bound_view = (TextView)findViewById(R.id.current_weight_text);
		// The bound text view and unit are set again on every toggle, before the graduation opens.
		grd.setBoundView(bound_view); grd.setUnit("kg");
		((GraduationView)findViewById(R.id.graduation_current_height)).setBoundView((TextView)findViewById(R.id.current_height_text));
		
		// The graduation's visibility is the only record of whether it is open or closed.
		if (grd.getVisibility() == View.VISIBLE)
			grd.close();
		else grd.open();
	}
	
	
	/**
	 * Switches between "open-mode" and "closed-mode" the graduationview who is
	 * associated with the "change height" link.
	 * 
	 * @param	v		the current view
	 */
	public void change_height(View v)
	{
		GraduationView grd = (GraduationView)findViewById(R.id.graduation_current_height);
		TextView bound_view = (TextView)findViewById(R.id.current_height_text);
		grd.setBoundView(bound_view); grd.setUnit("cm");
		((GraduationView)findViewById(R.id.graduation_current_weight)).setBoundView((TextView)findViewById(R.id.current_weight_text));
		
		if (grd.getVisibility() == View.VISIBLE)
			grd.close();
		else grd.open();		
	}
	
	
	/**
	 * Implements the OnCompleteListener interface to be notified that an async get is complete
	 * 
	 * @param	result		the GET result
	 */
	@Override
	public void onTaskComplete(String result)
	{
		try
		{
			// A null or malformed result throws and ends in the outer catch, which tells the user
			// the server could not be reached.
			if (result.equals(""))
			{
				ActivitiesHelper.popup(this, getString(R.string.erreur), "Entrée introuvable");
			}
			else
			{
				JSONObject remote = new JSONObject(result);
				if (remote.has("error"))
				{
					APIHelper.alertJSONErrors(remote,this);
				} 
				else
				{	
					// The response may hold several entries, each one is processed in turn
					Iterator<?> keys = remote.keys();
				    // Each top-level value is read as a user object. An entry that fails only
				    // skips itself, and a later entry overwrites the views and stored values of an
				    // earlier one.
				    while( keys.hasNext() )
				    {
				        String key = (String)keys.next();
					
				        try
				        {
				        	JSONObject user = remote.getJSONObject(key);
				        	
				        	//avoid the JSONException bubbling to the top catch
							int current_height = 160;
							// A missing or non-integer height keeps the default of 160, and 160 is
							// then saved as the last known height.
							try
							{
								current_height = user.getInt("height");
							}
							catch(JSONException e) {}
							
							// Saves the user's height for further usage
							APIHelper.saveData(this, "last_known_height", current_height + "");
							
							// Update the views containing the values
				        	TextView weight_text = (TextView)findViewById(R.id.current_weight_text);
				        	TextView height_text = (TextView)findViewById(R.id.current_height_text);
				        	// A missing current_weight keeps the default of 60.
				        	JSONObject current_weight = user.optJSONObject("current_weight");
				        	double weight = 60;
				        	if (current_weight != null)
				        		weight = current_weight.getDouble("weight");
				        	
				        	// The saved value is the server's weight, taken before a local change
				        	// on the graduation replaces the displayed one.
				        	APIHelper.saveData(this, "last_known_weight", weight+""); // saves the last known weight of the user
				        	
				        	/*
				        	 * As there can be a lag between the end of the Async request and its completion,
				        	 * we must check that if there has been any changes made regarding the weight,
				        	 * that if a change was made its value has to be preferred.
				        	 */
				        	if  (((GraduationView)findViewById(R.id.graduation_current_weight)).hasChanged())
				        		weight = ((GraduationView)findViewById(R.id.graduation_current_weight)).getValue();
				        	
				        	/*
				        	 * As there can be a lag between the end of the Async request and its completion,
				        	 * we must check that if there has been any changes made regarding the height,
				        	 * that if a change was made its value has to be preferred.
				        	 */
				        	if  (((GraduationView)findViewById(R.id.graduation_current_height)).hasChanged())
				        		current_height = (int)((GraduationView)findViewById(R.id.graduation_current_height)).getValue();
				        	
				        	// For example, 170 cm becomes 1.7 m.
				        	double meter = current_height / 100.0F;
				        	weight_text.setText(String.format("%.1f kg",weight));
				        	height_text.setText(String.format("%d cm",current_height));
				        		
				        	// This uses the same formula and bands as update_BMI, so the two must
				        	// be changed together.
				        	LinearLayout imc_holder = (LinearLayout)findViewById(R.id.imc_holder);
				    		TextView imc_value = (TextView)findViewById(R.id.imc_value);
				    		ImageView imc_smiley = (ImageView)findViewById(R.id.imc_smiley);
				    		
				    		// Computes the bmi with the users' values and chooses the correct smiley/color combination
				    		double bmi = (double)Math.round( weight / (meter * meter) * 10) / 10;
				    		imc_value.setText((bmi+"").replace(".", ","));
				    		
				    		if (bmi < 19)
				    		{
				    			imc_holder.setBackgroundColor(Color.parseColor("#FFA800")); 
				    			imc_smiley.setBackgroundResource(R.drawable.redesign_smiley_neutral);
				    		}
				    		else if (bmi < 25)
				    		{
				    			imc_holder.setBackgroundColor(Color.parseColor("#00BD67")); 
				    			imc_smiley.setBackgroundResource(R.drawable.redesign_smiley_happy);
				    		}
				    		else if (bmi < 30)
				    		{
				    			imc_holder.setBackgroundColor(Color.parseColor("#FFA800")); 
				    			imc_smiley.setBackgroundResource(R.drawable.redesign_smiley_neutral);
				    		}
				    		else
				    		{
				    			imc_holder.setBackgroundColor(Color.parseColor("#B41919")); 
				    			imc_smiley.setBackgroundResource(R.drawable.redesign_smiley_bad);
				    		}
				        }
				        catch (Exception e)
				        {
				        	// Catch any exception that might have occurred (JSONException, etc...)
				        	e.printStackTrace();
				        }
				    }	
				}
			}
		}
		catch (Exception e)
		{	// catch any exception that might have occurred (JSONException, etc...)
			e.printStackTrace();
			ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
		}
	}
	
	/**
	 * Neither override calls super, so view state is neither saved nor restored when the activity
	 * is recreated.
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    // Analytics tracking starts only when this check returns false.
	    if (!ActivitiesHelper.redirect_if_cookie_missing(this,MainActivity.class,"auth_token"))
	    {		
	    	EasyTracker.getInstance().activityStart(this);
	    	tracked = true;
	    }    
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The cookie is checked again on every resume, so a token removed while the activity was
		// away is caught.
		if (ActivitiesHelper.redirect_if_cookie_missing(this,MainActivity.class,"auth_token")) { }
	}
	
	
	@Override
	public void onStop() 
	{
	    super.onStop();
	    // Stop the analytics tracking
	    if (tracked)
	    	EasyTracker.getInstance().activityStop(this);
	    tracked = false;
	}
}
