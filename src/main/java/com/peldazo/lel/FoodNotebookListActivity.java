/*
 * Shows the user's food journal entries for one day as a list that loads further pages from the
 * web service as the user scrolls, behind an auth_token check. The day comes from year, month and
 * day extras, or today without them. Changing the day reopens this activity with new extras rather
 * than reloading in place. search builds each paged request, onTaskComplete turns the JSON reply
 * into rows, and onScroll calls search again near the end of the list. The updating, no_more and
 * first_search flags are shared by those three methods and reset in onResume; they keep to one
 * request at a time and stop paging once the server has nothing more.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodNotebookListActivity extends FlyableActivity implements
		APIHelper.AsyncGetListener, AbsListView.OnScrollListener {

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	private static int counter = 0;

	/**
	 * The day being shown. It is set from the extras in onCreate and moved by the day buttons and
	 * the date dialog.
	 */
	private Calendar cal;

	/**
	 * Number of entries asked for per request, sent as the page parameter; start is the number
	 * already loaded.
	 */
	private int ENDLESS_PAGINATION_COUNT = 8;
	/**
	 * True while a request is running. search returns at once while it is set, so scrolling cannot
	 * start a second request before onTaskComplete clears it.
	 */
	private boolean updating = false;
	/**
	 * Set once a response is empty, has no keys, carries an error or cannot be read. From then on
	 * onScroll stops asking for pages.
	 */
	private boolean no_more = false;
	/**
	 * False until search first runs. That first call shows the request's progress dialog and later
	 * ones don't, and onScroll loads nothing while it is false.
	 */
	private boolean first_search = false;
	private Date chosenDate;
	private ArrayAdapter<HashMap<String, String>> adapter;
	/**
	 * The date dialog, kept so popChangeDate won't open a second one while this one is showing.
	 */
	private Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fan.setViews(R.layout.activity_food_notebook_list, R.layout.fan);
		super.addFan();
		// If the cookie is missing, redirects
		if (ActivitiesHelper.redirect_if_cookie_missing(this,
				MainActivity.class, "auth_token"))
			return;

		// A stored premium value of any kind hides the premium button.
		if (APIHelper.getData(this, "premium") != null)
			this.findViewById(R.id.premium_btn).setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.activity_title);

		if (title != null)
			title.setText("Mon carnet alimentaire");

		cal = Calendar.getInstance();

		final Bundle b = getIntent().getExtras();
		if (b != null) {
			// The month extra is zero-based like Calendar.MONTH, matching what the day buttons and
			// the date dialog put in.
			cal.set(cal.YEAR, b.getInt("year"));
			cal.set(cal.MONTH, b.getInt("month"));
			cal.set(cal.DATE, b.getInt("day"));
		}

		SimpleDateFormat sdf = new SimpleDateFormat("E dd MM yyyy");
		String date = sdf.format(cal.getTime());
		((Button) findViewById(R.id.date)).setText(date);

		final ListView array = (ListView) findViewById(R.id.listView1); // the
																		// list
																		// of
																		// results

		ProgressBar pb = new ProgressBar(this);

		// The tag lets onScroll and onTaskComplete find this progress bar from the root view to
		// show and hide it.
		pb.setTag("FOOTER");
		array.setDivider(null);
		// Added as a footer that can't be selected, so it sits below the last row while a page
		// loads.
		array.addFooterView(pb, null, false); // on ajoute au ListView
		array.getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
		final ArrayList<HashMap<String, String>> foodentries = new ArrayList<HashMap<String, String>>();
		final Activity activity = this;

		adapter = new ArrayAdapter<HashMap<String, String>>(this,
				R.layout.food_notebook_entry, foodentries) {
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				final HashMap<String, String> food_notebook_entry = getItem(position);

				// Rows are recycled. A view is inflated only when none is passed in, so every
				// field and listener below is set again for each position.
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.food_notebook_entry, null);
				}

				// Odd positions are white and even ones grey, giving alternate row shading.
				if (position % 2 == 1)
					convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				else
					convertView.setBackgroundColor(Color.parseColor("#E5E5E5"));

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Looks up the row by the position captured for this view, then opens the
						// entry editor with the row's key parsed as an int id.
						HashMap<String, String> map = (HashMap<String, String>) array
								.getItemAtPosition(position);
						Bundle b = new Bundle();
						b.putInt("id", Integer.parseInt(map.get("id")));
						ActivitiesHelper.redirect(activity,
								com.peldazo.lel.AddFoodNotebookEntry.class, null,
								false, b);
					}
				});

				((TextView) convertView.findViewById(R.id.comment))
						.setText(food_notebook_entry.get("content"));

				final ArrayAdapter entryAdapter = this;
				((ImageView) convertView.findViewById(R.id.cross))
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										activity);

								alert.setTitle("Confirmation");
								alert.setMessage("Etes-vous certain de vouloir supprimer cette entrée du journal ?");
								alert.setPositiveButton(R.string.oui,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// The delete request runs on its own thread, keeping
												// network work off the UI thread.
												Thread thread = new Thread() {
													@Override
													public void run() {
														APIHelper.deleteToWebService(
																activity,
																APIHelper.domain
																		+ "/journal-alimentaire/"
																		+ food_notebook_entry
																				.get("id")
																		+ ".json");
													}
												};
												thread.start();

												// The row is removed at once, without waiting for
												// the server's answer.
												entryAdapter
														.remove(food_notebook_entry);
												array.invalidate();
											}
										});
								alert.setNegativeButton(R.string.non,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										});

								alert.show();

							}
						});

				return convertView;
			}
		};

		array.setAdapter(adapter);
		// Same redirect as the row's own click listener, for clicks the list itself delivers.
		array.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				HashMap<String, String> map = (HashMap<String, String>) array
						.getItemAtPosition(position);
				Bundle b = new Bundle();
				b.putInt("id", Integer.parseInt(map.get("id")));
				ActivitiesHelper.redirect(activity,
						AddFoodNotebookEntry.class, null, false, b);
			}
		});

		array.setOnScrollListener(this);

		final Bundle extras = getIntent().getExtras();

		// onCreateCalled is false on a new instance, so the first page is requested here. Setting
		// it afterwards tells the following onResume not to request it again.
		if (!onCreateCalled)
			search(null);

		onCreateCalled = true;

		// Tutorial popups

		String show_tuto = APIHelper.getData(this,
				"tuto_food_journals");

	}

	/**
	 * Does nothing for premium users. Otherwise it opens the offer screen with campaign extras and
	 * the auth_token name.
	 */
	public void goto_premium(View v) {
		if (APIHelper.getData(this, "premium") != null)
			return;
		Bundle extras = new Bundle();
		extras.putString("utm_medium", "CTA");
		extras.putString("utm_campaign", "food_notebook");
		ActivitiesHelper
				.redirect(
						this,
						com.peldazo.lel.DiscoverChocolateMethodActivity.class,
						"auth_token", false, extras);
	}

	public void discover_chocolate_method(View view) {
		ActivitiesHelper
				.redirect(
						this,
						com.peldazo.lel.DiscoverChocolateMethodActivity.class,
						null, false, null);
	}

	/**
	 * True only between onCreate and the onResume that follows it.
	 */
	private boolean onCreateCalled;

	public void search(View view) {
		boolean show_dialog = true;

		// Only the first call in the activity's life shows the progress dialog; pages loaded by
		// scrolling load quietly behind the footer. The flag is set before the updating check, so
		// a refused call still counts.
		if (first_search)
			show_dialog = false;

		first_search = true;

		if (updating)
			return;
		updating = true;

		// A call from a view (a button) restarts from the first page: paging is turned back on and
		// the loaded rows are dropped, so start becomes 0.
		if (view != null) {
			no_more = false;
			adapter.clear();
		}

		String url = APIHelper.domain + "journal-alimentaire.json?";
		// Example: with 16 entries loaded, the query has start=16&page=8.
		url += "start=" + adapter.getCount() + "&page="
				+ ENDLESS_PAGINATION_COUNT;

		// Calendar months are zero-based, hence the +1: March is 2 in cal and goes out as month=3.
		url += "&year=" + cal.get(cal.YEAR) + "&month=" + (cal.get(cal.MONTH) + 1) + "&day=" + cal.get(cal.DATE);
		APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(
				this);
		objAsyncTask.setShowDialog(show_dialog);
		objAsyncTask.execute(url);
	}

	public void onPause() {
		super.onPause();
		ActivitiesHelper.dismiss();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onTaskComplete(String result) {
		try {
			JSONObject remote;

			// An empty body ends paging. The popup saying there are no entries appears only when
			// nothing has been loaded yet, so an empty later page stays silent.
			if (result.equals("")) {
				remote = new JSONObject();

				no_more = true;

				if (adapter.getCount() == 0)
					ActivitiesHelper.popup(this, getString(R.string.erreur),
							getString(R.string.pas_d_entree_alimentaire));
			} else {
				remote = new JSONObject(result);
			}

			// A reply with an error key is reported, and paging stops, before any entry is read.
			if (remote.has("error")) {
				APIHelper.alertJSONErrors(remote, this);
				this.findViewById(R.id.listView1).getRootView()
						.findViewWithTag("FOOTER").setVisibility(View.GONE);
				updating = false;
				no_more = true;
				return;
			}

			// Each key is an entry id, and its value is an object with date, picture and content.
			Iterator<?> keys = remote.keys();

			if (keys.hasNext() == false)
				no_more = true;

			while (keys.hasNext()) {
				String key = (String) keys.next();
				try {
					JSONObject json_food_notebook_entry = remote
							.getJSONObject(key);

					HashMap<String, String> food_notebook_entry = new HashMap<String, String>();

					// The key becomes the id that the row listeners parse and that the delete URL
					// uses.
					food_notebook_entry.put("id", key);
					food_notebook_entry.put("date",
							json_food_notebook_entry.getString("date"));
					food_notebook_entry.put("picture",
							json_food_notebook_entry.getString("picture"));
					// The length is tested once line breaks become spaces. Longer content keeps its
					// first 100 characters, followed by "...".
					if (json_food_notebook_entry.getString("content").replace("\r\n", " ").length() < 100)
						food_notebook_entry.put(
								"content",
								json_food_notebook_entry.getString("content")
										.replace("\r\n", " "));
					else
						food_notebook_entry
								.put("content",
										json_food_notebook_entry
												.getString("content")
												.replace("\r\n", " ")
												.substring(0, 100) + "...");

					adapter.add(food_notebook_entry);

				} catch (JSONException e) {
					// A malformed entry is skipped and the rest are still added.
					e.printStackTrace();
				}
			}

			((ListView) findViewById(R.id.listView1)).invalidate();

		} catch (Exception e) {
			// Any other failure, such as a body that isn't JSON, shows an unreachable-server
			// popup.
			ActivitiesHelper.popup(this, getString(R.string.erreur),
					getString(R.string.serveur_injoignable));
			no_more = true;
		}

		// Every path that does not return early reaches this, including a parse failure, which has
		// stopped paging above. The footer is hidden and the next request unlocked.
		this.findViewById(R.id.listView1).getRootView()
				.findViewWithTag("FOOTER").setVisibility(View.GONE);
		updating = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Loads more once fewer than half a screen of rows remain below the view. Example: with 6
		// rows visible from item 0, the sum is 0 + 9; that is enough with 9 items in total, but
		// not with 12.
		boolean loadMore = firstVisibleItem + visibleItemCount * 1.5 >= totalItemCount;

		// Checked after loadMore is worked out. The list also calls onScroll while laying out, so
		// these guards stop requests before the first search and after the end.
		if (no_more)
			return;

		if (!first_search)
			return;

		if (loadMore) {
			// The footer is shown even if search then returns because a request is running;
			// onTaskComplete hides it.
			view.getRootView().findViewWithTag("FOOTER")
					.setVisibility(View.VISIBLE);
			search(null);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void add_notebook_entry(View v) {

		Bundle extras = new Bundle();
		// Passes the shown day, in milliseconds, under the date extra.
		extras.putLong("date", cal.getTimeInMillis());

		ActivitiesHelper.redirect(this, AddFoodNotebookEntry.class, "", false,
				extras);
	}

	public void previous_day(View v) {
		// Calendar.add rolls over months and years: 1 March minus a day gives the last day of
		// February.
		cal.add(cal.DATE, -1);

		Bundle b = new Bundle();
		b.putInt("year", cal.get(cal.YEAR));
		b.putInt("month", cal.get(cal.MONTH));
		b.putInt("day", cal.get(cal.DATE));

		// The activity is reopened with the new date rather than refreshed in place; onCreate
		// reads these extras.
		ActivitiesHelper.redirect(this, FoodNotebookListActivity.class, "",
				false, b);
	}

	public void next_day(View v) {
		cal.add(cal.DATE, 1);

		Bundle b = new Bundle();
		b.putInt("year", cal.get(cal.YEAR));
		b.putInt("month", cal.get(cal.MONTH));
		b.putInt("day", cal.get(cal.DATE));

		ActivitiesHelper.redirect(this, FoodNotebookListActivity.class, "",
				false, b);
	}

	public void popChangeDate(View v) {
		if (dialog != null && dialog.isShowing() == true)
			return;

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_change_date);
		dialog.setTitle(getString(R.string.selectionner_date));
		dialog.setCancelable(true);

		Button validate = ((Button) dialog.findViewById(R.id.button1));
		final Activity activity = this;
		validate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Bundle b = new Bundle();
				// cal already holds the picked date, copied in by the listener below as the picker
				// changes.
				b.putInt("year", cal.get(cal.YEAR));
				b.putInt("month", cal.get(cal.MONTH));
				b.putInt("day", cal.get(cal.DATE));

				ActivitiesHelper.redirect(activity,
						FoodNotebookListActivity.class, "", false, b);
			}
		});

		Calendar today = Calendar.getInstance();

		DatePicker date = ((DatePicker) dialog.findViewById(R.id.datePicker1));
		// The picker starts on today, not on the day being shown.
		date.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DATE),
				new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Calendar d = Calendar.getInstance();
						int cur_year = d.get(Calendar.YEAR);
						int cur_month = d.get(Calendar.MONTH);
						int cur_day = d.get(Calendar.DATE);

						// Keeps the choice between the same day 100 years ago and today; a date
						// outside that range is reset to the nearer limit. Example: on 15 June,
						// picking 20 June of this year resets to 15 June.
						if (year < cur_year - 100) {
							view.updateDate(cur_year - 100, cur_month, cur_day);
						}
						if (monthOfYear < cur_month && year == cur_year - 100)
							view.updateDate(cur_year - 100, cur_month, cur_day);

						if (dayOfMonth < cur_day && year == cur_year - 100
								&& monthOfYear == cur_month)
							view.updateDate(cur_year - 100, cur_month, cur_day);

						if (year > cur_year) {
							view.updateDate(cur_year, cur_month, cur_day);
						}
						if (monthOfYear > cur_month && year == cur_year)
							view.updateDate(cur_year, cur_month, cur_day);

						if (dayOfMonth > cur_day && year == cur_year
								&& monthOfYear == cur_month)
							view.updateDate(cur_year, cur_month, cur_day);

						// Reads back from the picker so cal gets the clamped date. cal therefore
						// changes as the user scrolls, before the button is pressed.
						cal.set(cal.YEAR, view.getYear());
						cal.set(cal.MONTH, view.getMonth());
						cal.set(cal.DATE, view.getDayOfMonth());
					}
				});
		date.invalidate();

		// An exception from show is ignored, and the dialog simply doesn't appear.
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (ActivitiesHelper.redirect_if_cookie_missing(this,
				MainActivity.class, "auth_token"))
			return;
		// Tracking starts only when no redirect happened. tracked then lets onStop stop tracking
		// only after such a start.
		EasyTracker.getInstance().activityStart(this);
		tracked = true;
	}

	/**
	 * Paging state and the dialog reference are reset each time the activity comes back. Right
	 * after onCreate, its first request is still running and stays the first search.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (ActivitiesHelper.redirect_if_cookie_missing(this,
				MainActivity.class, "auth_token"))
			return;

		// On any later return onCreateCalled is false, so both flags start false and the rows are
		// cleared and reloaded from start 0 with the progress dialog.
		updating = onCreateCalled;
		no_more = false;
		first_search = onCreateCalled;
		dialog = null;

		if (!onCreateCalled) {
			adapter.clear();
			search(null);
		}

		// Cleared so that only the onResume right after onCreate skips the reload.
		onCreateCalled = false;

		String show_tuto = APIHelper.getData(this,
				"tuto_food_journals");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;
	}
}
