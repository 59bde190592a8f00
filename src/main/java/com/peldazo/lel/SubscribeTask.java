package com.peldazo.lel;

import android.os.AsyncTask;

import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs the inscription process in a background thread
 *
 */
public class SubscribeTask extends AsyncTask<WebForm, Integer, Long> {
    
    private SubscribeNextActivity activity;
    private JSONObject json = new JSONObject();

    /**
     * Starts the loading indicator on the creating thread; onPostExecute stops it with
     * loadingDone.
     */
    public SubscribeTask(SubscribeNextActivity act) {
        activity = act;
        APIHelper.loadingStart(activity);
    }

    @Override
    protected Long doInBackground(WebForm... forms) {
        // Only the first form passed to execute() is submitted.
        WebForm f = forms[0];
        f.submit();
        
        // Stays null when the answer is not JSON, which includes the empty answer left when the
        // web service returned nothing.
        JSONObject tmp = null;
        try {
            tmp = new JSONObject(f.getAnswer());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(tmp == null)     // Can't evaluate so could not be valid results
            return -1L;
        else
            json = tmp;
        
        // -1 marks a failure for onPostExecute; any other value is treated as a successful
        // inscription.
        return APIHelper.checkValidity(json);
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
        publishProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Long result) {
        APIHelper.loadingDone();
        
        // On failure json is still the empty object if parsing failed, or the parsed error
        // response otherwise.
        if(result == -1) {
            APIHelper.alertJSONErrors(json, activity);
        }
        else {
            try {
                // A missing key throws and skips the remaining saves; the user is then told and
                // stays here, without a session.
                APIHelper.saveData(this.activity, "auth_token", json.getString("remember_token"));
                APIHelper.saveData(this.activity, "username", json.getString("username"));
                APIHelper.saveData(this.activity, "userid", json.getString("id"));
                APIHelper.deleteData(this.activity, "premium");
                APIHelper.deleteData(this.activity, "welcome");
            } catch (JSONException e) {
                e.printStackTrace();
                APIHelper.deleteData(this.activity, "auth_token");
                ActivitiesHelper.popup(this.activity, this.activity.getString(R.string.erreur), this.activity.getString(R.string.serveur_injoignable));
                return;
            }
            
            // GA tracking
            EasyTracker.getTracker().sendEvent("Utilisateur", "Inscription", "", 0L);
            
            // Redirect the user to the Home page (logged in)
            ActivitiesHelper.redirect(activity, HomePageActivity.class, null, true, null);
        }
    }
}
