/*
 * Sends a PUT for a sport entry in the background, then on the UI thread either shows the server's
 * JSON errors or tells the user how many calories were burned. Closing that dialog opens
 * SportListActivity and finishes the edit screen.
 */
package com.peldazo.lel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EditSportTask extends AsyncTask<String, Integer, Long> {

	private JSONObject json;
	private AddSportEntry activity;

	public EditSportTask(AddSportEntry act)
	{
		super();
		this.json = new JSONObject();
		this.activity = act;
		// Loading starts as soon as the task is built; onPostExecute ends it.
		APIHelper.loadingStart(act);
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Long doInBackground(String... params) {
		String url = params[0];
		String answer = APIHelper.putToWebService(activity, url);
		JSONObject tmp = null;
		try
		{
			tmp = new JSONObject(answer);
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		Long validity;
		// An answer that is not JSON becomes -1, the value treated as failure once the task
		// completes.
		if( tmp == null )
			validity = -1L;
		else
		{
			json = tmp;
			validity = APIHelper.checkValidity(json);
		}
		return validity;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		this.publishProgress(progress[0]);
	}
	
	@Override
	protected void onPostExecute(Long result) {
		APIHelper.loadingDone();
		if(result.longValue() == -1L)
		{
			APIHelper.alertJSONErrors(json, activity);
		}
		else
		{
			// Stays 0 when burned_calories is missing, so the message then reports 0 calories.
			int calories = 0;
			try {
				calories = Integer.parseInt(json.getString("burned_calories"));
			} catch (JSONException e) {
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle("Calories brûlées");
			alert.setMessage("Entrée du journal enregistrée, vous avez brûlé "+calories+" calories.");
			alert.setNegativeButton(R.string.fermer, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Finishing after starting the list takes the edit screen off the back stack.
					Context content = activity.findViewById(android.R.id.content).getContext();
					Intent myIntent = new Intent(content, SportListActivity.class);
					activity.startActivityForResult(myIntent, 0);
					activity.finish();
				}
			});
			alert.show();
		}
	}
	
}
