/*
 * Shows one day's sport journal entries, fetched from the web service a page at a time as the list
 * scrolls, and lets the user open, delete or add an entry or move to another day. The day is held
 * in cal and read from the launching extras. Changing day relaunches this same activity with new
 * extras instead of reloading in place. search sends a page request, onTaskComplete appends the
 * reply to the adapter, and onScroll asks for the next page. The shared flags updating, no_more
 * and first_search keep one request in flight and stop paging once the server has nothing more.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class SportListActivity extends FlyableActivity implements APIHelper.AsyncGetListener, AbsListView.OnScrollListener {

    /** Set while the tracker counts this activity as started. */
    private boolean tracked = false;
	
	/**
	 * Each row is a map with the keys id, date, sport, duration, coefficient, weight and content,
	 * filled in onTaskComplete. Rows display only sport and duration.
	 */
	private ArrayAdapter<HashMap<String, String>> adapter;
	/**
	 * Page size sent with each request. The offset is the number of rows already held, so
	 * successive pages start at 0, 8, 16 and so on.
	 */
	private int ENDLESS_PAGINATION_COUNT = 8;
	/**
	 * True while a request runs. search sends nothing while it is set, and onTaskComplete clears
	 * it on every path.
	 */
	private boolean updating = false;
	/**
	 * Set when a reply is empty, has no entries, or fails, so that onScroll stops paging. It is
	 * reset by a search from a button and in onResume.
	 */
	private boolean no_more = false;
	/**
	 * True once search has been called at all. Only that first call shows the progress dialog, and
	 * onScroll fetches nothing before it.
	 */
	private boolean first_search = false;
	private Calendar cal;
	private Dialog dialog = null;
	private Date chosenDate;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        fan.setViews(R.layout.activity_sport_list, R.layout.fan);
        super.addFan();
        if (!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {  
		    TextView title = (TextView)findViewById(R.id.activity_title);
	        if (title != null) {
	        	title.setText("Mon sport");
	        }
	        
	        cal = Calendar.getInstance();
	        Bundle b = this.getIntent().getExtras();
	        // Without extras the day is today. With extras, year, zero-based month and day come as
	        // previous_day, next_day and the date dialog put them.
	        if (b != null) {
	        	cal.set(Calendar.YEAR, b.getInt("year"));
	        	cal.set(Calendar.MONTH, b.getInt("month"));
	        	cal.set(Calendar.DAY_OF_MONTH, b.getInt("day"));
	        }
			
			// format the date to fill the table header
	        SimpleDateFormat sdf;
	        sdf = new SimpleDateFormat("dd-MM-yyyy");
	        Button display_date = (Button)findViewById(R.id.date);
	        display_date.setText(sdf.format(cal.getTime()));
	        
	        final ListView array = (ListView)findViewById(R.id.listView1);
	        // A progress bar becomes the list footer, found later by its FOOTER tag. It is not
	        // selectable and stays hidden until onScroll asks for another page.
	        ProgressBar pb = new ProgressBar(this);
	        pb.setTag("FOOTER");
	        array.setDivider(null);
	        array.addFooterView(pb, null, false);
	        array.getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
	        ArrayList<HashMap<String,String>> sportEntries = new ArrayList<HashMap<String,String>>();
	        final Activity activity = this;
	        adapter = new ArrayAdapter<HashMap<String,String>>(this, R.layout.sport_entry, sportEntries) {
	        	@Override
	        	public View getView(final int pos, View convertView, final ViewGroup parent) {
	        		final HashMap<String,String> sport_entry = this.getItem(pos);
	        		
	        		if (convertView == null) {
			    		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    		convertView = vi.inflate(R.layout.sport_entry, null);
			    	}
			    	// Set again on each bind so that a reused view opens the entry at its current
			    	// position. Ids must be decimal integers, because Integer.parseInt throws on
			    	// anything else.
			    	convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
				    		final HashMap<String,String> map = (HashMap<String,String>)array.getItemAtPosition(pos);						
							Bundle b = new Bundle();
							b.putInt("id", Integer.parseInt(map.get("id")));
							ActivitiesHelper.redirect(activity, AddSportEntry.class, null, false, b);
						}
					});

			    	TextView sport = (TextView)convertView.findViewById(R.id.sport);
			    	sport.setText(sport_entry.get("sport"));

			    	TextView duration = (TextView)convertView.findViewById(R.id.duration);
			    	duration.setText(sport_entry.get("duration"));

					// On confirmation, the delete request runs on its own thread and the row
					// leaves the adapter at once, without waiting for the server's answer.
					ImageView delete = (ImageView)convertView.findViewById(R.id.cross);
			    	final ArrayAdapter entryAdapter = this;
					delete.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				            alert.setTitle("Confirmation");
				            alert.setMessage("Etes-vous certain de vouloir supprimer cette entr\u00e9e du journal ?");
				            alert.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int whichButton) {
				            		Thread thread = new Thread() {
				                        @Override
				                        public void run() {
				                        	APIHelper.deleteToWebService(activity, APIHelper.domain + "/journal-sportif/" + sport_entry.get("id") + ".json");                			
				                        }
				            		};
				            		thread.start();
				                	entryAdapter.remove(sport_entry);
				                	array.invalidate();
				                }
				            });
				            alert.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int whichButton) {
				            		
				            	}
				            });
				            alert.show();
						}
					});
			    	
					return convertView;
				}
	        };
			
			array.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		    		@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>)array.getItemAtPosition(position);						
					Bundle b = new Bundle();
					b.putInt("id", Integer.parseInt(map.get("id")));
					ActivitiesHelper.redirect(activity, AddSportEntry.class, null, false, b);
				}
			});
			array.setOnScrollListener(this);
	        array.setAdapter(adapter);
	        Bundle bundle = getIntent().getExtras();
	    	// A null view continues paging: it neither clears the list nor resets no_more.
	    	search(null);
        }
    }
    
	public void discover_chocolate_method(View view) {
		ActivitiesHelper.redirect(this, DiscoverChocolateMethodActivity.class, null, false, null);
	}
    
    
    /**
     * Requests one page for the day in cal. A non-null view means a new search: the list is
     * cleared and no_more reset, so the offset restarts at 0. A null view continues from the
     * current row count. first_search is marked even when updating blocks the request.
     */
    public void search(View button) {
    	boolean show_dialog = true;
    	if (first_search) {
    		show_dialog = false;
    	}
    	first_search = true;
    	if (!updating) {
	    	updating = true;
	    	if (button != null) { // new search, not endless pagination
	    		no_more = false;
	    		adapter.clear();
	    	}
	    	// Example: with 16 rows held and cal on month index 2, day 5, the query carries
	    	// start=16&page=8, month=3 and day=5. Calendar's zero-based month is shifted to 1-12.
	    	String url = APIHelper.domain + "journal-sportif.json?";
	    	url += "start=" + adapter.getCount() + "&page=" + ENDLESS_PAGINATION_COUNT;
	    	url += "&year=" + cal.get(Calendar.YEAR) + "&month=" + (cal.get(Calendar.MONTH) + 1) + "&day=" + cal.get(Calendar.DAY_OF_MONTH);
	    	APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
	    	objAsyncTask.setShowDialog(show_dialog);
			objAsyncTask.execute(new String[]{url});
    	}
	}
    
    @Override
    public void onPause() {
        super.onPause();
        ActivitiesHelper.dismiss();
    }

   	@Override
	public void onTaskComplete(String result) {
		try {
			JSONObject remote;
			// An empty body ends paging, and a popup appears only when the list is still empty. A
			// null result throws here and reaches the outer catch.
			if (result.equals("")) {
				remote = new JSONObject();
				no_more = true;
				if (adapter.getCount() == 0) {
					ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.pas_d_entree_sport));
				}
			} else {
				remote = new JSONObject(result);
			}
			// This early return has to hide the footer and clear updating itself.
			if (remote.has("error")) {
				APIHelper.alertJSONErrors(remote, this);
				this.findViewById(R.id.listView1).getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
				updating = false;
				no_more = true;
				return;
			} else {
				Iterator<?> keys = remote.keys();
				if (!keys.hasNext()) {
					no_more = true;					
				}
				while (keys.hasNext()) {
					String key = (String) keys.next();
					// An entry missing any field that is read is skipped alone, and rows already
					// added stay.
					try {
						JSONObject json_sport_entry = remote.getJSONObject(key);
						HashMap<String,String> sport_entry = new HashMap<String,String>();
						sport_entry.put("id", key);
						sport_entry.put("date", json_sport_entry.getString("date"));	
						sport_entry.put("sport", json_sport_entry.getString("sport"));	
						sport_entry.put("duration", json_sport_entry.getString("duration"));
						sport_entry.put("coefficient", json_sport_entry.getString("coefficient"));
						sport_entry.put("weight", json_sport_entry.getString("weight"));
						// CRLF breaks become spaces and the text is cut to 100 characters. A
						// 150-character text keeps its first 100 characters plus "...", while a
						// 99-character text is kept whole.
						if (json_sport_entry.getString("feelings").replace("\r\n", " ").length() < 100) {
							sport_entry.put("content", json_sport_entry.getString("feelings").replace("\r\n", " "));
						} else {
							sport_entry.put("content", json_sport_entry.getString("feelings").replace("\r\n", " ").substring(0, 100) + "...");
						}
						adapter.add(sport_entry);
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
				ListView array = (ListView)findViewById(R.id.listView1);
				array.invalidate();
			}
		} catch(Exception e) {
			ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
			no_more = true;
		}
		this.findViewById(R.id.listView1).getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
		updating = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
		// Loads more when the visible rows reach within half a screen of the end. With
		// firstVisible 3 and visibleCount 6, 3 + 9 = 12, so a total of 12 items including the
		// footer triggers a load and 13 does not.
		boolean loadMore = firstVisible + visibleCount * 1.5 >= totalCount;

		// launches only if at least the first search has been made
		if(!no_more && first_search && loadMore) {
			// The footer shows even when search skips because a request is running; that request's
			// completion hides it.
			view.getRootView().findViewWithTag("FOOTER").setVisibility(View.VISIBLE);
			search(null);
		}		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// nothing is done here, only declared to implement the OnScrollListener interface
	}
	
	public void add_sport_entry(View v) {
		Bundle extras = new Bundle();
		// The shown day goes to AddSportEntry as milliseconds in the date extra.
		extras.putLong("date", cal.getTimeInMillis());
		ActivitiesHelper.redirect(this, AddSportEntry.class, "", false, extras);
	}
	
	public void previous_day(View v) {
		// Calendar.add carries across month and year ends, so the first of a month steps back to
		// the last day of the previous month.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		Bundle b = new Bundle();
		b.putInt("year", cal.get(Calendar.YEAR));
		b.putInt("month", cal.get(Calendar.MONTH));
		b.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
		ActivitiesHelper.redirect(this, SportListActivity.class, "", false, b);
	}

	public void next_day(View v) {
		cal.add(Calendar.DAY_OF_MONTH, 1);
		Bundle b = new Bundle();
		b.putInt("year", cal.get(Calendar.YEAR));
		b.putInt("month", cal.get(Calendar.MONTH));
		b.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
		ActivitiesHelper.redirect(this, SportListActivity.class, "", false, b);
	}
    
    /**
     * Opens the picker dialog unless one is already showing. The picker starts on today, not on
     * the shown day. Every change is copied into cal at once, so validating without touching the
     * picker reloads the same day.
     */
    public void popChangeDate(View v) {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_change_date);
			dialog.setTitle(getString(R.string.selectionner_date));
			dialog.setCancelable(true);

			Button validate = (Button)dialog.findViewById(R.id.button1);
			final Activity activity = this;
			validate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Bundle b = new Bundle();
					b.putInt("year", cal.get(Calendar.YEAR));
					b.putInt("month", cal.get(Calendar.MONTH));
					b.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
					ActivitiesHelper.redirect(activity, SportListActivity.class, "", false, b);
				}
			});
			Calendar today = Calendar.getInstance();
			DatePicker date = (DatePicker)dialog.findViewById(R.id.datePicker1);
			date.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

					Calendar d = Calendar.getInstance();
					int curYear = d.get(Calendar.YEAR);
					int curMonth = d.get(Calendar.MONTH);
					int curDay = d.get(Calendar.DAY_OF_MONTH);
					// Clamps the pick between the same day 100 years back and today. The first
					// three checks pull earlier dates up and the last three pull later ones down.
					// For example, next month in the current year hits the fifth check and resets
					// to today.
					if (year < curYear-100) {
						view.updateDate(curYear-100, curMonth, curDay);
					}
					if (monthOfYear < curMonth && year == curYear-100) {
						view.updateDate(curYear-100, curMonth, curDay);
					}
					if (dayOfMonth < curDay && year == curYear-100 && monthOfYear == curMonth) {
						view.updateDate(curYear-100, curMonth, curDay);
					}
					if (year > curYear) {
						view.updateDate(curYear, curMonth, curDay);
					}
					if (monthOfYear > curMonth && year == curYear) {
						view.updateDate(curYear, curMonth, curDay);
					}
					if (dayOfMonth > curDay && year == curYear && monthOfYear == curMonth) {
						view.updateDate(curYear, curMonth, curDay);
					}
					// Read back from the picker so cal takes the clamped day, not the raw
					// arguments.
					cal.set(Calendar.YEAR, view.getYear());
					cal.set(Calendar.MONTH, view.getMonth());
					cal.set(Calendar.DAY_OF_MONTH, view.getDayOfMonth());

				}
			});

			try {
				dialog.show();
			} catch (Exception e) {}
		}
    }  
    
    @Override 
    public void onStart() {
    	super.onStart();
    	// Tracking starts only when the auth_token cookie is present. tracked makes onStop stop
    	// only what was started.
    	if (!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {  
    		EasyTracker.getInstance().activityStart(this);
    		tracked = true;
    	}
    }

	@Override
	public void onResume() {
		super.onResume();
		if (!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {  
			// Re-runs the whole setup on every resume. This reloads the list, for example after an
			// entry is edited in AddSportEntry, and pages it again from its start.
			no_more = false;
			this.onCreate(null);
		}
	}

    @Override
    public void onStop() {
    	super.onStop();
    	if (tracked)
    	    EasyTracker.getInstance().activityStop(this);
    	tracked = false;
    }
}
