/*
 * Posts a new sport journal entry in the background: the constructor shows a loading indicator,
 * doInBackground submits the form and parses its answer, and onPostExecute hides the indicator and
 * shows either the server's errors or a dialog with the burned calories that leads on to
 * SportListActivity.
 */
package com.peldazo.lel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class AddSportTask extends AsyncTask<WebForm, Integer, Long> {
	private JSONObject json;
	private AddSportEntry activity;

	public AddSportTask(AddSportEntry act) {
		json = new JSONObject();
		activity = act;
		// Loading starts at construction, before execute, and ends in onPostExecute.
		APIHelper.loadingStart(act);
	}

	protected Long doInBackground(WebForm... params) {
		WebForm form = params[0];
		form.submit();
		JSONObject tmp = null;
		try {
			tmp = new JSONObject(form.getAnswer());
		} catch (JSONException e) { e.printStackTrace(); }
		// An unparsable answer returns -1 with json still empty, so onPostExecute reports errors
		// from an empty object.
		if (tmp == null)
			return -1L;
		else
			json = tmp;
		// The validity check decides the outcome; -1 makes onPostExecute show errors.
		return APIHelper.checkValidity(json);
	}
	
	protected void onProgressUpdate(Integer... progress) {
		this.publishProgress(progress[0]);
	}
	
	protected void onPostExecute(Long result) {
		APIHelper.loadingDone();
		if (result == -1L) {
			APIHelper.alertJSONErrors(json, activity);
		}
		else {
			int calories = 0;
			try {
				// A missing burned_calories leaves 0 in the message.
				calories = Integer.parseInt(json.getString("burned_calories"));
			} catch (JSONException e) {}
			EasyTracker.getTracker().sendEvent("Action", "Ajout journal sportif", "", 0L);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(activity.getString(R.string.calories_consommees));
			alert.setMessage(activity.getString(R.string.entree_au_journal_alimentaire_ajoutee) + " " + calories + " " + activity.getString(R.string.calories) + ".");
			alert.setNegativeButton(R.string.fermer, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Closing the dialog opens the sport list and finishes the entry screen.
					Intent myIntent = new Intent(activity.findViewById(android.R.id.content).getContext(), SportListActivity.class);
					activity.startActivityForResult(myIntent, 0);
					activity.finish();
				}
			});
			alert.show();
		}
	}
}
