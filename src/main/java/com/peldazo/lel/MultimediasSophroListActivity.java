/*
 * Shows a paged list of category 2 entries read from JSON, and opens MP3PlayerActivity with an
 * entry's link when it is tapped. onCreate sets up the list and a hidden progress footer, then
 * calls search; each search requests the entries after those already in the adapter.
 * onTaskComplete appends them, hides the footer and clears updating. onScroll asks for more near
 * the bottom until no_more is set. A tap fetches the entry's url plus .json through
 * get_secured_url, which reads the playable url from that reply.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultimediasSophroListActivity extends FlyableActivity implements APIHelper.AsyncGetListener, AbsListView.OnScrollListener
{

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	private ArrayAdapter<HashMap<String, String>> adapter;
	/**
	 * Number of entries asked for per request, sent as page alongside start.
	 */
	private int ENDLESS_PAGINATION_COUNT = 9;
	/**
	 * Guards against a second page request while one is still waiting for its reply.
	 */
	private boolean updating = false;
	/**
	 * Becomes true on an empty or unreadable reply and then blocks onScroll; only a search with a
	 * non-null view clears it.
	 */
	private boolean no_more = false;
	/**
	 * True once search has run, which turns off the dialog for later pages and lets onScroll start
	 * loading.
	 */
	private boolean first_search = false;
	
	private static String filename = null;
	/**
	 * Static and shared across instances; non-null only between a tap and the handling of its
	 * reply.
	 */
	private static String dllink = null;
	/**
	 * Handles the reply to an item tap, apart from the page replies that onTaskComplete handles.
	 */
	private APIHelper.AsyncGetListener get_secured_url = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		fan.setViews(R.layout.activity_multimedia_sophro_list, R.layout.fan);
		
		super.addFan();
		
		// When the cookie is missing the redirect has already happened, so setup stops here.
		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token"))
			return;
		
		TextView t = (TextView)findViewById(R.id.activity_title);
		
		if (t != null)
			t.setText("Ma sophrologie");
		
		ListView array = (ListView)findViewById(R.id.listView1);
		
		final ProgressBar pb = new ProgressBar(this);
		pb.setTag("FOOTER");
		
		array.setDivider(null);
		array.addFooterView(pb, null, false);
		
		// The footer is found again by its FOOTER tag, the same lookup onScroll and onTaskComplete
		// use to show and hide it.
		array.getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
		
		final Context context = this.context;
		final Activity activity = this;
		
		this.get_secured_url = new APIHelper.AsyncGetListener() {
			@Override
			public void onTaskComplete(String response)
			{
				if (dllink != null)
				{
					Log.d("DEBUG", response);
					
					try
					{
						// Reset first, so any other reply is dropped unless a new tap sets the
						// link again.
						dllink = null;
						
						JSONObject json_report = new JSONObject(response);
						
						String link_mp3 = json_report.getString("url");
						
						// Percent escapes are undone in order, with %25 last, so %253A ends as %3A
						// and not :.
						link_mp3 = link_mp3.replace("%2F", "/").replace("%3A", ":").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%");

						Bundle b = new Bundle();
						
						b.putString("url", link_mp3);

						ActivitiesHelper.redirect(activity, MP3PlayerActivity.class, null, false, b);
					}
					catch (final JSONException e)
					{
						e.printStackTrace();
						// Covers a reply that is not a JSON object or has no url key.
						ActivitiesHelper.popup(activity, getString(R.string.erreur), getString(R.string.serveur_injoignable));
					}
				}
			}
		};

		ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
		
		// Rows show week and name, and hide the url in report_content, where the click handler
		// finds it.
		this.adapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.sophrology_entry, datas)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				HashMap<String, String> report = this.getItem(position);
				
				// Inflated only when no row can be recycled; every field is set below either way.
				if (convertView == null)
				{
					LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.sophrology_entry, null);
				}
				
				((TextView)convertView.findViewById(R.id.report_index)).setText("Semaine " + report.get("week"));
				((TextView)convertView.findViewById(R.id.report_name)).setText(report.get("name"));
				((TextView)convertView.findViewById(R.id.report_content)).setText(report.get("url"));
				((TextView)convertView.findViewById(R.id.report_content)).setVisibility(View.GONE);
				
				return convertView;
			}
		};
		
		array.setAdapter(this.adapter);
		
		// set listener
		array.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				@SuppressWarnings("unchecked")
				HashMap<String, String> item = (HashMap<String, String>)array.getItemAtPosition(position);
				
				TextView dl_link = (TextView)v.findViewById(R.id.report_content);
				// The entry's url gains a .json suffix to form the detail request, so /track
				// becomes /track.json.
				String url = dl_link.getText().toString() + ".json";
				
				Log.d("DEBUG", url);
				
				dllink = url;
				
				// The reply goes to get_secured_url rather than to this activity's onTaskComplete.
				APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(activity, get_secured_url);
				
				objAsyncTask.setShowDialog(true);
				objAsyncTask.execute(new String[] { dllink });
			}
		});
		
		array.setOnScrollListener(this);
		
		Bundle extras = getIntent().getExtras();
		
		this.search(null);
	}
	
	/**
	 * null means load the next page; a non-null view empties the list and resets no_more first, so
	 * start is 0 again.
	 */
	public void search(View v)
	{
		// The dialog shows only on the first call, since first_search is set on every call, even
		// one that sends nothing.
		boolean show_dialog = true;
		
		if (this.first_search)
			show_dialog = false;
		
		this.first_search = true;
		
		if (!updating)
		{
			updating = true;
			
			if (v != null)
			{
				no_more = false;
				this.adapter.clear();
			}
			
			String url = APIHelper.domain + "videos.json?category_id=2";
			
			// With 9 entries shown, the query gains start=9&page=9, so each page follows on from
			// the last.
			url += "&start=" + adapter.getCount() + "&page=" + ENDLESS_PAGINATION_COUNT;
			
			APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
			
			objAsyncTask.setShowDialog(show_dialog);
			
			objAsyncTask.execute(new String[] { url });
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		ActivitiesHelper.dismiss();
	}
	
	@Override
	public void onTaskComplete(String response)
	{
		try
		{
			JSONArray reports;
			
			// An empty reply marks the end of the list, and a popup reports no videos if the list
			// is still empty.
			if (response.equals(""))
			{
				reports = new JSONArray();
				no_more = true;
				
				if (this.adapter.getCount() == 0)
					ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.pas_de_videos));
			}
			else
				reports = new JSONArray(response);
			
			if (reports.length() == 0)
				no_more = true;
			
			Log.d("DEBUG", response);
			
			for (int i = 0; i < reports.length(); ++i)
			{
				// A single malformed entry is dropped, and the loop goes on to the next one.
				try
				{
					JSONObject json_report = reports.getJSONObject(i);
					
					HashMap<String, String> report = new HashMap<String, String>();
					
					// The integer week is stored as a string for the Semaine label.
					report.put("week", String.valueOf(json_report.getInt("week")));
					report.put("name", json_report.getString("name"));
					report.put("description", json_report.getString("description"));
					
					String url = json_report.getString("url");
					
					report.put("url", url);
					
					adapter.add(report);
				}
				catch (final JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			((ListView)findViewById(R.id.listView1)).invalidate();
		}
		catch (final Exception e)
		{
			// An unreadable reply stops the paging, as the end of the list does.
			no_more = true;
			ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
		}
		
		// Always runs, so a failed parse doesn't leave the spinner showing.
		findViewById(R.id.listView1).getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
		updating = false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Rechecked on each resume, so losing the cookie while away returns the user to
		// MainActivity.
		ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token");
	}
	
	@Override
	public void onScroll(AbsListView v, int first, int visible, int total)
	{
		// With 8 visible, first 4 and 16 in total, 4 + 12 = 16 meets the total and loads the next
		// page; search itself skips the call while updating is true.
		if (!no_more && first_search && first + visible * 1.5 >= total)
		{
			v.getRootView().findViewWithTag("FOOTER").setVisibility(View.VISIBLE);
			search(null);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
			EasyTracker.getInstance().activityStart(this);
			tracked = true;
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Only a tracker started in onStart is stopped, and the flag is then reset.
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;
	}
	
	final Handler mHandler = new Handler();
}
