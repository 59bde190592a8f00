/*
 * Background task that submits the password-recovery form and reports the result on
 * PasswordRecoveryActivity. The constructor reads the email and starts the loading indicator on
 * the calling thread. doInBackground submits the form, parses the answer into json and returns
 * either checkValidity's value or -1. onPostExecute then stops the indicator and either shows the
 * errors or confirms and goes to LoginActivity.
 */
package com.peldazo.lel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user recovery password
 */
public class RecoverPasswordTask extends AsyncTask<WebForm, Integer, Long> {
    private String email = null;
    private JSONObject json = new JSONObject();
    private PasswordRecoveryActivity activity;

    public RecoverPasswordTask(PasswordRecoveryActivity act) {
    	activity = act;
    	// The email is read when the task is built, before any background work, so the
    	// confirmation message can use it.
    	email = ((EditText)act.findViewById(R.id.editText1)).getText().toString();
        APIHelper.loadingStart(act);
    }

    @Override
    protected Long doInBackground(WebForm... params) {
        WebForm f = params[0];
        f.submit();
        
        // Return value depending on results
        JSONObject tmp = null;
        try {
        	// An empty answer becomes an empty object. Any other text that cannot be parsed leaves
        	// tmp null, which returns -1 while json stays the empty object it started as.
        	tmp = new JSONObject(f.getAnswer());
        } catch (JSONException e) {
        	if (f.getAnswer().contentEquals("")) {
        		try {
        			tmp = new JSONObject("{}");
        		} catch (JSONException error) {}
        	}
        }
        
        if (tmp == null) {
        	return Long.valueOf(-1);
        } else {
        	json= tmp;
        }
        // onPostExecute treats only -1 as a failure; any other value leads to the confirmation.
        return APIHelper.checkValidity(json);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        publishProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Long result) {
        APIHelper.loadingDone();
        if (result == -1) {
        	// json is either the parsed answer or still the initial empty object.
        	APIHelper.alertJSONErrors(json, activity);
        } else {
        	// Confirm, then redirect to login view
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            // The confirmation repeats the address captured in the constructor.
            alert.setMessage(activity.getString(R.string.email_envoye)+" "+email);
            alert.setNegativeButton(R.string.fermer, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ActivitiesHelper.redirect(activity,LoginActivity.class,null,true,null);
				}
            });
            alert.show();
        }
    }
}
