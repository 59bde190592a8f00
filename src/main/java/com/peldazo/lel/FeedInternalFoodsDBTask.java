/*
 * Downloads the calorie table from the web service on a background thread and caches it when it
 * parses as JSON and passes APIHelper.checkValidity. The raw response text, not the parsed object,
 * is what onPostExecute saves, together with the time of the save.
 */
package com.peldazo.lel;

import android.os.AsyncTask;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

	public class FeedInternalFoodsDBTask extends AsyncTask<String, Void, String> {
		private JSONObject json = new JSONObject();
		private HomePageActivity activity = null;
		
		public FeedInternalFoodsDBTask(HomePageActivity act) {
			activity = act;
		}
		
		@Override
		protected String doInBackground(String... args) {
			String foods = "";
			JSONObject tmp = null;
			String url = APIHelper.domain + "table-des-calories-aliments.html.json?search=";
					
			foods = APIHelper.getFromWebService(activity, url).toString();
			try {
				tmp = new JSONObject(foods);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// An empty string marks failure, both for unparsable text and for a negative validity
			// code, so onPostExecute skips saving.
			if (tmp == null)
		    	 foods = "";
		    else {
		    	json = tmp;
		    	if (APIHelper.checkValidity(json) < 0)
		    		foods = "";
		    }

			return foods;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (!result.contentEquals("")) {
			    APIHelper.saveData(activity, "foodlist", result);
			    APIHelper.saveData(activity, "last_foodslist_update", "" + Calendar.getInstance(Locale.getDefault()).getTimeInMillis());
			}
	    }
	}
