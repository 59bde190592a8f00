/*
 * Screen for adding or editing a sport journal entry: a sport name with autocomplete, a feelings
 * text, and a duration in minutes picked on three digit wheels. onCreate builds the form and
 * fetches the sport list, and onTaskComplete routes each network reply by requestNumber, first to
 * readSportList and, when editing, then to a second fetch that fills the fields. saveEntry maps
 * the typed name back to a sport id through idList, then submits a new entry with AddSportTask or
 * sends an edit with EditSportTask. onStart, onResume and onStop redirect to MainActivity when no
 * auth_token is stored and pair the analytics start and stop calls.
 */
package com.peldazo.lel;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSportEntry extends FlyableActivity implements APIHelper.AsyncGetListener {

    /** Set while the tracker counts this activity as started. */
    private boolean tracked = false;

	/**
	 * id is the journal entry being edited, or -1 for a new one; requestNumber tells
	 * onTaskComplete which reply arrives: 1 for a sport list, any other value for the entry data.
	 */
	private int id, requestNumber;
	/**
	 * Milliseconds taken from the extras, used as the entry date only when adding a new entry.
	 */
	private long date;
	private WebForm form;
	/**
	 * Set when an id came in, so readSportList chains the entry fetch after the list; cleared when
	 * a search starts so the search reply does not fetch the entry again.
	 */
	private boolean doEdit;
	/**
	 * sportsList maps sport id to label and idList maps label back to id; both only grow as lists
	 * arrive, and a repeated label keeps the last id seen.
	 */
	private HashMap<String, String> sportsList;
	private HashMap<String, String> idList;
	/**
	 * Set once the first typed character has started a search, so further typing starts no more
	 * requests until the field is emptied.
	 */
	private boolean freeze;
	
	public AddSportEntry() {
		id = -1;
		requestNumber = 0;
		doEdit = false;
		sportsList = new HashMap<String, String>();
		idList = new HashMap<String, String>();
		freeze = false;
		value_hundred = 0;
		value_tens = 0;
		value_units = 0;
		time_value = 0;
	}

	/**
	 * Wheel adapter showing the digits 0 to 9, one wheel per decimal digit of the minutes.
	 */
	private class NumberArrayAdapter extends AbstractWheelTextAdapter {
		private int nb_element = 10;

		public NumberArrayAdapter(Context context) {
			super(context, R.layout.wheel_number, NO_RESOURCE);
			setItemTextResource(R.id.wheel_number);
		}

		@Override
		public int getItemsCount() {
			return nb_element;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return String.valueOf(index);
		}
	}

	private int value_hundred = 0;
	private int value_tens = 0;
	private int value_units = 0;
	/**
	 * The minutes saveEntry sends, kept current by the wheel listener in onCreate.
	 */
	private int time_value = 0;
	public int getTimeValue() {
		// Concatenates the three digits and parses them: hundreds 0, tens 4, units 5 give "045",
		// that is 45 minutes, so the range is 0 to 999.
		return Integer.parseInt(String.format("%d%d%d",value_hundred,value_tens,value_units));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fan.setViews(R.layout.activity_add_sport_entry,R.layout.fan);
		super.addFan();
		// Stops setup when no auth token is stored, since redirect has already finished this
		// activity.
		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token"))
			return;

		TextView title = (TextView) findViewById(R.id.activity_title);
		if (title != null)
			title.setText("Mon sport");

		// get extras if any
		final Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			id = extras.getInt("id");
			// getInt gives 0 for a missing key, so 0 is treated as no entry, that is -1.
			if (id == 0)
				id = -1;
			date = extras.getLong("date");
			if (id != -1)
				((TextView) findViewById(R.id.send_btn)).setText(this.getString(R.string.mettre_a_jour));
		}
		final WheelView minute_hundred = (WheelView) findViewById(R.id.minute_hundred);
		minute_hundred.setViewAdapter(new NumberArrayAdapter(this));
		// Cyclic wheels wrap from 9 back to 0.
		minute_hundred.setCyclic(true);
		minute_hundred.setVisibleItems(1);
		final WheelView minute_tens = (WheelView) findViewById(R.id.minute_tens);
		minute_tens.setViewAdapter(new NumberArrayAdapter(this));
		minute_tens.setCyclic(true);
		minute_tens.setVisibleItems(1);
		final WheelView minute_units = (WheelView) findViewById(R.id.minute_units);
		minute_units.setViewAdapter(new NumberArrayAdapter(this));
		minute_units.setCyclic(true);
		minute_units.setVisibleItems(1);
		// One listener on all three wheels rereads every wheel, so time_value reflects the whole
		// picker whichever digit moved.
		OnWheelChangedListener timeWheelListener = new OnWheelChangedListener() {
			public void onChanged(kankan.wheel.widget.WheelView wheel, int oldValue, int newValue) {
				value_hundred = minute_hundred.getCurrentItem();
				value_tens = minute_tens.getCurrentItem();
				value_units = minute_units.getCurrentItem();
				String time_str = String.format("%d%d%d",value_hundred, value_tens, value_units);
				time_value = Integer.parseInt(time_str); 
			}
		};
		minute_hundred.addChangingListener(timeWheelListener);
		minute_tens.addChangingListener(timeWheelListener);
		minute_units.addChangingListener(timeWheelListener);

		// Only sport and feelings are backed by views; sport_id, date and duration are added as
		// fixed values in saveEntry.
		form = new WebForm(APIHelper.domain + "journal-sportif.json", this);
		form.new FormField(form, "sport_journal[sport]", findViewById(R.id.editText1), EditText.class).require();
		form.new FormField(form, "sport_journal[feelings]", findViewById(R.id.editText3), EditText.class);
		form.registerSubmit((RelativeLayout) findViewById(R.id.button1));

		/* Get the sport list
		 * Then get the current sport record
		 */
		if (id != -1)
			doEdit = true;
		// The full sport list comes first because editing needs sportsList to turn the entry's
		// sport_id back into a name.
		requestNumber = 1;
		String url = APIHelper.domain +  "calories-brulees-minute-sport.html.json";
		APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
		objAsyncTask.setShowDialog(true);
		objAsyncTask.execute(url);
	}
	void updateTime(WheelView element) {}

	public void readSportList(String result) {
		try {
			// An empty reply returns from the method at once, so no adapter is set and the edit
			// fetch below is not started.
			if (result.equals("")) {
				return;
			}
			else {
				// Each element needs id and label; a missing key throws, the catch shows the
				// server-unreachable popup, and the edit fetch below still runs.
				JSONArray remote = new JSONArray(result);
				final ArrayList<HashMap<String,String>> sports = new ArrayList<HashMap<String,String>>();
				for (int i = 0; i < remote.length(); i++) {
					JSONObject sport = remote.getJSONObject(i);
					HashMap<String, String> sportEntry = new HashMap<String, String>();
					sportEntry.put("id", sport.getString("id"));
					sportEntry.put("name", sport.getString("label"));
					sports.add(sportEntry);
					sportsList.put(sport.getString("id"), sport.getString("label"));
					idList.put(sport.getString("label"), sport.getString("id"));
				}
					// The adapter is built from every label collected so far, including those from
					// earlier searches.
					ArrayList<String> sport_names = new ArrayList<String>(sportsList.values());
					final AutoCompleteFoodNamesAdapter sport_names_adapter = new AutoCompleteFoodNamesAdapter(this, R.layout.simple_text_view, sport_names, false);
					final AutoCompleteTextView sportField = (AutoCompleteTextView) this.findViewById(R.id.editText1);
					final AddSportEntry entry = this;
					sportField.setAdapter(sport_names_adapter);
					sportField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
								// Picking a suggestion hides the keyboard and forces a relayout of
								// the whole screen.
								final InputMethodManager in = (InputMethodManager) entry.getSystemService(Context.INPUT_METHOD_SERVICE);
								in.hideSoftInputFromWindow(sportField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
								sportField.getRootView().invalidate();
								sportField.getRootView().requestLayout();
						}
					});
					// A later search's list replaces the watcher the previous list added.
					sportField.removeTextChangedListener((TextWatcher) sportField.getTag());
					TextWatcher watcher = new TextWatcher(){
						public void afterTextChanged(Editable view) {
							if (freeze == false) {
								// Only the first character starts a search: the text is
								// URL-encoded and requested with requestNumber 1, so the reply
								// goes back through readSportList and rebuilds the suggestions.
								if (view.toString().length() == 1) {
									freeze = true;
									requestNumber = 1;
									doEdit = false;
									APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(entry);
									objAsyncTask.setShowDialog(false);
									String search = view.toString();
									try {
										search = URLEncoder.encode(search, "UTF-8");
									} catch (UnsupportedEncodingException e) { }
									objAsyncTask.execute(APIHelper.domain + "calories-brulees-minute-sport.html.json?search=" + search);
								}
							}
							else {
								// Emptying the field lifts the freeze and clears the suggestions,
								// so the next first character searches again.
								if (view.toString().length() < 1) {
									freeze = false;
									sport_names_adapter.updateList(new ArrayList<String>());
									sport_names_adapter.notifyDataSetInvalidated();
								}
							}
						}
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						public void onTextChanged(CharSequence s, int start, int before, int count) {}

					};
					// The watcher is kept in the view tag so the next list can remove it before
					// adding its own.
					sportField.setTag(watcher);
					sportField.addTextChangedListener(watcher);
				
			}
		} catch (Exception e) {
			ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
		}
		
		/*
		 *  Then, if we are editing, feed the form with the journal data
		 */
		if (doEdit) {
			// Runs after the list has been read or has failed, so sportsList can map the entry's
			// sport_id.
			requestNumber = 2;
			String url = APIHelper.domain + "journal-sportif/" + id + "/editer.json?";
			APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
			objAsyncTask.setShowDialog(true);
			objAsyncTask.execute(url);
		}

	}
	
	public void onTaskComplete(String result) {
		if (this.requestNumber == 1) {
			readSportList(result);
		}
		else {
			try {
				JSONObject remote;
				// An empty reply to the entry fetch means the entry was not found.
				if (result.equals("")) {
					ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.journal_sportif_introuvable));
				}
				else {
					remote = new JSONObject(result);
					// let's check if we have an error
					if (remote.has("error")) {
						APIHelper.alertJSONErrors(remote, this);
					}
					else {
						for(Iterator iter = remote.keys(); iter.hasNext();) {
							iter.next();
							try {
								// The sport name comes from sportsList, so it is null when the
								// list holds no such sport_id.
								id = remote.getInt("id");
								String name = sportsList.get(remote.getString("sport_id"));
								((EditText) form.getField("sport_journal[sport]").getView()).setText(name);
								// The duration padded to three digits is split onto the wheels: 45
								// becomes "045", setting 0, 4 and 5, which in turn updates
								// time_value through the wheel listener.
								String durationStr = String.format("%03d",remote.getInt("duration"));
								((WheelView)findViewById(R.id.minute_hundred)).setCurrentItem(Integer.parseInt(""+durationStr.charAt(0)));
								((WheelView)findViewById(R.id.minute_tens)).setCurrentItem(Integer.parseInt(""+durationStr.charAt(1)));
								((WheelView)findViewById(R.id.minute_units)).setCurrentItem(Integer.parseInt(""+durationStr.charAt(2)));
								((EditText) form.getField("sport_journal[feelings]").getView()).setText(remote.getString("feelings"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				// Any other failure, such as malformed JSON, shows the server-unreachable popup.
				ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
			}
		}
	}

	public void saveEntry(View v) {
		String sportname = ((EditText) form.getField("sport_journal[sport]").getView()).getText().toString();
		// The name must exactly match a label received from the server; otherwise saveEntry does
		// nothing.
		String sportid = idList.get(sportname);
		// time_value is only set by the wheel listener, so it stays 0 until a wheel moves or an
		// edited entry is loaded.
		int minutes = time_value;
		if (sportid != null) {
			form.new FormField(form, "sport_journal[sport_id]", sportid);

			String duration = String.valueOf(minutes);
			if (this.id == -1) {
				// add a new journal entry
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
				// New entries carry the date from the extras, formatted as yyyy-MM-dd HH:mm in the
				// US locale, plus the duration; AddSportTask posts the form in the background.
				form.new FormField(form, "sport_journal[date]", sdf.format(new Date(this.date)));
				form.new FormField(form, "sport_journal[duration]", duration);
				new AddSportTask(this).execute(form);
			}
			else {
				// Edits bypass the form: sport_id, duration and feelings are each URL-encoded into
				// the query string of the entry's URL and sent by EditSportTask.
				String params = "";
				String feelings = ((EditText) form.getField("sport_journal[feelings]").getView()).getText().toString();
				try {
					params += "sport_journal[sport_id]=" + URLEncoder.encode(sportid, "UTF-8");
					params += "&sport_journal[duration]=" + URLEncoder.encode(duration, "UTF-8");
					params += "&sport_journal[feelings]=" + URLEncoder.encode(feelings, "UTF-8");
				} catch (UnsupportedEncodingException e) { }
				new EditSportTask(this).execute(APIHelper.domain + "journal-sportif/" + this.id + ".json?" + params);
			}
		}
	}

    @Override
    public void onStart() {
        super.onStart();
    	// Analytics start only when the token is present; tracked records this so onStop stops
    	// only what was started.
    	if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
    	}
    	else {
    		EasyTracker.getInstance().activityStart(this);
    		tracked = true;
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Checked on every resume, so a token lost while away sends the user back to MainActivity.
    	if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
    	}
    }

    @Override
    public void onStop() {
      super.onStop();
      if (tracked)
          EasyTracker.getInstance().activityStop(this);
      // Reset so a later stop without a tracked start does not call activityStop.
      tracked = false;
    }

}
