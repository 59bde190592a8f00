/*
 * Shows a paged list of category 3 videos read from JSON, and plays one when it is tapped.
 * onCreate builds the list with a hidden progress footer and calls search once; each search asks
 * for the next page, starting at the adapter's current count. onTaskComplete adds the parsed
 * entries, hides the footer and clears updating so another page can load. onScroll calls search
 * near the end of the list until a page comes back empty. A tap requests the entry's url plus
 * .json, and get_secured_url then opens MP3PlayerActivity with the link it reads from the reply.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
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

public class MultimediasAdviceListActivity extends FlyableActivity implements APIHelper.AsyncGetListener, AbsListView.OnScrollListener
{

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	private ArrayAdapter<HashMap<String, String>> adapter;
	/**
	 * Page size sent as the page parameter; each request asks for this many entries after those
	 * already shown.
	 */
	private int ENDLESS_PAGINATION_COUNT = 9;
	/**
	 * True from when a page request is sent until its reply is handled, so scroll events cannot
	 * send overlapping requests.
	 */
	private boolean updating = false;
	/**
	 * Set once a reply is empty or cannot be read, which stops onScroll from asking for more
	 * pages; only a search called with a non-null view resets it.
	 */
	private boolean no_more = false;
	/**
	 * Set true by the first call to search; it hides the dialog for later pages and keeps onScroll
	 * idle until that first request is sent.
	 */
	private boolean first_search = false;
	
	private static String filename = null;
	/**
	 * Static, so it is shared by every instance of this activity; set on a tap and cleared when
	 * the reply arrives, so get_secured_url acts only on a reply that follows a tap.
	 */
	private static String dllink = null;
	/**
	 * Separate listener for the per-item request, so its reply does not reach this activity's
	 * onTaskComplete, which handles list pages.
	 */
	private APIHelper.AsyncGetListener get_secured_url = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		fan.setViews(R.layout.activity_multimedia_advice_list, R.layout.fan);
		
		super.addFan();
		
		// Returns early after a redirect for a missing auth_token cookie, so the list is never
		// built.
		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token"))
			return;
		
		TextView t = (TextView)findViewById(R.id.activity_title);
		
		if (t != null)
			t.setText("Mes vidéos");
		
		ListView array = (ListView)findViewById(R.id.listView1);
		
		final ProgressBar pb = new ProgressBar(this);
		pb.setTag("FOOTER");
		
		array.setDivider(null);
		// The footer is added as not selectable and stays in the list; only its visibility changes
		// while pages load.
		array.addFooterView(pb, null, false);
		
		array.getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
		
		final Context context = this.context;
		final Activity activity = this;
		
		this.get_secured_url = new APIHelper.AsyncGetListener() {
			@Override
			public void onTaskComplete(String response)
			{
				if (dllink != null)
				{
					try
					{
						// Cleared before parsing, so later replies are ignored until another tap
						// sets it again.
						dllink = null;
						
						JSONObject json_report = new JSONObject(response);
						
						String link_mp4 = json_report.getString("mp4_url");
						String link_ogv = json_report.getString("ogv_url");
						String link_flv = json_report.getString("url");
						
						// Turns a few percent escapes back into characters one at a time; %25 is
						// handled last, so %252F becomes %2F rather than /.
						link_mp4 = link_mp4.replace("%2F", "/").replace("%3A", ":").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%");
						link_ogv = link_ogv.replace("%2F", "/").replace("%3A", ":").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%");
						link_flv.replace("%2F", "/").replace("%3A", ":").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%");
						
						Bundle b = new Bundle();
						
						int version = Build.VERSION.SDK_INT;
						
						// API levels 8, 9 and 10 get the ogv link, and every other level gets the
						// mp4 link.
						if (version == 8 || version == 9 || version == 10)
							b.putString("url", link_ogv);
						else
							b.putString("url", link_mp4);
						
						ActivitiesHelper.redirect(activity, MP3PlayerActivity.class, null, false, b);
					}
					catch (final JSONException e)
					{
						e.printStackTrace();
						// Reached when the reply is not a JSON object or lacks mp4_url, ogv_url or
						// url.
						ActivitiesHelper.popup(activity, getString(R.string.erreur), getString(R.string.serveur_injoignable));
					}
				}
			}
		};
		
		ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
		
		// Each row shows the week and the name; the url goes into a hidden report_content view,
		// which the click handler reads back.
		this.adapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.multimedia_entry, datas)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				HashMap<String, String> report = this.getItem(position);
				
				// A recycled row is reused as it is, and all its fields are rewritten so no text
				// from an earlier entry remains.
				if (convertView == null)
				{
					LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.multimedia_entry, null);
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
				// The detail request is the entry's url with .json appended, so a url ending in
				// /clip becomes /clip.json.
				String url = dl_link.getText().toString() + ".json";
				
				Log.d("DEBUG", url);
				
				dllink = url;
				
				// get_secured_url receives this reply, so it goes to the player logic and not to
				// onTaskComplete.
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
	 * Called with null to fetch the next page; a non-null view restarts the list by clearing the
	 * adapter and no_more, so that request starts at 0.
	 */
	public void search(View v)
	{
		// Only the very first call shows a dialog, and first_search is set even when a request is
		// already running and this call sends nothing.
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
			
			String url = APIHelper.domain + "videos.json?category_id=3";
			
			// start is the number of entries already shown, so after two full pages of 9 the
			// request ends with start=18&page=9.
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
			
			// An empty reply ends the paging, and if nothing has been shown yet the user gets a
			// popup saying there are no videos.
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
				// A bad entry is skipped on its own, and the rest of the page is still added.
				try
				{
					JSONObject json_report = reports.getJSONObject(i);
					
					HashMap<String, String> report = new HashMap<String, String>();
					
					// week is read as an integer and stored as text for the row label.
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
		
		// Runs even when parsing fails, so the spinner hides.
		findViewById(R.id.listView1).getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
		updating = false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Checked again on every resume, so a cookie lost while the activity was hidden sends the
		// user back to MainActivity.
		ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token");
	}
	
	@Override
	public void onScroll(AbsListView v, int first, int visible, int total)
	{
		// Loads ahead: with 10 visible rows, first row 5 and 20 in total, 5 + 15 = 20 reaches the
		// total and the next page is fetched; search ignores the call while a request is running.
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
		
		// Tracking starts only when no redirect happens, and onStop stops only what was started.
		if (!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
			EasyTracker.getInstance().activityStart(this);
			tracked = true;
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;
	}
	
	final Handler mHandler = new Handler();
}
