package com.peldazo.lel;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login task is an Async task taking a WebForm to post those to
 * the API while displaying a loading dialog.
 */
public class LoginTask extends AsyncTask<WebForm,Integer,Long>
{
	// Because we ref to a Activity of Login, we use LoginActivity class
	private LoginActivity activity;
	
	/**
	 * The field starts as an empty object, so onPostExecute never reads null, even when the answer
	 * was not JSON.
	 */
	private JSONObject json = new JSONObject();
    
    public LoginTask(LoginActivity activity)
    {
    	// The constructor runs on the caller's thread, so the loading dialog shows before
    	// execute(). onPostExecute closes it with loadingDone().
    	this.activity = activity;
    	//Show loading dialog and prevent any touch interaction
        APIHelper.loadingStart(activity);
    }
	
	@Override
	protected Long doInBackground(WebForm... t)
	{
		// Only the first form passed to execute() is used.
		WebForm form = t[0];
		// posts the form synchronously
        form.submit();
		
		JSONObject tmp = null;
		try
		{
			// we should now have the answer from the API in JSON format
			tmp = new JSONObject(form.getAnswer());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		if (tmp == null) // failed to get a valid JSON result
		{
			// -1 is the failure code that onPostExecute tests for; any other value from
			// checkValidity counts as success.
			return Long.valueOf(-1);
		}
		else
		{
			// The field written here is read in onPostExecute. AsyncTask makes writes in
			// doInBackground visible to onPostExecute.
			json = tmp;
			// Check if JSON was valid for an API result
			return APIHelper.checkValidity(json);
		}
	}
	
	/**
	 * This method can be called by execute method to
	 * update the UI thread with the progress made by
	 * doInBackGround.
	 */
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        publishProgress(progress[0]);
    }
	
    /**
     * Called once the background task finished the synchronous post of the form,
     * this checks if there were any errors for this login process
     */
	@Override
	protected void onPostExecute(Long result)
	{
		APIHelper.loadingDone();
		if (result == -1)
		{
			// Display the errors to user (if any) before anything
			APIHelper.alertJSONErrors(json,this.activity);
		}
		else
		{
			try
			{
                // Everything seemed fine so we saved the data for further authentications
                APIHelper.saveData(this.activity,"auth_token",json.getString("remember_token"));
                APIHelper.saveData(this.activity,"username",json.getString("username"));
                APIHelper.saveData(this.activity,"userid",json.getString("id"));
                
                // A missing or non-boolean "premium" deletes the entry, and IMCActivity treats
                // that as a non-paying user.
                try
                {
                	if (json.getBoolean("premium"))
                		APIHelper.saveData(this.activity, "premium", "true");
                	else APIHelper.deleteData(this.activity, "premium");
                }
                catch (Exception e)
                {
                	APIHelper.deleteData(this.activity, "premium");
                }
                APIHelper.deleteData(this.activity, "welcome"); // notice that he is no longer a welcome_user
			}
			catch (JSONException e)
			{	// happens if one of the expected fields is missing from the answer: the user is told
				// and stays here, without a session
				e.printStackTrace();
				APIHelper.deleteData(this.activity, "auth_token");
				ActivitiesHelper.popup(this.activity, this.activity.getString(R.string.erreur), this.activity.getString(R.string.serveur_injoignable));
				return;
			}
			ActivitiesHelper.redirect(this.activity, HomePageActivity.class, null, true,null);
		}
	}

}
