/*
 * Shows one food balance report and lets premium users comment on it. onCreate fetches the report
 * named by the intent's "id"; onTaskComplete shows the current balance beside the report icon and
 * keeps the next balance's id and comments. comment opens a dialog filled with those comments and
 * sends the edited text, on a background thread, to the next balance. Analytics tracking runs only
 * when the cookie check passes.
 */
package com.peldazo.lel;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ReportActivity extends FlyableActivity implements APIHelper.AsyncGetListener {

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	/**
	 * Kept so that a second tap while the dialog is showing does not open another one.
	 */
	private Dialog dialog = null;
	/**
	 * Decoded comments of the next balance. They fill the dialog and are replaced by what the user
	 * sends.
	 */
	private String comments = "";
	/**
	 * Set from the intent; it stays -1 only when there are no extras, and then no request is made.
	 */
	private int id = -1;
	/**
	 * The comment is sent to this balance. It stays "-1" until the report has loaded, and
	 * when the report has no next balance.
	 */
	private String next_id = "-1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fan.setViews(R.layout.activity_report, R.layout.fan);
    	super.addFan();

		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token") == false) {
			TextView title = (TextView)findViewById(R.id.activity_title);
	        if (title != null) {
	        	title.setText("Mes recommandations");
	        }
	        
	        // Download report
	        Bundle b = this.getIntent().getExtras();
	        if (b != null) {
	        	// getInt returns 0 when the key is absent.
	        	id = b.getInt("id");
	    		String url = APIHelper.domain+"bilans/"+id+"/editer.json";
	    		APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);		
	    		objAsyncTask.execute(url);
	        }
		}
	}
	
    public void onPause() {
    	super.onPause();
    	ActivitiesHelper.dismiss();
    }

	@Override
	public void onTaskComplete(String result) {
		// An empty answer shows a "report not found" popup and displays nothing.
		if (result.equals("")) {
			JSONObject remote = new JSONObject();
			ActivitiesHelper.popup(this, getString(R.string.erreur), "Bilan introuvable");
		} else {
			try {
				JSONObject remote = new JSONObject(result);
				
				JSONObject current_food_balance = remote.getJSONObject("current_food_balance");
				String content;
				if (current_food_balance != null) {
					// Parsed twice, to undo double-escaped entities and strip the tags.
					content = Html.fromHtml(Html.fromHtml(current_food_balance.getString("content")).toString()).toString();
				} else {
					content = getString(R.string.bilan_incomplet);
				}
				
				// The latest report has no next balance: optJSONObject gives null for it.
				JSONObject next_food_balance = remote.optJSONObject("next_food_balance");
				comments = "";
				if (next_food_balance != null) {
					next_id = next_food_balance.getString("id");
					comments = next_food_balance.getString("comments");
					// org.json's getString turns a JSON null into the text "null", which is
					// treated here as no comments.
					if (comments != null && comments.contentEquals("null") == false) {
						comments = Html.fromHtml(comments).toString();
						comments = Html.fromHtml(comments).toString();
					} else {
						comments = "";
					}
				}
				
				// Enter data into template
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				// The balance date is read as year-month-day and shown as day/month.
				Date startDate = df.parse(current_food_balance.getString("date"));
				DateFormat dg = new SimpleDateFormat("dd/MM");
				String newDateString = dg.format(startDate);
				((TextView)findViewById(R.id.report_date)).setText(newDateString);
				
				LinearLayout thumbnailView = (LinearLayout)findViewById(R.id.report_icon);
				TextView messageView = (TextView)findViewById(R.id.content);
				Spanned text =  Html.fromHtml("<b>Réponse de la coach minceur</b><br><br>"+content);	

    			Display display = getWindowManager().getDefaultDisplay();
    			// FlowTextHelper lays the text out next to the report icon.
    			FlowTextHelper.tryFlowText(text, thumbnailView, messageView, display, 20);
			} catch (Exception e) {
				ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
		    }
		}
		
		return;
	}

	/**
	 * Edit the comments to the report
	 */
	public void comment(View v) {
		// A new dialog opens only when none is currently showing.
		if (dialog == null || (dialog != null && dialog.isShowing() == false)) {
			if (APIHelper.getData(this, "premium") == null) {
				// Users without "premium" data are sent to the offer screen instead of getting the
				// dialog.
				ActivitiesHelper.redirect(this, DiscoverChocolateMethodActivity.class, "", false, null);
			} else {
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.dialog_comment_report);
				((EditText)dialog.findViewById(R.id.comment)).setText(comments);
				dialog.setTitle(getString(R.string.commenter));
				dialog.setCancelable(true);
				
				final ReportActivity activity = this;
				Button button = (Button)dialog.findViewById(R.id.button1);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Get params
						String params = "";
						// The dialog is dismissed first; its views can still be read afterwards.
						dialog.dismiss();
						comments = ((EditText)dialog.findViewById(R.id.comment)).getText().toString();
						try {
							params += "food_balance[comments]="+URLEncoder.encode(comments,"UTF-8");
						} catch (UnsupportedEncodingException e1) {}
						final String query = params;
						
						// Send the comments in the background
						Thread thread =  new Thread() {
						    public void run() {
						    	// The PUT runs off the UI thread and its result is ignored.
						    	// next_id is still "-1" if the report has not loaded or has no
						    	// next balance.
						    	APIHelper.putToWebService(activity,APIHelper.domain+"bilans/"+next_id+".json?"+query);
						    }
						};
						thread.start();
					}
				});
				// Any failure to show the dialog is ignored.
				try { dialog.show(); } catch (Exception e) {}
			}
		}
	}
	
	/* (non-Javadoc)
	 * Log into Google Analytics
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token") == false) {
			// Tracking starts only when no redirect happens, and tracked lets onStop stop only
			// what was started.
			EasyTracker.getInstance().activityStart(this);
			tracked = true;
		}
	}
	
    /* (non-Javadoc)
     * Check cookies et al
     */
    public void onResume() {
    	super.onResume();
    	
    	if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token") == false) {

		}
    }

	/* (non-Javadoc)
	 * Log out of Google Analytics
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;
	}
}
