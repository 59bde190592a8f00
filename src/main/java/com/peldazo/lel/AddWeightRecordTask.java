/*
 * Submits a WebForm off the UI thread and reports the parsed JSON answer back to an
 * AddWeightActivity. doInBackground parses the answer, with empty text taken as an empty object,
 * and returns the code from checkValidity. -1 makes onPostExecute show the JSON errors; otherwise
 * a non-null "weight" is cached as the last known weight with an "added" toast, a null one gives
 * an "updated" toast, and the returned "id" becomes the activity's record id before sendPicture
 * runs.
 */
package com.peldazo.lel;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class AddWeightRecordTask extends AsyncTask<WebForm,Integer,Long> {

	private JSONObject json = new JSONObject();
	private AddWeightActivity activity;	
	
	public AddWeightRecordTask(AddWeightActivity weightActivity) {
		this.activity = weightActivity;
	}
	
	protected Long doInBackground(WebForm... f) {
		WebForm form = f[0];
		form.submit();
		JSONObject tmp = null;
		try {
			if ("".equals(form.getAnswer())) {
				tmp = new JSONObject("{}");
			} else {
				
				tmp = new JSONObject(form.getAnswer());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A parse failure leaves tmp null and returns -1, so json keeps its earlier value when the
		// errors are shown.
		if (tmp == null) {
			return -1L;
		} else {
			json = tmp;
		}
		
		return APIHelper.checkValidity(json);
			
	}
	
	protected void onProgressUpdate(Integer... progress) {
		publishProgress(progress[0]);
	}
	
	protected void onPostExecute(Long result) {
		String current_weight;
		if (result == -1) {
			
			APIHelper.alertJSONErrors(json, activity);
			return;
			
		} else {
			try {			
				current_weight = json.isNull("weight") ? null : json.getString("weight");
				if (current_weight!=null) {
					double weight = Double.parseDouble(current_weight.replace(",", "."));
					APIHelper.saveData(activity, "last_known_weight", String.format("%.1f", weight).replace(",", "."));
					Toast toast = Toast.makeText(activity, "L'entrée a correctement été ajoutée", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast.makeText(activity, "L'entrée a correctement été mise à jour", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			try {
				activity.weight_record_id = json.getInt("id");	
				activity.sendPicture();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}



}
