/*
 * Shows the signed-in user's reports as an endless list, paged from the server's bilans.json
 * endpoint. onCreate builds the list with a hidden progress footer and an adapter of string maps,
 * then calls search. search asks for the next page, starting at the current row count, and
 * onTaskComplete parses the JSON array into maps, appends them and clears the updating flag.
 * onScroll calls search again as the user nears the end, until an empty or invalid reply sets
 * no_more. Tapping a row opens ReportActivity with that row's id, and the lifecycle methods send
 * the user to MainActivity when the auth_token cookie is missing.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportListActivity extends FlyableActivity implements APIHelper.AsyncGetListener, AbsListView.OnScrollListener{

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	final Activity activity = this;
	/**
	 * Rows asked for in each request, sent as the page parameter.
	 */
	private int ENDLESS_PAGINATION_COUNT = 8;
	private ArrayAdapter<HashMap<String, String>> adapter;

	/**
	 * True from the moment search sends a request until onTaskComplete runs, so repeated scroll
	 * events cannot fetch the same offset twice.
	 */
	private boolean updating = false;
	/**
	 * Stops onScroll paging once a reply is empty or invalid; only a search call made with a view
	 * resets it.
	 */
	private boolean no_more = false;
	/**
	 * Set by the first search, so later searches hide the progress dialog; onScroll pages only
	 * after that first call.
	 */
	private boolean first_search = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fan.setViews(R.layout.activity_report_list, R.layout.fan);
		super.addFan();

		// Returning here skips building the list once the redirect has been issued.
		if (ActivitiesHelper.redirect_if_cookie_missing(activity, MainActivity.class, "auth_token"))
			return;

		TextView title = (TextView)findViewById(R.id.activity_title);
		if(title != null)
			title.setText("Mes recommandations");

		final ListView array = (ListView)findViewById(R.id.listView1);
		ProgressBar pb = new ProgressBar(this);

		// A custom tag to indicate the footerview from the others
		pb.setTag("FOOTER");
		array.setDivider(null);
		// Passing false makes the footer unselectable, so clicks land only on report rows; the
		// footer is found again by its tag and stays hidden until a page is loading.
		array.addFooterView(pb, null, false);
		array.getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);

		ArrayList<HashMap<String, String>> reports = new ArrayList<HashMap<String, String>>();
		adapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.report_entry, reports) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				HashMap<String, String> report = getItem(position);

				if (null == convertView) {
					LayoutInflater inflater = (LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.report_entry,
							null);
				}

				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				Date startDate = null;
				try {
					startDate = df.parse(report.get("date"));
				} catch (ParseException e) {
				}
				// Turns the server's yyyy-MM-dd date into dd/MM. Rows are numbered from the end:
				// with 8 rows, position 0 shows bilan 8 and the last row shows bilan 1.
				DateFormat dg = new SimpleDateFormat("dd/MM");
				String newDateString = dg.format(startDate);

		    	((TextView)convertView.findViewById(R.id.report_date)).setText(newDateString);
		    	((TextView)convertView.findViewById(R.id.report_index)).setText(getString(R.string.bilan) + " " + (getCount() - position));
		    	((TextView)convertView.findViewById(R.id.report_content)).setText(report.get("content"));
		    	return convertView;
			}
		};
		array.setAdapter(adapter);

		array.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The footer cannot be clicked, so the item is always a report map; its id is
				// stored as a string and parsed back to an int for ReportActivity.
				HashMap<String, String> map = (HashMap<String, String>)array.getItemAtPosition(position);
				Bundle b = new Bundle();
				b.putInt("id", Integer.parseInt(map.get("id")));
				ActivitiesHelper.redirect(activity, ReportActivity.class, null, false, b);
			}
		});

		array.setOnScrollListener(this);

		// Initial load with a null view, so the list is not cleared and, because first_search is
		// still false, the dialog is shown.
		search(null);
	}

	/**
	 * Requests the next page unless a request is already running; the reply arrives in
	 * onTaskComplete.
	 */
	public void search(View v) {
		boolean show_dialog = true;

		if(first_search)
			show_dialog = false;
		first_search = true;

		if (!updating) {
			updating = true;

			// A call that passes a view restarts the list: rows are cleared and no_more is reset,
			// so start becomes 0.
			if(v != null) {
				no_more = false;
				adapter.clear();
			}

			String url = APIHelper.domain + "bilans.json?";
			// The offset is the number of rows already shown, e.g. after two full pages of 8 the
			// query is start=16&page=8.
			url += "start=" + adapter.getCount() + "&";
			url += "page=" + ENDLESS_PAGINATION_COUNT;

			APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
			objAsyncTask.setShowDialog(show_dialog);
			objAsyncTask.execute(url);
		}
	}

	public void onPause() {
		super.onPause();
		ActivitiesHelper.dismiss();
	}

	@Override
	public void onTaskComplete(String remote_result) {
		JSONArray remote = null;

		try {
			// An empty reply means there are no more rows; the popup appears only when the list is
			// still empty, so reaching the end of the paging stays silent.
			if (remote_result.equals("")) {
				remote = new JSONArray();
				no_more = true;
				if (adapter.getCount() == 0) {
					ActivitiesHelper.popup(this,
							getString(R.string.erreur),
							getString(R.string.pas_de_bilan));
				}
			} else {
				remote = new JSONArray(remote_result);
			}
			if (remote.length() == 0) {
				no_more = true;
			}

			for (int i = 0; i < remote.length(); i++) {
				try {
					JSONObject json_report = remote.getJSONObject(i);
					HashMap<String, String> report = new HashMap<String, String>();
					report.put("id", String.valueOf(json_report.getInt("id")));
					report.put("date", json_report.getString("date"));
					String comments = json_report.getString("comments");
					// Decoded twice: the first pass turns escaped entities into markup, and the
					// second turns that markup into plain text.
					comments = Html.fromHtml(Html.fromHtml(comments).toString()).toString();
					report.put("comments", comments);

					String content = json_report.getString("content");
					content = Html.fromHtml(Html.fromHtml(content).toString()).toString().replace("\r\n", " ");
					// Line breaks become spaces. The preview is capped, e.g. 150 characters become
					// the first 100 plus "...", and exactly 100 also gets the mark because the
					// test is < 100.
					if (content.length() < 100) {
						report.put("content", content);
					} else {
						report.put("content", content.substring(0, 100) + "...");
					}
					adapter.add(report);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			ListView lv = (ListView)findViewById(R.id.listView1);
			lv.invalidate();
		} catch (Exception e) {
			// An invalid response stops the paging, as the end of the list does
			no_more = true;
			ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
		}

		// Runs on every path, so the footer hides and the next scroll can request again.
		findViewById(R.id.listView1).getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
		updating = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the footer: with 8 rows plus the footer, total is 9, and first 0
		// with 6 visible gives 0 + 9 >= 9, which loads more.
		if( !no_more && first_search && (firstVisibleItem + visibleItemCount*1.5 >= totalItemCount)) {
			view.getRootView().findViewWithTag("FOOTER").setVisibility(View.VISIBLE);
			this.search(null);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		return;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Returning before the tracker starts leaves tracked false, so onStop does not stop a
		// tracker that never started.
		if (ActivitiesHelper.redirect_if_cookie_missing(activity, MainActivity.class, "auth_token"))
			return;
		EasyTracker.getInstance().activityStart(this);
		tracked = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ActivitiesHelper.redirect_if_cookie_missing(activity, MainActivity.class, "auth_token"))
			return;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;
	}
}
