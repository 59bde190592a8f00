/*
 * Submits a food notebook form in the background, then on the UI thread either shows the server's
 * JSON errors or passes the new entry id to the AddFoodNotebookEntry screen.
 */
package com.peldazo.lel;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateFoodNotebookEntryTask extends AsyncTask<WebForm, Integer, Long> {

	private JSONObject json;
	private AddFoodNotebookEntry activity;

	public CreateFoodNotebookEntryTask(AddFoodNotebookEntry act)
	{
		super();
		this.json = new JSONObject();
		this.activity = act;
		// The loading indicator starts when the task is built, not when it runs; onPostExecute
		// ends it.
		APIHelper.loadingStart(act);
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Long doInBackground(WebForm... params) {
		WebForm wf = params[0];
		wf.submit();
		JSONObject tmp = null;
		try
		{
			tmp = new JSONObject(wf.getAnswer());
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		Long validity;
		// An answer that does not parse becomes -1, the same code onPostExecute treats as an
		// error.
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
			// If "id" is missing, the activity receives -1.
			int id = -1;
			try {
				id = Integer.parseInt(json.getString("id"));
			} catch (JSONException e) {
			}
			
			activity.setId(id);
		}
	}
	
}
