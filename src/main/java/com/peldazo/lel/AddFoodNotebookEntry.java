package com.peldazo.lel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form to add a food notebook entry for a day, or with an "id" extra to show and update one.
 */
public class AddFoodNotebookEntry extends FlyableActivity implements APIHelper.AsyncGetListener {

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	/**
	 * -1 for a new entry, otherwise the entry being edited.
	 */
	private int id;
	/**
	 * Day of the entry in milliseconds. A new entry without a "date" extra is for now.
	 */
	private long date;
	private WebForm form;

	public AddFoodNotebookEntry() {
		id = -1;
		date = System.currentTimeMillis();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fan.setViews(R.layout.activity_add_food_notebook_entry, R.layout.fan);
		super.addFan();
		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token"))
			return;

		TextView title = (TextView) findViewById(R.id.activity_title);
		if (title != null)
			title.setText("Mon carnet alimentaire");

		final Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// getInt gives 0 for a missing key, which is treated as a new entry.
			if (extras.getInt("id") != 0)
				id = extras.getInt("id");
			if (extras.containsKey("date"))
				date = extras.getLong("date");
		}

		form = new WebForm(APIHelper.domain + "journal-alimentaire.json", this);
		form.new FormField(form, "food_journal[content]", findViewById(R.id.editText1), EditText.class).require();
		form.registerSubmit((Button) findViewById(R.id.button1));

		if (id == -1) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			form.new FormField(form, "food_journal[date]", sdf.format(new Date(date)));
		}
		else {
			((Button) findViewById(R.id.button1)).setText(getString(R.string.mettre_a_jour));
			APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
			objAsyncTask.setShowDialog(true);
			objAsyncTask.execute(APIHelper.domain + "journal-alimentaire/" + id + "/editer.json");
		}
	}

	/**
	 * Fills the form with the entry being edited.
	 */
	public void onTaskComplete(String result) {
		if (result.equals("")) {
			ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.journal_alimentaire_introuvable));
			return;
		}
		try {
			JSONObject remote = new JSONObject(result);
			if (remote.has("error")) {
				APIHelper.alertJSONErrors(remote, this);
				return;
			}
			((EditText) form.getField("food_journal[content]").getView()).setText(remote.getString("content"));
			// The day is kept so that saving goes back to the list of that day.
			try {
				date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(remote.getString("date")).getTime();
			} catch (ParseException e) { }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts a new entry, or sends the edited text in the query string of a PUT, as the sport
	 * journal does.
	 */
	public void saveEntry(View v) {
		if (!form.isValid())
			return;
		if (this.id == -1) {
			new CreateFoodNotebookEntryTask(this).execute(form);
		}
		else {
			String content = ((EditText) form.getField("food_journal[content]").getView()).getText().toString();
			String params = "";
			try {
				params += "food_journal[content]=" + URLEncoder.encode(content, "UTF-8");
			} catch (UnsupportedEncodingException e) { }
			final String url = APIHelper.domain + "journal-alimentaire/" + this.id + ".json?" + params;
			final AddFoodNotebookEntry activity = this;
			APIHelper.loadingStart(this);
			new AsyncTask<Void, Integer, String>() {
				@Override
				protected String doInBackground(Void... none) {
					return APIHelper.putToWebService(activity, url);
				}

				@Override
				protected void onPostExecute(String answer) {
					APIHelper.loadingDone();
					JSONObject json = new JSONObject();
					try {
						json = new JSONObject(answer);
					} catch (JSONException e) {
						// An empty or unreadable answer is reported as the unreachable server.
						try {
							json.put("error", getString(R.string.serveur_injoignable));
						} catch (JSONException e1) { }
					}
					if (APIHelper.checkValidity(json) == -1L)
						APIHelper.alertJSONErrors(json, activity);
					else
						confirm("Entrée du journal enregistrée.");
				}
			}.execute();
		}
	}

	/**
	 * Called by CreateFoodNotebookEntryTask with the id of the created entry.
	 */
	public void setId(int id) {
		this.id = id;
		confirm(getString(R.string.entree_au_journal_alimentaire_ajoutee));
	}

	/**
	 * Shows the message; closing it opens the list of the entry's day and finishes this screen.
	 */
	private void confirm(String message) {
		final AddFoodNotebookEntry activity = this;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(message);
		alert.setNegativeButton(R.string.fermer, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(date);
				Bundle b = new Bundle();
				b.putInt("year", cal.get(Calendar.YEAR));
				b.putInt("month", cal.get(Calendar.MONTH));
				b.putInt("day", cal.get(Calendar.DATE));
				ActivitiesHelper.redirect(activity, FoodNotebookListActivity.class, "", false, b);
				activity.finish();
			}
		});
		alert.show();
	}

	public void onPause() {
		super.onPause();
		ActivitiesHelper.dismiss();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token"))
			return;
		EasyTracker.getInstance().activityStart(this);
		tracked = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;
	}
}
